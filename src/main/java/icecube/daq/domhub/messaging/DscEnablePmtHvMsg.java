package icecube.daq.domhub.messaging;

import java.nio.ByteBuffer;

/**
 * A message which enables the PMT high voltage. Neither it nor its reply carries data.
 */

public class DscEnablePmtHvMsg extends DOMMsg
{
	/**
	 * Constructor which sets the message type and subtype.
	 */
	public DscEnablePmtHvMsg()
	{
		// Set type and subtype of message.
		super(2, 16);
	}

	/**
	 * Constructor which sets the object's message buffer to the
	 * specified ByteBuffer.
	 *
	 * @param bb The ByteBuffer to be used as the message buffer.
	 */
	public DscEnablePmtHvMsg(ByteBuffer bb)
	{
		// Pass the ByteBuffer constructor to super.
		super(bb);
	}

}
