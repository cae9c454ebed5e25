package icecube.daq.domhub.messaging;

import java.nio.ByteBuffer;

/**
 * A message which disables the PMT high voltage. Neither it nor its reply carries data.
 */

public class DscDisablePmtHvMsg extends DOMMsg
{
	/**
	 * Constructor which sets the message type and subtype.
	 */
	public DscDisablePmtHvMsg()
	{
		// Set type and subtype of message.
		super(2, 18);
	}

	/**
	 * Constructor which sets the object's message buffer to the
	 * specified ByteBuffer.
	 *
	 * @param bb The ByteBuffer to be used as the message buffer.
	 */
	public DscDisablePmtHvMsg(ByteBuffer bb)
	{
		// Pass the ByteBuffer constructor to super.
		super(bb);
	}

}
