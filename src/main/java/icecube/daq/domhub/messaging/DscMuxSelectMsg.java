package icecube.daq.domhub.messaging;

import java.nio.ByteBuffer;

/**
 * A message which selects the analog mux channel. Data: the channel, one byte. Its reply carries no
 * data.
 */

public class DscMuxSelectMsg extends DOMMsg
{
	/**
	 * Constructor which sets the message type and subtype and the data portion.
	 *
	 * @param mux the analog mux channel
	 */
	public DscMuxSelectMsg(byte mux)
	{
		super(2, 35, ByteBuffer.allocate(1).put(mux).array());
	}

	/**
	 * Constructor which sets the object's message buffer to the
	 * specified ByteBuffer.
	 *
	 * @param bb The ByteBuffer to be used as the message buffer.
	 */
	public DscMuxSelectMsg(ByteBuffer bb)
	{
		// Pass the ByteBuffer constructor to super.
		super(bb);
	}

}
