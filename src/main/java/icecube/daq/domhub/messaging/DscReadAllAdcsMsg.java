package icecube.daq.domhub.messaging;

import icecube.icebucket.util.Unsigned;

import java.nio.ByteBuffer;

/**
 * A message which reads all ADCs. Reply data: ADC channels 0 to 7, each an unsigned short.
 */

public class DscReadAllAdcsMsg extends DOMMsg
{
	/**
	 * Constructor which sets the message type and subtype.
	 */
	public DscReadAllAdcsMsg()
	{
		// Set type and subtype of message.
		super(2, 10);
	}

	/**
	 * Constructor which sets the object's message buffer to the
	 * specified ByteBuffer.
	 *
	 * @param bb The ByteBuffer to be used as the message buffer.
	 */
	public DscReadAllAdcsMsg(ByteBuffer bb)
	{
		// Pass the ByteBuffer constructor to super.
		super(bb);
	}

	private int getAdc(int channel)
		throws NotDOMMsgResponseException, UnexpectedMsgStructureException
	{
		checkReply(16);
		return Unsigned.getUnsignedShort(msgBuffer, 8 + 2 * channel);
	}

	/**
	 * @return ADC channel 0
	 */
	public int getAdcVoltageSum()
		throws NotDOMMsgResponseException, UnexpectedMsgStructureException
	{
		return getAdc(0);
	}

	/**
	 * @return ADC channel 1
	 */
	public int get5VoltPowerSupply()
		throws NotDOMMsgResponseException, UnexpectedMsgStructureException
	{
		return getAdc(1);
	}

	/**
	 * @return ADC channel 2
	 */
	public int getAdcPressure()
		throws NotDOMMsgResponseException, UnexpectedMsgStructureException
	{
		return getAdc(2);
	}

	/**
	 * @return ADC channel 3
	 */
	public int getAdc5VoltCurrent()
		throws NotDOMMsgResponseException, UnexpectedMsgStructureException
	{
		return getAdc(3);
	}

	/**
	 * @return ADC channel 4
	 */
	public int getAdc3_3VoltCurrent()
		throws NotDOMMsgResponseException, UnexpectedMsgStructureException
	{
		return getAdc(4);
	}

	/**
	 * @return ADC channel 5
	 */
	public int getAdc2_5VoltCurrent()
		throws NotDOMMsgResponseException, UnexpectedMsgStructureException
	{
		return getAdc(5);
	}

	/**
	 * @return ADC channel 6
	 */
	public int getAdc1_8VoltCurrent()
		throws NotDOMMsgResponseException, UnexpectedMsgStructureException
	{
		return getAdc(6);
	}

	/**
	 * @return ADC channel 7
	 */
	public int getAdcMinus5VoltCurrent()
		throws NotDOMMsgResponseException, UnexpectedMsgStructureException
	{
		return getAdc(7);
	}

}
