package icecube.daq.domhub.messaging;

import icecube.icebucket.util.Unsigned;

import java.nio.ByteBuffer;

/**
 * DOMMsg is the primary interface by clients to the message system.
 * It contains a static method which takes a ByteBuffer and returns a
 * specific type of DOMMsg (using its type and subtype fields)
 * for processing.
 */

public class DOMMsg
{
	/** the size of the byte buffer data to allocate in MSG_BUFFER_CAPACITY */
	protected final int MSG_BUFFER_CAPACITY = 4084;

	/** buffer containing complete message */
	protected ByteBuffer msgBuffer;

	/** buffer containing just the data portion of the message */
	protected ByteBuffer msgData;

	/** stores whether message is a response from DOM */
	protected boolean isResponse;

	/**
	 * Protected constructor which takes a byte for message type and another
	 * for message subtype.
	 * Since this is a protected constructor, only subclasses of DOMMsg
	 * may call it and construct a new object.
	 * The data buffer is left null, and the message data portion length
	 * is set to zero.
	 *
	 * @param type Value of message type
	 * @param subtype Value of message subtype
	 */
	protected DOMMsg (int type, int subtype)
	{
		// Allocate the msgBuffer for our maximum expected message size.
		msgBuffer = ByteBuffer.allocate(MSG_BUFFER_CAPACITY);

		// Store the message type at position 0 in the message.
		Unsigned.putUnsignedByte(msgBuffer,0,type);

		// Store the message subType at position 1 in the message.
		Unsigned.putUnsignedByte(msgBuffer,1,subtype);

		// Store the data message length at position 2 in the message.
		Unsigned.putUnsignedShort(msgBuffer,2, 0);

		// Limit the buffer to only consider the header -- no message contents
		msgBuffer.limit(8);

		// Clear out the status/logging byte
		Unsigned.putUnsignedByte(msgBuffer, 7, 0);
		
		// Store valid flag
		isResponse = false;
	}


	/**
	 * Protected constructor which takes a byte for message type and another
	 * for message subtype.
	 * Since this is a protected constructor, only subclasses of DOMMsg
	 * may call it and construct a new object.
	 * The data portion is copied into the message buffer after the header
	 * and its length is stored.
	 *
	 * @param type Value of message type
	 * @param subtype Value of message subtype
	 * @param dataportion Byte array containing the message data portion.
	 */
	protected DOMMsg (int type, int subtype, byte [] dataportion)
	{
		// Allocate the msgBuffer for our maximum expected message size.
		msgBuffer = ByteBuffer.allocate(MSG_BUFFER_CAPACITY);

		// Store the message type at position 0 in the message.
		Unsigned.putUnsignedByte(msgBuffer,0,type);

		// Store the message subType at position 1 in the message.
		Unsigned.putUnsignedByte(msgBuffer,1,subtype);

		// Store the data message length at position 2 in the message.
		Unsigned.putUnsignedShort(msgBuffer,2, dataportion.length);

		// Copy the data portion into its own buffer.
		msgData = ByteBuffer.allocate(dataportion.length);

		msgData.put(dataportion);

		// Turn the copied data portion around for reading.
		msgData.flip();

		// Limit the buffer to only consider the portion that is valid.
		msgBuffer.limit(8 + dataportion.length);

		// Position the buffer at the end of the header.
		msgBuffer.position(8);

		// Put the data portion of the message in the message buffer.
		msgBuffer.put(dataportion);

		// Return the buffer to the beginning.
		msgBuffer.position(0);
	}

	/**
	 * Protected constructor which creates a new message object starting
	 * with the specified, pre-existing ByteBuffer.
	 *
	 * It expects that the ByteBuffer's current position be at the
	 * beginning, and its limit set at the appropriate position
	 * reflecting the real contents of the message.
	 *
	 * @param replyBuffer The ByteBuffer to be used as the msgBuffer.
	 */
	protected DOMMsg (ByteBuffer replyBuffer)
	{
		// Set the msgBuffer to the specified ByteBuffer.
		msgBuffer = replyBuffer;

		// Assume that the msgBuffer's current position is at the
		// beginning, and the limit is set to reflect the valid contents
		// of the buffer.  Once this is assured, we move the position to
		// 8 so we may slice it and create the msgData buffer.
        // move the position to that of the msg body
		// and slice the buffer -- creating a new buffer which
		// contains the message data portion only.
		msgBuffer.position(8);
		// The slice shares content with msgBuffer, starting at byte 8 and ending at the limit. A
		// 9-byte reply gives a one-byte msgData, and writes through either buffer show in both.
		msgData = msgBuffer.slice();

		// Set the position back to 0, as is expected by methods.
		msgBuffer.position(0);

		// a non-zero status byte marks a response
		isResponse = false;
		// A nonzero status byte 7 marks a reply. Locally built messages clear this byte, so they
		// count as requests.
		if (msgBuffer.get(7) != 0)
		{
			isResponse = true;
		}
	}

