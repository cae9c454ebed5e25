/*
 * Runs the hub's remote service, which powers cabled card channels and keeps a map from DOM ID to
 * DOM for each DOM found on a powered channel. getCabledChannelStatusSet scans cards 0 to 7 for
 * cabled channels. powerChannel is the one place the map changes: it drops a channel's DOMs, sets
 * the power, then adds a new DOM for each slot when powering on. DOM calls find their DOM through
 * heldDOM, then reservedDOM, which needs the exact reservation byte, then domAppDOM, which also
 * needs run state DOM_APP. A DOM must be reserved before any call that takes a reservation.
 */
package icecube.daq.domhub.server;

import icecube.daq.domhub.common.CabledChannelStatus;
import icecube.daq.domhub.common.CabledChannelStatusSet;
import icecube.daq.domhub.common.ChannelUnavailableException;
import icecube.daq.domhub.common.DHDriverException;
import icecube.daq.domhub.common.DOMConfig;
import icecube.daq.domhub.common.DOMHubCom;
import icecube.daq.domhub.common.DOMSocketChannel;
import icecube.daq.domhub.common.DOMStatus;
import icecube.daq.domhub.common.DOMStatusList;
import icecube.daq.domhub.common.DOMUnavailableException;
import icecube.daq.domhub.common.DataFmtConfig;
import icecube.daq.domhub.common.InvalidRunStateException;
import icecube.daq.domhub.common.ReservedDOMException;
import icecube.daq.domhub.common.UnknownChannelTypeException;
import icecube.daq.domhub.core.DHConfig;
import icecube.daq.domhub.core.DOM;
import icecube.daq.domhub.driver.CardDriver;
import icecube.daq.domhub.driver.DHDriverFactory;
import icecube.daq.domhub.driver.DHDriverFactoryImpl;

import java.io.IOException;
import java.net.InetAddress;
import java.rmi.RemoteException;
import java.rmi.server.UnicastRemoteObject;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * The remote DOM hub service. It powers the cabled channels of the hub's cards and holds a DOM
 * for each DOM of a powered channel, under the ID that the DOM's IceBoot gives.
 */
public class DOMHubComImpl extends UnicastRemoteObject implements DOMHubCom
{
    /**
     * Card numbers run from 0 up to, but not including, this value, both in scans and in
     * cabledCard.
     */
    private static final int MAX_CARDS = 8;

    /** the run state in which DOM App takes messages */
    private static final byte DOM_APP = 4;

    /**
     * Supplies both the card drivers and the DOM drivers used to build each DOM.
     */
    private DHDriverFactory factory;

    /**
     * Sent with every DOMSocketChannel so the client knows which hub serves the socket.
     */
    private String host;

    /** DOM ID to DOM */
    private Map doms = new HashMap();

    /**
     * Throws IOException if the local host name cannot be resolved.
     */
    public DOMHubComImpl() throws IOException, DHDriverException
    {
        factory = DHDriverFactoryImpl.getInstance();
        host = InetAddress.getLocalHost().getHostName();
    }

    public synchronized CabledChannelStatusSet getCabledChannelStatusSet()
        throws DHDriverException
    {
        // Lists only cabled channels, each with its power state as the driver reports it now.
        // Cards with no driver are skipped, because the inner loop stops when cd is null.
        List statuses = new ArrayList();
        for (int card = 0; card < MAX_CARDS; card++) {
            CardDriver cd = factory.getCardDriver(card);
            for (int channel = 0; cd != null && channel < channelsPerCard(); channel++) {
                if (cd.isChannelCabled(channel)) {
                    statuses.add(new CabledChannelStatus(card, channel,
                                                         cd.isChannelPowerOn(channel)));
                }
            }
        }
        return new CabledChannelStatusSet(
            (CabledChannelStatus[]) statuses.toArray(new CabledChannelStatus[0]));
    }

    /**
     * cabledCard throws before powerChannel runs, so a bad card or channel leaves both the map and
     * the power unchanged.
     */
    public synchronized CabledChannelStatus enableChannelPwr(int card, int channel)
        throws ChannelUnavailableException, DHDriverException
    {
        return powerChannel(cabledCard(card, channel), card, channel, true);
    }

    public synchronized CabledChannelStatus disableChannelPwr(int card, int channel)
        throws ChannelUnavailableException, DHDriverException
    {
        return powerChannel(cabledCard(card, channel), card, channel, false);
    }

    public synchronized void powerUpAllChannels() throws DHDriverException
    {
        powerAllChannels(true);
    }

