package icecube.daq.domhub.messaging;

import icecube.icebucket.util.Unsigned;

import java.nio.ByteBuffer;

/**
 * A message of this type to query the DOM for data waiting.
 */

public class DataAccGetDataMsg extends DOMMsg
{

	/**
	 * Constructor which sets the message type and subtype.
	 */
	public DataAccGetDataMsg()
	{
		// Set type and subtype of message.
		super(3, 11);
	}


	/**
	 * Constructor which sets the object's message buffer to the
	 * the specified ByteBuffer.
	 *
	 * @param bb The ByteBuffer to be used as the message buffer.
	 */
	public DataAccGetDataMsg(ByteBuffer bb)
	{
		// Pass the ByteBuffer constructor to super.
		super(bb);
	}

	/**
	 *
	 * @return A String representation of the object.
	 */
	public String toString()
	{
		// The returned data is not decoded here. The data portion length tells how many bytes
		// follow the 8-byte header.
		String infoString =
		"Message Type: " + Unsigned.getUnsignedByte(msgBuffer, 0) + "\n" +
		"Message Subtype: " + Unsigned.getUnsignedByte(msgBuffer, 1) + "\n" +
		"Message Status: " + getMsgStatus() + "\n" +
		"Message Logging: " + getMsgLogging() + "\n" +
		"Message Error Severity: " + getMsgErrorSeverity() + "\n" +
		"Message Length:  " + msgBuffer.limit() + "\n" +
		"Message Data Portion Length: " + Unsigned.getUnsignedShort(msgBuffer, 2);

		// Header fields only, for requests and replies alike.
		return infoString;
	}

}
