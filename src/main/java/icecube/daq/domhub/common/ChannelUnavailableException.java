package icecube.daq.domhub.common;

/**
 * The card is absent or the channel has no cable.
 */
public class ChannelUnavailableException extends Exception
{
    public ChannelUnavailableException(String message)
    {
        super(message);
    }
}
