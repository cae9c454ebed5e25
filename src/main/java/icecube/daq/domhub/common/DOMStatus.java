package icecube.daq.domhub.common;

import java.io.Serializable;

/**
 * The state of one DOM as the hub holds it: ID, reservation byte (0 for free), run state
 * (2 IceBoot, 3 STF, 4 DOM App) and where it is plugged in.
 */
public class DOMStatus implements Serializable
{
    private final String domID;
    private final byte reservation;
    private final byte runState;
    private final int cardNum;
    private final int channelNum;
    private final char subChannel;

    public DOMStatus(String domID, byte reservation, byte runState,
                     int cardNum, int channelNum, char subChannel)
    {
        this.domID = domID;
        this.reservation = reservation;
        this.runState = runState;
        this.cardNum = cardNum;
        this.channelNum = channelNum;
        this.subChannel = subChannel;
    }

    public String getDomID() { return domID; }

    public byte getReservation() { return reservation; }

    public byte getRunState() { return runState; }

    public int getCardNum() { return cardNum; }

    public int getChannelNum() { return channelNum; }

    public char getSubChannel() { return subChannel; }
}
