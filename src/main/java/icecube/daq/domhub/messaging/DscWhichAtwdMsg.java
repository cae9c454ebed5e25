package icecube.daq.domhub.messaging;

import icecube.icebucket.util.Unsigned;

import java.nio.ByteBuffer;

/**
 * A message which queries the selected ATWD. Reply data: the ATWD, one byte.
 */

public class DscWhichAtwdMsg extends DOMMsg
{
	/**
	 * Constructor which sets the message type and subtype.
	 */
	public DscWhichAtwdMsg()
	{
		// Set type and subtype of message.
		super(2, 34);
	}

	/**
	 * Constructor which sets the object's message buffer to the
	 * specified ByteBuffer.
	 *
	 * @param bb The ByteBuffer to be used as the message buffer.
	 */
	public DscWhichAtwdMsg(ByteBuffer bb)
	{
		// Pass the ByteBuffer constructor to super.
		super(bb);
	}

	/**
	 * @return the selected ATWD
	 */
	public int getAtwdSelected()
		throws NotDOMMsgResponseException, UnexpectedMsgStructureException
	{
		checkReply(1);
		return Unsigned.getUnsignedByte(msgBuffer, 8);
	}

}
