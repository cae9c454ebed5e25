package icecube.daq.domhub.driver;

import icecube.daq.domhub.common.DHDriverException;

/**
 * Drives one card: the cables plugged into its channels and their power.
 */
public interface CardDriver
{
    public boolean isChannelCabled(int channel) throws DHDriverException;

    public boolean isChannelPowerOn(int channel) throws DHDriverException;

    /**
     * @param state "on" or "off"
     */
    public void setChannelPower(int channel, String state) throws DHDriverException;
}
