/*
 * Ends the whole program with exit status zero when the driver panel's window is being closed.
 */
package icecube.daq.domhub.driverpanel;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

class WindowExitListener extends WindowAdapter
{
    private final DriverPanel owner;

    WindowExitListener(final DriverPanel owner)
    {
        this.owner = owner;
    }

    public void windowClosing(WindowEvent e)
    {
        System.exit(0);
    }
}
