package icecube.daq.domhub.messaging;

import java.nio.ByteBuffer;

/**
 * A message which sets the PMT high voltage. Data: the HV DAC value, an unsigned short. Its reply
 * carries no data.
 */

public class DscSetPmtHvMsg extends DOMMsg
{
	/**
	 * Constructor which sets the message type and subtype and the data portion.
	 *
	 * @param hvValue the PMT high voltage DAC value
	 */
	public DscSetPmtHvMsg(int hvValue)
	{
		super(2, 14, ByteBuffer.allocate(2).putShort((short) hvValue).array());
	}

	/**
	 * Constructor which sets the object's message buffer to the
	 * specified ByteBuffer.
	 *
	 * @param bb The ByteBuffer to be used as the message buffer.
	 */
	public DscSetPmtHvMsg(ByteBuffer bb)
	{
		// Pass the ByteBuffer constructor to super.
		super(bb);
	}

}
