package icecube.daq.domhub.driver;

import icecube.daq.domhub.common.DHDriverException;

/**
 * Makes the drivers of the hub's cards and of their DOMs.
 */
public interface DHDriverFactory
{
    /**
     * @return the driver of the card, or null when the card is absent
     */
    public CardDriver getCardDriver(int card) throws DHDriverException;

    /**
     * @param subchannel 'A' or 'B', the DOM's place on the channel
     */
    public DOMDriver getDOMDriver(CardDriver card, int channel, char subchannel)
        throws DHDriverException;
}
