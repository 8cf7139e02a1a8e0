package fr.meltator.tv;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test public void firstScreenAsksWhoIsWatching() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(Console.screen().contains("Qui regarde ?"));
        assertTrue(activity.screen.equals("profiles"));
    }
}
