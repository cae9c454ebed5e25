package icecube.daq.domhub.driversim;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * SimulatedDCIdriver provides simulated hardware interface services for
 * one DC Item unit.  Quite limited functionality is provided.
 */
public class SimulatedDCIdriver
{
    // highest permitted unit number
    public static final int MAX_DRIVER_UNIT_NUM = 7;
	
    // keep track of the existence of these virtual hardware units
    public static List unitsPresent = new ArrayList();


    /**
     * Also the key for the duplicate check in the constructor. No two instances in unitsPresent
     * share a unit number.
     */
    private int unitNumber;
    /**
     * Exactly four DCIchannelStatus entries, indexed by channel number (0 to 3).
     * DCIchannel.valueOf() is used directly as the list index.
     */
    private List channelStatus;

    /**
     * Constructor method, unit is unit number of the simulated DCI board
     * (unit numbers range from 0 to MAX_DRIVER_UNIT_NUM).
     *
     * @param unit numbered DCI unit
     */
    public SimulatedDCIdriver(int unit)
	throws Exception
    {
		// check -- is this instance already created?
                Iterator units = unitsPresent.iterator();
		// The duplicate check runs before the range check. A repeated unit number fails as
		// "already exists" even when out of range.
		while ( units.hasNext() ) {
			SimulatedDCIdriver driver = (SimulatedDCIdriver) units.next();
			if ( driver.getUnitNumber() == unit ) {
				throw new Exception("SimulatedDCIdriver: unit already exists");
			}
		}
		
		// Valid units are 0 to MAX_DRIVER_UNIT_NUM inclusive, so 0 to 7.
		if (unit < 0 || unit > MAX_DRIVER_UNIT_NUM) {
			throw new Exception("SimulatedDCIdriver: unit out of range");
		}

		this.channelStatus = new ArrayList();
		
		this.unitNumber = unit; 
		// Nothing in this class removes an entry from unitsPresent. A unit number stays taken once
		// constructed here.
		unitsPresent.add(this);

		// create channelStatus entries - filled in when connectCable method
		// called.
		channelStatus.add( new DCIchannelStatus() );
		// Four channels are created, so valid indices are 0 to 3. Any other index makes List.get
		// throw IndexOutOfBoundsException, which the methods below rewrap.
		channelStatus.add( new DCIchannelStatus() );
		channelStatus.add( new DCIchannelStatus() );
		channelStatus.add( new DCIchannelStatus() );
    }

    /**
     * Get the numeric index identifier for this DCIdriver instance.
     *
     * @return		the DCI unit number associated with this
     *			SimulatedDCIdriver object (an object is created for every
     *			DCI unit operating on this simulated machine).
     */
    public int getUnitNumber()
    {
		return this.unitNumber;
    }


    /**
     * Get power state of the given DCI channel.
     *
     * @param channel		channel index
     *
     * @return true = power applied on this channel, false = power off
     *
     * @exception Exception Unable to get power state, implying that
     *				the channel is invalid
     */
    public boolean getPowerState (int channel)
		throws Exception
    {
		// Any exception from the lookup, including an out-of-range index, is rethrown as a
		// bad-channel error with the cause text appended.
		try
		{
			DCIchannelStatus sts = (DCIchannelStatus) channelStatus.get(channel);
			return sts.getPowerState();
		}
		catch (Exception e)
		{
			throw new Exception("SimulatedDCIdriver: bad channel index, " + e);
		}
    }


    /**
     * Get connected state of the given channel.
     *
     * @param channel		channel index
     *
     * @return true = channel has a cable connected to it, false = no cable
     *
     * @exception Exception Unable to get connect state, implying that
     *				the channel is invalid
     */
    public boolean getConnectedState (int channel)
		throws Exception
    {
		try
		{
			DCIchannelStatus sts = (DCIchannelStatus) channelStatus.get(channel);
			return sts.getCableConnectedState();
		}
		catch (Exception e)
		{
			throw new Exception("SimulatedDCIdriver: bad channel index, " + e);
		}
    }


