/*
 * Puts a ServerSocket on a free port where the DOM B com port of a channel-2 cable points, then
 * checks that writeDev sends bytes to it and readDev returns what it sends. Each test builds a new
 * card driver under a card number no earlier test used, connects in connect and closes everything
 * afterwards. readDev hands back a buffer holding all bytes so far from index 0, and readOn
 * reopens it so each read appends.
 */
package icecube.daq.domhub.driver;

import static org.junit.Assert.assertEquals;

import icecube.daq.domhub.driversim.Cable;
import icecube.daq.domhub.driversim.DCIchannel;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * readDev and writeDev against a local socket that stands where the DOM's com port is.
 */
public class SimSocketDOMDriverTest
{
    /**
     * Goes up once per test, so each test's card driver gets a card number not used before in this
     * JVM.
     */
    private static int unit = 0;

    private int card;
    private ServerSocket domPort;
    private DOMDriver driver;
    private Socket dom;

    @Before
    public void connect() throws Exception
    {
        domPort = new ServerSocket(0);
        card = unit++;
        SimSocketCardDriver cardDriver = new SimSocketCardDriver(card);
        // Only the DOM B com port leads to the listening socket, matching channel 2 and
        // sub-channel 'B' given to the driver below.
        cardDriver.getDCIdriver().connectCable(new Cable("localhost", 1, 1, "none", "0a0000", "Al",
            domPort.getLocalPort(), "none", "0b0000", "Bo"), DCIchannel.getDCIchannel(2));
        driver = new SimSocketDOMDriver(cardDriver, 2, 'B');
        // the first read connects, and finds nothing yet
        ByteBuffer nothing = driver.readDev(ByteBuffer.allocate(16));
        // An empty read comes back with position and limit both 0, so nothing is readable.
        assertEquals(0, nothing.position());
        assertEquals(0, nothing.limit());
        // accept has to come after the first readDev, because that read opens the connection;
        // called earlier it would block, since nothing else connects.
        dom = domPort.accept();
    }

    @After
    public void close() throws Exception
    {
        driver.cleanUp();
        dom.close();
        domPort.close();
    }

    /** Appends a read to what the buffer holds, as DOM does, after a moment for the bytes. */
    private ByteBuffer readOn(ByteBuffer buffer) throws Exception
    {
        Thread.sleep(100);
        // Position moves to the old limit and the limit opens to capacity, so new bytes land after
        // those already held; with 5 bytes held, the next read writes from index 5.
        buffer.position(buffer.limit());
        buffer.limit(buffer.capacity());
        return driver.readDev(buffer);
    }

    @Test
    public void textBothWays() throws Exception
    {
        assertEquals(card, driver.getCardNumber());
        assertEquals(2, driver.getChannelNumber());
        assertEquals('B', driver.getSubChannel());
        driver.writeDev(ByteBuffer.wrap("OK\r".getBytes()));
        byte[] got = new byte[3];
        InputStream in = dom.getInputStream();
        assertEquals(3, in.read(got));
        assertEquals("OK\r", new String(got));
        dom.getOutputStream().write("OK\r\n".getBytes());
        ByteBuffer buffer = ByteBuffer.allocate(64);
        // Limit 0 marks the buffer as holding nothing, so the first readOn starts writing at index
        // 0.
        buffer.limit(0);
        buffer = readOn(buffer);
        assertEquals(0, buffer.position());
        assertEquals("OK\r\n", new String(buffer.array(), 0, buffer.limit()));
    }

    @Test
    public void aMessageThatArrivesInPieces() throws Exception
    {
        OutputStream out = dom.getOutputStream();
        ByteBuffer buffer = ByteBuffer.allocate(64);
        buffer.limit(0);
        // The 12 bytes arrive in writes of 5, 5 and 2 with a pause before each read, and after the
        // last read the buffer holds all 12 from index 0.
        out.write(new byte[] {1, 18, 0, 4, 0});
        buffer = readOn(buffer);
        assertEquals(5, buffer.limit());
        out.write(new byte[] {0, 0, 1, (byte) 0xff, (byte) 0xaa});
        buffer = readOn(buffer);
        out.write(new byte[] {0x55, 0x11});
        buffer = readOn(buffer);
        assertEquals(0, buffer.position());
        assertEquals(12, buffer.limit());
        assertEquals(ByteBuffer.wrap(new byte[] {1, 18, 0, 4, 0, 0, 0, 1, (byte) 0xff,
            (byte) 0xaa, 0x55, 0x11}), buffer);
    }
}
