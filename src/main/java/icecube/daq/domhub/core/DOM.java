/*
 * Drives one DOM through a DOMDriver. It moves the DOM between run states by writing text commands
 * or DOM App messages and checking each answer, writes configuration DACs and reads them back, and
 * serves the DOM's waveform data, monitor records, time calibration data or a raw serial proxy to
 * TCP clients. Callers on other threads open listening sockets and raise the volatile collect
 * flags; one DOM thread, run(), accepts one client per channel on a shared selector and pumps data
 * until the flags are cleared. The stop and close methods only clear flags and wake the selector,
 * so the DOM thread does the socket teardown. All DOM App request/reply exchanges go through the
 * synchronized sendDOMAppMsg, so the thread's data polls and a caller's configuration messages
 * don't interleave on the device.
 */
package icecube.daq.domhub.core;

import icecube.daq.domhub.common.DHDriverException;
import icecube.daq.domhub.common.DOMConfig;
import icecube.daq.domhub.common.DOMStatus;
import icecube.daq.domhub.common.DataFmtConfig;
import icecube.daq.domhub.common.InvalidRunStateException;
import icecube.daq.domhub.common.ReservedDOMException;
import icecube.daq.domhub.driver.DOMDriver;
import icecube.daq.domhub.messaging.DOMMsg;
import icecube.daq.domhub.messaging.DataAccGetDataMsg;
import icecube.daq.domhub.messaging.DataAccGetMonitorMsg;
import icecube.daq.domhub.messaging.DataAccSetEngFmtMsg;
import icecube.daq.domhub.messaging.DataAccSetMoniIntervalsMsg;
import icecube.daq.domhub.messaging.DscDisablePmtHvMsg;
import icecube.daq.domhub.messaging.DscEnablePmtHvMsg;
import icecube.daq.domhub.messaging.DscGetPmtHvLimitMsg;
import icecube.daq.domhub.messaging.DscGetPulserRateMsg;
import icecube.daq.domhub.messaging.DscGetRateMetersMsg;
import icecube.daq.domhub.messaging.DscGetScalarDeadtimeMsg;
import icecube.daq.domhub.messaging.DscGetTrigModeMsg;
import icecube.daq.domhub.messaging.DscMuxSelectMsg;
import icecube.daq.domhub.messaging.DscPulserRunningMsg;
import icecube.daq.domhub.messaging.DscQueryPmtHvMsg;
import icecube.daq.domhub.messaging.DscReadAllAdcsMsg;
import icecube.daq.domhub.messaging.DscReadAllDacsMsg;
import icecube.daq.domhub.messaging.DscSelectAtwdMsg;
import icecube.daq.domhub.messaging.DscSetPmtHvLimitMsg;
import icecube.daq.domhub.messaging.DscSetPmtHvMsg;
import icecube.daq.domhub.messaging.DscSetPulserOffMsg;
import icecube.daq.domhub.messaging.DscSetPulserOnMsg;
import icecube.daq.domhub.messaging.DscSetPulserRateMsg;
import icecube.daq.domhub.messaging.DscSetScalarDeadtimeMsg;
import icecube.daq.domhub.messaging.DscSetTrigModeMsg;
import icecube.daq.domhub.messaging.DscWhichAtwdMsg;
import icecube.daq.domhub.messaging.DscWhichMuxMsg;
import icecube.daq.domhub.messaging.DscWriteOneDacMsg;
import icecube.daq.domhub.messaging.MsghandGetDomIdMsg;
import icecube.daq.domhub.messaging.MsghandRebootCpuFlashMsg;
import icecube.daq.domhub.messaging.NotDOMMsgResponseException;
import icecube.daq.domhub.messaging.UnexpectedMsgStructureException;
import icecube.daq.domhub.messaging.UnknownMsgTypeException;
import icecube.icebucket.util.Unsigned;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.util.Set;
import java.util.StringTokenizer;

import org.apache.log4j.Logger;

/**
 * Class dedicated to a DOM
 */

public class DOM implements Runnable {

    /**
     * Device the DOM is reached through; every write, read, hibernation, soft boot and time
     * calibration read in this class goes through it.
     */
    DOMDriver dd;
    
    private String domID;
    /**
     * Only 0 through 4 are ever stored, because setReservation rejects every other byte.
     */
    private byte   reservation;
    /**
     * Starts at 2 in the constructor; changeRunState and resetDOM are the only writers, and each
     * sets it only after the new state has been confirmed.
     */
    private byte   runState;
    private int    cardNum;
    private int    channelNum;
    private char   subChannel; // A or B (position on DOR Channel)
    
    /**
     * Filled by assignPortNum when the matching stream starts; -1 means no port has been assigned
     * yet.
     */
    int dataPort = -1;
    int monitorPort = -1;
    int tcalibPort = -1;
    
    /**
     * Filled by openProxyChannel on the local proxy path; the domserv path returns domserv's port
     * and leaves this at -1.
     */
    int proxyPort = -1;
    
    /**
     * Written by caller threads and read by the DOM thread in run(), hence volatile: raising one
     * asks the thread to serve that channel, and clearing it makes the thread tear the channel
     * down on its next pass.
     */
    volatile boolean dataCollect = false;
    volatile boolean monitorCollect = false;
    volatile boolean timecalibCollect = false;
    /**
     * Set while a serial proxy is open, through domserv or the local proxy socket; while it is
     * set, run() stays in its proxy loop and serves no stream.
     */
    volatile boolean serialConnection = false;

    /**
     * Listening sockets; the DOM thread closes each and sets it to null once its single client
     * connects, so null with the flag still set means a client is being served.
     */
    ServerSocketChannel dataSSChannel;
    ServerSocketChannel monitorSSChannel;
    ServerSocketChannel tcalibSSChannel;
    ServerSocketChannel proxySSChannel;
    
    /**
     * Accept keys of the listening sockets on socketSelector, cancelled when the client connects
     * or when the channel is torn down.
     */
    SelectionKey dataServerKey;
    SelectionKey monitorServerKey;
    SelectionKey tcalibServerKey;
    SelectionKey proxyServerKey;
    
    /**
     * One selector shared by the proxy and all three streams. Whichever start method or run()
     * comes first opens it, and run() closes and nulls it when it ends, so the next start opens a
     * fresh one.
     */
    volatile Selector socketSelector;

    /**
     * Scratch buffers of the proxy loop: bbReadFromDOM carries bytes from the DOM to the client,
     * and indata carries bytes from the client to the DOM.
     */
    ByteBuffer bbReadFromDOM = ByteBuffer.allocate(4084);
    ByteBuffer indata = ByteBuffer.allocate(4084);

    /**
     * Read once when the class loads, so every DOM in the process uses the same proxy mode.
     */
    private static boolean useDomServ = 
    	DHConfig.getInstance().getUseDomServ();

    /**
     * One domserv process shared by all DOM instances, started on first use by getDomServ.
     */
    private static Process fDomServ = null;

    /**
     * Created here but not started. A Java thread can't be restarted, so the start methods replace
     * it with a new Thread whenever it is no longer alive.
     */
    Thread domTh = new Thread(this);
    
    private Logger logger = null;
    
    private DOM() {
        logger = Logger.getLogger(DOM.class.getName());
    }
    
    /**
     * The card, channel and sub-channel are copied from the driver once, here, and feed
     * assignPortNum and the domserv command strings. The run state starts at 2, the state whose
     * checks go through IceBoot.
     */
    public DOM(DOMDriver dDriver, String id) {
        logger = Logger.getLogger(DOM.class.getName());
        dd = dDriver;
        cardNum = dDriver.getCardNumber();
        channelNum = dDriver.getChannelNumber();
        subChannel = dDriver.getSubChannel();
        domID = id;
        runState = 2;
    }
    
    /**
     * A DOM in IceBoot known by its driver alone: its ID is asked of IceBoot.
     */
    public DOM(DOMDriver dDriver) throws DHDriverException {
        // Needs the DOM to answer the IceBoot ID request now. readIDIceBoot throws when the reply
        // is shorter than 34 bytes, and then no DOM is built.
        this(dDriver, null);
        domID = readIDIceBoot();
    }

    /**
     * Builds a new DOMStatus from the current fields on each call, so the result is a snapshot
     * that later state changes don't alter.
     */
    public DOMStatus getStatus() {
        return new DOMStatus(domID, 
                reservation, 
                runState, 
                cardNum, 
                channelNum, 
                subChannel);
    }

    public DOMDriver getDd() {
        return dd;
    }

    public String getDomID() { return domID; }

    public byte getReservation() {
        return reservation;
    }

    /**
     * Accepts the values 0 through 4. Any other byte throws ReservedDOMException and leaves the
     * stored reservation as it was.
     */
    public void setReservation(byte reservation) throws ReservedDOMException {
        switch(reservation) {
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
                this.reservation = reservation;
                break;
            default:
                throw new ReservedDOMException("Invalid reservation byte");
        }
    }

    public byte getRunState() {
        return runState;
    }

