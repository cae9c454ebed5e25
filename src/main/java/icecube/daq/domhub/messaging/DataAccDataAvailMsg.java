package icecube.daq.domhub.messaging;

import icecube.icebucket.util.Unsigned;

import java.nio.ByteBuffer;

/**
 * A message of this type to query the existence of data waiting at the DOM
 * and receive this status as reply.  Method getDataAvailable() returns this
 * status.
 */

public class DataAccDataAvailMsg extends DOMMsg
{

	/**
	 * Constructor which sets the message type and subtype.
	 */
	public DataAccDataAvailMsg()
	{
		// Set type and subtype of message.
		super(3, 10);
	}


	/**
	 * Constructor which sets the object's message buffer to the
	 * the specified ByteBuffer.
	 *
	 * @param bb The ByteBuffer to be used as the message buffer.
	 */
	public DataAccDataAvailMsg(ByteBuffer bb)
	{
		// Pass the ByteBuffer constructor to super.
		super(bb);
	}

	/**
	 * Only a reply can be read. A reply must be exactly 9 bytes, the 8-byte header plus one flag
	 * byte. An error reply with no data, or any other length, throws.
	 */
	public boolean getDataAvailable ()
		throws NotDOMMsgResponseException, UnexpectedMsgStructureException
	{
		if (!isResponse)
		{
			// if request message, throw exception
			throw new NotDOMMsgResponseException();
		}

		// catch unexpected response
		if (msgBuffer.limit() != 9)  // 8 byte header plus one data byte
			throw new UnexpectedMsgStructureException(
			"Unsuccessful DOM App reply" +
			"to DataAccDataAvailMsg.  Check that DOM App version is up to date.");

		// the reply value is at pos 8 in msg buffer
		short replyValue = Unsigned.getUnsignedByte(msgBuffer, 8);

		// Any nonzero flag byte counts as data available, not just 1.
		if (replyValue == 0)
			return false;
		else
			return true;
	}


	/**
	 *
	 * @return A String representation of the object.
	 */
	public String toString()
	{
		String infoString =
		"Message Type: " + Unsigned.getUnsignedByte(msgBuffer, 0) + "\n" +
		"Message Subtype: " + Unsigned.getUnsignedByte(msgBuffer, 1) + "\n" +
		"Message Status: " + getMsgStatus() + "\n" +
		"Message Logging: " + getMsgLogging() + "\n" +
		"Message Error Severity: " + getMsgErrorSeverity() + "\n" +
		"Message Length:  " + msgBuffer.limit() + "\n" +
		"Message Data Portion Length: " + Unsigned.getUnsignedShort(msgBuffer, 2);
		// Requests get header fields only. A malformed reply is printed to standard output, and
		// the string is returned without the Data Available line.
		try
		{
			if (isResponse)
			{
				infoString += ("\nData Available: " + getDataAvailable());
			}
		}
		catch (NotDOMMsgResponseException e)
		{
			System.out.println(e);
		}
		catch (UnexpectedMsgStructureException e)
		{
			System.out.println(e);
		}

		return infoString;
	}

}
