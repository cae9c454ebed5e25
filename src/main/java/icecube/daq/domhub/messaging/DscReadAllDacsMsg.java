package icecube.daq.domhub.messaging;

import icecube.daq.domhub.core.DHConfig;
import icecube.icebucket.util.Unsigned;

import java.nio.ByteBuffer;

/**
 * A message which reads all DACs. Reply data: DACs 0 to 15, each an unsigned short. LED
 * brightness, fast ADC reference and internal pulser are DACs 10, 11 and 12 before main board
 * revision 3 and DACs 12, 10 and 11 from revision 3 on, as DOM.configure writes them.
 */

public class DscReadAllDacsMsg extends DOMMsg
{
	/** the main board revision, which places three of the DACs */
	private final int rev = DHConfig.getInstance().getRevMB();

	/**
	 * Constructor which sets the message type and subtype.
	 */
	public DscReadAllDacsMsg()
	{
		// Set type and subtype of message.
		super(2, 12);
	}

	/**
	 * Constructor which sets the object's message buffer to the
	 * specified ByteBuffer.
	 *
	 * @param bb The ByteBuffer to be used as the message buffer.
	 */
	public DscReadAllDacsMsg(ByteBuffer bb)
	{
		// Pass the ByteBuffer constructor to super.
		super(bb);
	}

	private int getDac(int dac)
		throws NotDOMMsgResponseException, UnexpectedMsgStructureException
	{
		checkReply(32);
		return Unsigned.getUnsignedShort(msgBuffer, 8 + 2 * dac);
	}

	public int getAtwd0TriggerBias()
		throws NotDOMMsgResponseException, UnexpectedMsgStructureException
	{
		return getDac(0);
	}

	public int getAtwd0RampTop()
		throws NotDOMMsgResponseException, UnexpectedMsgStructureException
	{
		return getDac(1);
	}

	public int getAtwd0RampRate()
		throws NotDOMMsgResponseException, UnexpectedMsgStructureException
	{
		return getDac(2);
	}

	public int getAtwdAnalogRef()
		throws NotDOMMsgResponseException, UnexpectedMsgStructureException
	{
		return getDac(3);
	}

	public int getAtwd1TriggerBias()
		throws NotDOMMsgResponseException, UnexpectedMsgStructureException
	{
		return getDac(4);
	}

	public int getAtwd1RampTop()
		throws NotDOMMsgResponseException, UnexpectedMsgStructureException
	{
		return getDac(5);
	}

	public int getAtwd1RampRate()
		throws NotDOMMsgResponseException, UnexpectedMsgStructureException
	{
		return getDac(6);
	}

	public int getPmtFePedestal()
		throws NotDOMMsgResponseException, UnexpectedMsgStructureException
	{
		return getDac(7);
	}

	public int getMultipleSpeThresh()
		throws NotDOMMsgResponseException, UnexpectedMsgStructureException
	{
		return getDac(8);
	}

	public int getSingleSpeThresh()
		throws NotDOMMsgResponseException, UnexpectedMsgStructureException
	{
		return getDac(9);
	}

	public int getLedBrightness()
		throws NotDOMMsgResponseException, UnexpectedMsgStructureException
	{
		return getDac(rev < 3 ? 10 : 12);
	}

	public int getFastAdcRef()
		throws NotDOMMsgResponseException, UnexpectedMsgStructureException
	{
		return getDac(rev < 3 ? 11 : 10);
	}

	public int getInternalPulser()
		throws NotDOMMsgResponseException, UnexpectedMsgStructureException
	{
		return getDac(rev < 3 ? 12 : 11);
	}

	public int getFeAmpLowerClamp()
		throws NotDOMMsgResponseException, UnexpectedMsgStructureException
	{
		return getDac(13);
	}

	public int getMuxFlRef()
		throws NotDOMMsgResponseException, UnexpectedMsgStructureException
	{
		return getDac(14);
	}

	public int getMuxLEDRef()
		throws NotDOMMsgResponseException, UnexpectedMsgStructureException
	{
		return getDac(15);
	}

}
