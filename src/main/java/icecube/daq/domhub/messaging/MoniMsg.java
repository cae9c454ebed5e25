package icecube.daq.domhub.messaging;

import icecube.icebucket.util.Unsigned;

import java.nio.ByteBuffer;

/**
 * The monitor records in the data of a DataAccGetMonitorMsg reply. Each record: its length in
 * bytes (header included), an unsigned short; its type, an unsigned short; the DOM clock in
 * 25 ns ticks, six bytes; then its payload.
 */

public class MoniMsg
{
	private static final int RECORD_HEADER_LEN = 10;

	private final StringBuffer records = new StringBuffer();

	/**
	 * @param data the records, from position 0 to the limit
	 * @throws UnexpectedMsgStructureException if the data is no whole number of records
	 */
	public MoniMsg(ByteBuffer data) throws UnexpectedMsgStructureException
	{
		int pos = 0;
		while (pos < data.limit())
		{
			if (data.limit() - pos < RECORD_HEADER_LEN)
				throw new UnexpectedMsgStructureException("Monitor record header cut short");
			int length = Unsigned.getUnsignedShort(data, pos);
			if (length < RECORD_HEADER_LEN || pos + length > data.limit())
				throw new UnexpectedMsgStructureException("Monitor record of bad length " + length);
			long clock = ((long) Unsigned.getUnsignedShort(data, pos + 4) << 32)
				| Unsigned.getUnsignedInt(data, pos + 6);
			records.append("\nMonitor record type " + Unsigned.getUnsignedShort(data, pos + 2)
				+ ", DOM clock " + clock + ", " + (length - RECORD_HEADER_LEN) + " payload bytes");
			pos += length;
		}
	}

	/**
	 *
	 * @return one line for each record
	 */
	public String toString()
	{
		return records.toString();
	}

}
