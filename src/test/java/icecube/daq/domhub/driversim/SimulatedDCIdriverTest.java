/*
 * Tests SimulatedDCIdriver's channel commands against one cable server on 4100, which lives for
 * the whole class, and against ServerSockets in the tests that send scripted replies. Most tests
 * connect the shipped layout's channel 0 cable, sometimes with its port moved, then power up, ping
 * or power down. They check the replies, the power state and the exception messages.
 */
package icecube.daq.domhub.driversim;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import icecube.daq.domhub.Programs;
import icecube.daq.domhub.driver.SimDHDriverDataBase;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** Unit numbers stay taken for the life of the JVM, so each test uses a unit of its own. */
public class SimulatedDCIdriverTest
{
    private static final DCIchannel CH0 = DCIchannel.Channel0;

    @BeforeClass
    public static void startCableServer() throws Exception
    {
        Programs.startCableServer(4100);
    }

    @AfterClass
    public static void stopCableServer() throws Exception
    {
        Programs.stopAll();
    }

    /**
     * This is channel 0 of card 0 in the shipped layout, whose cable server port is 4100, the one
     * started for the class.
     */
    private static Cable layoutCable()
    {
        return new SimDHDriverDataBase().cabledChannel(0, 0);
    }

    @Test
    public void powerUpPingAndPowerDown() throws Exception
    {
        SimulatedDCIdriver dci = new SimulatedDCIdriver(3);
        dci.connectCable(layoutCable(), CH0);
        assertTrue(dci.powerUpChannel(CH0));
        // ping reports what the cable server replies: power_on after powerUpChannel and power_off
        // after powerDownChannel.
        assertEquals("power_on", dci.pingChannel(CH0));
        dci.powerDownChannel(CH0);
        assertEquals("power_off", dci.pingChannel(CH0));
    }

    @Test
    public void channelWithoutCableCannotBePoweredOrPinged() throws Exception
    {
        SimulatedDCIdriver dci = new SimulatedDCIdriver(4);
        // No cable was connected on Channel1 of this unit, so both power-up and ping throw.
        Exception up = assertThrows(Exception.class, () -> dci.powerUpChannel(DCIchannel.Channel1));
        assertTrue(up.getMessage(), up.getMessage().contains("no cable on this channel"));
        Exception ping = assertThrows(Exception.class, () -> dci.pingChannel(DCIchannel.Channel1));
        assertTrue(ping.getMessage(), ping.getMessage().contains("no cable on this channel"));
    }

    @Test
    public void cableCannotBeConnectedToPoweredChannel() throws Exception
    {
        SimulatedDCIdriver dci = new SimulatedDCIdriver(5);
        dci.connectCable(layoutCable(), CH0);
        dci.powerUpChannel(CH0);
        try {
            Exception e = assertThrows(Exception.class, () -> dci.connectCable(layoutCable(), CH0));
            assertTrue(e.getMessage(), e.getMessage().contains("channel still powered"));
        } finally {
            // Powering down in finally ends the DOMs that powerUpChannel booted, even when the
            // assertion fails.
            dci.powerDownChannel(CH0);
        }
    }

    /** The javadoc of both methods promises an exception when no cable server can be reached. */
    @Test
    public void noCableServerOnThePort() throws Exception
    {
        Cable cable = layoutCable();
        // The port is closed again before use, so nothing listens on it and both commands fail to
        // connect.
        try (ServerSocket free = new ServerSocket(0)) {
            cable.setPort(free.getLocalPort());
        }
        SimulatedDCIdriver dci = new SimulatedDCIdriver(6);
        dci.connectCable(cable, CH0);
        Exception up = assertThrows(Exception.class, () -> dci.powerUpChannel(CH0));
        assertTrue(up.getMessage(), up.getMessage().contains("did you start cableserver"));
        // A failed power-up leaves the channel's power state false.
        assertFalse(dci.getPowerState(0));
        Exception ping = assertThrows(Exception.class, () -> dci.pingChannel(CH0));
        assertTrue(ping.getMessage(), ping.getMessage().contains("did you start cableserver"));
    }

    @Test
    public void pingAnsweredNotOkMarksChannelUnpowered() throws Exception
    {
        try (ServerSocket server = new ServerSocket(0)) {
            // The scripted server answers the power-up with OK and power_on, then answers the ping
            // with an ERROR line.
            Thread answers = new Thread(() -> answer(server, "!RESP OK !LENGTH 2\npower_on\n",
                                                     "!RESP ERROR !LENGTH 1 !TEXT x\n"));
            answers.start();
            Cable cable = layoutCable();
            cable.setPort(server.getLocalPort());
            SimulatedDCIdriver dci = new SimulatedDCIdriver(7);
            dci.connectCable(cable, CH0);
            dci.powerUpChannel(CH0);
            // An ERROR reply to ping gives no_cable_response and marks the channel unpowered, even
            // though the power-up succeeded.
            assertEquals("no_cable_response", dci.pingChannel(CH0));
            assertFalse(dci.getPowerState(0));
            // Waits up to 10 s for the answering thread before the ServerSocket is closed.
            answers.join(10000);
        }
    }

    @Test
    public void eachCommandClosesItsConnection() throws Exception
    {
        try (ServerSocket server = new ServerSocket(0)) {
            Cable cable = layoutCable();
            cable.setPort(server.getLocalPort());
            SimulatedDCIdriver dci = new SimulatedDCIdriver(1);
            dci.connectCable(cable, CH0);
            // ping runs on its own thread because it waits for this test's accepted socket to
            // reply. Its exceptions are ignored since the check is made on the server side.
            Thread ping = new Thread(() -> {
                try {
                    dci.pingChannel(CH0);
                } catch (Exception e) {
                }
            });
            ping.start();
            try (Socket client = server.accept()) {
                client.setSoTimeout(5000);
                new BufferedReader(new InputStreamReader(client.getInputStream())).readLine();
                client.getOutputStream().write("!RESP OK !LENGTH 2\npower_off\n".getBytes("US-ASCII"));
                // read returning -1 shows the driver closed its side after reading the reply; a
                // connection left open would instead hit the 5 s timeout and throw.
                assertEquals(-1, client.getInputStream().read());
            }
            ping.join(10000);
        }
    }

    /** A stand-in cable server: reads one command per connection and sends the next reply. */
    private static void answer(ServerSocket server, String... replies)
    {
        try {
            // Replies go out in order, one per accepted connection, so their number must match the
            // commands the test sends. An extra reply leaves accept waiting until the ServerSocket
            // closes, which ends the thread through the IOException.
            for (String reply : replies) {
                try (Socket client = server.accept()) {
                    new BufferedReader(new InputStreamReader(client.getInputStream())).readLine();
                    client.getOutputStream().write(reply.getBytes("US-ASCII"));
                }
            }
        } catch (IOException e) {
            // the test fails on its own side
        }
    }
}
