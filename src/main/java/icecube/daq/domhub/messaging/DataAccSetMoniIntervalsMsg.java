package icecube.daq.domhub.messaging;

import java.nio.ByteBuffer;

/**
 * A message which sets the intervals at which the DOM records its hardware state and its
 * configuration for monitoring. Data: the hardware interval, then the configuration interval,
 * each in seconds as an unsigned int; 0 turns that record off. Its reply carries no data.
 */

public class DataAccSetMoniIntervalsMsg extends DOMMsg
{
	private DataAccSetMoniIntervalsMsg(byte[] data)
	{
		super(3, 13, data);
	}

	/**
	 * Constructor which sets the object's message buffer to the
	 * specified ByteBuffer.
	 *
	 * @param bb The ByteBuffer to be used as the message buffer.
	 */
	public DataAccSetMoniIntervalsMsg(ByteBuffer bb)
	{
		// Pass the ByteBuffer constructor to super.
		super(bb);
	}

	/**
	 * @param hwInterval seconds between hardware state records
	 * @param confInterval seconds between configuration records
	 * @return the request which sets both intervals
	 */
	public static DataAccSetMoniIntervalsMsg getDataAccSetMoniIntervalsMsg(long hwInterval,
		long confInterval)
	{
		return new DataAccSetMoniIntervalsMsg(ByteBuffer.allocate(8)
			.putInt((int) hwInterval).putInt((int) confInterval).array());
	}

}
