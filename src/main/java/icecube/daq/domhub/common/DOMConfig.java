package icecube.daq.domhub.common;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Named integer settings of one DOM (DACs, trigger mode, pulser, HV limit, ...). A config sent
 * to the hub holds the values to write; the one returned holds the values read back.
 */
public class DOMConfig implements Serializable
{
    private final String domID;
    private final Map values = new HashMap();

    public DOMConfig(String domID)
    {
        this.domID = domID;
    }

    public String getDomID() { return domID; }

    /**
     * @return the names of the values put
     */
    public Set getParams()
    {
        return values.keySet();
    }

    public int getValue(String name)
    {
        return ((Integer) values.get(name)).intValue();
    }

    public void putValue(String name, int value)
    {
        values.put(name, Integer.valueOf(value));
    }
}
