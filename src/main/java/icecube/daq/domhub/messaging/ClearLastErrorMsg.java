package icecube.daq.domhub.messaging;

import icecube.icebucket.util.Unsigned;

import java.nio.ByteBuffer;

/**
 * Represents a message which clears the last error.
 */

public class ClearLastErrorMsg extends DOMMsg
{
	/**
	 * Constructor which sets the message type and subtype fields
	 * and zeroes the length field
	 *
	 * @param type the desired message type
	 */
	public ClearLastErrorMsg(int type)
	{
		// Set the type and subtype and zero out the length field.
		super(type,5);
	}


	/**
	 * Constructor which sets the object's message buffer to the
	 * the specified ByteBuffer.
	 *
	 * @param bb The ByteBuffer to be used as the message buffer.
	 */
	public ClearLastErrorMsg(ByteBuffer bb)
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
		// Header layout: type at byte 0, subtype at byte 1, data length as an unsigned short at
		// bytes 2-3, status and logging at byte 7. The total length is the buffer limit; a bare
		// header reports 8.
		String infoString =
		"Message Type: " + Unsigned.getUnsignedByte(msgBuffer, 0) + "\n" +
		"Message Subtype: " + Unsigned.getUnsignedByte(msgBuffer, 1) + "\n" +
		"Message Status: " + getMsgStatus() + "\n" +
		"Message Logging: " + getMsgLogging() + "\n" +
		"Message Error Severity: " + getMsgErrorSeverity() + "\n" +
		"Message Length:  " + msgBuffer.limit() + "\n" +
		"Message Data Portion Length: " + Unsigned.getUnsignedShort(msgBuffer, 2);

			// No data portion is decoded, so the string holds header fields only.
			return infoString;
	}

}
