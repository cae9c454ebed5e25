package icecube.daq.domhub.messaging;

import java.nio.ByteBuffer;

/**
 * A message which sets the PMT high voltage limit. Data: the limit, an unsigned short. Its reply
 * carries no data and is read as a DscSetPmtHvMsg.
 */

public class DscSetPmtHvLimitMsg extends DOMMsg
{
	/**
	 * Constructor which sets the message type and subtype and the data portion.
	 *
	 * @param limit the highest PMT high voltage DAC value
	 */
	public DscSetPmtHvLimitMsg(int limit)
	{
		super(2, 29, ByteBuffer.allocate(2).putShort((short) limit).array());
	}

}