    public synchronized void powerDownAllChannels() throws DHDriverException
    {
        powerAllChannels(false);
    }

    /**
     * Statuses come out in HashMap order, which has no relation to card, channel or ID.
     */
    public synchronized DOMStatusList getDOMStatusList()
    {
        List statuses = new ArrayList();
        for (Iterator it = doms.values().iterator(); it.hasNext();) {
            statuses.add(((DOM) it.next()).getStatus());
        }
        return new DOMStatusList((DOMStatus[]) statuses.toArray(new DOMStatus[0]));
    }

    /**
     * Reserves a free DOM, or one that already holds the reservation.
     */
    public synchronized DOMStatus reserveDOM(String domID, byte reservation)
        throws DOMUnavailableException, ReservedDOMException
    {
        // A reservation of 0 means free. For example, if a DOM is held under 5, a request with 5
        // passes and rewrites 5, and a request with 7 throws. Reserving a free DOM with 0 leaves
        // it free.
        DOM dom = heldDOM(domID);
        if (dom.getReservation() != 0 && dom.getReservation() != reservation) {
            throw new ReservedDOMException("DOM " + domID + " is reserved under " +
                                           dom.getReservation());
        }
        dom.setReservation(reservation);
        return dom.getStatus();
    }

    public DOMStatus chgDOMRunState(String domID, byte reservation, byte runState)
        throws DHDriverException, DOMUnavailableException,
        InvalidRunStateException, ReservedDOMException
    {
        // Checks only the reservation, not the run state, so this works from any state.
        DOM dom = reservedDOM(domID, reservation);
        dom.changeRunState(runState);
        return dom.getStatus();
    }

    public DOMStatus softbootDOM(String domID, byte reservation)
        throws DHDriverException, DOMUnavailableException, ReservedDOMException
    {
        DOM dom = reservedDOM(domID, reservation);
        dom.resetDOM();
        return dom.getStatus();
    }

    public DOMConfig configureDOM(byte reservation, DOMConfig config)
        throws DHDriverException, DOMUnavailableException,
        InvalidRunStateException, ReservedDOMException
    {
        // The DOM ID is taken from the config itself, not from a separate argument.
        return domAppDOM(config.getDomID(), reservation).configure(config);
    }

    public boolean configureDataFmt(byte reservation, DataFmtConfig config)
        throws DHDriverException, DOMUnavailableException,
        InvalidRunStateException, ReservedDOMException
    {
        return domAppDOM(config.getDomID(), reservation).configDataFmt(config);
    }

    public boolean configureMonitorIntervals(String domID, byte reservation,
        long hwInterval, long configInterval)
        throws DHDriverException, DOMUnavailableException,
        InvalidRunStateException, ReservedDOMException
    {
        return domAppDOM(domID, reservation).configMoniIntervals(hwInterval, configInterval);
    }

    public void enablePmtHv(String domID, byte reservation, int hvValue)
        throws DHDriverException, DOMUnavailableException,
        InvalidRunStateException, ReservedDOMException
    {
        domAppDOM(domID, reservation).enableHV(hvValue);
    }

    public void disablePmtHv(String domID, byte reservation)
        throws DHDriverException, DOMUnavailableException,
        InvalidRunStateException, ReservedDOMException
    {
        domAppDOM(domID, reservation).disableHV();
    }

    /**
     * Starts serving a channel of the DOM: 1 data, 2 monitor, 3 time calibration, 4 serial.
     */
    public DOMSocketChannel getServerChannel(String domID, byte reservation, byte channelType)
        throws DOMUnavailableException, InvalidRunStateException,
        ReservedDOMException, UnknownChannelTypeException
    {
        // Only the reservation is checked here. The run state is left to the DOM's stream methods.
        // An unknown type is reported only after the DOM and reservation pass.
        DOM dom = reservedDOM(domID, reservation);
        switch (channelType) {
            case 1:
                return new DOMSocketChannel(host, dom.startWfDataStream());
            case 2:
                return new DOMSocketChannel(host, dom.startMonitorStream());
            case 3:
                return new DOMSocketChannel(host, dom.startTCalibStream());
            case 4:
                return new DOMSocketChannel(host, dom.openProxyChannel());
            default:
                throw new UnknownChannelTypeException("Unknown channel type " + channelType);
        }
    }

