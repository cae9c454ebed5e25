/*
 * Exercises the DOM hub drivers end to end from the command line. After reading a message count
 * from standard input, it fetches up to eight card drivers, powers on each cabled channel and
 * opens drivers for the A and B DOMs on it. Each round writes one echo message to every opened
 * DOM, then polls them until all have answered or the poll limit runs out, comparing each reply's
 * echo data with echoArray. Finally it powers off every channel it powered on and prints totals,
 * with channelPoweredUp, dd, responded and wrote_successfully carrying state between these phases.
 */
package icecube.daq.domhub.driversim;

import icecube.daq.domhub.driver.CardDriver;
import icecube.daq.domhub.driver.DHDriverFactory;
import icecube.daq.domhub.driver.DHDriverFactoryImpl;
import icecube.daq.domhub.driver.DOMDriver;
import icecube.daq.domhub.messaging.MsghandEchoMsg;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * Powers up all channels then tries to communicate
 * with DOMs.  Sends NUM_MSGS echo messages to each DOM and
 * checks the replies.  Stops at the first iteration in which
 * not all DOMs respond.
 */
public class ConnectAndCommunicate
{
    public static void main(String[] args) throws Exception
    {
	DHDriverFactoryImpl.setDhMode(2);
	DHDriverFactory dhd = DHDriverFactoryImpl.getInstance();
	
	CardDriver[] cards=new CardDriver[8];
	boolean[][] channelPoweredUp = new boolean[8][4];
	
	
	// Indexed by card, channel and DOM, with 0 for A and 1 for B; a null entry means no driver
	// could be opened, and that DOM is skipped in every later phase.
	DOMDriver[][][] dd = new DOMDriver[8][4][2];

	System.out.print("Enter number of messages to send each DOM: ");
	// A count of zero or less skips every round, so channels are only powered up and then down.
	int NUM_MSGS = readIntFromStdin();
	
	System.out.println("Powering up all channels.");
	for (int icard=0;icard<8;icard++)
	{
	    cards[icard] = dhd.getCardDriver(icard);
	    // A card without a driver leaves all its channels unpowered, so later phases never touch
	    // it.
	    if(cards[icard]==null){
		for (int ichan = 0; ichan < 4; ichan++)
		    channelPoweredUp[icard][ichan] = false;
		
        }else{
	    for (int ichan = 0; ichan < 4; ichan++)
	    {
		if (!cards[icard].isChannelCabled(ichan))
		    channelPoweredUp[icard][ichan] = false;
		else
		{
		    try
		    {
			cards[icard].setChannelPower(ichan, "on");
		    }
		    catch(Exception e)
		    {
			// This channel wasn't powered up properly... try the next
			channelPoweredUp[icard][ichan] = false;
			// Skipping here leaves both DOM drivers of a channel that failed to power on as null.
			continue;
		    }
		    // The channel is marked powered before the DOM drivers are opened, so it is still
		    // powered off at the end even if neither DOM driver opens.
		    channelPoweredUp[icard][ichan] = true;
		    try{
			dd[icard][ichan][0] = dhd.getDOMDriver(cards[icard], ichan, 'A');
		    }catch(Exception e){
			dd[icard][ichan][0]=null;
		    }
		    try{
			dd[icard][ichan][1] = dhd.getDOMDriver(cards[icard], ichan, 'B');
		    }catch(Exception e){
			dd[icard][ichan][1]=null;
		    }
		}
	    }
        }
	}
	
	boolean[][][] responded = new boolean[8][4][2];
	boolean[][][] wrote_successfully = new boolean[8][4][2];
	int msgsSent = 0, msgsRecvd = 0, iterations = 0;
	// The label lets a corrupted reply end all rounds from inside the nested polling loops.
	messages:
	for (int imsg=0;imsg<NUM_MSGS;imsg++)
	{
	    iterations++;
	    boolean oneDidNtWrite = false;
	    // Reset responded array
	    for (int icard=0;icard<8;icard++)
		for (int ichan = 0; ichan < 4; ichan++)
		    for (int idom = 0; idom <2 ; idom++)
		    {
			responded[icard][ichan][idom] = false;
			wrote_successfully[icard][ichan][idom] = false;
		    }
	    
	    // A DOM whose write fails sets oneDidNtWrite and stays out of this round's polling, which
	    // reads only DOMs marked as written.
	    for (int icard = 0; icard < 8; icard++)
		for (int ichan = 0; ichan < 4; ichan++)
		    for (int idom = 0; idom <2 ; idom++)
			if(channelPoweredUp[icard][ichan]&&
			   (dd[icard][ichan][idom]!=null)&&
			   !wrote_successfully[icard][ichan][idom])
			{
			    try
			    {
				// Make an echo message
				MsghandEchoMsg downEchoMsg = new MsghandEchoMsg(echoArray);
				dd[icard][ichan][idom].writeDev(downEchoMsg.getMsgBuffer());
			    }
			    catch(Exception e) { oneDidNtWrite = true; continue; }
			    wrote_successfully[icard][ichan][idom] = true;
			    msgsSent++;
			}
		
	    int numResponded=0;
	    boolean oneDidNtRespond = false;
            // Polls up to 40000 times with a 100 ms pause between passes, at most about 4000
            // seconds; each pass reads only DOMs written this round that have not yet answered.
            for (int iter = 0; iter < 40000; iter++)
            {
                oneDidNtRespond = false;
                for (int icard = 0; icard < 8; icard++)
                    for (int ichan = 0; ichan < 4; ichan++)
                        for (int idom = 0; idom < 2; idom++)
                            if(channelPoweredUp[icard][ichan]&&
                               (dd[icard][ichan][idom]!=null)&&
                               wrote_successfully[icard][ichan][idom] &&
                               !responded[icard][ichan][idom]){
                                // A fresh 4084-byte buffer is used for each read; a returned
                                // buffer with bytes remaining counts as a reply, while one with
                                // none means no reply yet.
                                ByteBuffer response = ByteBuffer.allocate(4084);
                                response = dd[icard][ichan][idom].readDev(response);
                                if (response.hasRemaining()){
                                    responded[icard][ichan][idom] = true;
                                    numResponded++;
				    msgsRecvd++;

				    // Check for corrupted response
				    MsghandEchoMsg reply = new MsghandEchoMsg(response);
				    // A reply whose echo data differs from echoArray ends every round at once,
				    // skipping the per-round report.
				    if(!Arrays.equals(reply.getEchoData(), echoArray)){
					System.out.println("Corrupted data in response.");
					System.out.println("Down data:");
					myDisplayByteArray(echoArray);
					System.out.println("Response data:");
					myDisplayByteArray(reply.getEchoData());
					break messages;
				    }
				}
                            else
                            {
                                oneDidNtRespond = true;
                            }
                        }
                // oneDidNtRespond is reset at the start of each pass, so after the loop it
                // reflects only the last pass.
                if (!oneDidNtRespond)
                    break;
                mSecSleep(100);
            }
            
            
	    // A DOM that could not be written to did not respond either.
	    if (!oneDidNtRespond && !oneDidNtWrite)
	    {
		System.out.println(numResponded + " channels responded to their messages (iteration " + imsg + ").");
	    }
	    else
	    {
		System.out.println("Ooops!  Not all channels responded to their " +
				   "echo messages (iteration " + imsg + ").");
		System.out.println("Channels that didn't respond: ");
		// This list also names DOMs whose write failed, since they were never marked as responded.
		for (int icard = 0; icard < 8; icard++)
		    for (int ichan = 0; ichan < 4; ichan++)
			for (int idom = 0; idom < 2; idom++)
			    if (channelPoweredUp[icard][ichan] &&
				(dd[icard][ichan][idom]!=null) &&
				!responded[icard][ichan][idom])
				System.out.println("c" + icard + "w" + ichan + "d" + (idom==0?"A":"B"));
		// Stops after the first round with a missing reply or failed write; later rounds are not
		// attempted.
		break;
	    }
	}  // imsg
	
	System.out.println("Powering down all channels.");
	for (int icard = 0; icard < 8; icard++)
	{
	    for (int ichan = 0; ichan < 4; ichan++)
	    {
		if (channelPoweredUp[icard][ichan])
		{
		    // Only channels marked powered are switched off, matching the power-up phase.
		    cards[icard].setChannelPower(ichan, "off");
		}
	    }
	}
	System.out.println(iterations + " iterations.  " + 
			   msgsSent + " messages sent, " + 
			   msgsRecvd + " messages received.");
    }

