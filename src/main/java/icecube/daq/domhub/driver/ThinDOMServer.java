/*
 * Serves one DOM channel over TCP. It takes a card, channel and DOM (A or B) from the arguments or
 * by prompting, computes a port from them, and accepts one client at a time on that port. In DOM
 * mode it gets a DOM driver from the driver factory. A single loop then alternately forwards what
 * the DOM has sent to the client and polls the client for 10 ms, passing what arrives down to the
 * DOM. In echo mode, chosen by a fourth argument "echo", no driver is made and client bytes are
 * written straight back. When a client's loop ends, the server closes it and waits for the next.
 */
package icecube.daq.domhub.driver;

import icecube.daq.domhub.common.DHDriverException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;

public class ThinDOMServer
{
    static final int BASEPORT = 5000;
    
    private static int port;

    /**
     * Size of each read buffer, from the DOM and from the client, and the largest piece handed to
     * writeDev.
     */
    private final static int MAX_MESSAGE_BUFFER_SIZE = 4084;

    // ECHO_MODE sends client data straight back; DOM_MODE relays it to the DOM driver
    static final int ECHO_MODE = 1;
    static final int DOM_MODE = 2;
    static int MODE = DOM_MODE;
    
    public static void main(String[] argv) throws Exception, IOException
    {
        int cardnum;
        int channum;
        int domnum;
        char whichdom;
        DOMDriver dd = null;

	// Numbers given as arguments are used as parsed, without the range checks that the prompts
	// apply.
	if(argv.length >= 1) {
		cardnum = Integer.parseInt(argv[0]);
	} else { 
	        cardnum = queryIntCheckBounds("Enter DOR card number",  0, 7);
        }

	if(argv.length >= 2) {
		channum = Integer.parseInt(argv[1]);
	} else { 
	        channum = queryIntCheckBounds("Enter DOR channel number",  0, 3);
        }

	if(argv.length >= 3) {
		domnum = Integer.parseInt(argv[2]);
	} else { 
	        domnum = queryIntCheckBounds("Enter DOM number",  0, 1);
        }

	if((argv.length >= 4) && argv[3].equals("echo")) {
	    MODE = ECHO_MODE;
	} else {
	    MODE = DOM_MODE;
	}
        
	// Any DOM number other than 0 becomes 'B'.
	whichdom = domnum == 0 ? 'A' : 'B';

	// BASEPORT + 2*4*card + 2*channel + dom, where
	// card = 0..7, channel = 0..3, dom = 0 (DOM_A) or 1 (DOM_B)
	port = BASEPORT + 2 * 4 * cardnum + 2 * channum + domnum;

	if(MODE == DOM_MODE) {
            DHDriverFactory dhd = DHDriverFactoryImpl.getInstance();
            CardDriver card = dhd.getCardDriver(cardnum);
	    dd = dhd.getDOMDriver(card, channum, whichdom);
	}
        //Initialize server socket
        ServerSocketChannel ssc = ServerSocketChannel.open();
        ssc.configureBlocking(true);
        ssc.socket().bind(new InetSocketAddress(port));
      
        System.out.println("Waiting for a connection on port " + port + "...");
        while (true)
        {
            // Accept blocks, so the loop below must end before another client can connect.
            SocketChannel sock = ssc.accept();
            if (sock == null)
                throw new IOException("Accept failed on blocking socket... sorry.");
            // Non-blocking mode lets the socket register with the selector, and it keeps client
            // reads from holding up the DOM polling.
            sock.configureBlocking(false);
            String whoIsIt = sock.socket().getRemoteSocketAddress().toString();
            System.out.println("Got a connection from: " + whoIsIt);
    
            Selector sel = Selector.open();
            sock.register(sel, SelectionKey.OP_READ);
    
            while(true) {
                ByteBuffer bbReadFromDOM = ByteBuffer.allocate(MAX_MESSAGE_BUFFER_SIZE);              
                
                if(MODE == DOM_MODE) {
                    try {
                        // The read is non-blocking, so on most passes this returns an empty buffer
                        // and nothing is forwarded.
                        bbReadFromDOM = dd.readDev(bbReadFromDOM);
                    } catch (DHDriverException e) {
                        String errmsg = "Couldn't receive data from DOM: " + e + "\n.";
                        ByteBuffer sorrybuf = ByteBuffer.wrap(errmsg.getBytes());
                        sorrybuf.rewind();
                        try {
                            sock.write(sorrybuf);
                        } catch (IOException e2) {
                            System.out.println("Caught exception, probably closed socket.");
                        }
                        // A DOM read error is reported to the client as text and then ends this
                        // client's session.
                        break;
                    }
                    // The socket is non-blocking, so a write can take only part of the bytes.
                    try {
                        while(bbReadFromDOM.remaining() > 0) {
                            sock.write(bbReadFromDOM);
                        }
                    } catch (IOException e) {
                        System.out.println("Caught exception, probably closed socket.");
                        break;
                    }
                }
                
                /* 
                 * Poll for, and deal with, incoming messages from the client.
                 */
                
                try 
                {
                    // The 10 ms wait paces the loop: with no client data it goes back to reading
                    // the DOM.
                    int n = sel.select(10); 
                    if (n == 0)
                        continue;
                }
                catch (IOException ex)
                {
                    // ignored; go on to read
                }
                // Keys stay in the selected set until removed; clearing it lets the next select
                // count the socket again.
                sel.selectedKeys().clear();
                ByteBuffer indata = ByteBuffer.allocate(MAX_MESSAGE_BUFFER_SIZE); // not big enough for all!
                
                int nbytes = 0;
                try
                {
                    // Reads at most 4084 bytes per pass; further client data waits for later
                    // passes.
                    nbytes = sock.read(indata);
                }
                catch (IOException e)
                {
                    System.out.println("Caught exception, probably closed socket.");
                    break;
                }
                // A read of -1 means the client closed; a read of 0 bytes also ends the session
                // here.
                if (nbytes < 1 || indata == null || indata.position() == 0)
                {
                    System.out.println("Connection closed.");
                    break;
                }
                else 
                { 
                    // Turn around the indata
                    indata.flip();
                    if(MODE == ECHO_MODE) {
                        try {
                            while(indata.remaining() > 0) {
                                sock.write(indata);
                            }
                        } catch (IOException e) {
                            System.out.println("Caught exception, probably closed socket.");
                            break;
                        }
                        continue;
                    }
                    
                    // Chop indata up into management sized (4084 bytes or fewer) pieces and
                    // send down the pipe to dd.writeDev().
                    int numSegs = indata.remaining() / MAX_MESSAGE_BUFFER_SIZE;

                    for(int iseg=0; iseg<numSegs; iseg++) {
                        ByteBuffer bbSeg = ByteBuffer.allocate(MAX_MESSAGE_BUFFER_SIZE);
                        byte[] ba = new byte[MAX_MESSAGE_BUFFER_SIZE];
                        indata.get(ba);
                        bbSeg.put(ba).flip();
                        try {
                                dd.writeDev(bbSeg);
                        } catch (DHDriverException e1) {
                                System.out.println("Couldn't send data to DOM: " + e1);
                                // This break leaves only the segment loop; the remainder step
                                // still runs.
                                break;
                        }
                    }

                    int remainder = indata.remaining() % MAX_MESSAGE_BUFFER_SIZE;
                    if(remainder > 0) {
                        ByteBuffer bbSeg = ByteBuffer.allocate(remainder);
                        byte[] ba = new byte[remainder];
                        indata.get(ba);
                        bbSeg.put(ba).flip();
                        try {
                            dd.writeDev(bbSeg);
                        } catch (DHDriverException e1) {
                            System.out.println("Couldn't send data to DOM: " + e1); 
                            // This break ends the client's session.
                            break;
                        }
                    }
               }
           }
            // Each client has its own selector, closed with its socket before the next accept.
            sel.close();
            sock.close();
        }
    }
    private static int queryIntCheckBounds (String msg, int lo, int hi) throws IOException
    {
        int val = -1;

        do
        {
                System.out.print(msg + " (" + lo + "-" + hi + "): ");
                val = readIntFromStdin();
        }
        while (val < lo || val > hi);
        return val;
    }
    /** One reader for every prompt, so that no answer is lost in another reader's buffer. */
    private static final BufferedReader is =
        new BufferedReader(new InputStreamReader(System.in));

    /**
     * Asks again after a line that is not a whole number. End of input throws instead, which ends
     * the program from main.
     */
    private static int readIntFromStdin () throws IOException    
    {
        String line;
        int n = 0;
        while(true)
        {
            line = null;
            try
            {
                line = is.readLine();
                if (line == null)
                    throw new IOException("End of input");
                n = Integer.parseInt(line);
                return n;
            }
            catch (NumberFormatException ex)
            {
                System.out.println("Badly formed number: " + line);
            }
        }
    }
}
