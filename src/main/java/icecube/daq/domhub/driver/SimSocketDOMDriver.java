package icecube.daq.domhub.driver;

import icecube.daq.domhub.common.DHDriverException;
import icecube.daq.domhub.driversim.Cable;
import icecube.daq.domhub.driversim.DCIchannel;
import icecube.daq.domhub.driversim.SimulatedDCIdriver;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;

/**
 * Simulated DOM driver. It talks over a non-blocking TCP socket to the host and the per-DOM port
 * taken from the cable connected to its channel.
 */
public class SimSocketDOMDriver extends DOMDriver
{
    private int channel;
    private int subchannel;
    private SimSocketCardDriver simCard;
    private SocketChannel socketChannel;
    
    private boolean receiveInProgress = false;
    private boolean headerReceived = false;
    private ByteBuffer headerBuffer;
    private int expectedMsgByteLen = 0;
    
    private static final int HEADER_BYTE_LEN = 8;
    
    SimSocketDOMDriver() throws DHDriverException
    {
    	// Only the three-argument constructor gives a usable driver.
    	throw new DHDriverException("SimSocketDOMDriver: using null costructor");
    }

    SimSocketDOMDriver(CardDriver card, int channel, char AorB) throws DHDriverException
    {
    	// The card must be a SimSocketCardDriver, or the cast throws ClassCastException.
    	simCard = (SimSocketCardDriver)card;
        this.channel = channel;
        // 'a' or 'A' selects DOM A (0). Every other character, not only 'b' or 'B', selects DOM B
        // (1).
        subchannel = (AorB == (char) 'a' || AorB == (char) 'A') ? 0 : 1;
        headerBuffer = ByteBuffer.allocate(HEADER_BYTE_LEN);
        
        try {
        	socketChannel = SocketChannel.open();
        	// With non-blocking mode, connect can return before the link is up, and a read can
        	// return 0 bytes.
        	socketChannel.configureBlocking(false);
        } catch (Exception e) {
            throw new DHDriverException("SimSocketDOMDriver: unable to create driver socket: " + e);
        }
        
    }

    public void cleanUp() throws DHDriverException {}

    public void hibernate() throws IOException {} 

    public void wakeUp() throws DHDriverException {}

