/*
 * Opens a DriverPanel and checks, through its package-visible fields, what it shows after polling
 * the driver: the enabled pairs and the status of a clicked pair. The second test then changes the
 * driver behind the panel, powering a pair on, then off, then removing its cable, and waits past a
 * poll after each change. Building the panel, clicking and reading its fields all happen on the
 * Swing event thread through invokeAndWait.
 */
package icecube.daq.domhub.driverpanel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import icecube.daq.domhub.Programs;
import icecube.daq.domhub.driver.DHDriverFactoryImpl;
import icecube.daq.domhub.driver.SimSocketCardDriver;
import icecube.daq.domhub.driversim.Cable;
import icecube.daq.domhub.driversim.DCIchannel;

import javax.swing.SwingUtilities;

import org.junit.Test;

/**
 * The panel on a display (Xvfb in CI), with the shipped layout: card 0 with pairs 0 and 1
 * cabled, no other card.
 */
public class DriverPanelTest
{
    /**
     * The panel is a field rather than a local because the lambdas assign it, and Java lets
     * lambdas assign only fields, not locals.
     */
    private DriverPanel panel;

    @Test
    public void showsTheLayoutAndReportsAClickedPair() throws Exception
    {
        SwingUtilities.invokeAndWait(() -> panel = new DriverPanel());
        // several polls of the driver, one a second
        Thread.sleep(3500);
        SwingUtilities.invokeAndWait(() -> {
            assertTrue(panel.driverThereButton.isSelected());
            assertTrue(panel.cardText[0].isEnabled());
            for (int pair = 0; pair < 2; pair++) {
                assertTrue(panel.domAText[0][pair].isEnabled());
                assertTrue(panel.domBText[0][pair].isEnabled());
            }
            for (int card = 1; card < 8; card++) {
                assertFalse(panel.cardText[card].isEnabled());
                for (int pair = 0; pair < 4; pair++) {
                    assertFalse(panel.domAText[card][pair].isEnabled());
                    assertFalse(panel.domBText[card][pair].isEnabled());
                }
            }
            // DOM B on pair 1 is cabled but has not been powered here, so its status reads plugged
            // in and powered off.
            panel.domBText[0][1].doClick();
            assertEquals("Status info for card 0, wire pair 1, DOM B", panel.statusLabel.getText());
            assertEquals("Plugged in", panel.pluggedStatus.getText());
            assertEquals("Powered OFF", panel.poweredStatus.getText());
            panel.dispose();
        });
    }

    @Test
    public void followsThePowerAndTheCableOfAPair() throws Exception
    {
        // In the shipped layout, channel 0's cable is served on 4100, so this server has to be up
        // for the power commands to work.
        Programs.startCableServer(4100);
        // The factory keeps one card driver per card, so this is the same driver the panel polls,
        // and changes made here reach the panel.
        SimSocketCardDriver card =
            (SimSocketCardDriver) DHDriverFactoryImpl.getInstance().getCardDriver(0);
        // The cable is kept so that finally can reconnect it, because this card driver lives on
        // for the rest of the JVM.
        Cable cable = card.getDCIdriver().getCable(DCIchannel.Channel0);
        try {
            SwingUtilities.invokeAndWait(() -> panel = new DriverPanel());
            card.setChannelPower(0, "on");
            // 1.5 s lets at least one of the once-a-second polls see the new state.
            Thread.sleep(1500);
            SwingUtilities.invokeAndWait(() -> {
                panel.domAText[0][0].doClick();
                assertEquals("Powered ON", panel.poweredStatus.getText());
            });
            card.setChannelPower(0, "off");
            Thread.sleep(1500);
            SwingUtilities.invokeAndWait(() -> {
                panel.domAText[0][0].doClick();
                assertEquals("Powered OFF", panel.poweredStatus.getText());
            });
            card.getDCIdriver().disconnectCable(DCIchannel.Channel0);
            Thread.sleep(1500);
            SwingUtilities.invokeAndWait(() -> {
                assertFalse(panel.domAText[0][0].isEnabled());
                assertFalse(panel.isPlugged[0][0][0]);
                panel.dispose();
            });
        } finally {
            // Stopping the programs ends the cable server and its DOMs. The cable is reconnected
            // only if the test got as far as removing it.
            Programs.stopAll();
            if (!card.isChannelCabled(0))
                card.getDCIdriver().connectCable(cable, DCIchannel.Channel0);
        }
    }
}
