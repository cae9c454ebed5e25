package icecube.daq.domhub.messaging;

import icecube.icebucket.util.Unsigned;

import java.nio.ByteBuffer;

/**
 * A message which queries the PMT high voltage. Reply data: the HV DAC value in effect, an unsigned
 * short, 0 while the high voltage is disabled.
 */

public class DscQueryPmtHvMsg extends DOMMsg
{
	/**
	 * Constructor which sets the message type and subtype.
	 */
	public DscQueryPmtHvMsg()
	{
		// Set type and subtype of message.
		super(2, 22);
	}

	/**
	 * Constructor which sets the object's message buffer to the
	 * specified ByteBuffer.
	 *
	 * @param bb The ByteBuffer to be used as the message buffer.
	 */
	public DscQueryPmtHvMsg(ByteBuffer bb)
	{
		// Pass the ByteBuffer constructor to super.
		super(bb);
	}

	/**
	 * @return the HV DAC value in effect
	 */
	public int getPmtHvDAC()
		throws NotDOMMsgResponseException, UnexpectedMsgStructureException
	{
		checkReply(2);
		return Unsigned.getUnsignedShort(msgBuffer, 8);
	}

}
