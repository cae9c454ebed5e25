package icecube.daq.domhub.messaging;

import java.nio.ByteBuffer;

/**
 * A message which sets the trigger mode. Data: the mode, one byte. Its reply carries no data.
 */

public class DscSetTrigModeMsg extends DOMMsg
{
	/**
	 * Constructor which sets the message type and subtype and the data portion.
	 *
	 * @param mode the trigger mode
	 */
	public DscSetTrigModeMsg(byte mode)
	{
		super(2, 31, ByteBuffer.allocate(1).put(mode).array());
	}

	/**
	 * Constructor which sets the object's message buffer to the
	 * specified ByteBuffer.
	 *
	 * @param bb The ByteBuffer to be used as the message buffer.
	 */
	public DscSetTrigModeMsg(ByteBuffer bb)
	{
		// Pass the ByteBuffer constructor to super.
		super(bb);
	}

}