	/**
	 * Dispatches on the first two bytes to build a typed message around bb itself; no copy is
	 * made.
	 */
	static public DOMMsg getMsgFromByteBuffer (ByteBuffer bb)
		throws UnknownMsgTypeException
	{
		// Relative gets advance bb by two. The DOMMsg(ByteBuffer) constructor then sets its own
		// positions, so this offset is not kept. Bytes are signed, so values above 127 read as
		// negative and end in UnknownMsgTypeException.
		int typeValue = bb.get();
		int subtypeValue = bb.get();

		// error messages are special -- don't depend on type field
		switch (subtypeValue)
		{
			// Subtypes 1-6 and 8 are decided by subtype alone, for any type, before the type
			// switch. Functional subtypes below must not reuse these values.
			case 1:
				return new GetServiceStateMsg(bb);

			case 2:
				return new GetLastErrorIdMsg(bb);

			case 3:
				return new GetServiceStateMsg(bb);

			case 4:
				return new GetLastErrorIdMsg(bb);

			case 5:
				return new ClearLastErrorMsg(bb);

			case 6:
				return new GetLastErrorIdMsg(bb);

			case 8:
				return new GetLastErrorIdMsg(bb);
		}
			
		// now parse functional messages
		switch (typeValue)
		{
			// msghand type
			case 1:
				// Every inner case returns or throws, so control never falls into the next outer
				// case.
				switch (subtypeValue)
				{
					case 10:
						return new MsghandGetDomIdMsg(bb);

                    case 11:
                        return new MsghandGetDomNameMsg(bb);

					case 12:
						return new MsghandGetDomVerMsg(bb);

					case 14:
						return new MsghandGetMsgStatsMsg(bb);

					case 16:
						return new MsghandClrMsgStatsMsg(bb);

					case 17:
						return new MsghandGetAtwdIdMsg(bb);

					case 18:
						return new MsghandEchoMsg(bb);

					case 23:
						return new MsghandRebootCpuFlashMsg(bb);

					default:
						throw new UnknownMsgTypeException();
				}

				// data acquisition type
			case 3:
				switch (subtypeValue)
				{
					case 10:
						return new DataAccDataAvailMsg(bb);

					case 11:
						return new DataAccGetDataMsg(bb);

					case 12:
						return new DataAccGetMonitorMsg(bb);

					case 13:
						return new DataAccSetMoniIntervalsMsg(bb);

					case 14:
						return new DataAccSetEngFmtMsg(bb);

					default:
						throw new UnknownMsgTypeException();
				}

			// dsc type
			case 2:
				switch (subtypeValue)
				{
					case 10:
						return new DscReadAllAdcsMsg(bb);

					case 11:
						return new DscReadOneAdcMsg(bb);

					case 12:
						return new DscReadAllDacsMsg(bb);

					case 13:
						return new DscWriteOneDacMsg(bb);

					case 14:
						return new DscSetPmtHvMsg(bb);

					case 16:
						return new DscEnablePmtHvMsg(bb);

					case 18:
						return new DscDisablePmtHvMsg(bb);

					case 22:
						return new DscQueryPmtHvMsg(bb);

					case 28:
						return new DscGetPmtHvLimitMsg(bb);

					case 29:
						return new DscSetPmtHvMsg(bb);

					case 30:
						return new DscReadOneDacMsg(bb);

					case 31:
						return new DscSetTrigModeMsg(bb);

					case 32:
						return new DscGetTrigModeMsg(bb);

					case 33:
						return new DscSelectAtwdMsg(bb);

					case 34:
						return new DscWhichAtwdMsg(bb);

					case 35:
						return new DscMuxSelectMsg(bb);

					case 36:
						return new DscWhichMuxMsg(bb);

					case 37:
						return new DscSetPulserRateMsg(bb);

					case 38:
						return new DscGetPulserRateMsg(bb);

					case 39:
						return new DscSetPulserOnMsg(bb);

					case 40:
						return new DscSetPulserOffMsg(bb);

					case 41:
						return new DscPulserRunningMsg(bb);

					case 42:
						return new DscGetRateMetersMsg(bb);

					case 43:
						return new DscSetScalarDeadtimeMsg(bb);

					case 44:
						return new DscGetScalarDeadtimeMsg(bb);

					default:
						throw new UnknownMsgTypeException();
				}

			default:
				throw new UnknownMsgTypeException();
		}
	}

