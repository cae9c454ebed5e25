package icecube.daq.domhub.messaging;

/**
 * Thrown when the DOM App does not reply to a message.
 */
public class MissingResponseException extends Exception
{
}
