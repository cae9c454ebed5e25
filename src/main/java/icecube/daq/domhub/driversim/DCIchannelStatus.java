package icecube.daq.domhub.driversim;

/**
 * DCIchannelStatus keeps status related to a DC Item channel.  It includes
 * a cable that is assumed stable (this class makes no demand that the
 * cable remain fixed between references, but expects active threads to 
 * honor an agreed upon protocol as per synchronized methods in the driver).
 */
public class DCIchannelStatus {

	/**
	 * Created once and reused for the life of the status. The driver copies fields into it on
	 * connect and clears it on disconnect, so the object never changes.
	 */
	Cable cable;
	boolean connected;
	boolean powerState;
	
	/**
	 * Constructor
	 */
	public DCIchannelStatus() {
		// A new channel starts unconnected and unpowered. connectCable refuses a channel unless
		// both flags are false.
		this.cable = new Cable();
		this.connected = false;
		this.powerState = false;
	}
	
	/** get power state of this channel
	 * @return true = power to channel turned on, false = powered off
	 */
	public boolean getPowerState() {
		return this.powerState;
	}
	
	/** get cable connected state of this channel
	 * @return true = cable connected, false = no cable
	 */
	public boolean getCableConnectedState() {
		return this.connected;
	}
	
    /** get host name associated with cable on this channel 
     * @return hostname of CableServerSim (e.g. "localhost")
     */
    public String getCableHost() {
        return this.cable.getHost();
    }

    /** get port number associated with cable on this channel 
     * @return port number of CableServerSim 
     */
    public int getCablePort() {
        return this.cable.getPort();    
    }

    /** get DOM A com port associated with cable on this channel 
     * @return com port number of DOM A 
     */
    public int getCableDOM_A_ComPort() {
        return this.cable.getDOM_A_ComPort();    
    }

    /** get DOM B com port associated with cable on this channel 
     * @return com port number of DOM B 
     */
    public int getCableDOM_B_ComPort() {
        return this.cable.getDOM_B_ComPort();    
    }
}
