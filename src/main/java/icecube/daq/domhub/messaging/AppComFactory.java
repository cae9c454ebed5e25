package icecube.daq.domhub.messaging;

/**
 * AppComFactory is a factory method to create an AppCom object or subclass
 * instance from a given DOM mainboard node name.
 */

public interface AppComFactory
{
	/**
	 * Returns a concrete instance of class AppCom associated with the given name
	 *
	 * @param name node name
	 *
	 * @return An AppCom object giving access to the app on the given DOM,
	 * or null if this cannot be created.
	 * @throws UnsupportedOperationException if the AppCom cannot be created.
	 */
	public AppCom createAppComFromName(String name)
		throws UnsupportedOperationException;
}
