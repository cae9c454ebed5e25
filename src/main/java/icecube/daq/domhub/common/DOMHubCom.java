/*
 * Declares the operations a client calls over Java RMI on one DOM hub, so every method declares
 * RemoteException. Calls that act on a DOM name it by ID, either directly or through the ID inside
 * a config, and carry a reservation byte. Calls that act on a card and channel, or on all
 * channels, take no reservation. Results come back as serializable status, config and
 * socket-address objects.
 */
package icecube.daq.domhub.common;

import java.io.IOException;
import java.rmi.Remote;
import java.rmi.RemoteException;

/**
 * The remote service of a DOM hub. A DOM is named by its ID, and every call that names one
 * carries the caller's reservation byte, which must be the DOM's.
 */
public interface DOMHubCom extends Remote
{
    /**
     * The runState codes are those DOMStatus uses: 2 IceBoot, 3 STF, 4 DOM App.
     */
    public DOMStatus chgDOMRunState(String domID, byte reservation, byte runState)
        throws DHDriverException, DOMUnavailableException,
        InvalidRunStateException, ReservedDOMException, RemoteException;

    public void closeServerChannel(String domID, byte reservation, byte channelType)
        throws DOMUnavailableException, ReservedDOMException,
        UnknownChannelTypeException, RemoteException;

    /**
     * The config's own ID names the DOM, and the returned config holds the values read back rather
     * than those sent.
     */
    public DOMConfig configureDOM(byte reservation, DOMConfig config)
        throws DHDriverException, DOMUnavailableException,
        InvalidRunStateException, ReservedDOMException, RemoteException;

    public boolean configureDataFmt(byte reservation, DataFmtConfig config)
        throws DHDriverException, DOMUnavailableException,
        InvalidRunStateException, ReservedDOMException, RemoteException;

    public boolean configureMonitorIntervals(String domID, byte reservation,
        long hwInterval, long configInterval)
        throws DHDriverException, DOMUnavailableException,
        InvalidRunStateException, ReservedDOMException, RemoteException;

    /**
     * The channel is named by card and channel number rather than by DOM, so no reservation is
     * needed; ChannelUnavailableException covers an absent card or an uncabled channel.
     */
    public CabledChannelStatus disableChannelPwr(int card, int channel)
        throws ChannelUnavailableException, DHDriverException, RemoteException;

    public void disablePmtHv(String domID, byte reservation)
        throws DHDriverException, DOMUnavailableException,
        InvalidRunStateException, ReservedDOMException, RemoteException;

    public CabledChannelStatus enableChannelPwr(int card, int channel)
        throws ChannelUnavailableException, DHDriverException, RemoteException;

    public void enablePmtHv(String domID, byte reservation, int hvValue)
        throws DHDriverException, DOMUnavailableException,
        InvalidRunStateException, ReservedDOMException, RemoteException;

    public CabledChannelStatusSet getCabledChannelStatusSet()
        throws DHDriverException, RemoteException;

    public DOMStatusList getDOMStatusList() throws RemoteException;

    /**
     * Returns the host and port a client connects to for this channel type of the DOM;
     * closeServerChannel takes the same DOM, reservation and type.
     */
    public DOMSocketChannel getServerChannel(String domID, byte reservation, byte channelType)
        throws DOMUnavailableException, InvalidRunStateException,
        ReservedDOMException, UnknownChannelTypeException, RemoteException;

    public void powerDownAllChannels()
        throws DHDriverException, IOException, RemoteException;

    public void powerUpAllChannels()
        throws DHDriverException, IOException, RemoteException;

    /**
     * DOMStatus uses reservation byte 0 to mark a DOM as free.
     */
    public DOMStatus reserveDOM(String domID, byte reservation)
        throws DOMUnavailableException, ReservedDOMException, RemoteException;

    public DOMStatus softbootDOM(String domID, byte reservation)
        throws DHDriverException, DOMUnavailableException,
        InvalidRunStateException, ReservedDOMException, RemoteException;
}