    /**
     * Make a connection to a field cable.  The cable settings are copied
     * into the channel status.  This method fails if there is a cable
     * already on the given channel or the channel is powered.
     *
     * @param cable		a Cable object instance with fields set to
     *				address field hardware
     *
     * @param channel		range includes all valid DCI channels, as
     *				defined in the DCIchannel class
     *
     * @exception Exception	Illegal channel, channel powered,
     *				channel already has cable
     */
    public synchronized void connectCable (Cable cable, DCIchannel channel)
	throws Exception
    {
		DCIchannelStatus sts;
		try
		{
			// Only IndexOutOfBoundsException is translated here. The power and connected checks
			// come after, so a bad index is reported first.
			sts = (DCIchannelStatus) channelStatus.get(channel.valueOf());
		}
		catch (IndexOutOfBoundsException ie)
		{
			throw new Exception("SimulatedDCIdriver: illegal channel number");
		}
		
		// The power check comes before the connected check. A powered channel is reported as
		// powered, not as already cabled.
		if ( sts.powerState )
		{
			throw new Exception("SimulateDCIdriver: channel still powered");
		}
		
		if ( sts.connected )
		{
			throw new Exception("SimulatedDCIdriver: cable connected to this channel");
		}
		
		// Fields are copied into the channel's own Cable rather than keeping the caller's object.
		// Later changes to the argument do not reach the channel.
		sts.connected = true;
		sts.cable.setHost(cable.getHost());
        sts.cable.setPort(cable.getPort());
        sts.cable.setDOM_A_ComPort(cable.getDOM_A_ComPort());
        sts.cable.setDOM_A_ID(cable.getDOM_A_ID());
        sts.cable.setDOM_A_name(cable.getDOM_A_name());
        sts.cable.setDOM_A_device(cable.getDOM_A_device());
        sts.cable.setDOM_B_ComPort(cable.getDOM_B_ComPort());
        sts.cable.setDOM_B_ID(cable.getDOM_B_ID());
        sts.cable.setDOM_B_name(cable.getDOM_B_name());
        sts.cable.setDOM_B_device(cable.getDOM_B_device());
	}


    /**
     * Disconnect the cable from the given channel.  If no cable is
     * connected, nothing is changed.
     *
     * @param channel		range includes all valid DCI channels, as
     *				defined in the DCIchannel class
     *
     * @exception Exception Channel powered or bad channel index
     */
	public synchronized void disconnectCable (DCIchannel channel)
		throws Exception 
	{
        DCIchannelStatus sts;
        try
        {
            sts = (DCIchannelStatus) channelStatus.get(channel.valueOf());
        }
        catch (IndexOutOfBoundsException ie)
        {
            throw new Exception("SimulatedDCIdriver: illegal channel number");
        }

        // Powering up requires a cable, so a powered channel always has one. This check keeps a
        // cable from being removed while power is on.
        if ( sts.powerState )
        {
            throw new Exception("SimulatedDCIdriver: channel still powered");
        }

        // Disconnecting an empty, unpowered channel changes nothing and does not throw.
        if ( sts.connected )
        {
            sts.connected = false;
			sts.cable.clearCable();
        }		
    }


    /**
     * Get a copy of the cable assigned to the given channel.
     *
     * @param channel		range includes all valid DCI channels, as
     * defined in the DCIchannel class
     *
     * @return A clone of the Cable on the given channel; a cleared out
     * Cable when the channel is unconnected.
     */
	public synchronized Cable getCable ( DCIchannel channel )
		throws Exception
	{
		DCIchannelStatus sts;
		try {
			sts = (DCIchannelStatus) channelStatus.get(channel.valueOf());
		}
		catch ( IndexOutOfBoundsException ie )
        {
            throw new Exception("SimulatedDCIdriver: illegal channel number");
        }
		
		// Callers get a clone, so edits to it leave the channel untouched. An unconnected channel
		// yields a cleared cable, not null.
		return ( (Cable) sts.cable.clone() );
	}


