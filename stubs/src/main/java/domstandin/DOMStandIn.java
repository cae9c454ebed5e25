/*
 * A plain stand-in for the DOM hardware (the sensor module at the end of a cable), started by
 * simboot.exe. It is not a rebuild of the real DOM software: it only answers the hub the way the
 * spec of this project describes.
 */
package domstandin;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * Stand-in DOM. Listens on a TCP port, serves one connection at a time and talks in one of three
 * modes: IceBoot (text, echoed), STF (text, not echoed) or DOM App (binary messages, handled by
 * {@link MessageHandler}). The mode and all settings are kept from one connection to the next.
 */
public class DOMStandIn
{
    /** IceBoot text mode. */
    private static final int ICEBOOT = 0;
    /** STF text mode. */
    private static final int STF = 1;
    /** DOM App binary mode. */
    private static final int DOMAPP = 2;

    /** The 12-character DOM ID. */
    private final String domId;
    /** Handler of DOM App messages; holds the settings and queued records. */
    private final MessageHandler handler;
    /** Current mode. */
    private int mode = ICEBOOT;

    /** Bytes received but not yet handled. */
    private byte[] buf = new byte[8192];
    /** Number of valid bytes in buf. */
    private int bufLen;
    /** Number of bytes at the end of buf not yet echoed. */
    private int unechoed;
    /** Output stream of the current connection. */
    private OutputStream out;

    /**
     * Create a stand-in DOM.
     *
     * @param domId 12-character DOM ID
     */
    public DOMStandIn(String domId)
    {
        this.domId = domId;
        handler = new MessageHandler(domId);
    }

    /**
     * Accept and serve connections on a port, one at a time, forever.
     *
     * @param port TCP port
     * @throws IOException if the port cannot be listened on
     */
    public void serve(int port) throws IOException
    {
        ServerSocket server = new ServerSocket();
        server.setReuseAddress(true);
        server.bind(new InetSocketAddress(port));
        byte[] chunk = new byte[4096];
        while (true) {
            Socket sock = server.accept();
            bufLen = 0;
            unechoed = 0;
            try {
                sock.setTcpNoDelay(true);
                InputStream in = sock.getInputStream();
                out = sock.getOutputStream();
                int n;
                while ((n = in.read(chunk)) > 0) {
                    handleChunk(chunk, n);
                }
            } catch (IOException ioe) {
                // connection lost: wait for the next one
            } finally {
                try {
                    sock.close();
                } catch (IOException ioe) {
                    // nothing to do
                }
            }
        }
    }

    /**
     * Take in a chunk of received bytes and handle all whole lines or messages in the buffer.
     *
     * @param chunk bytes received
     * @param n number of bytes received
     * @throws IOException if writing fails
     */
    private void handleChunk(byte[] chunk, int n) throws IOException
    {
        if (bufLen + n > buf.length) {
            byte[] bigger = new byte[Math.max(2 * buf.length, bufLen + n)];
            System.arraycopy(buf, 0, bigger, 0, bufLen);
            buf = bigger;
        }
        System.arraycopy(chunk, 0, buf, bufLen, n);
        bufLen += n;
        unechoed += n;
        boolean more = true;
        while (more) {
            if (mode == ICEBOOT && unechoed > 0) {
                out.write(buf, bufLen - unechoed, unechoed);
                unechoed = 0;
            }
            if (mode == DOMAPP) {
                more = nextMessage();
            } else {
                more = nextLine();
            }
        }
    }

    /**
     * Drop bytes from the front of the buffer.
     *
     * @param count number of bytes to drop
     */
    private void consume(int count)
    {
        System.arraycopy(buf, count, buf, 0, bufLen - count);
        bufLen -= count;
        if (unechoed > bufLen) {
            unechoed = bufLen;
        }
    }

    /**
     * Handle the next whole text line in the buffer (IceBoot or STF mode).
     *
     * @return false if there is no whole line in the buffer
     * @throws IOException if writing fails
     */
    private boolean nextLine() throws IOException
    {
        int end = 0;
        while (end < bufLen && buf[end] != '\r' && buf[end] != '\n') {
            end++;
        }
        if (end == bufLen) {
            return false;
        }
        String line = new String(buf, 0, end, "US-ASCII").trim();
        if (buf[end] == '\r' && end + 1 < bufLen && buf[end + 1] == '\n') {
            consume(end + 2);
        } else {
            consume(end + 1);
        }
        if (line.length() == 0) {
            return true;
        }
        if (mode == ICEBOOT) {
            if (line.equals("domid type crlf type")) {
                out.write((domId + "\r\n").getBytes("US-ASCII"));
            } else if (line.equals("stf")) {
                mode = STF;
            } else if (line.equals("domapp")) {
                mode = DOMAPP;
            }
        } else {
            if (line.equals("OK")) {
                out.write("OK\r\n".getBytes("US-ASCII"));
            } else if (line.equals("REBOOT")) {
                mode = ICEBOOT;
            }
        }
        return true;
    }

    /**
     * Handle the next whole DOM App message in the buffer.
     *
     * @return false if there is no whole message in the buffer
     * @throws IOException if writing fails
     */
    private boolean nextMessage() throws IOException
    {
        if (bufLen < 8) {
            return false;
        }
        int len = ((buf[2] & 0xff) << 8) | (buf[3] & 0xff);
        if (bufLen < 8 + len) {
            return false;
        }
        int type = buf[0] & 0xff;
        int subtype = buf[1] & 0xff;
        byte[] data = new byte[len];
        System.arraycopy(buf, 8, data, 0, len);
        consume(8 + len);
        out.write(handler.handle(type, subtype, data));
        if (type == 1 && subtype == 23) {
            mode = ICEBOOT;
        }
        return true;
    }

    /**
     * Start a stand-in DOM.
     *
     * @param args com port, program path (ignored), 12-character DOM ID, DOM name
     * @throws IOException if the port cannot be listened on
     */
    public static void main(String[] args) throws IOException
    {
        if (args.length < 4) {
            System.err.println("usage: DOMStandIn <port> <program> <domId> <name>");
            System.exit(1);
        }
        int port = Integer.parseInt(args[0]);
        System.out.println("DOM " + args[3] + " " + args[2] + " listening on port " + port
                           + " (program " + args[1] + ")");
        System.out.flush();
        new DOMStandIn(args[2]).serve(port);
    }
}
