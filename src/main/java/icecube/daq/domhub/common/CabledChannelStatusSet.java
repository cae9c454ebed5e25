package icecube.daq.domhub.common;

import java.io.Serializable;

/**
 * The statuses of all cabled channels of the hub.
 */
public class CabledChannelStatusSet implements Serializable
{
    private final CabledChannelStatus[] statuses;

    public CabledChannelStatusSet(CabledChannelStatus[] statuses)
    {
        this.statuses = statuses;
    }

    public CabledChannelStatus[] getStatuses() { return statuses; }
}
