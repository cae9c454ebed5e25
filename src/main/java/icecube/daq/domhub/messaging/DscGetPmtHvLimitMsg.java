package icecube.daq.domhub.messaging;

import icecube.icebucket.util.Unsigned;

import java.nio.ByteBuffer;

/**
 * A message which queries the PMT high voltage limit. Reply data: the limit, an unsigned short.
 */

public class DscGetPmtHvLimitMsg extends DOMMsg
{
	/**
	 * Constructor which sets the message type and subtype.
	 */
	public DscGetPmtHvLimitMsg()
	{
		// Set type and subtype of message.
		super(2, 28);
	}

	/**
	 * Constructor which sets the object's message buffer to the
	 * specified ByteBuffer.
	 *
	 * @param bb The ByteBuffer to be used as the message buffer.
	 */
	public DscGetPmtHvLimitMsg(ByteBuffer bb)
	{
		// Pass the ByteBuffer constructor to super.
		super(bb);
	}

	/**
	 * @return the PMT high voltage limit
	 */
	public int getPmtHvLimit()
		throws NotDOMMsgResponseException, UnexpectedMsgStructureException
	{
		checkReply(2);
		return Unsigned.getUnsignedShort(msgBuffer, 8);
	}

}
