package icecube.daq.domhub.driver;

import icecube.daq.domhub.common.DHDriverException;
import icecube.daq.domhub.driversim.Cable;
import icecube.daq.domhub.driversim.DCIchannel;
import icecube.daq.domhub.driversim.SimulatedDCIdriver;

import java.io.IOException;
import java.net.Socket;

/**
 * The card driver of the socket simulation: cables and their power are those of the card's
 * simulated DCI driver, which powers a cable through the cable's CableServer.
 */
public class SimSocketCardDriver implements CardDriver
{
    /** how long a powered DOM has to start taking connections on its com port */
    private static final int DOM_START_MILLIS = 5000;

    private SimulatedDCIdriver dci;

    public SimSocketCardDriver(int card) throws Exception
    {
        dci = new SimulatedDCIdriver(card);
    }

    public SimulatedDCIdriver getDCIdriver()
    {
        return dci;
    }

    public boolean isChannelCabled(int channel) throws DHDriverException
    {
        try {
            return dci.getConnectedState(channel);
        } catch (Exception e) {
            throw new DHDriverException(e.getMessage());
        }
    }

    public boolean isChannelPowerOn(int channel) throws DHDriverException
    {
        try {
            return dci.getPowerState(channel);
        } catch (Exception e) {
            throw new DHDriverException(e.getMessage());
        }
    }

    /**
     * Powering on returns once each DOM of the cable takes a connection on its com port.
     */
    public void setChannelPower(int channel, String state) throws DHDriverException
    {
        try {
            DCIchannel dciChannel = DCIchannel.getDCIchannel(channel);
            if (state.equals("on")) {
                dci.powerUpChannel(dciChannel);
                Cable cable = dci.getCable(dciChannel);
                waitForDOM(cable.getHost(), cable.getDOM_A_ComPort());
                waitForDOM(cable.getHost(), cable.getDOM_B_ComPort());
            } else if (state.equals("off")) {
                dci.powerDownChannel(dciChannel);
            } else {
                throw new DHDriverException("Unknown power state " + state);
            }
        } catch (DHDriverException e) {
            throw e;
        } catch (Exception e) {
            throw new DHDriverException(e.getMessage());
        }
    }

    private static void waitForDOM(String host, int port) throws Exception
    {
        long end = System.currentTimeMillis() + DOM_START_MILLIS;
        while (true) {
            try {
                new Socket(host, port).close();
                return;
            } catch (IOException e) {
                if (System.currentTimeMillis() > end) {
                    throw new DHDriverException("DOM on " + host + ":" + port +
                                                " did not start: " + e);
                }
            }
            Thread.sleep(100);
        }
    }
}
