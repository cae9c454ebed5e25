package icecube.daq.domhub.common;

/**
 * No DOM of the hub has the given ID.
 */
public class DOMUnavailableException extends Exception
{
    public DOMUnavailableException(String message)
    {
        super(message);
    }
}
