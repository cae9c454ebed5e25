package icecube.daq.domhub.messaging;

import java.nio.ByteBuffer;

/**
 * The reply to a read of one ADC (type 2, subtype 11).
 */

public class DscReadOneAdcMsg extends DOMMsg
{
	/**
	 * Constructor which sets the object's message buffer to the
	 * specified ByteBuffer.
	 *
	 * @param bb The ByteBuffer to be used as the message buffer.
	 */
	public DscReadOneAdcMsg(ByteBuffer bb)
	{
		// Pass the ByteBuffer constructor to super.
		super(bb);
	}

}
