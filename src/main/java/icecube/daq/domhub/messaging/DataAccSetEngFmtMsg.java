package icecube.daq.domhub.messaging;

import java.nio.ByteBuffer;

/**
 * A message which sets the engineering format of the DOM's hits. Data, one byte each: the number
 * of fast ADC samples, the sample size in bytes of ATWD channels 0 to 3, then the number of
 * samples of ATWD channels 0 to 3. Its reply carries no data.
 */

public class DataAccSetEngFmtMsg extends DOMMsg
{
	/**
	 * Constructor which sets the message type and subtype and the data portion.
	 *
	 * @param format the data portion, as SetFormat gives it
	 */
	public DataAccSetEngFmtMsg(byte[] format)
	{
		super(3, 14, format);
	}

	/**
	 * Constructor which sets the object's message buffer to the
	 * specified ByteBuffer.
	 *
	 * @param bb The ByteBuffer to be used as the message buffer.
	 */
	public DataAccSetEngFmtMsg(ByteBuffer bb)
	{
		// Pass the ByteBuffer constructor to super.
		super(bb);
	}

	/**
	 * @param numFADCSamples the number of fast ADC samples
	 * @param atwdSampleSizes the sample size in bytes of each ATWD channel
	 * @param atwdNumSamples the number of samples of each ATWD channel
	 * @return the data portion of the message
	 */
	public static byte[] SetFormat(int numFADCSamples, int[] atwdSampleSizes,
		int[] atwdNumSamples)
	{
		ByteBuffer format = ByteBuffer.allocate(1 + 2 * 4);
		format.put((byte) numFADCSamples);
		for (int ch = 0; ch < 4; ch++)
		{
			format.put((byte) atwdSampleSizes[ch]);
		}
		for (int ch = 0; ch < 4; ch++)
		{
			format.put((byte) atwdNumSamples[ch]);
		}
		return format.array();
	}

}
