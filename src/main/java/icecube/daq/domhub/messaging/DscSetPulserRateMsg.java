package icecube.daq.domhub.messaging;

import java.nio.ByteBuffer;

/**
 * A message which sets the front end pulser rate. Data: the rate in Hz, an unsigned short. Its reply
 * carries no data.
 */

public class DscSetPulserRateMsg extends DOMMsg
{
	/**
	 * Constructor which sets the message type and subtype and the data portion.
	 *
	 * @param rate the pulser rate in Hz
	 */
	public DscSetPulserRateMsg(int rate)
	{
		super(2, 37, ByteBuffer.allocate(2).putShort((short) rate).array());
	}

	/**
	 * Constructor which sets the object's message buffer to the
	 * specified ByteBuffer.
	 *
	 * @param bb The ByteBuffer to be used as the message buffer.
	 */
	public DscSetPulserRateMsg(ByteBuffer bb)
	{
		// Pass the ByteBuffer constructor to super.
		super(bb);
	}

}