    public int getCardNum() {
        return cardNum;
    }

    public int getChannelNum() {
        return channelNum;
    }

    public char getSubChannel() {
        return subChannel;
    }
    
    /**
     * Stops the proxy and every active stream before dd.cleanUp(). The stop calls only clear flags
     * and wake the selector, so the DOM thread may still be closing sockets while the driver is
     * cleaned up.
     */
    public void cleanUpDOMDriver() throws DHDriverException {
        // close open channels (if any)
        if(serialConnection){
            closeProxyChannel();
        }
        if(dataCollect) {
        	stopWfDataStream();
        }
        if(timecalibCollect) {
            stopTCalibStream();
        }
        if(monitorCollect) {
        	stopMonitorStream();
        }
        dd.cleanUp();
    }

    /**
     * Only four transitions send commands: 2 to 3 by the text command stf, 2 to 4 by the text
     * command domapp, and 3 or 4 back to 2 by a reboot. Each sends its command, sleeps so the DOM
     * can switch, and confirms the result; a failed check throws and leaves runState unchanged.
     * Any other target from states 2, 3 or 4 throws. The later state checks see the old state,
     * because runState is assigned only at the end.
     */
    public void changeRunState(byte targetRunState) 
    throws InvalidRunStateException, DHDriverException {
        logger.debug("DOM "+domID+
                " received call to changeRunState with target state "+
                targetRunState);
        if(this.runState == 2) {
            switch (targetRunState) {
                case 3:
                    // The buffer holds ten bytes but only five are put; flip sets the limit to
                    // those five, so only s, t, f, CR and LF are written.
                    ByteBuffer iceBootCmd = ByteBuffer.allocate(10);
                    iceBootCmd.put((byte) 's').put((byte) 't')
                                .put((byte) 'f').put((byte) 0x0D)
                                .put((byte) 0x0A);
                    iceBootCmd.flip();
                    // Draining before the write drops stale bytes, and draining again after the
                    // sleep drops the DOM's echo and output, so the OK check that follows reads
                    // only the answer to its own request.
                    clearDHMsgQ();
                    dd.writeDev(iceBootCmd);
                    try {
                    	// An interrupt is only printed; the method goes on to the check without
                    	// the full delay.
                    	Thread.sleep(2000);
                    } catch (InterruptedException e) {
					    e.printStackTrace(System.out);
                    }
                    clearDHMsgQ();
                    if(!confirmSTFRunning()) {
                        throw new InvalidRunStateException("Confirming STF "+
                                	"Running Failed.  State Unknown");
                    }
                    break;
                case 4:
                    // Writes domapp followed by CR LF, eight of the ten bytes.
                    ByteBuffer domappCmd = ByteBuffer.allocate(10);
                    domappCmd.put((byte) 'd').put((byte) 'o').put((byte) 'm')
                    			.put((byte) 'a').put((byte) 'p').put((byte) 'p');
                    domappCmd.put((byte) 0x0D).put((byte) 0x0A);
                    domappCmd.flip();
                    clearDHMsgQ();
                    dd.writeDev(domappCmd);
                    try {
						Thread.sleep(2500);
					} catch (InterruptedException e) {
					    e.printStackTrace(System.out);
                    }
                    clearDHMsgQ();
                    // From here on the DOM takes binary DOM App messages, so the check is a
                    // get-DOM-ID message whose reply status must be 1.
                    if(!confirmIDDOMApp()) {
                        throw new InvalidRunStateException("Failed ID "+
                        		"Confirmation after attempted run state "+
                        		"change IceBoot --> DOM App");
                    }
                    break;
                default:
                    throw new InvalidRunStateException("Unavailable run state "+
                    		"transition requested.");
            }
        }
        if(this.runState == 4) {
            switch(targetRunState) {
                case 2:
                    clearDHMsgQ();
                    // In state 4 the DOM takes only binary messages, so the reboot is sent as a
                    // DOM App message rather than as text.
                    dd.writeDev(new MsghandRebootCpuFlashMsg().getMsgBuffer());
                    try {
						Thread.sleep(2000);
					} catch (InterruptedException e) {
					    e.printStackTrace(System.out);
                    }
                    // confirmIDIceBoot drains the queue itself before it asks for the ID, so no
                    // drain is needed after this sleep.
                    if(!confirmIDIceBoot()) {
                        throw new InvalidRunStateException("Confirming ID in "+
                        		"IceBoot Failed.  State Unknown");
                    }
                    break;
                default:
                    throw new InvalidRunStateException("Unavailable run "+
                    		"state transition requested.");
            }
        }
        if(this.runState == 3) {
            switch(targetRunState) {
                case 2:
                    // REBOOT ends with CR alone, while the stf and domapp commands end with CR LF.
                    ByteBuffer stfservCmd = ByteBuffer.allocate(10);
                    stfservCmd.put((byte) 'R').put((byte) 'E')
                                .put((byte) 'B').put((byte) 'O')
                                .put((byte) 'O').put((byte) 'T');
                    stfservCmd.put((byte) 0x0D);
                    stfservCmd.flip();
                    clearDHMsgQ();
                    dd.writeDev(stfservCmd);
                    try {
						Thread.sleep(2000);
					} catch (InterruptedException e) {
					    e.printStackTrace(System.out);
                    }
                    if(!confirmIDIceBoot()) {
                        throw new InvalidRunStateException("Confirming ID in "+
                        		"IceBoot Failed.  State Unknown");
                    }
                    break;
                default:
                    throw new InvalidRunStateException("Unavailable run "+
                    		"state transition requested.");
            }
        }
        // Reached only after a confirmed transition. At most one of the three blocks above does
        // anything, because a success leaves runState unchanged until this line.
        this.runState = targetRunState;
    }