    /**
     * Power up a cable on the given channel by sending a boot configuration
     * to the cable server.  If the channel is already powered the state of
     * the channel is unaffected.  If the channel cannot be powered up an
     * exception is thrown. 
     *
     * @param channel		range includes all valid DCI channels, as
     *				defined in the DCIchannel class
     *
     * @return true = power applied successfully or already powered
     *
     * @exception Exception	Channel must first be connected to a cable
     * 							Unable to connect to cable server
     */
    public synchronized boolean powerUpChannel (DCIchannel channel)
		throws Exception
    {
		DCIchannelStatus sts;
		try
		{
			sts = (DCIchannelStatus) channelStatus.get(channel.valueOf());
		}
		catch (IndexOutOfBoundsException ie)
		{
			throw new Exception("SimulatedDCIdriver: illegal channel specifier");
		}
		
		// A cable is required even to ask for power. The already-powered shortcut below is only
		// reached on a connected channel.
		if ( false == sts.getCableConnectedState() ) 
		{
			throw new Exception("SimulatedDCIdriver: no cable on this channel");
		}
		
		if ( true == sts.getPowerState() ) 
		{
			// calling this method on a powered channel just returns true
			return (true);
		}

		// A DOM whose ID is "" is left out of the presence flags. With both IDs set this becomes
		// "!DOM_A_present !DOM_B_present".
		String DOMs_present = "";
		if ( ! sts.cable.getDOM_A_ID().equals("") ) {
			DOMs_present = "!DOM_A_present ";
		}
		if ( ! sts.cable.getDOM_B_ID().equals("") ) {
			DOMs_present = DOMs_present + "!DOM_B_present";
		}
		// Port, device, ID and name are sent for both DOMs whether or not the DOM is present. The
		// server sees "!CMD " plus the command and this list.
		String success = exchangeCableServerMsg(
                 CableMgmtMsg.ConfigBoot, 
                 sts.cable.getHost(),
                 sts.cable.getPort(), 
                 DOMs_present +
                    " !DOM_A_port " + Integer.toString(sts.cable.getDOM_A_ComPort()) +
                    " !DOM_A_device " + sts.cable.getDOM_A_device() +
                    " !DOM_A_ID " + sts.cable.getDOM_A_ID() +
                    " !DOM_A_name " + sts.cable.getDOM_A_name() + 
                    " !DOM_B_port " + Integer.toString(sts.cable.getDOM_B_ComPort()) +
                    " !DOM_B_device " + sts.cable.getDOM_B_device() +
                    " !DOM_B_ID " + sts.cable.getDOM_B_ID() + 
                    " !DOM_B_name " + sts.cable.getDOM_B_name() 
		);
		// The power flag is set only when the reply equals PowerOn's string. Any other reply,
		// including "" from a failed exchange, throws and leaves the channel unpowered.
		if ( success.equals(CableMgmtMsg.PowerOn.toString()) )
		{
			sts.powerState = true;
		}
		else
		{
			throw new Exception("Failed to set power state to on");
		}
		return (true);
    }


    /**
     * Power down the cable on the given channel.  
     *
     * @param channel		DCIchannel object number.
     *
     * @return true = power supply successfully turned off or already off
     *
     * @exception Exception 	Channel must first be connected to a cable
     * 				Unable to connect to cable server
     */
    public synchronized boolean powerDownChannel (DCIchannel channel)
		throws Exception
    {
		DCIchannelStatus sts;
		try
		{
			sts = (DCIchannelStatus) channelStatus.get(channel.valueOf());
		}
		catch (IndexOutOfBoundsException ie)
		{
			throw new Exception("SimulatedDCIdriver: illegal channel specifier");
		}
		
		if ( false == sts.getCableConnectedState() )
		{
			throw new Exception("SimulatedDCIdriver: no cable on this channel");
		}
		
		if ( false == sts.getPowerState() )
		{
			// calling this method on an unpowered channel just returns true
			return (true);
		}
		
		// send cableserver the power down command
		String success = exchangeCableServerMsg(CableMgmtMsg.PowerOff, sts.cable.getHost(),
					   sts.cable.getPort(), "");
		// As with power-up, the flag changes only on the exact PowerOff reply. Otherwise the
		// channel stays marked powered and an exception is thrown.
		if ( success.equals(CableMgmtMsg.PowerOff.toString()) )
		{
			sts.powerState = false;
		}
		else
		{
			throw new Exception("failed to set power state to off");
		}
		return (true);
    }

