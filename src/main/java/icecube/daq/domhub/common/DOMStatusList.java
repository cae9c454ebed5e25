package icecube.daq.domhub.common;

import java.io.Serializable;

/**
 * The statuses of all DOMs of the hub.
 */
public class DOMStatusList implements Serializable
{
    private final DOMStatus[] statuses;

    public DOMStatusList(DOMStatus[] statuses)
    {
        this.statuses = statuses;
    }

    public DOMStatus[] getStatuses() { return statuses; }
}
