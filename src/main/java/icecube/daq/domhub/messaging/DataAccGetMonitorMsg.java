package icecube.daq.domhub.messaging;

import icecube.icebucket.util.Unsigned;

import java.nio.ByteBuffer;

/**
 * A message of this type to query the DOM for monitoring data.
 * A response carries a monitor record, available through getMoniMsg().
 */

public class DataAccGetMonitorMsg extends DOMMsg
{
	/**
	 * Null when the data portion did not parse as a monitor record.
	 */
	private MoniMsg mr;

	/**
	 * Constructor which sets the message type and subtype.
	 */
	public DataAccGetMonitorMsg()
	{
		// Set type and subtype of message.
		super(3, 12);
	}


	/**
	 * Constructor which sets the object's message buffer to the
	 * the specified ByteBuffer.
	 *
	 * @param bb The ByteBuffer to be used as the message buffer.
	 */
	public DataAccGetMonitorMsg(ByteBuffer bb)
	{
		// Pass the ByteBuffer constructor to super.
		super(bb);

		// Parsed eagerly for every buffer-built message, whether or not it is a reply. A parse
		// failure is swallowed and leaves mr null.
		try
		{
			// MoniMsg receives ByteBuffer in msgData.
			mr = new MoniMsg (msgData);  // process monitoring record data
		}
		catch (UnexpectedMsgStructureException e)
		{
			mr = null;
		}
	}

	public MoniMsg getMoniMsg ()
		throws NotDOMMsgResponseException
	{
		// A reply whose record failed to parse returns null here rather than throwing.
		if (isResponse)
			return mr;
		else
			throw new NotDOMMsgResponseException();
	}

	/**
	 *
	 * @return A String representation of the object.
	 *
	 * A corrupt monitor record in a response is reported in the string.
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
		"Message Data Portion Length: " + Unsigned.getUnsignedShort(msgBuffer, 2) + "\n" +
		"Message is a response from DOM? " + (isResponse ? "YES" : "no") + ".\n";

		if (isResponse)
		{
			MoniMsg mm;
			try
			{
				// The record is parsed again rather than reusing mr. A corrupt record is reported
				// in the text instead of thrown.
				mm = new MoniMsg (msgData);  // process monitoring record data
			}
			catch (UnexpectedMsgStructureException umse)
			{
				infoString += ("CORRUPT MONITOR RECORD!");
				return infoString;
			}
			infoString += (mm.toString());
		}
		return infoString;
	}

}
