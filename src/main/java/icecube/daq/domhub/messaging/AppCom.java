package icecube.daq.domhub.messaging;

/**
 * AppCom sends a DOMMsg to the DOMApp.
 */

public interface AppCom
{
	/**
	 * Sends a message to the DOMApp and blocks waiting for a reply.
	 *
	 * @param msg the message to send to the DOMApp
	 * @return the reply from the DOMApp
	 */
	public DOMMsg sendDOMAppMsg (DOMMsg msg)
		throws MissingResponseException;
}
