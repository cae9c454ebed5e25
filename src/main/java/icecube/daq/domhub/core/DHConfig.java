package icecube.daq.domhub.core;

/**
 * The hub's settings, read from system properties with defaults.
 */
public class DHConfig
{
    private static final DHConfig INSTANCE = new DHConfig();

    private boolean useDomServ = Boolean.getBoolean("useDomServ");
    private int revMB = Integer.getInteger("revMB", 3).intValue();
    private int startServerPort = Integer.getInteger("startServerPort", 6000).intValue();
    private int maxChannelsPerCard = Integer.getInteger("maxChannelsPerCard", 4).intValue();
    private int maxDOMsPerChannel = Integer.getInteger("maxDOMsPerChannel", 2).intValue();
    private long tcalibPeriod = Long.getLong("tcalibPeriod", 1).longValue();

    private DHConfig()
    {
    }

    public static DHConfig getInstance()
    {
        return INSTANCE;
    }

    /** @return true when serial proxies go through the domserv program */
    public boolean getUseDomServ() { return useDomServ; }

    /** @return the DOM main board revision */
    public int getRevMB() { return revMB; }

    /** @return the first port of the DOMs' data, monitor, time calibration and serial channels */
    public int getStartServerPort() { return startServerPort; }

    public int getMaxChannelsPerCard() { return maxChannelsPerCard; }

    public int getMaxDOMsPerChannel() { return maxDOMsPerChannel; }

    /** @return seconds between time calibration (and monitor) readings */
    public long getTcalibPeriod() { return tcalibPeriod; }
}