    /**
     * Writes each parameter present in dconfig to the DOM, then reads the DOM's values back into a
     * new DOMConfig. Only keys that are present are written, and the replies to those writes are
     * not inspected. The returned config, built from read-back messages, shows the values the DOM
     * actually holds. It also carries readings that are never written, such as ADC voltages and
     * rate meters.
     */
    public DOMConfig configure(DOMConfig dconfig) throws DHDriverException {
    	DHConfig dhConf = DHConfig.getInstance();
    	// Main board revision from DHConfig. It picks the DAC index for three parameters and
    	// limits the two MUX reference DACs to revision 3 and above, both when writing and when
    	// reading back.
    	int rev = dhConf.getRevMB();
    	Set configSet = dconfig.getParams();
    	if(configSet.contains("DAC_ATWD0_TRIGGER_BIAS")) {
    		// The first argument is the DAC index: ATWD0 trigger bias is DAC 0, and the indices
    		// run up to single SPE threshold at DAC 9.
    		sendDOMAppMsg(new DscWriteOneDacMsg((byte) 0, 
    		        dconfig.getValue("DAC_ATWD0_TRIGGER_BIAS")));
    	}
        if(configSet.contains("DAC_ATWD0_RAMP_TOP")) {
    		sendDOMAppMsg(new DscWriteOneDacMsg((byte) 1, 
    		        dconfig.getValue("DAC_ATWD0_RAMP_TOP")));
    	}
        if(configSet.contains("DAC_ATWD0_RAMP_RATE")) {
    		sendDOMAppMsg(new DscWriteOneDacMsg((byte) 2, 
    		        dconfig.getValue("DAC_ATWD0_RAMP_RATE")));
    	}
        if(configSet.contains("DAC_ATWD_ANALOG_REF")) {
    		sendDOMAppMsg(new DscWriteOneDacMsg((byte) 3, 
    		        dconfig.getValue("DAC_ATWD_ANALOG_REF")));
    	}
        if(configSet.contains("DAC_ATWD1_TRIGGER_BIAS")) {
    		sendDOMAppMsg(new DscWriteOneDacMsg((byte) 4, 
    		        dconfig.getValue("DAC_ATWD1_TRIGGER_BIAS")));
    	}
        if(configSet.contains("DAC_ATWD1_RAMP_TOP")) {
    		sendDOMAppMsg(new DscWriteOneDacMsg((byte) 5, 
    		        dconfig.getValue("DAC_ATWD1_RAMP_TOP")));
    	}
        if(configSet.contains("DAC_ATWD1_RAMP_RATE")) {
    		sendDOMAppMsg(new DscWriteOneDacMsg((byte) 6, 
    		        dconfig.getValue("DAC_ATWD1_RAMP_RATE")));
    	}
    	if(configSet.contains("DAC_PMT_FE_PEDESTAL")) {
    		sendDOMAppMsg(new DscWriteOneDacMsg((byte) 7, 
    		        dconfig.getValue("DAC_PMT_FE_PEDESTAL")));
    	}
    	if(configSet.contains("DAC_MULTIPLE_SPE_THRESH")) {
    		sendDOMAppMsg(new DscWriteOneDacMsg((byte) 8, 
    		        dconfig.getValue("DAC_MULTIPLE_SPE_THRESH")));
    	}
    	if(configSet.contains("DAC_SINGLE_SPE_THRESH")) {
    		sendDOMAppMsg(new DscWriteOneDacMsg((byte) 9, 
    		        dconfig.getValue("DAC_SINGLE_SPE_THRESH")));
    	}
    	// DAC channel assignments differ between main board revisions
    	if(configSet.contains("DAC_LED_BRIGHTNESS")) {
    		// Below revision 3, LED brightness, fast ADC reference and internal pulser sit on DACs
    		// 10, 11 and 12. From revision 3 on, they move to 12, 10 and 11, so a revision-2 board
    		// writes LED brightness to DAC 10 and a revision-3 board writes it to DAC 12.
    		if(rev < 3) {
	    		sendDOMAppMsg(new DscWriteOneDacMsg((byte) 10, 
	    		        dconfig.getValue("DAC_LED_BRIGHTNESS")));
    		}
    		else {
	    		sendDOMAppMsg(new DscWriteOneDacMsg((byte) 12, 
	    		        dconfig.getValue("DAC_LED_BRIGHTNESS")));
    		}
    	}
    	if(configSet.contains("DAC_FAST_ADC_REF")) {
    		if(rev < 3) {
	    		sendDOMAppMsg(new DscWriteOneDacMsg((byte) 11, 
	    		        dconfig.getValue("DAC_FAST_ADC_REF")));
    		}
    		else {
	    		sendDOMAppMsg(new DscWriteOneDacMsg((byte) 10, 
	    		        dconfig.getValue("DAC_FAST_ADC_REF")));
    		}
    	}
    	if(configSet.contains("DAC_INTERNAL_PULSER")) {
    		if(rev < 3) {
	    		sendDOMAppMsg(new DscWriteOneDacMsg((byte) 12, 
	    		        dconfig.getValue("DAC_INTERNAL_PULSER")));
    		}
    		else {
	    		sendDOMAppMsg(new DscWriteOneDacMsg((byte) 11, 
	    		        dconfig.getValue("DAC_INTERNAL_PULSER")));
    		}
    	}
    	if(configSet.contains("DAC_FE_AMP_LOWER_CLAMP")) {
    		
    		sendDOMAppMsg(new DscWriteOneDacMsg((byte) 13, 
    		        dconfig.getValue("DAC_FE_AMP_LOWER_CLAMP")));
    	}
    	// Skipped without notice on boards below revision 3, even when the key is present.
    	if(configSet.contains("DAC_MUX_FL_REF") && rev >=3) {
    		sendDOMAppMsg(new DscWriteOneDacMsg((byte) 14, 
    		        dconfig.getValue("DAC_MUX_FL_REF")));
    	}
    	if(configSet.contains("DAC_MUX_LED_REF") && rev >=3) {
    		sendDOMAppMsg(new DscWriteOneDacMsg((byte) 15, 
    		        dconfig.getValue("DAC_MUX_LED_REF")));
    	}
    		
    	if(configSet.contains("TRIG_MODE")) {
    		// The int value is narrowed to a byte, so only its low eight bits reach the DOM; a
    		// value of 257 is sent as 1.
    		sendDOMAppMsg(new DscSetTrigModeMsg((byte) dconfig.getValue(
    		        "TRIG_MODE")));
    	}
    	if(configSet.contains("ATWD_SELECT")) {
    		sendDOMAppMsg(new DscSelectAtwdMsg((byte) dconfig.getValue(
    		        "ATWD_SELECT")));
    	}
    	if(configSet.contains("ANALOG_MUX_SELECT")) {
    		sendDOMAppMsg(new DscMuxSelectMsg((byte) dconfig.getValue(
    		        "ANALOG_MUX_SELECT")));
    	}
    	if(configSet.contains("FE_PULSER_RATE")) {
    		sendDOMAppMsg(new DscSetPulserRateMsg(dconfig.getValue(
    		        "FE_PULSER_RATE")));
    	}
    	if(configSet.contains("PMT_HV_LIMIT")) {
    		sendDOMAppMsg(new DscSetPmtHvLimitMsg(dconfig.getValue(
    		        "PMT_HV_LIMIT")));
    	}
    	//Front End Pulser Configuration
    	if(configSet.contains("FE_PULSER_STATE")) {
    		// Zero turns the pulser off; every other value turns it on.
    		if(dconfig.getValue("FE_PULSER_STATE") == 0) {
    			sendDOMAppMsg(new DscSetPulserOffMsg());
    		}
    		else {
    			sendDOMAppMsg(new DscSetPulserOnMsg());
    		}
    	}
  
    	//scalar_deadtime
    	if(configSet.contains("SCALAR_DEADTIME")) {
            sendDOMAppMsg(new DscSetScalarDeadtimeMsg(dconfig.
                    getValue("SCALAR_DEADTIME")));
        }
    	
    	//Read values back from DOM and add them to a returned config
    	DOMConfig resultConfig = new DOMConfig(this.getDomID());
    	// Each read-back is a request/reply through sendDOMAppMsg, and its reply is cast to the
    	// expected message type. NotDOMMsgResponseException keeps its cause in the wrapper, while
    	// UnexpectedMsgStructureException keeps only its message text.
    	try {
    	    DscReadAllDacsMsg dacMsg = 
    	        (DscReadAllDacsMsg) sendDOMAppMsg(new DscReadAllDacsMsg());
    	    resultConfig.putValue("DAC_ATWD0_TRIGGER_BIAS", 
    	            dacMsg.getAtwd0TriggerBias());
    	    resultConfig.putValue("DAC_ATWD0_RAMP_TOP", 
    	            dacMsg.getAtwd0RampTop());
    	    resultConfig.putValue("DAC_ATWD0_RAMP_RATE", 
    	            dacMsg.getAtwd0RampRate());
    	    resultConfig.putValue("DAC_ATWD_ANALOG_REF", 
    	            dacMsg.getAtwdAnalogRef());
    	    resultConfig.putValue("DAC_ATWD1_TRIGGER_BIAS", 
    	            dacMsg.getAtwd1TriggerBias());
    	    resultConfig.putValue("DAC_ATWD1_RAMP_TOP", 
    	            dacMsg.getAtwd1RampTop());
    	    resultConfig.putValue("DAC_ATWD1_RAMP_RATE", 
    	            dacMsg.getAtwd1RampRate());
    	    resultConfig.putValue("DAC_PMT_FE_PEDESTAL", 
    	            dacMsg.getPmtFePedestal());
    	    resultConfig.putValue("DAC_MULTIPLE_SPE_THRESH", 
    	            dacMsg.getMultipleSpeThresh());
    	    resultConfig.putValue("DAC_SINGLE_SPE_THRESH",
    	            dacMsg.getSingleSpeThresh());
    	    resultConfig.putValue("DAC_LED_BRIGHTNESS",
    	            dacMsg.getLedBrightness());
    	    resultConfig.putValue("DAC_FAST_ADC_REF",
    	            dacMsg.getFastAdcRef());
    	    resultConfig.putValue("DAC_INTERNAL_PULSER",
    	            dacMsg.getInternalPulser());
    	    resultConfig.putValue("DAC_FE_AMP_LOWER_CLAMP",
    	            dacMsg.getFeAmpLowerClamp());
    	    // Matches the write condition: the MUX references appear in the result only for
    	    // revision 3 and above.
    	    if(rev >= 3) {
    	        resultConfig.putValue("DAC_MUX_FL_REF",
    	                dacMsg.getMuxFlRef());
    	        resultConfig.putValue("DAC_MUX_LED_REF",
    	                dacMsg.getMuxLEDRef());
    	    }
    	    
    	    DscReadAllAdcsMsg adcMsg = 
    	        (DscReadAllAdcsMsg) sendDOMAppMsg(new DscReadAllAdcsMsg());
    	    resultConfig.putValue("ADC_VOLTAGE_SUM", 
    	            adcMsg.getAdcVoltageSum());
    	    resultConfig.putValue("ADC_5V_POWER_SUPPLY", 
    	            adcMsg.get5VoltPowerSupply());
    	    resultConfig.putValue("ADC_PRESSURE", 
    	            adcMsg.getAdcPressure());
    	    resultConfig.putValue("ADC_5V_CURRENT", 
    	            adcMsg.getAdc5VoltCurrent());
    	    resultConfig.putValue("ADC_3_3V_CURRENT", 
    	            adcMsg.getAdc3_3VoltCurrent());
    	    resultConfig.putValue("ADC_2_5V_CURRENT", 
    	            adcMsg.getAdc2_5VoltCurrent());
    	    resultConfig.putValue("ADC_1_8V_CURRENT", 
    	            adcMsg.getAdc1_8VoltCurrent());
    	    resultConfig.putValue("ADC_MINUS_5V_CURRENT", 
    	            adcMsg.getAdcMinus5VoltCurrent());
    	    
    	    DscGetTrigModeMsg trigMsg = 
    	        (DscGetTrigModeMsg) sendDOMAppMsg(new DscGetTrigModeMsg());
    	    resultConfig.putValue("TRIG_MODE", trigMsg.getTrigMode());
    	    
    	    DscWhichAtwdMsg atwdMsg = 
    	        (DscWhichAtwdMsg) sendDOMAppMsg(new DscWhichAtwdMsg());
    	    resultConfig.putValue("ATWD_SELECT", 
    	            atwdMsg.getAtwdSelected());
    	    
    	    DscWhichMuxMsg muxMsg = 
    	        (DscWhichMuxMsg) sendDOMAppMsg(new DscWhichMuxMsg());
    	    resultConfig.putValue("ANALOG_MUX_SELECT", 
    	            muxMsg.getMuxSelected());
    	    
    	    DscGetPulserRateMsg pulseRateMsg = 
    	        (DscGetPulserRateMsg) sendDOMAppMsg(new DscGetPulserRateMsg());
    	    resultConfig.putValue("FE_PULSER_RATE", 
    	            pulseRateMsg.getPulserRate());
    	    
    	    DscPulserRunningMsg pulserRunningMsg = 
    	        (DscPulserRunningMsg) sendDOMAppMsg(new DscPulserRunningMsg());
    	    resultConfig.putValue("FE_PULSER_STATE", 
    	            pulserRunningMsg.pulserRunning());
    	    
    	    DscGetPmtHvLimitMsg pmtHvLimitMsg = 
    	        (DscGetPmtHvLimitMsg) sendDOMAppMsg(new DscGetPmtHvLimitMsg());
    	    resultConfig.putValue("PMT_HV_LIMIT", 
    	            pmtHvLimitMsg.getPmtHvLimit());
    	    
    	    DscQueryPmtHvMsg pmtHvMsg = 
    	        (DscQueryPmtHvMsg) sendDOMAppMsg(new DscQueryPmtHvMsg());
    	    resultConfig.putValue("PMT_HV_DAC", pmtHvMsg.getPmtHvDAC());
    	    
    	    DscGetRateMetersMsg getRateMetersMsg = 
    	        (DscGetRateMetersMsg)sendDOMAppMsg(new DscGetRateMetersMsg());
    	    // Rate meter values are narrowed to int before they are stored.
    	    resultConfig.putValue("SPE_RATE",
    	            (int) getRateMetersMsg.getSpeRate());
    	    resultConfig.putValue("MPE_RATE",
    	            (int) getRateMetersMsg.getMpeRate());
                        
            DscGetScalarDeadtimeMsg deadtimeMsg = 
                (DscGetScalarDeadtimeMsg)sendDOMAppMsg(
                        new DscGetScalarDeadtimeMsg());

            resultConfig.putValue("SCALAR_DEADTIME",
                    deadtimeMsg.getScalarDeadtime());
    	} catch (NotDOMMsgResponseException e) {
    	    throw new DHDriverException("Unexpected DOM response", e);
    	} catch (UnexpectedMsgStructureException e) {
    	    throw new DHDriverException(e.getMessage());
    	}
    	return resultConfig;
    }