	/**
	 * Rewinds the position only; the limit still marks the message end. The caller gets the shared
	 * buffer itself.
	 */
	public ByteBuffer getMsgBuffer()
	{
		// Position the buffer to 0.
		msgBuffer.position(0);
		return msgBuffer;
	}

	/**
	 * A message built from type and subtype alone never assigns msgData, so this returns null for
	 * it.
	 */
	public ByteBuffer getMsgData()
	{
		if (msgData == null)
		{
			return null;
		}
		// Position the buffer to 0 and return it,
		// so that it is fully initialized.
		msgData.position(0);
		return msgData;
	}

	/**
	 *
	 * @return A String representation of the object.
	 */
	public String toString()
	{
		// The length shown is the buffer limit, header included. The data portion length comes
		// from the header field and can differ from limit minus 8.
		String infoString =
		"Message Type: " + Unsigned.getUnsignedByte(msgBuffer, 0) + "\n" +
		"Message Subtype: " + Unsigned.getUnsignedByte(msgBuffer, 1) + "\n" +
		"Message Status: " + getMsgStatus() + "\n" +
		"Message Logging: " + getMsgLogging() + "\n" +
		"Message Error Severity: " + getMsgErrorSeverity() + "\n" +
		"Message Length:  " + msgBuffer.limit() + "\n" +
		"Message Data Portion Length: " + Unsigned.getUnsignedShort(msgBuffer, 2);
        return infoString;
    }
    
	/**
	 * Read from header bytes 2-3, not from the buffer limit. It is 0 for a message built from type
	 * and subtype alone.
	 */
	public int getMsgDataLength()
	{
		return Unsigned.getUnsignedShort(msgBuffer, 2);
	}


	/**
	 * Lets a reply's value be read: throws unless this message is a reply whose data portion
	 * holds exactly dataLength bytes.
	 */
	protected void checkReply(int dataLength)
		throws NotDOMMsgResponseException, UnexpectedMsgStructureException
	{
		if (!isResponse)
		{
			throw new NotDOMMsgResponseException();
		}
		checkDataLength(dataLength);
	}


	/**
	 * Throws unless the data portion holds exactly dataLength bytes.
	 */
	protected void checkDataLength(int dataLength) throws UnexpectedMsgStructureException
	{
		if (msgBuffer.limit() != 8 + dataLength)
		{
			throw new UnexpectedMsgStructureException("Reply of type " +
				Unsigned.getUnsignedByte(msgBuffer, 0) + ", subtype " +
				Unsigned.getUnsignedByte(msgBuffer, 1) + " holds " + (msgBuffer.limit() - 8) +
				" data bytes, not " + dataLength);
		}
	}


	/**
	 * Byte 7 layout: bits 0-4 status, bits 5-6 severity, bit 7 logging. For 0xE3 this gives status
	 * 3, severity 0x60 and logging 0x80.
	 */
	public int getMsgStatus()
	{
		// Mask off the low five bits to return the status value
		// of the returned message.
		return (this.msgBuffer.get(7) & 0x1F);
	}


	/**
	 * Returned unshifted, so the result is 0 or 0x80 (128), never 1.
	 */
	public int getMsgLogging()
	{
		// Mask off with bitmask to return the logging value
		// of the returned message.
		return (this.msgBuffer.get(7) & 0x80);
	}


	/**
	 * Returned unshifted, so the only results are 0, 0x20, 0x40 and 0x60.
	 */
	public int getMsgErrorSeverity()
	{
		// Mask off with bitmask to return the error severity value
		// of the returned message.
		return (this.msgBuffer.get(7) & 0x60);
	}


	/**
	 * Two messages are equal when their buffers hold equal remaining bytes.
	 */
	public boolean equals(Object obj)
	{
		return (obj instanceof DOMMsg) && msgBuffer.equals(((DOMMsg) obj).msgBuffer);
	}


	/**
	 * Agrees with equals.
	 */
	public int hashCode()
	{
		return msgBuffer.hashCode();
	}

}
