package icecube.daq.domhub.common;

import java.io.Serializable;

/**
 * Where a client connects for one channel of a DOM: the hub's host and the channel's port.
 */
public class DOMSocketChannel implements Serializable
{
    private final String host;
    private final int port;

    public DOMSocketChannel(String host, int port)
    {
        this.host = host;
        this.port = port;
    }

    public String getHost() { return host; }

    public int getPort() { return port; }
}