    /**
     * Returns true only when the DOM replies with status 1. Every exception, including any thrown
     * while the format bytes are built, is rewrapped as a DHDriverException carrying only its
     * text.
     */
    public boolean configDataFmt(DataFmtConfig dfConf) throws DHDriverException {
        boolean successStatus = false;
        int[] nSamps = dfConf.getAtwdNumSamples();
        try {
            byte[] msgData = DataAccSetEngFmtMsg.SetFormat(
                    dfConf.getNumFADCSamples(), dfConf.getAtwdSampleSizes(),
                    nSamps);
            DataAccSetEngFmtMsg dataFmtMsg = new DataAccSetEngFmtMsg(msgData);
            DataAccSetEngFmtMsg reply = 
                (DataAccSetEngFmtMsg) sendDOMAppMsg(dataFmtMsg);
            if(reply.getMsgStatus()==1) {
                successStatus = true;
            }
        } catch (Exception e) {
            throw new DHDriverException(e.toString());
        }
        return successStatus;
    }

    /**
     * Sends both monitoring intervals in one message. Returns true only when the reply status is
     * 1, and false for any other status.
     */
    public boolean configMoniIntervals(long hwIValue, long confIValue) 
                                            throws DHDriverException {
        boolean successStatus = false;
        DataAccSetMoniIntervalsMsg moniIntervalMsg = 
            DataAccSetMoniIntervalsMsg.getDataAccSetMoniIntervalsMsg(
                    hwIValue, confIValue);
        DataAccSetMoniIntervalsMsg reply = (DataAccSetMoniIntervalsMsg) 
                            sendDOMAppMsg(moniIntervalMsg);
        if(reply.getMsgStatus()==1) {
            successStatus = true;
        }
        return successStatus;
    }

    /**
     * Any reply status other than 1 throws.
     */
    public void disableHV() throws DHDriverException {
        DOMMsg  reply = sendDOMAppMsg(new DscDisablePmtHvMsg());
        if(reply.getMsgStatus() != 1) {
            throw new DHDriverException("Unsuccessful Reply to Disable " +
            							"HV Message");
        }
    }

    /**
     * Enables HV and then sets the DAC value, each needing a status-1 reply. If the set fails, the
     * enable has already been sent, and this method sends no disable.
     */
    public void enableHV(int hvValue) throws DHDriverException {
        DOMMsg replyEnable = sendDOMAppMsg(new DscEnablePmtHvMsg());
        if(replyEnable.getMsgStatus() != 1) {
            throw new DHDriverException("Unsuccessful Reply to Enable HV Message");
        }
        DOMMsg replySet = sendDOMAppMsg(new DscSetPmtHvMsg(hvValue));
        if(replySet.getMsgStatus() != 1) {
            throw new DHDriverException("Unsuccessful Reply to Set HV Message");
        }
    }

    /**
     * Returns the data port. The DOM thread accepts the collector and streams the data. Throws when
     * the port cannot be listened on.
     */
    public int startWfDataStream() throws InvalidRunStateException {
    	// The port is computed before the duplicate check, so a second call computes the same port
    	// and then throws.
    	dataPort = assignPortNum((byte) 1);
        if(dataCollect) {
            throw new InvalidRunStateException(
                    "DH is already serving data for that DOM");
        }
        // The flag is raised before the socket exists; the catch lowers it again, so a failed bind
        // leaves no stream marked active.
        dataCollect = true;
        
        dataSSChannel = null;
        dataServerKey = null;

        try {
            dataSSChannel = ServerSocketChannel.open();
            // A channel must be non-blocking before it can be registered with a selector.
            dataSSChannel.configureBlocking(false);
            dataSSChannel.socket().bind(new InetSocketAddress(dataPort));
 	        if(socketSelector == null) {
 	        	socketSelector = Selector.open();
 	        }
            // Registered on the shared selector, so a DOM thread that is already running sees the
            // accept on its next select without being restarted.
            dataServerKey = dataSSChannel.register(socketSelector,
                                                   SelectionKey.OP_ACCEPT);
            logger.debug("startWfDataStream method setup dataSSChannel, " +
                            "configured non blocking and registered" +
                            "dataServerKey");
        }
        catch (IOException e) {
            logger.error("Problem creating proxy server for dom: "+domID+
                                    "Exception: "+e);
            dataCollect = false;
            dataSSChannel = null;
            throw new InvalidRunStateException("Cannot serve data on port " + dataPort + ": " + e);
        }
        logger.debug("Is the DOM thread alive? "+domTh.isAlive());
	    // Starts a thread only when none is alive; a live thread already checks every stream flag
	    // on each pass.
	    if(!domTh.isAlive()) {
	        domTh = new Thread(this);
	        domTh.start();
	    }
        return dataPort;
    }

    /**
     * Clears the flag and wakes any blocking select so run() notices at once. The DOM thread
     * closes the sockets later; this method does not.
     */
    public void stopWfDataStream() {
        dataCollect = false;
        if(socketSelector != null ) {
            socketSelector.wakeup();
        }
    }

    /**
     * Same sequence as startWfDataStream, on the monitor port, which is 100 above the data port.
     */
    public int startMonitorStream() throws InvalidRunStateException {
    	monitorPort = assignPortNum((byte) 2);
        if(monitorCollect) {
            throw new InvalidRunStateException(
                    "DH is already serving monitor data for that DOM");
        }
        monitorCollect = true;
        
        try {
            monitorSSChannel = ServerSocketChannel.open();
            monitorSSChannel.configureBlocking(false);
            monitorSSChannel.socket().bind(new InetSocketAddress(monitorPort));
 	        if(socketSelector == null) {
 	        	socketSelector = Selector.open();
 	        }
            monitorServerKey = monitorSSChannel.register(socketSelector,
                                                   SelectionKey.OP_ACCEPT);
            logger.debug("startMonitorStream method setup monitorSSChannel, " +
                           "configured non blocking and registered" +
                           "monitorServerKey");
        }
        catch (IOException e) {
            logger.error("Problem creating proxy server for dom: "+domID+
                                    "Exception: "+e);
            monitorCollect = false;
            monitorSSChannel = null;
            throw new InvalidRunStateException("Cannot serve monitor data on port " +
                                               monitorPort + ": " + e);
        }
        if(!domTh.isAlive()) {
            domTh = new Thread(this);
            domTh.start();
        }
    	try {
    	    while(monitorSSChannel == null) {
    	        wait();
    	    }
    	} 
        catch (InterruptedException e) {}
        return monitorPort;
    }

