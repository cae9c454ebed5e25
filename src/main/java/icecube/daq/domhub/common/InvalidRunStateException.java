package icecube.daq.domhub.common;

/**
 * The DOM is not in a run state that allows the request.
 */
public class InvalidRunStateException extends Exception
{
    public InvalidRunStateException(String message)
    {
        super(message);
    }
}
