package icecube.daq.domhub.common;

/**
 * A driver or a DOM failed to do what was asked.
 */
public class DHDriverException extends Exception
{
    public DHDriverException(String message)
    {
        super(message);
    }

    public DHDriverException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
