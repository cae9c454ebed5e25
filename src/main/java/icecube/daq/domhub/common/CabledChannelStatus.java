/*
 * Holds an immutable, serializable snapshot of one cabled channel: the card number, the channel
 * number on that card, and whether the channel's power is on.
 */
package icecube.daq.domhub.common;

import java.io.Serializable;

/**
 * Card, channel and power state of one cabled channel.
 */
public class CabledChannelStatus implements Serializable
{
    private final int card;
    private final int channel;
    private final boolean powerOn;

    public CabledChannelStatus(int card, int channel, boolean powerOn)
    {
        this.card = card;
        this.channel = channel;
        this.powerOn = powerOn;
    }

    public int getCard() { return card; }

    public int getChannel() { return channel; }

    public boolean isPowerOn() { return powerOn; }
}
