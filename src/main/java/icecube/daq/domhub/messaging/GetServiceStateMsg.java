package icecube.daq.domhub.messaging;

import java.nio.ByteBuffer;

/**
 * The reply to a service state query, which any message type takes under subtypes 1 and 3.
 */

public class GetServiceStateMsg extends DOMMsg
{
	/**
	 * Constructor which sets the object's message buffer to the
	 * specified ByteBuffer.
	 *
	 * @param bb The ByteBuffer to be used as the message buffer.
	 */
	public GetServiceStateMsg(ByteBuffer bb)
	{
		// Pass the ByteBuffer constructor to super.
		super(bb);
	}

}
