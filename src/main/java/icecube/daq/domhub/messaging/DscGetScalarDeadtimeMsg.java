package icecube.daq.domhub.messaging;

import icecube.icebucket.util.Unsigned;

import java.nio.ByteBuffer;

/**
 * A message which queries the scalar deadtime. Reply data: the deadtime, an unsigned int.
 */

public class DscGetScalarDeadtimeMsg extends DOMMsg
{
	/**
	 * Constructor which sets the message type and subtype.
	 */
	public DscGetScalarDeadtimeMsg()
	{
		// Set type and subtype of message.
		super(2, 44);
	}

	/**
	 * Constructor which sets the object's message buffer to the
	 * specified ByteBuffer.
	 *
	 * @param bb The ByteBuffer to be used as the message buffer.
	 */
	public DscGetScalarDeadtimeMsg(ByteBuffer bb)
	{
		// Pass the ByteBuffer constructor to super.
		super(bb);
	}

	/**
	 * @return the scalar deadtime
	 */
	public int getScalarDeadtime()
		throws NotDOMMsgResponseException, UnexpectedMsgStructureException
	{
		checkReply(4);
		return (int) Unsigned.getUnsignedInt(msgBuffer, 8);
	}

}
