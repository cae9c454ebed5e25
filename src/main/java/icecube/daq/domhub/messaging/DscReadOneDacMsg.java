package icecube.daq.domhub.messaging;

import java.nio.ByteBuffer;

/**
 * The reply to a read of one DAC (type 2, subtype 30).
 */

public class DscReadOneDacMsg extends DOMMsg
{
	/**
	 * Constructor which sets the object's message buffer to the
	 * specified ByteBuffer.
	 *
	 * @param bb The ByteBuffer to be used as the message buffer.
	 */
	public DscReadOneDacMsg(ByteBuffer bb)
	{
		// Pass the ByteBuffer constructor to super.
		super(bb);
	}

}
