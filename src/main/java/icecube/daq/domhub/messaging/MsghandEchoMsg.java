package icecube.daq.domhub.messaging;

import java.nio.ByteBuffer;

/**
 * A message whose data the DOM App sends back unchanged in its reply.
 */

public class MsghandEchoMsg extends DOMMsg
{
	/**
	 * Constructor which sets the message type and subtype and the data to echo.
	 *
	 * @param echoData the data to echo
	 */
	public MsghandEchoMsg(byte[] echoData)
	{
		super(1, 18, echoData);
	}

	/**
	 * Constructor which sets the object's message buffer to the
	 * specified ByteBuffer.
	 *
	 * @param bb The ByteBuffer to be used as the message buffer.
	 */
	public MsghandEchoMsg(ByteBuffer bb)
	{
		// Pass the ByteBuffer constructor to super.
		super(bb);
	}

	/**
	 * The data reads the same whether DOM App replied or IceBoot echoed the message's bytes, so
	 * this reads a message with no reply status too.
	 *
	 * @return the data echoed, as long as the header's data length says
	 */
	public byte[] getEchoData() throws UnexpectedMsgStructureException
	{
		checkDataLength(getMsgDataLength());
		byte[] echoData = new byte[getMsgDataLength()];
		getMsgData().get(echoData);
		return echoData;
	}

}