    public void stopMonitorStream() {
    	monitorCollect = false;
        if(socketSelector != null ) {
            socketSelector.wakeup();
        }
    }

    /**
     * Same sequence on the time calibration port, which is 200 above the data port.
     */
    public int startTCalibStream() throws InvalidRunStateException {
    	tcalibPort = assignPortNum((byte) 3);
        if(timecalibCollect) {
            throw new InvalidRunStateException(
                    "DH is already serving time calibration data for that DOM");
        }
        timecalibCollect = true;

        try {
            tcalibSSChannel = ServerSocketChannel.open();
            tcalibSSChannel.configureBlocking(false);
            tcalibSSChannel.socket().bind(new InetSocketAddress(tcalibPort));
 	        if(socketSelector == null) {
 	        	socketSelector = Selector.open();
 	        }
	        tcalibServerKey = tcalibSSChannel.register(socketSelector,
	                                                   SelectionKey.OP_ACCEPT);
            logger.debug("startTCalibStream method setup tcalibSSChannel, " +
                           "configured non blocking and registered" +
                           "tcalibServerKey");
        }
        catch (IOException e) {
            logger.error("Problem creating proxy server for dom: "+domID+
                                    "Exception: "+e);
            timecalibCollect = false;
            tcalibSSChannel = null;
            throw new InvalidRunStateException("Cannot serve time calibration data on port " +
                                               tcalibPort + ": " + e);
        }
        if(!domTh.isAlive()) {
            domTh = new Thread(this);
            domTh.start();
        }
    	try {
    	    while(tcalibSSChannel == null) {
    	        wait();
    	    }
    	} 
        catch (InterruptedException e) {}
        return tcalibPort;
    }

    public void stopTCalibStream() {
        timecalibCollect = false;
        if(socketSelector != null ) {
            socketSelector.wakeup();
        }
    }

    /**
     * Starts the shared domserv process once, in -dh mode, and returns it on every later call. If
     * exec fails, the error is printed and null is returned, so the caller's next use of the
     * process throws.
     */
    Process getDomServ() {
	if(fDomServ == null) {
	    System.out.println("starting domserv...");
	    try {
		fDomServ = Runtime.getRuntime().exec("/home/domhub/bin/domserv -dh");
	    }
	    catch(Exception ex) {
		System.out.println("can't start domserv: " + ex);
		ex.printStackTrace();
	    }
	}
	return fDomServ;
    }

    /**
     * Writes one command to domserv's standard input and parses a single read of up to 128 bytes
     * from its standard output. An open or close reply gives {1 or 0, second field, third field};
     * for example, the reply open 5 7 gives {1, 5, 7}. A failed or unrecognised reply is logged
     * and null is returned.
     */
    private int[] domservCmd(String cmd) throws Exception {
        Process ds = getDomServ();
        logger.debug("writing '"+cmd+"' to domserv");
        ds.getOutputStream().write(cmd.getBytes());
        ds.getOutputStream().flush();
        byte[] buffer = new byte[128];
        logger.debug("waiting for domserv...");
        int nbytes = ds.getInputStream().read(buffer);
        logger.debug("received: "+nbytes+" bytes from domserv");
        // Only the bytes of this single read are parsed, and nbytes bounds the string.
        String msg = new String(buffer, 0, nbytes);
        logger.debug("  domserv msg: "+msg);
        StringTokenizer st = new StringTokenizer(msg);
        String token = st.nextToken();
        int[] ret = new int[3];
        if(token.equals("open")) {
            ret[0]=1;
            ret[1] = Integer.parseInt(st.nextToken());
            ret[2] = Integer.parseInt(st.nextToken());
            return ret;
        }
        else if(token.equals("close")) {
            ret[0]=0;
            ret[1] = Integer.parseInt(st.nextToken());
            ret[2] = Integer.parseInt(st.nextToken());
            return ret;
        }
        else if(token.equals("failed")) {
            logger.error("domserv FAILED: "+msg.substring(5));
        }
        else {
            logger.error("domserv UNKNOWN reply!");
        }
        return null;
    }

    /*
     * Opens a serial proxy to the DOM, either through domserv (with the
     * driver put into hibernation) or through a local server socket served
     * by the DOM thread.
     * @return the port number or -1 for an error condition
     */

    public int openProxyChannel() throws InvalidRunStateException  {
	if(serialConnection) {
            throw new InvalidRunStateException("DH is already providing " +
            					"a serial connection for that DOM");
	}

	// When useDomServ is set, domserv owns the serial line. The driver is hibernated first, and the
	// port is the third field of domserv's "open" reply. A null reply makes the indexing throw,
	// which the catch turns into -1.
	if(useDomServ) {
	    // The DOM is named by joining card, channel and sub-channel without separators: card 1,
	    // channel 2, sub-channel B gives open dom 12B.
	    String cmd = "open dom "+cardNum+channelNum+subChannel;
	    // Set before the domserv exchange so a second open is refused; cleared again on any
	    // failure.
	    serialConnection = true;
	    try {
	            dd.hibernate();
	            return domservCmd(cmd)[2];
	    }
	    catch (Exception ex) {
	        logger.error("domserv comm exception: "+ex);
	        serialConnection = false;
	        return -1;
	    }
	}

	// On this path the DOM thread serves the proxy on a local port, using the same selector as the
	// streams. It serves the proxy only before the streams, so no proxy opens while it runs.
	if(domTh.isAlive()) {
	    throw new InvalidRunStateException("DH is serving streams for that DOM");
	}
	// Type 4 adds no offset, so the proxy port equals this DOM's data port.
	proxyPort = assignPortNum((byte) 4);
	serialConnection = true;
        try {
		proxySSChannel = ServerSocketChannel.open();
		proxySSChannel.configureBlocking(false);
		proxySSChannel.socket().bind(new InetSocketAddress(proxyPort));
		if(socketSelector == null) {
			socketSelector = Selector.open();
		}
		proxyServerKey = 
                		proxySSChannel.register(socketSelector, 
                		                        SelectionKey.OP_ACCEPT);
        }
        catch (IOException e) {
        	logger.error("Problem creating proxy server for dom: "+domID+
        	                        "Exception: "+e);
        	serialConnection = false;
        	proxySSChannel = null;
        	// Returns -1 instead of throwing, the same as the domserv path.
        	return -1;
        }
	    if(!domTh.isAlive()) {
	      domTh = new Thread(this);
	      domTh.start();
	    }
	    return proxyPort;
    }
    
    /**
     * With domserv, sends close for this DOM and wakes the driver from hibernation;
     * serialConnection is cleared even when that exchange fails. Without domserv, clears the flag
     * and wakes the selector, so run() leaves its proxy loop and closes the proxy sockets.
     */
    public void closeProxyChannel() {
    	if(useDomServ) {
    	    if(serialConnection) {
                String cmd = "close dom "+cardNum+channelNum+subChannel;
                try {
                    domservCmd(cmd);
                    dd.wakeUp();
                }
                catch (Exception ex) {
                    System.out.println("domserv comm exception: " + ex);
                }
    		serialConnection = false;
    	    }
    	}
    	else if(serialConnection) {
    		serialConnection = false;
            if(socketSelector != null ) {
                socketSelector.wakeup();
            }
    	}
    }

    /** Assign a unique port number to this DOM based on port and chsl ranges 
     *  and one of several offsets to indicate what type of port is being 
     *  assigned.
     */
    private int assignPortNum(byte channelType) {
        // Port = start port + card × channels per card × DOMs per channel + channel × DOMs per
        // channel + (0 for sub-channel A, else 1) + type offset. With start 5000, 4 channels per
        // card, 2 DOMs per channel, card 1, channel 2, sub-channel B and a monitor request, the
        // port is 5000 + 8 + 4 + 1 + 100 = 5113.
        DHConfig dhConfig = DHConfig.getInstance();
        
    	int initialPort = dhConfig.getStartServerPort();
    	int cardOffset = 
      cardNum*dhConfig.getMaxChannelsPerCard()*dhConfig.getMaxDOMsPerChannel();
    	int channelOffset = channelNum*dhConfig.getMaxDOMsPerChannel();
    	// Any sub-channel other than A counts as the second position.
    	int domOffset = (subChannel == 'A') ? 0 : 1;
    	int channelTypeOffset = 0;
    	// Type 1 (data) and type 4 (proxy) add 0, type 2 (monitor) adds 100 and type 3 (time
    	// calibration) adds 200; any other type adds 0.
    	switch(channelType) {
    		case 1:
    			channelTypeOffset = 0;
    			break;
    		case 2:
    			channelTypeOffset = 100;
    			break;
    		case 3:
    			channelTypeOffset = 200;
    			break;
    		case 4:
    			channelTypeOffset = 0;
    			break;
    	}
    	return initialPort + cardOffset + channelOffset + domOffset +
    											channelTypeOffset;
    }

