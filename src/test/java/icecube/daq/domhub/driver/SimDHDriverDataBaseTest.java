/*
 * Reads the cable layout in two ways. With no system property set, the shipped layout gives card 0
 * and a cable on pair 1. With simdriver.layout naming a properties file, that file's cards list
 * and cable lines are used instead.
 */
package icecube.daq.domhub.driver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import icecube.daq.domhub.driversim.Cable;

import java.io.File;
import java.io.FileWriter;

import org.junit.Test;

/**
 * The cable layout, shipped and named by the system property.
 */
public class SimDHDriverDataBaseTest
{
    @Test
    public void theShippedLayout()
    {
        SimDHDriverDataBase layout = new SimDHDriverDataBase();
        assertTrue(layout.cardInConfig(0));
        assertFalse(layout.cardInConfig(1));
        Cable cable = layout.cabledChannel(0, 1);
        assertEquals("localhost", cable.getHost());
        assertEquals(4101, cable.getPort());
        assertEquals(4112, cable.getDOM_A_ComPort());
        assertEquals("0a0001", cable.getDOM_A_ID());
        assertEquals("Carl", cable.getDOM_A_name());
        assertEquals(4113, cable.getDOM_B_ComPort());
        assertEquals("0b0001", cable.getDOM_B_ID());
        assertEquals("Dora", cable.getDOM_B_name());
        assertEquals("none", cable.getDOM_B_device());
        // Pair 2 of card 0 has no cable in the shipped layout, so cabledChannel returns null
        // rather than throwing.
        assertNull(layout.cabledChannel(0, 2));
    }

    @Test
    public void aLayoutNamedByTheProperty() throws Exception
    {
        File file = File.createTempFile("layout", ".properties");
        file.deleteOnExit();
        FileWriter out = new FileWriter(file);
        // A cable line lists the host, the cable-server port, then a com port, ID and name for DOM
        // A and then for DOM B, so 7002 is DOM B's com port on card 5, pair 3.
        out.write("cards = 2, 5\ncable.5.3 = otherhost 7000 7001 aaaaaa A 7002 bbbbbb B\n");
        out.close();
        // The property is JVM-wide and is set before the constructor runs, so it is cleared in
        // finally to keep the shipped layout for later tests.
        System.setProperty("simdriver.layout", file.getPath());
        try {
            SimDHDriverDataBase layout = new SimDHDriverDataBase();
            assertFalse(layout.cardInConfig(0));
            assertTrue(layout.cardInConfig(2));
            assertEquals(7002, layout.cabledChannel(5, 3).getDOM_B_ComPort());
            assertNull(layout.cabledChannel(0, 0));
        } finally {
            System.clearProperty("simdriver.layout");
        }
    }
}
