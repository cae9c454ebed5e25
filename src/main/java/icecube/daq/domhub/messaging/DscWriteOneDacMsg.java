package icecube.daq.domhub.messaging;

import java.nio.ByteBuffer;

/**
 * A message which writes one DAC. Data: the DAC number, one byte, then its value, an unsigned
 * short. Its reply carries no data.
 */

public class DscWriteOneDacMsg extends DOMMsg
{
	/**
	 * Constructor which sets the message type and subtype and the data portion.
	 *
	 * @param dac the DAC number, 0 to 15
	 * @param value the value to write
	 */
	public DscWriteOneDacMsg(byte dac, int value)
	{
		super(2, 13, ByteBuffer.allocate(3).put(dac).putShort((short) value).array());
	}

	/**
	 * Constructor which sets the object's message buffer to the
	 * specified ByteBuffer.
	 *
	 * @param bb The ByteBuffer to be used as the message buffer.
	 */
	public DscWriteOneDacMsg(ByteBuffer bb)
	{
		// Pass the ByteBuffer constructor to super.
		super(bb);
	}

}
