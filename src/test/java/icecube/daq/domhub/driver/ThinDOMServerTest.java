/*
 * Runs ThinDOMServer in its own JVM and talks to it over TCP. In relay mode, a DCI driver first
 * powers channel 0 through the cable server on 4100, so DOM A of that cable listens on 4110. The
 * server is then started for card 0, channel 0, DOM 0 and relays port 5000. With the extra
 * argument echo it sends bytes straight back, and with no arguments it prompts on stdin. The ports
 * seen here fit 5000 + 2·channel + DOM: 0 0 0 gives 5000, 0 0 1 gives 5001, 0 1 1 gives 5003. Each
 * test ends every program it started.
 */
package icecube.daq.domhub.driver;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import icecube.daq.domhub.Programs;
import icecube.daq.domhub.driversim.DCIchannel;
import icecube.daq.domhub.driversim.SimulatedDCIdriver;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Test;

public class ThinDOMServerTest
{
    private static final String MAIN = "icecube.daq.domhub.driver.ThinDOMServer";

    @After
    public void stopPrograms() throws Exception
    {
        Programs.stopAll();
    }

    /** Powers channel 0 through a DCI driver of the unit and relays port 5000 to DOM 0A. */
    private static void startRelay(int unit) throws Exception
    {
        Programs.startCableServer(4100);
        SimulatedDCIdriver dci = new SimulatedDCIdriver(unit);
        dci.connectCable(new SimDHDriverDataBase().cabledChannel(0, 0), DCIchannel.Channel0);
        dci.powerUpChannel(DCIchannel.Channel0);
        // Powering up asks the cable server to boot the DOMs; waiting for 4110 makes sure DOM A
        // listens before ThinDOMServer is started against it.
        Programs.awaitPort(4110);
        Programs.start("ThinDOMServer-dom", Collections.emptyList(), MAIN, "0", "0", "0");
        Programs.awaitPort(5000);
    }

    @Test
    public void relaysBetweenClientAndDOM() throws Exception
    {
        startRelay(3);
        // The reply is the echoed command line followed by DOM A's ID line.
        String expected = "domid type crlf type\r\n0000000a0000\r\n";
        byte[] reply = exchange(5000, "domid type crlf type\r\n".getBytes("US-ASCII"),
                                expected.length());
        assertEquals(expected, new String(reply, "US-ASCII"));
    }

    /** IceBoot echoes text lines, so what is sent comes back whole however late it is read. */
    @Test
    public void slowClientGetsEveryByteAndAResetOneLeavesTheServerUp() throws Exception
    {
        startRelay(4);
        // This is 8 MiB of 64-byte lines, 63 'x' then a newline, so IceBoot echoes all of it as
        // text.
        byte[] text = new byte[1 << 23];
        for (int i = 0; i < text.length; i++)
            text[i] = (byte) (i % 64 == 63 ? '\n' : 'x');
        try (Socket socket = new Socket("localhost", 5000)) {
            // The 20 s read timeout turns a stalled relay into a failure instead of a hang.
            socket.setSoTimeout(20000);
            writeInBackground(socket, text);
            // The writer keeps sending while reading starts only after 2 s, so the relay has to
            // cope with a lagging client and still deliver every byte in order.
            Thread.sleep(2000);
            byte[] reply = new byte[text.length];
            new DataInputStream(socket.getInputStream()).readFully(reply);
            assertArrayEquals(text, reply);
        }

        Socket reset = new Socket("localhost", 5000);
        writeInBackground(reset, text);
        reset.getInputStream().read();
        // With SO_LINGER on and a timeout of 0, close sends a TCP reset instead of a normal close
        // while this client's writer thread is still sending.
        reset.setSoLinger(true, 0);
        reset.close();
        // Gives the server a moment to handle the reset before a new client connects.
        Thread.sleep(1000);
        try (Socket socket = new Socket("localhost", 5000)) {
            socket.setSoTimeout(20000);
            // the newline ends a line the reset client left unfinished, and what IceBoot still
            // echoes for that client comes first
            socket.getOutputStream().write("\r\ndomid type crlf type\r\n".getBytes("US-ASCII"));
            BufferedReader lines = new BufferedReader(
                new InputStreamReader(socket.getInputStream(), "US-ASCII"));
            // Lines are skipped until DOM A's ID line. readLine returns null at the end of the
            // stream, so a closed connection fails with a NullPointerException rather than
            // looping, and a silent one fails on the 20 s timeout.
            while (!lines.readLine().equals("0000000a0000")) {
            }
        }
    }

