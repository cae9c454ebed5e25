package icecube.daq.domhub.messaging;

/**
 * Thrown when a reply's data is not laid out as its message type requires.
 */
public class UnexpectedMsgStructureException extends Exception
{
    public UnexpectedMsgStructureException(String message)
    {
        super(message);
    }
}
