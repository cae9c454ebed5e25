package icecube.daq.domhub.messaging;

import java.nio.ByteBuffer;

/**
 * A message which turns the front end pulser on. Neither it nor its reply carries data.
 */

public class DscSetPulserOnMsg extends DOMMsg
{
	/**
	 * Constructor which sets the message type and subtype.
	 */
	public DscSetPulserOnMsg()
	{
		// Set type and subtype of message.
		super(2, 39);
	}

	/**
	 * Constructor which sets the object's message buffer to the
	 * specified ByteBuffer.
	 *
	 * @param bb The ByteBuffer to be used as the message buffer.
	 */
	public DscSetPulserOnMsg(ByteBuffer bb)
	{
		// Pass the ByteBuffer constructor to super.
		super(bb);
	}

}
