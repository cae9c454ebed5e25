/*
 * Drives the hub's remote service over RMI as a client would. startHub starts the cable servers,
 * creates the registry, starts TestServer, waits up to 30 s for "domhubapp", powers all channels
 * up and reserves one DOM under R. The tests share that hub and run in name order, so each one
 * sees the state the one before it left. For example, j_ toggles channel power and z_ powers
 * everything down last. runState moves the DOM through run state 2 when needed, and connect,
 * readFor and close drive the sockets the hub hands out.
 */
package icecube.daq.domhub.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import icecube.daq.domhub.Programs;
import icecube.daq.domhub.common.CabledChannelStatus;
import icecube.daq.domhub.common.ChannelUnavailableException;
import icecube.daq.domhub.common.DHDriverException;
import icecube.daq.domhub.common.DOMConfig;
import icecube.daq.domhub.common.DOMHubCom;
import icecube.daq.domhub.common.DOMSocketChannel;
import icecube.daq.domhub.common.DOMStatus;
import icecube.daq.domhub.common.DOMUnavailableException;
import icecube.daq.domhub.common.InvalidRunStateException;
import icecube.daq.domhub.common.ReservedDOMException;
import icecube.daq.domhub.common.UnknownChannelTypeException;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.rmi.Naming;
import java.rmi.registry.LocateRegistry;
import java.util.Collections;
import java.util.Set;
import java.util.TreeSet;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The hub's remote service as a client uses it: TestServer runs as a program of its own beside
 * the cable servers, and the test looks "domhubapp" up in the registry. The tests run in name
 * order, and those that need DOM App or IceBoot bring the DOM there.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class DOMHubComImplTest
{
    /**
     * Per the first test, character 7 (a or b) gives the subchannel and the last character gives
     * the channel number, so this DOM sits on channel 0, subchannel A.
     */
    private static final String DOM = "0000000a0000";
    /**
     * This reservation byte goes with every call on the DOM; once it holds the DOM, another byte
     * is refused.
     */
    private static final byte R = 1;

    private static DOMHubCom hub;

    @BeforeClass
    public static void startHub() throws Exception
    {
        Programs.startCableServers();
        // The registry lives in this JVM at the default port 1099. TestServer binds into it, and
        // Naming.lookup with a bare name finds it on localhost.
        LocateRegistry.createRegistry(1099);
        Programs.start("TestServer", Collections.<String>emptyList(),
                       "icecube.daq.domhub.server.TestServer");
        long end = System.currentTimeMillis() + 30000;
        // Until TestServer binds, the lookup throws NotBoundException. The loop retries every 200
        // ms and rethrows after 30 s, while any other exception ends setup at once.
        while (hub == null) {
            try {
                hub = (DOMHubCom) Naming.lookup("domhubapp");
            } catch (java.rmi.NotBoundException e) {
                if (System.currentTimeMillis() > end)
                    throw e;
                Thread.sleep(200);
            }
        }
        // The lookup yields the generated stub, so every call below crosses RMI.
        assertTrue(hub instanceof DOMHubComImpl_Stub);
        hub.powerUpAllChannels();
        // Every later test assumes the DOMs are powered and this one is reserved under R.
        hub.reserveDOM(DOM, R);
    }

    @AfterClass
    public static void stopHub() throws Exception
    {
        Programs.stopAll();
    }

    private static DOMStatus runState(int state) throws Exception
    {
        // Unless the DOM is already at the target or in state 2, it goes to state 2 first and then
        // steps to the target. From 3 to 4 this takes two calls (3 to 2, then 2 to 4), from 2 to 4
        // one call, and from 4 to 4 none. The last status seen is returned.
        DOMStatus status = statusOf(DOM);
        if (status.getRunState() != state && status.getRunState() != 2)
            status = hub.chgDOMRunState(DOM, R, (byte) 2);
        if (status.getRunState() != state)
            status = hub.chgDOMRunState(DOM, R, (byte) state);
        return status;
    }

    private static DOMStatus statusOf(String id) throws Exception
    {
        // Fetches a fresh list on each call and returns null when no listed DOM has the ID, for
        // example while its channel is off.
        for (DOMStatus status : hub.getDOMStatusList().getStatuses()) {
            if (status.getDomID().equals(id))
                return status;
        }
        return null;
    }

    private static Set<String> domIDs() throws Exception
    {
        // TreeSet sorts and drops duplicates, so comparisons with the expected sets ignore list
        // order.
        Set<String> ids = new TreeSet<>();
        for (DOMStatus status : hub.getDOMStatusList().getStatuses())
            ids.add(status.getDomID());
        return ids;
    }

    private static Socket connect(DOMSocketChannel channel) throws IOException
    {
        Socket socket = new Socket(channel.getHost(), channel.getPort());
        // The 1 s read timeout wakes readFor so that it can check its deadline even when no bytes
        // arrive.
        socket.setSoTimeout(1000);
        return socket;
    }

    /** @return the bytes read within the time */
    private static byte[] readFor(Socket socket, long millis) throws IOException
    {
        // Reads until the deadline or the end of the stream. A timed-out read just loops, so a
        // call can run up to one socket timeout (1 s) past millis.
        ByteArrayOutputStream got = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        long end = System.currentTimeMillis() + millis;
        InputStream in = socket.getInputStream();
        while (System.currentTimeMillis() < end) {
            try {
                int n = in.read(buffer);
                if (n < 0)
                    break;
                got.write(buffer, 0, n);
            } catch (SocketTimeoutException e) {
            }
        }
        return got.toByteArray();
    }

    /** Closes the channel, which the hub ends a moment later. */
    private static void close(Socket socket, byte type) throws Exception
    {
        // the hub takes the connection before the channel closes
        Thread.sleep(100);
        hub.closeServerChannel(DOM, R, type);
        // For type 3 the test does not wait for the hub to end the connection. For the other types
        // the loop reads to the end of the stream, and a connection still open after 3 s makes
        // read throw SocketTimeoutException, failing the test.
        if (type != 3) {
            // the hub ends the client's connection as the channel closes
            socket.setSoTimeout(3000);
            while (socket.getInputStream().read(new byte[8192]) >= 0) {
            }
        }
        socket.close();
        // The pause gives the hub time to finish closing before the next request on this DOM.
        Thread.sleep(300);
    }

    private static void configure(String name, int value) throws Exception
    {
        // Sends a config holding just one value and ignores the values returned.
        DOMConfig config = new DOMConfig(DOM);
        config.putValue(name, value);
        hub.configureDOM(R, config);
    }

    @Test
    public void a_powerUpHoldsEveryDOMOfTheLayoutInIceBoot() throws Exception
    {
        // The layout gives four DOMs on card 0, two per channel, one in each subchannel.
        assertEquals(new TreeSet<>(java.util.Arrays.asList("0000000a0000", "0000000b0000",
            "0000000a0001", "0000000b0001")), domIDs());
        for (DOMStatus status : hub.getDOMStatusList().getStatuses()) {
            assertEquals(2, status.getRunState());
            assertEquals(0, status.getCardNum());
            // Index 11 minus '0' gives channel 0 or 1; 'a' at index 7 maps to subchannel 'A' and
            // anything else to 'B'.
            assertEquals(status.getDomID().charAt(11) - '0', status.getChannelNum());
            assertEquals(status.getDomID().charAt(7) == 'a' ? 'A' : 'B', status.getSubChannel());
        }
        CabledChannelStatus[] channels = hub.getCabledChannelStatusSet().getStatuses();
        // There are two cabled channels, and both must be on after powerUpAllChannels.
        assertEquals(2, channels.length);
        assertTrue(channels[0].isPowerOn() && channels[1].isPowerOn());
    }

    @Test
    public void b_reservationUnderAnotherByteIsRefused() throws Exception
    {
        // Reserving again under the same byte succeeds and reports R.
        assertEquals(R, hub.reserveDOM(DOM, R).getReservation());
        try {
            hub.reserveDOM(DOM, (byte) 2);
            fail();
        } catch (ReservedDOMException e) {
        }
        try {
            // A free DOM under byte 5 is refused too, since the failure message says only 0 to 4
            // are accepted.
            hub.reserveDOM("0000000b0000", (byte) 5);
            fail("only 0 to 4");
        } catch (ReservedDOMException e) {
        }
        // The refused attempts leave the reservation unchanged.
        assertEquals(R, statusOf(DOM).getReservation());
    }

    @Test
    public void c_runStatesReachSTFAndDOMAppAndBack() throws Exception
    {
        // Starting from state 2 makes each step below a single transition, and the DOM ends in
        // state 4.
        runState(2);
        assertEquals(3, hub.chgDOMRunState(DOM, R, (byte) 3).getRunState());
        assertEquals(2, hub.chgDOMRunState(DOM, R, (byte) 2).getRunState());
        assertEquals(4, hub.chgDOMRunState(DOM, R, (byte) 4).getRunState());
        assertEquals(2, hub.chgDOMRunState(DOM, R, (byte) 2).getRunState());
        assertEquals(4, hub.chgDOMRunState(DOM, R, (byte) 4).getRunState());
    }

    @Test
    public void d_configureReturnsTheValuesWritten() throws Exception
    {
        runState(4);
        String[] names = {"DAC_ATWD0_TRIGGER_BIAS", "DAC_SINGLE_SPE_THRESH", "DAC_LED_BRIGHTNESS",
            "DAC_FAST_ADC_REF", "DAC_INTERNAL_PULSER", "DAC_MUX_LED_REF", "TRIG_MODE",
            "ATWD_SELECT", "ANALOG_MUX_SELECT", "FE_PULSER_RATE", "PMT_HV_LIMIT",
            "SCALAR_DEADTIME", "FE_PULSER_STATE"};
        // Each value pairs with the name at the same index, so TRIG_MODE is 2, ATWD_SELECT is 1
        // and so on. configureDOM must return every written value unchanged.
        int[] values = {850, 560, 701, 702, 703, 15, 2, 1, 3, 250, 2000, 100000, 0};
        DOMConfig config = new DOMConfig(DOM);
        for (int i = 0; i < names.length; i++)
            config.putValue(names[i], values[i]);
        DOMConfig read = hub.configureDOM(R, config);
        for (int i = 0; i < names.length; i++)
            assertEquals(names[i], values[i], read.getValue(names[i]));
        // Values that were not written are read back as well: SPE_RATE comes back as 0, and
        // ADC_PRESSURE is among the reported names.
        assertEquals(0, read.getValue("SPE_RATE"));
        assertTrue(read.getParams().contains("ADC_PRESSURE"));
    }

    @Test
    public void e_highVoltageOnAndOff() throws Exception
    {
        runState(4);
        hub.enablePmtHv(DOM, R, 1500);
        // An empty config writes nothing and returns the DOM's current values, so PMT_HV_DAC shows
        // what enablePmtHv set.
        assertEquals(1500, hub.configureDOM(R, new DOMConfig(DOM)).getValue("PMT_HV_DAC"));
        hub.disablePmtHv(DOM, R);
        assertEquals(0, hub.configureDOM(R, new DOMConfig(DOM)).getValue("PMT_HV_DAC"));
    }

    @Test
    public void f_dataPortGivesHitsWhileThePulserIsOn() throws Exception
    {
        runState(4);
        configure("FE_PULSER_STATE", 0);
        // Type 1 is the data channel; with the pulser off, no bytes may arrive within 700 ms.
        Socket socket = connect(hub.getServerChannel(DOM, R, (byte) 1));
        assertEquals(0, readFor(socket, 700).length);
        configure("FE_PULSER_RATE", 100);
        configure("FE_PULSER_STATE", 1);
        byte[] hits = readFor(socket, 1000);
        // The pulser goes off before the asserts, so a failing check does not leave hits streaming
        // into later tests.
        configure("FE_PULSER_STATE", 0);
        // In the 1 s window at rate 100, at least 50 hits of 10 bytes must arrive. The total must
        // be a whole number of hits, and the first hit's big-endian length field must read 10.
        assertTrue(hits.length >= 10 * 50);
        assertEquals(hits.length, 10 * (hits.length / 10));
        assertEquals(10, ((hits[0] & 0xff) << 8) | (hits[1] & 0xff));
        close(socket, (byte) 1);
    }

    @Test
    public void g_monitorPortGivesARecordAtEachInterval() throws Exception
    {
        runState(4);
        // Sets an interval of 1 with the second interval at 0, and the call must report true.
        assertTrue(hub.configureMonitorIntervals(DOM, R, 1, 0));
        Socket socket = connect(hub.getServerChannel(DOM, R, (byte) 2));
        DataInputStream records = new DataInputStream(
            new java.io.ByteArrayInputStream(readFor(socket, 3500)));
        hub.configureMonitorIntervals(DOM, R, 0, 0);
        close(socket, (byte) 2);
        int count = 0;
        // Each record starts with a two-byte length that counts the 4 bytes just read, followed by
        // a type that must be 200. Skipping length - 4 bytes lands on the next record.
        while (records.available() > 0) {
            int length = records.readUnsignedShort();
            assertEquals(200, records.readUnsignedShort());
            records.skipBytes(length - 4);
            count++;
        }
        // 3.5 s at interval 1 allows between 2 and 5 records, leaving room for start-up delay and
        // the extra second readFor may run.
        assertTrue("records: " + count, count >= 2 && count <= 5);
    }

    @Test
    public void h_proxyPortTalksToIceBoot() throws Exception
    {
        // The proxy needs IceBoot. In IceBoot the DOM echoes every received byte and answers this
        // exact line with its ID and CRLF, so the answer is the echoed command followed by the ID.
        runState(2);
        Socket socket = connect(hub.getServerChannel(DOM, R, (byte) 4));
        socket.getOutputStream().write("domid type crlf type\r\n".getBytes());
        String answer = new String(readFor(socket, 1000));
        close(socket, (byte) 4);
        assertEquals("domid type crlf type\r\n" + DOM + "\r\n", answer);
    }

    @Test
    public void i_eachChannelClosesAndOpensAgain() throws Exception
    {
        runState(4);
        // Opening and closing each of types 1 to 4 twice shows that every channel type can be
        // opened again after it closes.
        for (byte type = 1; type <= 4; type++) {
            for (int round = 0; round < 2; round++) {
                close(connect(hub.getServerChannel(DOM, R, type)), type);
            }
        }
    }

    @Test
    public void j_channelPowerOffAndOn() throws Exception
    {
        // Powering off card 0 channel 1 drops both DOMs ending in 0001 and leaves the reserved DOM
        // on channel 0.
        CabledChannelStatus off = hub.disableChannelPwr(0, 1);
        assertFalse(off.isPowerOn());
        assertEquals(new TreeSet<>(java.util.Arrays.asList("0000000a0000", "0000000b0000")),
                     domIDs());
        assertTrue(hub.enableChannelPwr(0, 1).isPowerOn());
        // Power-on brings the DOM back in state 2, the same state powerUpAllChannels leaves.
        assertEquals(2, statusOf("0000000b0001").getRunState());
    }

    @Test
    public void k_refusals() throws Exception
    {
        runState(2);
        try {
            // No DOM has this ID.
            hub.chgDOMRunState("000000ffffff", R, (byte) 3);
            fail();
        } catch (DOMUnavailableException e) {
        }
        try {
            // Byte 2 does not hold this DOM's reservation.
            hub.getServerChannel(DOM, (byte) 2, (byte) 1);
            fail();
        } catch (ReservedDOMException e) {
        }
        try {
            // The DOM is in state 2 here, and configureDOM is refused outside DOM App.
            hub.configureDOM(R, new DOMConfig(DOM));
            fail("DOM App only");
        } catch (InvalidRunStateException e) {
        }
        try {
            // Types 5 and 0 lie outside 1 to 4, the types that i_ opens.
            hub.getServerChannel(DOM, R, (byte) 5);
            fail();
        } catch (UnknownChannelTypeException e) {
        }
        try {
            hub.closeServerChannel(DOM, R, (byte) 0);
            fail();
        } catch (UnknownChannelTypeException e) {
        }
        try {
            hub.softbootDOM(DOM, R);
            fail("the socket driver has no soft boot");
        } catch (DHDriverException e) {
        }
        // Card 1 is absent, and card 0 has only channels 0 and 1, so channels 2 and 4 are refused
        // too.
        for (int[] absent : new int[][] {{1, 0}, {0, 2}, {0, 4}}) {
            try {
                hub.enableChannelPwr(absent[0], absent[1]);
                fail();
            } catch (ChannelUnavailableException e) {
            }
        }
    }

    @Test
    public void l_aPortInUseIsRefusedUntilItIsFree() throws Exception
    {
        runState(4);
        // While port 6000 is held, the data channel fails to open with InvalidRunStateException;
        // the test relies on this DOM's data channel using that port. Leaving the block frees the
        // port, and the same request then succeeds.
        try (java.net.ServerSocket taken = new java.net.ServerSocket(6000)) {
            try {
                hub.getServerChannel(DOM, R, (byte) 1);
                fail("port 6000 is taken");
            } catch (InvalidRunStateException e) {
            }
        }
        close(connect(hub.getServerChannel(DOM, R, (byte) 1)), (byte) 1);
    }

    /** A proxy needs the device to itself, so none opens while the monitor stream goes on. */
    @Test
    public void y_proxyIsRefusedBesideTheMonitorWhichGoesOn() throws Exception
    {
        // The y prefix sorts this test after l_ and before z_.
        runState(4);
        assertTrue(hub.configureMonitorIntervals(DOM, R, 1, 0));
        Socket monitor = connect(hub.getServerChannel(DOM, R, (byte) 2));
        try {
            hub.getServerChannel(DOM, R, (byte) 4);
            fail("the monitor stream is served");
        } catch (InvalidRunStateException e) {
        }
        byte[] records = readFor(monitor, 3500);
        hub.configureMonitorIntervals(DOM, R, 0, 0);
        close(monitor, (byte) 2);
        // Monitor bytes keep arriving after the refusal, so the refused proxy request did not stop
        // the stream.
        assertTrue("monitor bytes: " + records.length, records.length >= 2 * 44);
        // Once the monitor channel is closed and the DOM is back in state 2, the proxy opens.
        runState(2);
        close(connect(hub.getServerChannel(DOM, R, (byte) 4)), (byte) 4);
    }

    @Test
    public void z_powerDownLeavesNoDOM() throws Exception
    {
        // Runs last by name: afterwards no DOM is listed and every channel reports power off.
        hub.powerDownAllChannels();
        assertEquals(0, hub.getDOMStatusList().getStatuses().length);
        for (CabledChannelStatus channel : hub.getCabledChannelStatusSet().getStatuses())
            assertFalse(channel.isPowerOn());
        try {
            // A connection to localhost port 4110 must be refused; the failure message treats a
            // successful connection as a DOM still running.
            new Socket("localhost", 4110).close();
            fail("DOM still running");
        } catch (IOException e) {
        }
    }
}
