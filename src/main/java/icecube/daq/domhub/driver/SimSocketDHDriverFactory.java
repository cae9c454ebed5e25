/*
 * Builds simulated card drivers for the DOM hub through one shared instance. A card is served only
 * if the simulation database lists it. Each new card driver gets the simulation's cable objects
 * attached to those of its channels that have one. Created card drivers are recorded by card
 * number, so each card can be built once per process. DOM drivers are made per card, channel and
 * subchannel, with no check against the database.
 */
package icecube.daq.domhub.driver;

import icecube.daq.domhub.common.DHDriverException;
import icecube.daq.domhub.driversim.Cable;
import icecube.daq.domhub.driversim.DCIchannel;
import icecube.daq.domhub.driversim.SimulatedDCIdriver;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

public class SimSocketDHDriverFactory implements DHDriverFactory {
    
    final static int MAX_DCI_PRESENT      = 8;
    final static int CHANNELS_PER_DCI     = 4;
    final static int MAX_DOMS_PER_CHANNEL = 2;  // A and B
    final static int DOM_A                = 0;
    final static int DOM_B                = 1;
    
    private static Logger logger = Logger.getLogger(SimSocketDHDriverFactory.class);
        
    private static List cablesPresent = new ArrayList();
    private static SimulatedDCIdriver[] DCIsPresent = new SimulatedDCIdriver[MAX_DCI_PRESENT];
    
    private static SimDHDriverDataBase simDB; 
    
    private static final SimSocketDHDriverFactory INSTANCE =
    	new SimSocketDHDriverFactory();
    
    private SimSocketDHDriverFactory() {
        simDB = new SimDHDriverDataBase();
    }
    
        
    /**
     * @return the single instance of this class
     */
    public static SimSocketDHDriverFactory getInstance()
    {
    	return INSTANCE;
    }    
    
    
    public CardDriver getCardDriver(int card) throws DHDriverException {
        
        // if card is absent return null
        if(!simDB.cardInConfig(card))
            return null;
        
        try {            
            // A second request for the same card fails. The outer catch takes every exception, so
            // this error and the cable error below both reach the caller as the generic creation
            // exception.
            if(DCIsPresent[card] != null)
                throw new DHDriverException("SimSocketDriverFactory: card driver already exits");
            SimSocketCardDriver drv = new SimSocketCardDriver(card);
            DCIsPresent[card] = drv.getDCIdriver();
            /*
             * Connect the Java object version of the cable to the DCI
             * for each channel (pair of DOMs) on the current card.
             */
            for(int i=0; i<CHANNELS_PER_DCI; i++) {
                // Channels 0 to 3 that have no cable in the database are left unconnected. For
                // card 2 with a cable only on channel 1, just channel 1 is connected.
                Cable cable = simDB.cabledChannel(card,i);
                if(cable != null) {
                    try {
                        DCIsPresent[card].connectCable(cable, DCIchannel.getDCIchannel(i));
                    } catch (Exception e) {
                        throw new  DHDriverException("SimSocketDHDriverFactory: error in connecting cable, "+e);
                    }
                }
            }
            return drv;           
        } catch (Exception e) {
            throw new DHDriverException("SimSocketDriverFactory: exception while creating card driver");
        }                
    }
    
        public DOMDriver getDOMDriver( CardDriver card, int channel, char subchannel) throws DHDriverException {
		// Builds a new DOM driver on every call; its socket connects only on the first read or
		// write.
		return new SimSocketDOMDriver(card, channel, subchannel);
	}
}
