/*
 * Checks that a fresh start shows the "Qui regarde ?" profile screen, and that setting the
 * qualifiers system property before Device.start() opens the non-phone layout.
 */
package fr.meltator.tv;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test public void firstScreenAsksWhoIsWatching() throws Exception {
        MainActivity activity = Device.start();
        assertTrue(Console.screen().contains("Qui regarde ?"));
        assertTrue(activity.screen.equals("profiles"));
    }

    @Test public void theQualifiersSettingOpensTheTvLayout() throws Exception {
        System.setProperty("qualifiers", "w1280dp-h720dp-land");
        // Cleared in finally so that later tests in the same JVM start with the default
        // qualifiers.
        try { assertFalse(Device.start().phone); } finally { System.clearProperty("qualifiers"); }
    }
}
