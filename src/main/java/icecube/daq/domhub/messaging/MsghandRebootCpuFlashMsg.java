package icecube.daq.domhub.messaging;

import java.nio.ByteBuffer;

/**
 * A message which reboots the DOM from flash, back into IceBoot. Neither it nor its reply carries data.
 */

public class MsghandRebootCpuFlashMsg extends DOMMsg
{
	/**
	 * Constructor which sets the message type and subtype.
	 */
	public MsghandRebootCpuFlashMsg()
	{
		// Set type and subtype of message.
		super(1, 23);
	}

	/**
	 * Constructor which sets the object's message buffer to the
	 * specified ByteBuffer.
	 *
	 * @param bb The ByteBuffer to be used as the message buffer.
	 */
	public MsghandRebootCpuFlashMsg(ByteBuffer bb)
	{
		// Pass the ByteBuffer constructor to super.
		super(bb);
	}

}
