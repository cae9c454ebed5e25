package icecube.daq.domhub.common;

/**
 * The DOM is reserved under another reservation byte, or the byte is invalid.
 */
public class ReservedDOMException extends Exception
{
    public ReservedDOMException(String message)
    {
        super(message);
    }
}
