package icecube.daq.domhub.driver;

import icecube.daq.domhub.common.DHDriverException;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Drives the link to one DOM.
 */
public abstract class DOMDriver
{
    /**
     * Puts what the DOM has sent into the buffer from its position on, without waiting for more.
     *
     * @return the same buffer, flipped: from 0 to the end of the data
     */
    public abstract ByteBuffer readDev(ByteBuffer buffer) throws DHDriverException;

    /**
     * Sends the buffer's remaining bytes to the DOM.
     */
    public abstract void writeDev(ByteBuffer buffer) throws DHDriverException;

    /**
     * Releases the link to the DOM.
     */
    public abstract void cleanUp() throws DHDriverException;

    /**
     * Lets another program use the DOM's link until wakeUp.
     */
    public abstract void hibernate() throws IOException;

    public abstract void wakeUp() throws DHDriverException;

    /**
     * Reboots the DOM into IceBoot.
     */
    public abstract void softboot() throws DHDriverException;

    /**
     * Fills the buffer with the next time calibration record.
     */
    public abstract ByteBuffer getTCalibData(ByteBuffer buffer) throws DHDriverException;

    public abstract int getCardNumber();

    public abstract int getChannelNumber();

    /**
     * @return 'A' or 'B'
     */
    public abstract char getSubChannel();
}
