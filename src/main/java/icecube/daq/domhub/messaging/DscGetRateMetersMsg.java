package icecube.daq.domhub.messaging;

import icecube.icebucket.util.Unsigned;

import java.nio.ByteBuffer;

/**
 * A message which reads the rate meters. Reply data: the SPE rate, then the MPE rate, each an
 * unsigned int.
 */

public class DscGetRateMetersMsg extends DOMMsg
{
	/**
	 * Constructor which sets the message type and subtype.
	 */
	public DscGetRateMetersMsg()
	{
		// Set type and subtype of message.
		super(2, 42);
	}

	/**
	 * Constructor which sets the object's message buffer to the
	 * specified ByteBuffer.
	 *
	 * @param bb The ByteBuffer to be used as the message buffer.
	 */
	public DscGetRateMetersMsg(ByteBuffer bb)
	{
		// Pass the ByteBuffer constructor to super.
		super(bb);
	}

	/**
	 * @return the SPE rate
	 */
	public long getSpeRate()
		throws NotDOMMsgResponseException, UnexpectedMsgStructureException
	{
		checkReply(8);
		return Unsigned.getUnsignedInt(msgBuffer, 8);
	}

	/**
	 * @return the MPE rate
	 */
	public long getMpeRate()
		throws NotDOMMsgResponseException, UnexpectedMsgStructureException
	{
		checkReply(8);
		return Unsigned.getUnsignedInt(msgBuffer, 12);
	}

}
