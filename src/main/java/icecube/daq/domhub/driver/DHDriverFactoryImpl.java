package icecube.daq.domhub.driver;

import icecube.daq.domhub.common.DHDriverException;

import java.util.HashMap;
import java.util.Map;

/**
 * The hub's driver factory. It hands on to the factory of the driver mode, and hands out one
 * CardDriver per card for the life of the program. Mode 2, the socket simulation, is the only
 * mode with a driver here.
 */
public class DHDriverFactoryImpl implements DHDriverFactory
{
    private static int dhMode = 2;

    private static DHDriverFactoryImpl instance;

    private DHDriverFactory modeFactory;

    private Map cardDrivers = new HashMap();

    private DHDriverFactoryImpl(DHDriverFactory modeFactory)
    {
        this.modeFactory = modeFactory;
    }

    public static synchronized void setDhMode(int mode)
    {
        dhMode = mode;
    }

    public static synchronized DHDriverFactory getInstance() throws DHDriverException
    {
        if (dhMode != 2) {
            throw new DHDriverException("No driver for driver mode " + dhMode);
        }
        if (instance == null) {
            instance = new DHDriverFactoryImpl(SimSocketDHDriverFactory.getInstance());
        }
        return instance;
    }

    public synchronized CardDriver getCardDriver(int card) throws DHDriverException
    {
        Integer key = Integer.valueOf(card);
        if (cardDrivers.get(key) == null) {
            cardDrivers.put(key, modeFactory.getCardDriver(card));
        }
        return (CardDriver) cardDrivers.get(key);
    }

    public DOMDriver getDOMDriver(CardDriver card, int channel, char subchannel)
        throws DHDriverException
    {
        return modeFactory.getDOMDriver(card, channel, subchannel);
    }
}