    /**
     * Body of the DOM thread. It first serves the serial proxy while serialConnection is set, then
     * serves the streams while any flag, client or listening socket remains, and closes the
     * selector on the way out. Each pass polls every active stream in turn, so a slow step in one
     * delays the others; a blocking select is used only while a single stream waits for its
     * client.
     */
    public void run() {
        Thread.currentThread().setName("DOM Thread: "+domID);
 	    logger.debug("Starting thread for DOM "+domID);

        SocketChannel dataSC = null;
        SocketChannel monitorSC = null;
        SocketChannel tcalibSC = null;
        SocketChannel proxySC = null;

        SelectionKey dataSockKey = null;
        SelectionKey monitorSockKey = null;
        SelectionKey tcalibSockKey = null;
        SelectionKey proxySockKey = null;

        DataAccGetDataMsg dataReply = null;
        // Request message reused for every data poll. A new reply is fetched only after the
        // previous one has been fully written, so a reply that could not be sent yet is kept and
        // retried rather than dropped.
        DOMMsg getDataMsg = new DataAccGetDataMsg();

        DataAccGetMonitorMsg monitorReply = null;
        DOMMsg getMonitorMsg = new DataAccGetMonitorMsg();

        // Holds one time calibration record from the driver, 292 bytes.
        ByteBuffer tcalibBuffer = ByteBuffer.allocate(292);

        long monitorPeriodMillis = 
            DHConfig.getInstance().getTcalibPeriod() * 1000;
        long tcalibPeriodMillis = 
            DHConfig.getInstance().getTcalibPeriod() * 1000;
        // Zero makes the first period check pass at once, so the first monitor batch and the first
        // tcalib record go out as soon as the client connects.
        long monitorTime = 0;
        long tcalibTime = 0;

        try {
 	        if(socketSelector == null) {
 	        	socketSelector = Selector.open();
 	        }

            // Exits only when closeProxyChannel clears the flag; no stream is served while this
            // loop runs.
            while(serialConnection) {
                if ((proxySSChannel != null) && proxySC == null) {
                   try {
                       logger.debug("Calling a blocking select while waiting for proxy connection");
                       // Blocks until a client connects or wakeup is called; after a wakeup the
                       // key is not acceptable, and the flag is checked again.
                       socketSelector.select();
                       logger.debug("blocking select on proxy server socket waking up");
                   }
                   catch (IOException e) {}
                   if(proxyServerKey.isAcceptable()) {
                       proxySC = proxySSChannel.accept();
                       String who = proxySC.socket().
                                    getRemoteSocketAddress().toString();
                       logger.debug("Proxy connection from: "+who);
                       proxySC.configureBlocking(false);
                       proxySockKey = proxySC.
                       						register(socketSelector, 
                       								 (SelectionKey.OP_READ | 
                       								  SelectionKey.OP_WRITE));
                       // One client per proxy: the listening socket is closed once a client is
                       // accepted, so no later client can connect.
                       proxyServerKey.cancel();
                       proxySSChannel.close();
                       proxySSChannel = null;
                   }
                }
                if(proxySC != null) {
                    bbReadFromDOM.clear();
                    //Read bytes available from DOM and write to socket...
                    bbReadFromDOM = dd.readDev(bbReadFromDOM);
                    while (bbReadFromDOM.remaining() > 0) {
                        // A key's ready set only changes on a selection operation.
                        socketSelector.selectNow();
                        if(proxySockKey.isWritable()) {
                            proxySC.write(bbReadFromDOM);
                        }
                    }
                    //Read bytes from socket and write to DOM...
                    try {
                        // Waits at most 10 ms for client input, so DOM output is polled again
                        // soon.
                        socketSelector.select(10);
                    }
                    catch (IOException e) {}
                    indata.clear();
                    int nbytes = 0;
                    if(proxySockKey.isReadable()) {
                        // Up to ten reads per pass; a read of 0 means nothing more for now, and -1
                        // means the client closed.
                        for(int i = 0; i < 10; i++) {
                            nbytes = proxySC.read(indata);
                            if(nbytes==0) {
                                break;
                            }
                            else if(nbytes==-1) {
                                //connection closed by DC
                            	proxySockKey.cancel();
                            	// selectNow completes the cancellation, so the channel's
                            	// registration is gone before the channel is closed.
                            	socketSelector.selectNow();
                            	proxySC.close();
                                proxySC = null;
                                break;
                            }
                            // flip turns the bytes just read into the content that writeDev sends
                            // to the DOM.
                            indata.flip();
                            dd.writeDev(indata);
                        }
                    }
                }
            }
            // Always true here, because the loop above exits only on a cleared flag. Releases the
            // proxy's keys and sockets, cancelling each key and completing the cancellation with
            // selectNow before its channel closes.
            if(!serialConnection) {
            	if(proxySockKey != null && proxySockKey.isValid()) {
            		proxySockKey.cancel();
    				socketSelector.selectNow();
            	}
            	if(proxySC != null && proxySC.isConnected()) {
        			proxySC.close();
        		}
            	if(proxySC != null) {
            		proxySC = null;
            	}
            	if(proxyServerKey != null && proxyServerKey.isValid()) {
            		proxyServerKey.cancel();
    				socketSelector.selectNow();
            	}
            	if(proxySSChannel != null && proxySSChannel.isOpen()) {
            		proxySSChannel.close();
            	}
            	if(proxySSChannel != null) {
            		proxySSChannel = null;
            	}
            }
            
            // A stream whose flag was cleared keeps the loop going until the teardown at its end
            // has released the stream's sockets.
            while(dataCollect || monitorCollect || timecalibCollect ||
                  dataSC != null || monitorSC != null || tcalibSC != null ||
                  dataSSChannel != null || monitorSSChannel != null || tcalibSSChannel != null) {

                if (dataCollect) {
                    if((dataSSChannel != null) && dataSC == null) {
                       try {
                           // A blocking select is used only when no other stream needs service;
                           // otherwise a 100 ms cap lets the other streams still run.
                           if(!monitorCollect && !timecalibCollect) {
                               logger.debug("Calling a blocking select while waiting for data connection");
                               logger.debug("dataCollect is "+dataCollect);
                               socketSelector.select();//this is a blocking select
                               logger.debug("waking from blocking select on data server");
                           }
                           else {
                               socketSelector.select(100);
                           }
                       }
                       catch (IOException e) {}
                       // After a timeout or a wakeup the key is not acceptable, and the accept is
                       // tried again on the next pass.
                       if(dataServerKey.isAcceptable()) {
                           dataSC = dataSSChannel.accept();
                           String who = dataSC.socket().
                                        getRemoteSocketAddress().toString();
                           logger.debug("Data collector connection from: "+who);
                           dataSC.configureBlocking(false);
                           dataSockKey = dataSC.
                           			  register(socketSelector, 
                           			  		   SelectionKey.OP_WRITE);
                           // The data port takes a single client; once the listening socket is
                           // closed, the outer loop's condition rests on dataSC and the flag.
                           dataServerKey.cancel();
                           dataSSChannel.close();
                           dataSSChannel = null;
                       }
                    }
                    if(dataSC != null) {
                                // A pending reply is kept until a pass finds the socket writable,
                                // so no data record is lost while the socket is not yet writable.
                                if(dataReply == null) {
                                    dataReply = (DataAccGetDataMsg) 
                                    			sendDOMAppMsg(getDataMsg);
                                }
                                try {
                                    if(dataSockKey.isWritable()) {
                                        int bytesWritten = 0;
                                        // The loop repeats until the buffer is empty: write
                                        // advances the position, compact moves the unsent rest to
                                        // the front, and flip makes that rest the content again.
                                        // With 1000 bytes and a first write of 600, compact and
                                        // flip leave a limit of 400 for the next write, with a 1
                                        // ms sleep between attempts.
                                        ByteBuffer b = dataReply.getMsgData();
                                        while(b.limit()!=0){
                                            bytesWritten += dataSC.write(b);
                                            b.compact();
                                            b.flip();
                                            if(b.limit()!=0){
                                                try {Thread.sleep(1);}
                                                catch (InterruptedException e) {}
                                            }
                                        }
                                        // Clearing marks the record as sent, so the next pass
                                        // requests a new one.
                                        dataReply = null;
                                    }
                                }
                                catch (IOException ioe) {
                                    // A failed write drops the client. The data listener is
                                    // already closed, so no new client can connect while
                                    // dataCollect stays set.
                                    dataSockKey.cancel();
                                    socketSelector.selectNow();
                                    dataSC.close();
                                    dataSC = null;
                                }
                            // isConnected catches a client that went away without a write failing.
                            if(dataSC != null && !dataSC.isConnected()) {
                                dataSockKey.cancel();
                                socketSelector.selectNow();
                                dataSC.close();
                                dataSC = null;
                            }
                            // A short select refreshes the ready sets tested on the next pass and
                            // paces the loop.
                            try {
                            	socketSelector.select(10);
							} catch (IOException e) {}
	                }
	            }

                if (monitorCollect) {
                    if((monitorSSChannel != null) && monitorSC == null) {
                        try {
                            if(!dataCollect && !timecalibCollect) {
                                logger.debug("Calling a blocking select while waiting for monitor connection");
                                logger.debug("monitorCollect is "+monitorCollect);
                                socketSelector.select();
                                logger.debug("waking from blocking select on monitor data server");
                            }
                            else {
                                socketSelector.select(100);
                            }
                        }
                        catch (IOException e) {}
                        if(monitorServerKey.isAcceptable()) {
                            monitorSC = monitorSSChannel.accept();
                            String who = monitorSC.socket().
                                                getRemoteSocketAddress().toString();
                            logger.debug("monitor collector connection from: "+who);
                            monitorSC.configureBlocking(false);
                            monitorSockKey = monitorSC.
                            						register(socketSelector, 
                            								 SelectionKey.OP_WRITE);
                            monitorServerKey.cancel();
                            monitorSSChannel.close();
                            monitorSSChannel = null;
                        }
                    }
                    if(monitorSC != null) {
                        // Monitor records go out in batches, at most one batch per period; between
                        // batches this branch does nothing.
                        if(System.currentTimeMillis() - monitorTime 
                                            >= monitorPeriodMillis) { 
                            monitorTime = System.currentTimeMillis();
                            try {
                                boolean moreMoniRecords = true;
                                int loopcount = 0;
                                // Requests and writes records until a record's write returns 0
                                // bytes in total, or until 75 passes have run in this batch.
                                while(moreMoniRecords) {
                                    loopcount++;
                                    if(monitorReply == null) {
                                        monitorReply = (DataAccGetMonitorMsg) 
                                        				sendDOMAppMsg(getMonitorMsg);
                                    }
                                    // selectNow on the key's own selector refreshes its ready set
                                    // before the writable test.
                                    monitorSockKey.selector().selectNow();
                                    if(monitorSockKey.isWritable()) {
                                        int bytesWritten = 0;
                                        // Same drain loop as the data stream: write, compact and
                                        // flip until the limit reaches 0.
                                        ByteBuffer b = monitorReply.getMsgData();
                                        while(b.limit()!=0){
                                            bytesWritten += monitorSC.write(b);
                                            b.compact();
                                            b.flip();
                                            if(b.limit()!=0){
				                                try {Thread.sleep(1);}
				                                catch (InterruptedException e) {}
			                                }
                                        }
                                        monitorReply = null;
                                        if(bytesWritten==0) {
                                            moreMoniRecords = false;
                                        }
                                    }
                                    if(loopcount == 75) // cap the batch so the other channels get serviced
                                        moreMoniRecords = false;
                                }
                            }
                            catch (IOException ioe) {
                                monitorSockKey.cancel();
                                socketSelector.selectNow();
                                monitorSC.close();
                                monitorSC = null;
                            }
                            if(monitorSC != null && !monitorSC.isConnected()) {
                                monitorSockKey.cancel();
                                socketSelector.selectNow();
                                monitorSC.close();
                                monitorSC = null;
                            }
                            try {
                            	socketSelector.select(10);
							} catch (IOException e) {}
                        }
                    }
                }

                if(timecalibCollect) {
                    if((tcalibSSChannel != null) && tcalibSC == null) {
                        try {
                            if(!dataCollect && !monitorCollect) {
                                logger.debug("Calling a blocking select while waiting for tcalib connection");
                                logger.debug("tcalibCollect is "+timecalibCollect);
                                socketSelector.select();
                                logger.debug("waking from blocking select on tcalib data server");
                            }
                            else {
                                socketSelector.select(100);
                            }
                        }
                        catch (IOException e) {}

                        if(tcalibServerKey.isAcceptable()) {
                            tcalibSC = tcalibSSChannel.accept();
                            String who = tcalibSC.socket().
                                                getRemoteSocketAddress().toString();
                            logger.debug("tcalib collector connection from: "+who);
                            tcalibSC.configureBlocking(false);
                            tcalibSockKey = tcalibSC.register(socketSelector, 
                            		SelectionKey.OP_WRITE);
                            tcalibServerKey.cancel();
                            tcalibSSChannel.close();
                            tcalibSSChannel = null;
                        }
                    }
                    // One record per period: the driver fills tcalibBuffer, it is written only if
                    // the key is writable, and clear then readies it for the next fill.
                    if(tcalibSC != null) {
                        if(System.currentTimeMillis() - tcalibTime 
                                            >= tcalibPeriodMillis) { 
                            tcalibTime = System.currentTimeMillis();
                            // The driver fills and returns the buffer; its contents go to the
                            // client as returned, with no framing added.
                            tcalibBuffer = dd.getTCalibData(tcalibBuffer);
                            try {
                                if(tcalibSockKey.isWritable()) {
                                    // A single write; any part the socket does not take is
                                    // discarded by the clear that follows.
                                    tcalibSC.write(tcalibBuffer);
                                    tcalibBuffer.clear();
                                }
                            }
                            catch (IOException ioe) {
                                tcalibSockKey.cancel();
                                socketSelector.selectNow();
                                tcalibSC.close();
                                tcalibSC = null;
                            }
                            if(tcalibSC != null && !tcalibSC.isConnected()) {
                                tcalibSockKey.cancel();
                                socketSelector.selectNow();
                                tcalibSC.close();
                                tcalibSC = null;
                            }
                           	try {
                            	socketSelector.select(10);
							} catch (IOException e) {}
                        }
                    }
                }
                // Teardown for a cleared data flag: the client key is cancelled and the
                // cancellation completed with selectNow, the client is closed, then the same is
                // done for the listener key and socket. Both channel references are set to null,
                // which lets the outer loop condition drop this stream. When the stream was never
                // started these references are null, and the block does nothing.
                if(!dataCollect) {
                	if(dataSockKey != null && dataSockKey.isValid()) {
	            		dataSockKey.cancel();
                		socketSelector.selectNow();
                	}
                    if(dataSC != null && dataSC.isConnected()) {
	        			dataSC.close();
	        		}
	            	if(dataSC != null) {
	            		dataSC = null;
	            	}
	            	if(dataServerKey != null && dataServerKey.isValid()) {
	            		dataServerKey.cancel();
	    				socketSelector.selectNow();
	            	}
                    if(dataSSChannel != null && dataSSChannel.isOpen()) {
                        dataSSChannel.close();
                    }
                    if(dataSSChannel != null) {
                        dataSSChannel = null;
                    }
                }
                // Same teardown as for data, for the monitor stream.
                if(!monitorCollect) {
                	if(monitorSockKey != null && monitorSockKey.isValid()) {
	            		monitorSockKey.cancel();
                		socketSelector.selectNow();
                	}
	            	if(monitorSC != null && monitorSC.isConnected()) {
	        			monitorSC.close();
	        		}
	            	if(monitorSC != null) {
	            		monitorSC = null;
	            	}
	            	if(monitorServerKey != null && monitorServerKey.isValid()) {
	            		monitorServerKey.cancel();
	    				socketSelector.selectNow();
	            	}
                    if(monitorSSChannel != null && monitorSSChannel.isOpen()) {
                        monitorSSChannel.close();
                    }
                    if(monitorSSChannel != null) {
                        monitorSSChannel = null;
                    }
                }
                // Same teardown as for data, for the time calibration stream.
                if(!timecalibCollect) {
                	if(tcalibSockKey != null && tcalibSockKey.isValid()) {
	            		tcalibSockKey.cancel();
                		socketSelector.selectNow();
                	}
                    if(tcalibSC != null && tcalibSC.isConnected()) {
	        			tcalibSC.close();
	        		}
	            	if(tcalibSC != null) {
	            		tcalibSC = null;
	            	}
	            	if(tcalibServerKey != null && tcalibServerKey.isValid()) {
	            		tcalibServerKey.cancel();
	    				socketSelector.selectNow();
	            	}
                    if(tcalibSSChannel != null && tcalibSSChannel.isOpen()) {
                        tcalibSSChannel.close();
                    }
                    if(tcalibSSChannel != null) {
                        tcalibSSChannel = null;
                    }
                }
            }
            // Reached once every stream flag is cleared. The next channel opens a new selector.
            socketSelector.close();
            socketSelector = null;
        }
        catch (IOException ioe) {
            logger.error(ioe);
        }
        catch (DHDriverException dhd) {
            logger.error(dhd);
            // Closing the selector releases the channels closed while registered with it, such
            // as the time calibration server socket, so that a later start can bind their ports.
            try {
                socketSelector.close();
            }
            catch (IOException ioe) {}
            socketSelector = null;
        }
        logger.debug("DOM Thread run method returning for DOM "+domID);
    }