    /**
     * Ping the cable server of the cable on the given channel.  
     *
     * @param channel DCIchannel object number.
     *
     * @return the cable server's reply, or the NoCableResponse message
     *      (and the channel marked unpowered) when there is no reply
     *
     * @exception Exception 	Channel must first be connected to a cable
     * 				Unable to connect to cable server
     */
    public synchronized String pingChannel(DCIchannel channel)
		throws Exception
    {
		DCIchannelStatus sts;
		try
		{
			sts = (DCIchannelStatus) channelStatus.get(channel.valueOf());
		}
		catch (IndexOutOfBoundsException ie)
		{
			throw new Exception("SimulatedDCIdriver: illegal channel specifier");
		}
		
		if ( false == sts.getCableConnectedState() )
		{
			throw new Exception("SimulatedDCIdriver: no cable on this channel");
		}

		// send cableserver the ping command
		String success = exchangeCableServerMsg(CableMgmtMsg.Ping,
				sts.cable.getHost(), sts.cable.getPort(), "");
		// "" means the exchange failed or the server did not answer OK. The channel is then marked
		// unpowered but stays connected.
		if ( success.equals("") )
		{
			sts.powerState = false;
			return CableMgmtMsg.NoCableResponse.toString();
		}
		else
		{
			return success;
		}
    }


    /**
     * exchangeCableServerMsg sends a command to a cable server and
     * returns its reply.
     * 
     * @param cmd CableMgmtMsg command to send
     *
     * @param host The hostname or IP address of the cable server
     *
     * @param port The port of the cable server
     *
     * @param formatedParams Formated parameter list
     *
     * @return the reply line, or "" when the reply is not OK
     */
    public String exchangeCableServerMsg(CableMgmtMsg cmd, String host, int port, String formatedParams)
	throws Exception
    {	
	    // The trailing space is kept even when formatedParams is "". Ping is sent as "!CMD " +
	    // Ping + " ".
	    String cmdString = 
		"!CMD " +
		cmd.toString() + " " +
		formatedParams; 
		
	    return exchangeMsg(cmdString, host, port);
    }

    /**
     * Opens a fresh socket for every command. Sends one line and reads a header line, then one
     * payload line.
     */
    String exchangeMsg(String cmd, String host, int port)
	throws Exception
    {
	    PrintWriter cableOut = null;  /* output channel */
	    BufferedReader cableIn = null;  /* input channel */
	    Socket socket = null;
	    
		try
		{
			socket = new Socket (host, port);
			cableOut = new PrintWriter(socket.getOutputStream(), true);
			cableIn = new BufferedReader(new InputStreamReader(socket.getInputStream()));
		}
		catch (IOException e)
		{
			// The text "Connection refused" is matched exactly to add a hint about starting the
			// cable server. Other connect failures pass on only their message.
			if (e.getMessage().equals("Connection refused")) {
				throw new Exception("connection refused -- did you start cableserver on appropriate port?");
			} else {
				throw new Exception(e.getMessage());
			}
		}

		try
		{
			cableOut.println(cmd);
			String result = cableIn.readLine();
			// The header must match "!RESP OK !LENGTH 2" exactly before the next line is read as
			// the reply. Any other header, or none, returns "".
			if ( ! "!RESP OK !LENGTH 2".equals(result) ) {
				return "";
			} else {
				return cableIn.readLine();
			}
		}
		catch (IOException e)
		{
			// A read or write failure after connecting returns "" instead of throwing. Callers
			// treat it as no reply.
			return "";
		}
		finally
		{
			socket.close();
		}
	}

}
