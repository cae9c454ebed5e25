/*
 * Stands in for a DOM driver by talking to a simulated DOM over a TCP socket. The socket is opened
 * non-blocking when the driver is made and connects lazily. The first readDev or writeDev looks up
 * the cable on this channel of the card's simulated DCI driver and connects to that cable's host
 * at the A or B com port. Reads take whatever bytes are waiting, writes loop until the buffer is
 * drained, and cleanUp closes the socket. DOM ID, time calibration and softboot always throw here.
 */
package icecube.daq.domhub.driver;

import icecube.daq.domhub.common.DHDriverException;
import icecube.daq.domhub.driversim.Cable;
import icecube.daq.domhub.driversim.DCIchannel;
import icecube.daq.domhub.driversim.SimulatedDCIdriver;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;

public class SimSocketDOMDriver extends DOMDriver
{
    private int channel;
    private int subchannel;
    private SimSocketCardDriver simCard;
    private SocketChannel socketChannel;
    
    SimSocketDOMDriver() throws DHDriverException
    {
    	throw new DHDriverException("SimSocketDOMDriver: using null costructor");
    }

    SimSocketDOMDriver(CardDriver card, int channel, char AorB) throws DHDriverException
    {
    	simCard = (SimSocketCardDriver)card;
        this.channel = channel;
        // Only 'a' or 'A' select DOM A (0); any other character, not just 'B', selects DOM B (1).
        subchannel = (AorB == 'a' || AorB == 'A') ? 0 : 1;
        
        try {
        	socketChannel = SocketChannel.open();
        	// In non-blocking mode connect returns at once, and reads return with whatever is
        	// available, possibly nothing.
        	socketChannel.configureBlocking(false);
        } catch (Exception e) {
            throw new DHDriverException("SimSocketDOMDriver: unable to create driver socket: " + e);
        }
        
    }

    public void cleanUp() throws DHDriverException {
        try {
            socketChannel.close();
        } catch (IOException e) {
            throw new DHDriverException("SimSocketDOMDriver: error closing socket channel: "+e);
        }
    }

    public void hibernate() throws IOException {} 

    public void wakeUp() throws DHDriverException {}

    public int getCardNumber() { return simCard.getDCIdriver().getUnitNumber(); }

    public int getChannelNumber() { return channel; }

    public char getSubChannel() { return (subchannel == 0) ? 'A' : 'B'; }

    /**
     * Puts the bytes the DOM has sent into messageBuffer from its position on, without waiting,
     * and returns messageBuffer flipped. Messages are framed by the caller, and IceBoot and STF
     * answer in text, which no header frames.
     */
    public ByteBuffer readDev(ByteBuffer messageBuffer) throws DHDriverException
    {
    	if(!socketChannel.isConnected()) {
    	    connect();
    	}
        try {
            // A read may take zero bytes, and its count, including -1 at end of stream, is not
            // returned, so the caller sees only the flipped buffer. For an empty 4084-byte buffer
            // that receives 10 bytes, position goes to 10, and flip leaves position 0 and limit
            // 10.
            socketChannel.read(messageBuffer);
        } catch (Exception e) {
            throw new DHDriverException("SimSocketDOMDriver: error in read: "+e);
        }
        messageBuffer.flip();
        return messageBuffer;
    }

    /**
     * Writes until the DOM has taken every byte of the buffer.
     */
    public void writeDev(ByteBuffer buffer) throws DHDriverException
    {
        // On a non-blocking socket each write may take only part of the buffer, or none. This loop
        // keeps calling, so it returns only when every byte is sent or a write throws.
        do {
            iWriteDev(buffer);
        } while (buffer.hasRemaining());
    }

    /**
     * Connects to the DOM's com port on the host of the cable connected to this channel,
     * completing a connection still pending from an earlier call.
     */
    private void connect() throws DHDriverException
    {
            String host = "unknown";
            int port = 0;

            SimulatedDCIdriver drv = simCard.getDCIdriver();
            Cable cable;
            try {
                cable = drv.getCable(DCIchannel.getDCIchannel(channel));
            } catch (Exception e) {
                throw new DHDriverException("Can't get cable object for channel " + channel + " subchannel " + subchannel + " " + e);
            }
            host = cable.getHost();
            if (subchannel == 0) {
                port = cable.getDOM_A_ComPort();
            } else if (subchannel == 1) {
                port = cable.getDOM_B_ComPort();
            } else {
                throw new DHDriverException("SimSocketDOMDriver: bad subchannel number");
            }
            
            boolean status = false;
            try {
                // If an earlier call gave up while the connection was still pending, connect is
                // not called again, and the loop below resumes that same attempt.
                if (!socketChannel.isConnectionPending()) {
                    status = socketChannel.connect(new InetSocketAddress(host, port));
                }
            } catch (Exception e) {
                throw new DHDriverException("socket connection failed: " + e);
            }
            if (status == false) {
                int j = 0;
                // Polls finishConnect up to 10000 times back to back without sleeping, so the time
                // this allows depends on how fast the loop runs, not on a fixed interval.
                while (j < 10000) {
                    try {
                        status = socketChannel.finishConnect();
                    } catch (Exception e) {
                    	throw new DHDriverException("finishConnect: "+e);
                    }
                    if (status)
                    {
                        break;
                    }
                    else
                    {
                        j++;
                    }
                }
            }
            if (status == false) {
                // The socket stays pending after this exception, so the next read or write resumes
                // waiting on the same connection.
                throw new DHDriverException("Timeout on socket connect.");
            }
    }

    public int iWriteDev(ByteBuffer buffer) throws DHDriverException
    {
 
        if(!socketChannel.isConnected()) {
            connect();
        }
         
        try {
        	return socketChannel.write(buffer);
        } catch (Exception e) {
        	throw new DHDriverException("SimSocketDOMDriver: error writing to socket channel: "+e);
        }
    }

    private static void mSecSleep(int mSecsToSleep)
    {
        try {
            Thread.sleep(mSecsToSleep);
        } catch (InterruptedException ex) {
            Thread.currentThread().interrupt();
        }
    }
    
    public String getDOMID() throws DHDriverException
    {
        throw new DHDriverException("The domID function is not available when running in a non driver mode");
    }

    public ByteBuffer getTCalibData(ByteBuffer tcalibBB) throws DHDriverException
    {
        throw new DHDriverException("Timing Calibration is not available when running in a non driver mode");
    }
    
    public void softboot() throws DHDriverException
    {
	throw new DHDriverException("The sofboot function is not available when running in a non driver mode");
    }
}