    /**
     * Sends one DOM App message and assembles its reply. It is synchronized, so the DOM thread's
     * data and monitor requests and a caller's configuration messages take turns on the device.
     * The reply is complete once it holds the 8-byte header plus the payload length, read as an
     * unsigned short at byte 2; a length field of 100 means waiting for 108 bytes.
     */
    private synchronized DOMMsg sendDOMAppMsg(DOMMsg msg) 
    										throws DHDriverException {
        ByteBuffer rcvBuffer = ByteBuffer.allocate(8168);
        ByteBuffer msgBB = msg.getMsgBuffer();
        dd.writeDev(msgBB);
        rcvBuffer.clear();
        try { Thread.sleep(10); }
        catch (InterruptedException ie) { logger.debug("ie"); }
        rcvBuffer = dd.readDev(rcvBuffer);
        int loopcount = 0;
        while(rcvBuffer.limit() < 8) {
            // Each readDev appends after the bytes already held: position is set to the current
            // end and limit to capacity before the call, and the returned limit marks the new end.
            rcvBuffer.position(rcvBuffer.limit());
            rcvBuffer.limit(rcvBuffer.capacity());
            try { Thread.sleep(10); }
            catch (InterruptedException ie) { logger.debug("ie"); }
            rcvBuffer = dd.readDev(rcvBuffer);
            // About 100 tries 10 ms apart, roughly one second, before giving up on the header.
            if(loopcount == 100) //Over 1 second even before bytes have started arriving
                throw new DHDriverException("Never got a reply to DOM App msg sent");
            loopcount++;
        }
        loopcount = 0;
        while(rcvBuffer.limit() < Unsigned.getUnsignedShort(rcvBuffer, 2) + 8) {
                try { Thread.sleep(5); }
                catch (InterruptedException ie) { logger.debug("ie"); }
                rcvBuffer.position(rcvBuffer.limit());
                rcvBuffer.limit(rcvBuffer.capacity());
                rcvBuffer = dd.readDev(rcvBuffer);
            // Twenty more reads 5 ms apart, about 100 ms, to finish the payload; if the payload is
            // still short, the method throws.
            if(++loopcount == 20) {
                throw new DHDriverException("Invalid Reply for DOM App Message");
            }
        }
        try {
            // The message type in the header selects the reply class; an unknown type throws.
            return DOMMsg.getMsgFromByteBuffer(rcvBuffer);
        }
        catch (UnknownMsgTypeException umte) {
            throw new DHDriverException("Reply does not match " +
            					"a known DOM App message format");
        }
    }