    /**
     * Keeps reading lines until one parses as an int; end of input throws an IOException, which
     * escapes main.
     */
    private static int readIntFromStdin()
	throws java.io.IOException
    {
	BufferedReader is =
	    new BufferedReader(new InputStreamReader(System.in));
	while (true)
	{
	    String line=null;
	    try {
		line = is.readLine();
		if (line == null)
		    throw new IOException("End of input");
		return Integer.parseInt(line);
	    }
	    catch (NumberFormatException ex)
	    {
		System.out.println("Badly formed number: " + line);
	    }
	}
    }

    private static void mSecSleep(int mSecsToSleep)
    {
	try {
	    Thread.sleep(mSecsToSleep);
	} catch (InterruptedException e) {
	    // This shouldn't ever happen -- we'll just reassert the
	    // thread's interrupted status
	    Thread.currentThread().interrupt();
	}
    }

    private static void myDisplayByteArray(byte[] barray)
    {
	for(int i=0;i<barray.length;i++)
	{
	    System.out.println("barray[" + i + "] = " + barray[i]);
	}
    }

    private static void myDisplayBuffer(ByteBuffer flippedBuffer){
	for (int i = flippedBuffer.position(); i< flippedBuffer.limit(); i++)
	{
	    byte b = flippedBuffer.get();
	    System.out.println("Value at position " + i + " is " + b);
	}
    }

    private static ByteBuffer getEchoMessageBuffer()
    {
	ByteBuffer bbA = ByteBuffer.allocate(12);
	bbA.put((byte) 1).put((byte) 18);
	bbA.put((byte) 0).put((byte) 4);
	bbA.put((byte) 0).put((byte) 0);
	bbA.put((byte) 0).put((byte) 0);
	bbA.put((byte) 0xff).put((byte) 0xaa);
	bbA.put((byte) 0x55).put((byte) 0x11);
	bbA.flip();
	return bbA;
    }

    /**
     * Payload sent in every echo message and expected back byte for byte in each reply.
     */
    private static byte[] echoArray = {(byte)0xff, (byte)0xaa,(byte)0x55, (byte)0x11};

    private ConnectAndCommunicate() { }
}
