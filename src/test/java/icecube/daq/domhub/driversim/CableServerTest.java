/*
 * Drives a CableServer JVM on port 4100 over its one-line-per-connection text protocol and
 * compares the exact reply lines. It covers the field echo, ping answering power_on or power_off,
 * config_boot starting DOMs on the given ports, power_off ending them, and the error replies. Each
 * test starts a fresh server and ends it, along with any DOMs, afterwards.
 */
package icecube.daq.domhub.driversim;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import icecube.daq.domhub.Programs;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.ConnectException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class CableServerTest
{
    private static final int PORT = 4100;

    /** config_boot for channel 0 of the shipped layout, as powerUpChannel sends it */
    private static final String CONFIG_BOOT = "!CMD config_boot !DOM_A_present !DOM_B_present"
        + " !DOM_A_port 4110 !DOM_A_device none !DOM_A_ID 0a0000 !DOM_A_name Albert"
        + " !DOM_B_port 4111 !DOM_B_device none !DOM_B_ID 0b0000 !DOM_B_name Betty";

    @Before
    public void startServer() throws Exception
    {
        Programs.startCableServer(PORT);
    }

    @After
    public void stopServers() throws Exception
    {
        Programs.stopAll();
    }

    @Test
    public void echoAnswersTheFields() throws Exception
    {
        // Each field comes back on its own line as name then value, without the leading '!'.
        assertEquals(Arrays.asList("!RESP OK !LENGTH 6 !TEXT Echo correct", "CMD ECHO", "NAME n",
                                   "PARAM0 a", "PARAM1 b", "PARAM2 c"),
                     Programs.command(PORT, "!CMD ECHO !NAME n !PARAM0 a !PARAM1 b !PARAM2 c"));
    }

    @Test
    public void pingWithoutDOMsAnswersPowerOff() throws Exception
    {
        // A server that has booted no DOMs answers ping with power_off.
        assertEquals(ok("power_off"), Programs.command(PORT, "!CMD ping "));
    }

    @Test
    public void configBootStartsTheDOMs() throws Exception
    {
        assertEquals(ok("power_on"), Programs.command(PORT, CONFIG_BOOT));
        // Both DOM ports are awaited before connecting, so the test does not race the start of the
        // DOM processes.
        Programs.awaitPort(4110);
        Programs.awaitPort(4111);
        try (Socket dom = new Socket("localhost", 4111)) {
            dom.setSoTimeout(10000);
            String expected = "domid type crlf type\r\n0000000b0000\r\n";
            dom.getOutputStream().write("domid type crlf type\r\n".getBytes("US-ASCII"));
            byte[] reply = new byte[expected.length()];
            new DataInputStream(dom.getInputStream()).readFully(reply);
            assertEquals(expected, new String(reply, "US-ASCII"));
        }
        assertEquals(ok("power_on"), Programs.command(PORT, "!CMD ping "));
    }

    @Test
    public void powerOffEndsTheDOMs() throws Exception
    {
        Programs.command(PORT, CONFIG_BOOT);
        Programs.awaitPort(4110);
        Programs.awaitPort(4111);
        assertEquals(ok("power_off"), Programs.command(PORT, "!CMD power_off "));
        // ConnectException means nothing listens on the port any more; a connection that succeeds
        // fails the test.
        assertRefused(4110);
        assertRefused(4111);
    }

    @Test
    public void configBootWithoutSimbootFails() throws Exception
    {
        int port;
        // Binding port 0 and closing again picks a port that was free a moment ago, so this server
        // does not clash with the one on 4100.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        Programs.start("CableServer-nosimboot",
                       Arrays.asList("-Dport_number=" + port, "-DDOM_simboot_path=src/"),
                       "icecube.daq.domhub.driversim.CableServer");
        List<String> reply = null;
        long end = System.currentTimeMillis() + 20000;
        // Retries only on ConnectException while this server starts, for up to 20 s; any other
        // IOException fails the test at once.
        while (reply == null) {
            try {
                reply = Programs.command(port, CONFIG_BOOT);
            } catch (ConnectException e) {
                if (System.currentTimeMillis() > end)
                    throw e;
                Thread.sleep(100);
            }
        }
        assertEquals(Arrays.asList("!RESP ERROR !LENGTH 1 !TEXT simboot file not found"), reply);
    }

    @Test
    public void connectionClosedWithoutALineLeavesTheServerUp() throws Exception
    {
        // A client that connects and closes without sending a line must not stop the server, so
        // the ping that follows still gets an answer.
        new Socket("localhost", PORT).close();
        assertEquals(ok("power_off"), Programs.command(PORT, "!CMD ping "));
    }

    @Test
    public void unknownCommandIsRefused() throws Exception
    {
        assertEquals(Arrays.asList("!RESP ERROR !LENGTH 1 !TEXT Unknown command"),
                     Programs.command(PORT, "!CMD reboot "));
    }

    @Test
    public void commandWithoutNameIsBadSyntax() throws Exception
    {
        // With no name after !CMD, the line is refused as bad syntax, a different error from an
        // unknown command name.
        assertEquals(Arrays.asList("!RESP ERROR !LENGTH 1 !TEXT Bad command syntax"),
                     Programs.command(PORT, "!CMD"));
    }

    /**
     * !LENGTH counts every reply line including the header: here that is 2, the echo reply gives 6
     * (header plus five fields), and error replies give 1.
     */
    private static List<String> ok(String state)
    {
        return Arrays.asList("!RESP OK !LENGTH 2", state);
    }

    private static void assertRefused(int port) throws IOException
    {
        try (Socket socket = new Socket("localhost", port)) {
            fail("port " + port + " still takes connections");
        } catch (ConnectException e) {
            // refused, as it should be
        }
    }
}
