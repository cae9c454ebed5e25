package icecube.daq.domhub.messaging;

import java.nio.ByteBuffer;

/**
 * A message which queries the DOM's ID. Reply data: the 12 characters of the ID.
 */

public class MsghandGetDomIdMsg extends DOMMsg
{
	/**
	 * Constructor which sets the message type and subtype.
	 */
	public MsghandGetDomIdMsg()
	{
		// Set type and subtype of message.
		super(1, 10);
	}

	/**
	 * Constructor which sets the object's message buffer to the
	 * specified ByteBuffer.
	 *
	 * @param bb The ByteBuffer to be used as the message buffer.
	 */
	public MsghandGetDomIdMsg(ByteBuffer bb)
	{
		// Pass the ByteBuffer constructor to super.
		super(bb);
	}

	/**
	 * @return the DOM's ID
	 */
	public String getDomId()
		throws NotDOMMsgResponseException, UnexpectedMsgStructureException
	{
		checkReply(12);
		return new String(msgBuffer.array(), 8, 12);
	}

}
