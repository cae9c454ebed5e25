package icecube.daq.domhub.messaging;

import icecube.icebucket.util.Unsigned;

import java.nio.ByteBuffer;

/**
 * A message which asks whether the front end pulser runs. Reply data: 1 if it runs, 0 if not, one
 * byte.
 */

public class DscPulserRunningMsg extends DOMMsg
{
	/**
	 * Constructor which sets the message type and subtype.
	 */
	public DscPulserRunningMsg()
	{
		// Set type and subtype of message.
		super(2, 41);
	}

	/**
	 * Constructor which sets the object's message buffer to the
	 * specified ByteBuffer.
	 *
	 * @param bb The ByteBuffer to be used as the message buffer.
	 */
	public DscPulserRunningMsg(ByteBuffer bb)
	{
		// Pass the ByteBuffer constructor to super.
		super(bb);
	}

	/**
	 * @return 1 if the pulser runs, 0 if not
	 */
	public int pulserRunning()
		throws NotDOMMsgResponseException, UnexpectedMsgStructureException
	{
		checkReply(1);
		return Unsigned.getUnsignedByte(msgBuffer, 8);
	}

}
