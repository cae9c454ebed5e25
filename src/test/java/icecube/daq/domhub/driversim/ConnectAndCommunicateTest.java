/*
 * Runs ConnectAndCommunicate against both cable servers of the shipped layout and answers its
 * stdin prompt with 3 iterations. From its log, it checks that every iteration reached all four
 * DOMs and that the channels were powered down. It also checks that the program exited with 0 and
 * that no DOM port from 4110 to 4113 still listens.
 */
package icecube.daq.domhub.driversim;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import icecube.daq.domhub.Programs;

import java.io.IOException;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;

public class ConnectAndCommunicateTest
{
    @After
    public void stopPrograms() throws Exception
    {
        Programs.stopAll();
    }

    @Test
    public void threeIterationsReachAllFourDOMs() throws Exception
    {
        Programs.startCableServers();
        Process run = Programs.start("ConnectAndCommunicate", Collections.emptyList(),
                                     "icecube.daq.domhub.driversim.ConnectAndCommunicate");
        OutputStream stdin = run.getOutputStream();
        stdin.write("3\n".getBytes("US-ASCII"));
        stdin.flush();
        // Closing stdin after the one answer means any further read sees end of input instead of
        // blocking.
        stdin.close();
        // The 90 s limit bounds the whole run, so a hang fails here instead of blocking in
        // waitFor.
        assertTrue("ConnectAndCommunicate did not end", run.waitFor(90, TimeUnit.SECONDS));

        String log = new String(Files.readAllBytes(
            Paths.get("target/test-logs/ConnectAndCommunicate.log")), "US-ASCII");
        for (int i = 0; i < 3; i++)
            assertTrue(log, log.contains("4 channels responded to their messages (iteration "
                                         + i + ")."));
        assertTrue(log, log.contains("Powering down all channels."));
        // Three iterations over four DOMs give the 12 messages counted each way.
        assertTrue(log, log.contains("3 iterations.  12 messages sent, 12 messages received."));
        assertEquals(log, 0, run.exitValue());
        // These are the four DOM com ports of the two cables; refused connections show every DOM
        // was ended.
        for (int port = 4110; port <= 4113; port++)
            assertRefused(port);
    }

    private static void assertRefused(int port) throws IOException
    {
        try (Socket socket = new Socket("localhost", port)) {
            fail("DOM port " + port + " still takes connections");
        } catch (ConnectException e) {
            // powered down
        }
    }
}
