package icecube.daq.domhub.messaging;

import java.nio.ByteBuffer;

/**
 * The reply to a query of the DOM's name (type 1, subtype 11).
 */

public class MsghandGetDomNameMsg extends DOMMsg
{
	/**
	 * Constructor which sets the object's message buffer to the
	 * specified ByteBuffer.
	 *
	 * @param bb The ByteBuffer to be used as the message buffer.
	 */
	public MsghandGetDomNameMsg(ByteBuffer bb)
	{
		// Pass the ByteBuffer constructor to super.
		super(bb);
	}

}
