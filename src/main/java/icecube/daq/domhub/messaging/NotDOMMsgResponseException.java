package icecube.daq.domhub.messaging;

/**
 * Thrown when a reply's value is read from a message that is a request.
 */
public class NotDOMMsgResponseException extends Exception
{
}
