/*
 * Checks that the driver factory reuses one card driver per card, across calls and across
 * getInstance calls, and has none for an uncabled card. It also checks that getInstance throws
 * DHDriverException once the static mode is set to 1.
 */
package icecube.daq.domhub.driver;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import icecube.daq.domhub.common.DHDriverException;

import org.junit.Test;

/**
 * The factory of the shipped layout (card 0 only), as the panel polls it.
 */
public class DHDriverFactoryImplTest
{
    @Test
    public void oneCardDriverPerCardForTheLifeOfTheProgram() throws Exception
    {
        DHDriverFactory factory = DHDriverFactoryImpl.getInstance();
        CardDriver card = factory.getCardDriver(0);
        assertNotNull(card);
        assertSame(card, factory.getCardDriver(0));
        assertSame(card, DHDriverFactoryImpl.getInstance().getCardDriver(0));
        assertNull(factory.getCardDriver(1));
        assertNull(factory.getCardDriver(1));
    }

    @Test
    public void noDriverForAnotherMode() throws Exception
    {
        DHDriverFactoryImpl.setDhMode(1);
        try {
            DHDriverFactoryImpl.getInstance();
            fail();
        } catch (DHDriverException e) {
        } finally {
            // The mode is static, so it goes back to 2 here; otherwise later calls to getInstance
            // in this JVM would keep throwing.
            DHDriverFactoryImpl.setDhMode(2);
        }
    }
}
