package icecube.daq.domhub.messaging;

import java.nio.ByteBuffer;

/**
 * A message which sets the scalar deadtime. Data: the deadtime, an unsigned int. Its reply carries no
 * data.
 */

public class DscSetScalarDeadtimeMsg extends DOMMsg
{
	/**
	 * Constructor which sets the message type and subtype and the data portion.
	 *
	 * @param deadtime the scalar deadtime
	 */
	public DscSetScalarDeadtimeMsg(int deadtime)
	{
		super(2, 43, ByteBuffer.allocate(4).putInt(deadtime).array());
	}

	/**
	 * Constructor which sets the object's message buffer to the
	 * specified ByteBuffer.
	 *
	 * @param bb The ByteBuffer to be used as the message buffer.
	 */
	public DscSetScalarDeadtimeMsg(ByteBuffer bb)
	{
		// Pass the ByteBuffer constructor to super.
		super(bb);
	}

}
