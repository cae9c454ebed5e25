package icecube.daq.domhub.messaging;

/**
 * Thrown when a message's type and subtype name no known DOM App message.
 */
public class UnknownMsgTypeException extends Exception
{
}