    /**
     * Discards whatever the DOM has sent: 34 reads 5 ms apart, about 170 ms, appended into a
     * buffer that is then dropped. A read error is printed and ends the drain early. Every caller
     * here ignores the returned limit.
     */
    private int clearDHMsgQ() {
        ByteBuffer readBuffer = ByteBuffer.allocate(8168);
        try {
            for(int i = 0; i < 34; i++) {
                dd.readDev(readBuffer);
                readBuffer.position(readBuffer.limit());
                readBuffer.limit(readBuffer.capacity());
                try { Thread.sleep(5); }
                catch (InterruptedException ie) { logger.debug("ie"); }
            }
        }
        catch (Exception e) {
		    e.printStackTrace(System.out);
        }
        return readBuffer.limit(); 
    }
    
    /**
     * Asks IceBoot for the DOM ID and compares it with domID.
     */
    private boolean confirmIDIceBoot() throws DHDriverException {
        // The ID read from IceBoot is compared with domID; equals gives false when domID is null.
        return readIDIceBoot().equals(domID);
    }

    /**
     * Asks IceBoot for the DOM ID. The ID is taken as 12 characters starting at byte 22 of the
     * accumulated reply, which is why at least 22 + 12 = 34 bytes are required; a shorter reply
     * throws.
     */
    public String readIDIceBoot() throws DHDriverException {
        // Draining first makes the ID come from the reply to this request alone.
        clearDHMsgQ();
        ByteBuffer writeBuffer = ByteBuffer.allocate(4084);
        ByteBuffer readBuffer = ByteBuffer.allocate(8168);
        // The request is the text domid type crlf type, followed by CR LF.
        writeBuffer.put((byte) 'd').put((byte) 'o').put((byte) 'm')
                    .put((byte) 'i').put((byte) 'd').put((byte) ' ');
        writeBuffer.put((byte) 't').put((byte) 'y').put((byte) 'p')
                    .put((byte) 'e').put((byte) ' ');
        writeBuffer.put((byte) 'c').put((byte) 'r').put((byte) 'l')
                    .put((byte) 'f').put((byte) ' ');
        writeBuffer.put((byte) 't').put((byte) 'y').put((byte) 'p')
                    .put((byte) 'e').put((byte) 0x0D).put((byte) 0x0A);
        writeBuffer.flip();
        try {
            dd.writeDev(writeBuffer);
            // Allows 100 ms for the DOM to answer, then 34 reads without pauses gather what has
            // arrived.
            Thread.sleep(100);
            readBuffer.clear();
            for(int i = 0; i < 34; i++) {
                dd.readDev(readBuffer);
                readBuffer.position(readBuffer.limit());
                readBuffer.limit(readBuffer.capacity());
            }
            // flip sets the limit to the number of bytes gathered, and the length check reads that
            // limit.
            readBuffer.flip();
            if(readBuffer.limit() < 34) {
                throw new DHDriverException("Malformed DOM ID String returned from communicating DOM");
            }
        }
        catch (InterruptedException ie) {
            // An interrupt is only logged; the ID is then taken from whatever the buffer holds.
            logger.error(ie);
        }
        catch (DHDriverException dh) {
            logger.error(dh);
            throw dh;
        }
        char[] idCharArray = new char[12];
        int offset = 22;
        for(int i = 0; i < 12; i++) {
            // Absolute get leaves the buffer position unchanged; each byte becomes one char.
            idCharArray[i] = (char) readBuffer.get(offset+i);
        }
        String idFromIceBoot = new String(idCharArray);
        logger.debug("ID from confirmIDIceBoot: "+idFromIceBoot);
        return idFromIceBoot;
    }

    /**
     * Returns true only when a reply arrives with status 1; any exception is logged and gives
     * false. The ID in the reply is not compared with domID.
     */
    private boolean confirmIDDOMApp() {
        DOMMsg idRequestMsg = new MsghandGetDomIdMsg();
        MsghandGetDomIdMsg idReplyMsg = null;
        String replyID = "";
        try {
            idReplyMsg = 
                (MsghandGetDomIdMsg) sendDOMAppMsg(idRequestMsg);
            replyID = idReplyMsg.getDomId();
        }
        catch (DHDriverException dh) {
            logger.error(dh);
        }
        catch (Exception e){
            logger.error(e);
        }
        if(idReplyMsg == null) {
            return false;
        }
        else {
            return (1 == idReplyMsg.getMsgStatus());
        }
    }

    /**
     * Sends OK and CR to the STF server. Returns true only when the gathered reply begins with OK;
     * a reply of fewer than two bytes returns false.
     */
    private boolean confirmSTFRunning() {
        ByteBuffer writeBuffer = ByteBuffer.allocate(4084);
        ByteBuffer readBuffer = ByteBuffer.allocate(8168);
        writeBuffer.put((byte) 'O').put((byte) 'K').put((byte) 0x0D);
        writeBuffer.flip();
        try {
            dd.writeDev(writeBuffer);
            Thread.sleep(100);
            readBuffer.clear();
            for(int i = 0; i < 34; i++) {
                dd.readDev(readBuffer);
                readBuffer.position(readBuffer.limit());
                readBuffer.limit(readBuffer.capacity());
            }
            readBuffer.flip();
            if(readBuffer.limit() < 2) {
                throw new DHDriverException("Unexpected Response from STF Server");
            }
        }
        catch (InterruptedException ie) {
            logger.error(ie);
        }
        catch (DHDriverException dh) {
            logger.error(dh);
            return false;
        }
        char[] okCharArray = new char[2];
        for(int i = 0; i < 2; i++) {
            okCharArray[i] = (char) readBuffer.get(i);
        }
        String okFromStf = new String(okCharArray);
        return okFromStf.equals("OK");
    }

    /**
     * Stops the proxy and the streams, soft boots through the driver, and confirms the IceBoot ID
     * before setting runState to 2. A failed confirmation throws and leaves runState as it was.
     */
    public void resetDOM() throws DHDriverException {
        if(serialConnection) {
            closeProxyChannel();
        }
        if(dataCollect) {
            stopWfDataStream();
        }
        if(timecalibCollect) {
            stopTCalibStream();
        }
        if(monitorCollect) {
            stopMonitorStream();
        }
        // As in cleanUpDOMDriver, the stops only clear flags, so the DOM thread may still be
        // closing sockets during the soft boot.
        dd.softboot();
        if(!confirmIDIceBoot()) {
            throw new DHDriverException("Problem softbooting into IceBoot");
        }
        runState = 2;
    }

}