    /**
     * Returns null until a whole message is ready. The header is copied into messageBuffer once,
     * and body bytes go into whatever buffer is passed on later calls. The same buffer must be
     * passed again until a non-null result arrives.
     */
    public ByteBuffer readDev(ByteBuffer messageBuffer) throws DHDriverException
    {

        /* This code is intended for use in a non-blocking socket channel 
         * environment. It performs piecemeal receives and keeps track of
         * where it is along the way, so it knows where to pick up when it
         * is called again repeatedly as new bytes become available.
		 */

    	if(!socketChannel.isConnected()) {

            System.out.println("For some reason socket not connected on read.");

            String host = "unknown";
            int port = 0;
            Cable cable = null;
            try {
                SimulatedDCIdriver drv = simCard.getDCIdriver();
                cable = drv.getCable(DCIchannel.getDCIchannel(channel));
            } catch (Exception e) {
                throw new DHDriverException("Can't get cable object.");
            }
            if(cable == null) {
                throw new DHDriverException("Can't get cable object.");
            }
            host = cable.getHost();
            if(subchannel ==0) {
                port = cable.getDOM_A_ComPort();
            } else if (subchannel == 1) {
                port = cable.getDOM_B_ComPort();
            } else {
                throw new DHDriverException("SimSocketDOMDriver: bad subchannel number");
            } 
            boolean status = false;
            try {
                // A non-blocking connect normally returns false while pending. The exception tells
                // the caller to call again.
                status = socketChannel.connect(new InetSocketAddress(host, port));
            } catch (Exception e) {
                throw new DHDriverException("try again: "+e);
            }
            if(status== false) {
                throw new DHDriverException("Try again.  Not connected yet.");
            }


        }
        
        // A new message is starting, so the header state from the previous message is discarded.
        if(!receiveInProgress) {
        	expectedMsgByteLen = 0;
        	headerBuffer.clear();
        	receiveInProgress = true;
        	headerReceived = false;
        }
        
        if(!headerReceived) {
            int nbytes = 0;
            try {
            	nbytes = socketChannel.read(headerBuffer);
            } catch (Exception e) {
            	// Clearing the flag makes the next call start a fresh header, so partial bytes are
            	// lost.
            	receiveInProgress = false;
            	throw new DHDriverException("SimSocketDOMDriver: error in read: "+e);
            }
            
            /*
             *  The DOM driver reserves the right to change the
             *  apparent value of some bytes in the header.
             */
            byte b;    
            for(int j=0; j<headerBuffer.position(); j++) {
            	b = headerBuffer.get(j);
            	headerBuffer.put(j,b);
            }
            
            // The header is complete only when all 8 bytes are in headerBuffer. A short read
            // returns null below.
            if(headerBuffer.remaining() == 0) {
            	headerReceived = true;
            	byte[] header = new byte[HEADER_BYTE_LEN];
            	headerBuffer.flip();
            	headerBuffer.get(header);
            	messageBuffer.put(header);
            	// Bytes 2 and 3 give the body length, high byte first. For example, header[2]=1
            	// and header[3]=4 give 8 + 256 + 4 = 268.
            	expectedMsgByteLen = HEADER_BYTE_LEN + 256*header[2] + header[3];
            	// A header-only message is returned at once, with messageBuffer left at position 8
            	// and not flipped.
            	if(expectedMsgByteLen == HEADER_BYTE_LEN) {
            		receiveInProgress = false;
            		headerReceived = false;
            		//return it now!
            		return messageBuffer;
            	}
            } else {
            	//Didn't get all the header bytes yet, so return null, wait for more bytes.
            	return null;
            }
        } else if(headerReceived) {

            try {
            	socketChannel.read(messageBuffer);
            	if(messageBuffer.remaining() >= expectedMsgByteLen) {
            		receiveInProgress = false;
            		headerReceived = false;
            		messageBuffer.flip();
            		return messageBuffer;
            	} else {
            		return null;
            	}
            } catch (Exception e) {
            	receiveInProgress = false;
            	throw new DHDriverException("SimSocketDOMDriver: error in read: "+e);
            }     
        }
        // This is reached when the header completed on this call. The body is read starting with
        // the next call.
        return null;
    }

    public void writeDev(ByteBuffer buffer) throws DHDriverException
    {
 
        iWriteDev(buffer);
    }

    /**
     * Connects lazily on first use, then writes. Returns the count of bytes the single
     * non-blocking write took, which can be fewer than buffer.remaining().
     */
    public int iWriteDev(ByteBuffer buffer) throws DHDriverException
    {
 
    	int nret;
    	
        if(!socketChannel.isConnected()) {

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
            
            boolean status;
            try {
                status = socketChannel.connect(new InetSocketAddress(host, port));
            } catch (Exception e) {
                throw new DHDriverException("socket connection failed: " + e);
            }
            if (status == false) {
                // finishConnect is retried up to 10000 times with no pause, so how long this waits
                // depends on CPU speed.
                int j = 0;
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
                throw new DHDriverException("Timeout on socket connect.");
            }
            
        }
         
        try {
        	byte b;
        	
        	// This copies each byte onto itself and leaves position and limit unchanged.
        	for(int j=buffer.position(); j<buffer.limit(); j++) {
        		b = buffer.get(j);
        		buffer.put(j,b);
        	}
        	// Unwritten bytes stay in buffer, after its new position.
        	nret =  socketChannel.write(buffer);
        	return nret;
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
        // DOM ID, time calibration and softboot always throw with this socket driver.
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
