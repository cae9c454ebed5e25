package icecube.daq.domhub.messaging;

import icecube.icebucket.util.Unsigned;

import java.nio.ByteBuffer;

/**
 * A message which queries the trigger mode. Reply data: the mode, one byte.
 */

public class DscGetTrigModeMsg extends DOMMsg
{
	/**
	 * Constructor which sets the message type and subtype.
	 */
	public DscGetTrigModeMsg()
	{
		// Set type and subtype of message.
		super(2, 32);
	}

	/**
	 * Constructor which sets the object's message buffer to the
	 * specified ByteBuffer.
	 *
	 * @param bb The ByteBuffer to be used as the message buffer.
	 */
	public DscGetTrigModeMsg(ByteBuffer bb)
	{
		// Pass the ByteBuffer constructor to super.
		super(bb);
	}

	/**
	 * @return the trigger mode
	 */
	public int getTrigMode()
		throws NotDOMMsgResponseException, UnexpectedMsgStructureException
	{
		checkReply(1);
		return Unsigned.getUnsignedByte(msgBuffer, 8);
	}

}
