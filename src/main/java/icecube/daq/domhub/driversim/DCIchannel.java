package icecube.daq.domhub.driversim;

/**
 * Defines a DCIchannel enum that corresponds to each channel.
 */
public class DCIchannel
{
    private final int channelNum;

    private DCIchannel(int iChan)
    {
        channelNum = iChan;
    }
    public static final DCIchannel Channel0 = new DCIchannel(0);
    public static final DCIchannel Channel1 = new DCIchannel(1);
    public static final DCIchannel Channel2 = new DCIchannel(2);
    public static final DCIchannel Channel3 = new DCIchannel(3);

    public String toString()
    {
        return "channel " + channelNum;
    }


    /**
     * Returns the value of the enum on a channel.
     * @return the value of the enum channel ranging from 0-3
     */
    public int valueOf()
    {
        return channelNum;
    }

    public static DCIchannel getDCIchannel(int channelCode) throws Exception
    {
        if (channelCode == 0)
            return Channel0;
        else if (channelCode == 1)
            return Channel1;
        else if (channelCode == 2)
            return Channel2;
        else if (channelCode == 3)
            return Channel3;
        else
        {
            throw new Exception("DCIchannel: unable to create DCIchannel for" +
                                " channel " + channelCode);
        }
    }
}
