package icecube.daq.domhub.messaging;

import java.nio.ByteBuffer;

/**
 * A message which selects the ATWD. Data: the ATWD, one byte. Its reply carries no data.
 */

public class DscSelectAtwdMsg extends DOMMsg
{
	/**
	 * Constructor which sets the message type and subtype and the data portion.
	 *
	 * @param atwd the ATWD to select
	 */
	public DscSelectAtwdMsg(byte atwd)
	{
		super(2, 33, ByteBuffer.allocate(1).put(atwd).array());
	}

	/**
	 * Constructor which sets the object's message buffer to the
	 * specified ByteBuffer.
	 *
	 * @param bb The ByteBuffer to be used as the message buffer.
	 */
	public DscSelectAtwdMsg(ByteBuffer bb)
	{
		// Pass the ByteBuffer constructor to super.
		super(bb);
	}

}
