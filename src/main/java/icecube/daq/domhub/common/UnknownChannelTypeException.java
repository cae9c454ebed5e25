package icecube.daq.domhub.common;

/**
 * The channel type is none of data, monitor, time calibration or serial.
 */
public class UnknownChannelTypeException extends Exception
{
    public UnknownChannelTypeException(String message)
    {
        super(message);
    }
}
