package icecube.daq.domhub.messaging;

import java.nio.ByteBuffer;

/**
 * A message which turns the front end pulser off. Neither it nor its reply carries data.
 */

public class DscSetPulserOffMsg extends DOMMsg
{
	/**
	 * Constructor which sets the message type and subtype.
	 */
	public DscSetPulserOffMsg()
	{
		// Set type and subtype of message.
		super(2, 40);
	}

	/**
	 * Constructor which sets the object's message buffer to the
	 * specified ByteBuffer.
	 *
	 * @param bb The ByteBuffer to be used as the message buffer.
	 */
	public DscSetPulserOffMsg(ByteBuffer bb)
	{
		// Pass the ByteBuffer constructor to super.
		super(bb);
	}

}
