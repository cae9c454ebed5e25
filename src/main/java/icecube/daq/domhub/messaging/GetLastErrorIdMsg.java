package icecube.daq.domhub.messaging;

import java.nio.ByteBuffer;

/**
 * The reply to a last error query, which any message type takes under subtypes 2, 4, 6 and 8.
 */

public class GetLastErrorIdMsg extends DOMMsg
{
	/**
	 * Constructor which sets the object's message buffer to the
	 * specified ByteBuffer.
	 *
	 * @param bb The ByteBuffer to be used as the message buffer.
	 */
	public GetLastErrorIdMsg(ByteBuffer bb)
	{
		// Pass the ByteBuffer constructor to super.
		super(bb);
	}

}
