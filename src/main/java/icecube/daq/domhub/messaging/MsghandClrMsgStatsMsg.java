package icecube.daq.domhub.messaging;

import java.nio.ByteBuffer;

/**
 * The reply to a clear of the message handler statistics (type 1, subtype 16).
 */

public class MsghandClrMsgStatsMsg extends DOMMsg
{
	/**
	 * Constructor which sets the object's message buffer to the
	 * specified ByteBuffer.
	 *
	 * @param bb The ByteBuffer to be used as the message buffer.
	 */
	public MsghandClrMsgStatsMsg(ByteBuffer bb)
	{
		// Pass the ByteBuffer constructor to super.
		super(bb);
	}

}