    private static void writeInBackground(Socket socket, byte[] data)
    {
        // Writing on its own thread lets the test read the echo at the same time, so neither side
        // waits for the other to finish.
        new Thread(() -> {
            try {
                socket.getOutputStream().write(data);
            } catch (IOException e) {
                // the reset client stops here
            }
        }).start();
    }

    @Test
    public void echoModeSendsBytesBack() throws Exception
    {
        // Echo mode needs no cable server or DOM, and arguments 0 1 1 put it on port 5003.
        Programs.start("ThinDOMServer-echo", Collections.emptyList(), MAIN, "0", "1", "1", "echo");
        Programs.awaitPort(5003);
        // Zero, high-bit and CR/LF bytes are included, so any byte that is translated or dropped
        // shows in the comparison.
        byte[] data = {0, 1, 2, (byte) 0xff, (byte) 0x80, '\r', '\n', 'x'};
        assertArrayEquals(data, exchange(5003, data, data.length));
    }

    @Test
    public void promptsAgainUntilValuesAreInRange() throws Exception
    {
        // With no arguments, the server asks for card, channel and DOM on stdin, and its output
        // goes to the ThinDOMServer-prompts log that awaitInLog reads.
        Process server = Programs.start("ThinDOMServer-prompts", Collections.emptyList(), MAIN);
        OutputStream stdin = server.getOutputStream();
        // Each row holds a prompt, an out-of-range answer and an in-range one. The prompt has to
        // appear a second time before the good answer is sent. The answers 0, 0, 1 lead to port
        // 5001.
        String[][] prompts = {{"Enter DOR card number (0-7): ", "9", "0"},
                              {"Enter DOR channel number (0-3): ", "7", "0"},
                              {"Enter DOM number (0-1): ", "2", "1"}};
        for (String[] prompt : prompts) {
            awaitInLog(prompt[0], 1);
            answer(stdin, prompt[1]);
            awaitInLog(prompt[0], 2);
            answer(stdin, prompt[2]);
        }
        awaitInLog("Waiting for a connection on port 5001", 1);
    }

    /** Sends data to the server's port and reads back the given number of bytes. */
    private static byte[] exchange(int port, byte[] data, int length) throws Exception
    {
        try (Socket socket = new Socket("localhost", port)) {
            // A 10 s timeout makes readFully throw instead of hanging when fewer than length bytes
            // come back.
            socket.setSoTimeout(10000);
            socket.getOutputStream().write(data);
            byte[] reply = new byte[length];
            new DataInputStream(socket.getInputStream()).readFully(reply);
            return reply;
        }
    }

    /** Lines go one at a time, as a user answers each prompt. */
    private static void answer(OutputStream stdin, String line) throws Exception
    {
        stdin.write((line + "\n").getBytes("US-ASCII"));
        stdin.flush();
    }

    /**
     * Rereads the whole log every 100 ms for up to 20 s. It counts matches by splitting on the
     * quoted text (the prompts contain parentheses) with limit -1, which keeps trailing empty
     * pieces: "aPbP" split on "P" gives 3 pieces, so 2 matches, where the default limit would give
     * 1.
     */
    private static void awaitInLog(String text, int times) throws Exception
    {
        long end = System.currentTimeMillis() + 20000;
        String log = "";
        while (System.currentTimeMillis() < end) {
            log = new String(Files.readAllBytes(
                Paths.get("target/test-logs/ThinDOMServer-prompts.log")), "US-ASCII");
            if (log.split(Pattern.quote(text), -1).length - 1 >= times)
                return;
            Thread.sleep(100);
        }
        throw new AssertionError("\"" + text + "\" not seen " + times + " times in:\n" + log);
    }
}
