package icecube.daq.domhub.messaging;

import icecube.icebucket.util.Unsigned;

import java.nio.ByteBuffer;

/**
 * A message which queries the front end pulser rate. Reply data: the rate in Hz, an unsigned
 * short.
 */

public class DscGetPulserRateMsg extends DOMMsg
{
	/**
	 * Constructor which sets the message type and subtype.
	 */
	public DscGetPulserRateMsg()
	{
		// Set type and subtype of message.
		super(2, 38);
	}

	/**
	 * Constructor which sets the object's message buffer to the
	 * specified ByteBuffer.
	 *
	 * @param bb The ByteBuffer to be used as the message buffer.
	 */
	public DscGetPulserRateMsg(ByteBuffer bb)
	{
		// Pass the ByteBuffer constructor to super.
		super(bb);
	}

	/**
	 * @return the pulser rate in Hz
	 */
	public int getPulserRate()
		throws NotDOMMsgResponseException, UnexpectedMsgStructureException
	{
		checkReply(2);
		return Unsigned.getUnsignedShort(msgBuffer, 8);
	}

}
