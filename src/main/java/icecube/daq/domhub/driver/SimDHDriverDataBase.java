package icecube.daq.domhub.driver;

import icecube.daq.domhub.driversim.Cable;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.Properties;
import java.util.StringTokenizer;

import org.apache.log4j.Logger;

/**
 * The cable layout of the socket simulation, read from the settings file named by the system
 * property "simdriver.layout" (by default simdriver.properties in the working folder). The
 * property "cards" lists the cards present; "cable.CARD.CHANNEL" describes the cable on a
 * channel as: host, CableServer port, then for DOM A and DOM B each its com port, ID and name.
 */
public class SimDHDriverDataBase
{
    private static Logger logger = Logger.getLogger(SimDHDriverDataBase.class);

    private Properties layout = new Properties();

    public SimDHDriverDataBase()
    {
        String file = System.getProperty("simdriver.layout", "simdriver.properties");
        try {
            FileInputStream in = new FileInputStream(file);
            layout.load(in);
            in.close();
        } catch (IOException e) {
            logger.error("No cable layout read from " + file + ": " + e);
        }
    }

    public boolean cardInConfig(int card)
    {
        StringTokenizer cards = new StringTokenizer(layout.getProperty("cards", ""), " ,");
        while (cards.hasMoreTokens()) {
            if (Integer.parseInt(cards.nextToken()) == card)
                return true;
        }
        return false;
    }

    /**
     * @return the cable on the channel, or null when the channel has none
     */
    public Cable cabledChannel(int card, int channel)
    {
        String cable = layout.getProperty("cable." + card + "." + channel);
        if (cable == null)
            return null;
        StringTokenizer fields = new StringTokenizer(cable);
        return new Cable(fields.nextToken(), Integer.parseInt(fields.nextToken()),
                         Integer.parseInt(fields.nextToken()), "none", fields.nextToken(),
                         fields.nextToken(),
                         Integer.parseInt(fields.nextToken()), "none", fields.nextToken(),
                         fields.nextToken());
    }
}
