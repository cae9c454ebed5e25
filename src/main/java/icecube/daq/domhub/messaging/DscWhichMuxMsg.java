package icecube.daq.domhub.messaging;

import icecube.icebucket.util.Unsigned;

import java.nio.ByteBuffer;

/**
 * A message which queries the selected analog mux channel. Reply data: the channel, one byte.
 */

public class DscWhichMuxMsg extends DOMMsg
{
	/**
	 * Constructor which sets the message type and subtype.
	 */
	public DscWhichMuxMsg()
	{
		// Set type and subtype of message.
		super(2, 36);
	}

	/**
	 * Constructor which sets the object's message buffer to the
	 * specified ByteBuffer.
	 *
	 * @param bb The ByteBuffer to be used as the message buffer.
	 */
	public DscWhichMuxMsg(ByteBuffer bb)
	{
		// Pass the ByteBuffer constructor to super.
		super(bb);
	}

	/**
	 * @return the selected analog mux channel
	 */
	public int getMuxSelected()
		throws NotDOMMsgResponseException, UnexpectedMsgStructureException
	{
		checkReply(1);
		return Unsigned.getUnsignedByte(msgBuffer, 8);
	}

}