    public void closeServerChannel(String domID, byte reservation, byte channelType)
        throws DOMUnavailableException, ReservedDOMException, UnknownChannelTypeException
    {
        // The type codes must stay the same as in getServerChannel, so that each close matches the
        // open it ends.
        DOM dom = reservedDOM(domID, reservation);
        switch (channelType) {
            case 1:
                dom.stopWfDataStream();
                break;
            case 2:
                dom.stopMonitorStream();
                break;
            case 3:
                dom.stopTCalibStream();
                break;
            case 4:
                dom.closeProxyChannel();
                break;
            default:
                throw new UnknownChannelTypeException("Unknown channel type " + channelType);
        }
    }

    private static int channelsPerCard()
    {
        // Read from DHConfig on every call, so the scans and the bounds check use the current
        // limit.
        return DHConfig.getInstance().getMaxChannelsPerCard();
    }

    /**
     * @return the driver of the card, which has a cable on the channel
     */
    private CardDriver cabledCard(int card, int channel)
        throws ChannelUnavailableException, DHDriverException
    {
        // Bounds are checked before the factory is asked, so a card such as 8 or -1 never reaches
        // it and gives a null driver instead. That null then gives the same
        // ChannelUnavailableException as an uncabled channel.
        CardDriver cd = (card < 0 || card >= MAX_CARDS) ? null : factory.getCardDriver(card);
        if (cd == null || channel < 0 || channel >= channelsPerCard() ||
            !cd.isChannelCabled(channel)) {
            throw new ChannelUnavailableException("No cable on card " + card +
                                                  ", channel " + channel);
        }
        return cd;
    }

    private void powerAllChannels(boolean on) throws DHDriverException
    {
        // Takes a fresh scan, then runs powerChannel for each cabled channel. The DOMs of each
        // channel are dropped, and on power-up they are built again.
        CabledChannelStatus[] cabled = getCabledChannelStatusSet().getStatuses();
        for (int i = 0; i < cabled.length; i++) {
            int card = cabled[i].getCard();
            powerChannel(factory.getCardDriver(card), card, cabled[i].getChannel(), on);
        }
    }

    /**
     * Powering on takes in each DOM of the channel; powering off cleans them up and drops them.
     */
    private CabledChannelStatus powerChannel(CardDriver cd, int card, int channel, boolean on)
        throws DHDriverException
    {
        // Runs even when powering on, so powering an already powered channel replaces its DOMs
        // with new objects and their old reservations are lost. Iterator.remove lets entries be
        // removed during the loop, and each driver is cleaned up before its entry goes.
        for (Iterator it = doms.values().iterator(); it.hasNext();) {
            DOM dom = (DOM) it.next();
            if (dom.getCardNum() == card && dom.getChannelNum() == channel) {
                dom.cleanUpDOMDriver();
                it.remove();
            }
        }
        // Power changes only after the old DOMs are cleaned up.
        cd.setChannelPower(channel, on ? "on" : "off");
        // Slot letters start at 'A'. For example, with two DOMs per channel the slots are 'A' and
        // 'B'. Each DOM is stored under the ID it reports, so a second DOM with the same ID
        // replaces the first in the map.
        for (int i = 0; on && i < DHConfig.getInstance().getMaxDOMsPerChannel(); i++) {
            DOM dom = new DOM(factory.getDOMDriver(cd, channel, (char) ('A' + i)));
            doms.put(dom.getDomID(), dom);
        }
        // Power state is read back from the driver rather than taken from the requested value.
        return new CabledChannelStatus(card, channel, cd.isChannelPowerOn(channel));
    }

    private synchronized DOM heldDOM(String domID) throws DOMUnavailableException
    {
        // An ID not in the map gives null here, which becomes DOMUnavailableException.
        DOM dom = (DOM) doms.get(domID);
        if (dom == null) {
            throw new DOMUnavailableException("No DOM " + domID + " on this hub");
        }
        return dom;
    }

    private DOM reservedDOM(String domID, byte reservation)
        throws DOMUnavailableException, ReservedDOMException
    {
        DOM dom = heldDOM(domID);
        // Requires an exact match, so a free DOM passes only with reservation 0.
        if (dom.getReservation() != reservation) {
            throw new ReservedDOMException("DOM " + domID + " is reserved under " +
                                           dom.getReservation());
        }
        return dom;
    }

    /**
     * @return the DOM, which runs DOM App
     */
    private DOM domAppDOM(String domID, byte reservation)
        throws DOMUnavailableException, InvalidRunStateException, ReservedDOMException
    {
        DOM dom = reservedDOM(domID, reservation);
        // DOM_APP is run state 4. Any other state throws, and the message names the state the DOM
        // is in.
        if (dom.getRunState() != DOM_APP) {
            throw new InvalidRunStateException("DOM " + domID + " is in run state " +
                                               dom.getRunState() + ", not DOM App");
        }
        return dom;
    }
}
