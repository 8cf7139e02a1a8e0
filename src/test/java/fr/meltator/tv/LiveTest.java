/*
 * Signs in against a local Provider and checks live TV. The channel "Info Continu" streams from
 * the server's /live path. Pausing and then resuming moves playback onto a local stream behind the
 * live edge. A past programme picked in the guide plays from the server's /timeshift path.
 */
package fr.meltator.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LiveTest {
    static Provider provider;

    @BeforeClass public static void startProvider() throws Exception { provider = new Provider(); }
    @AfterClass public static void stopProvider() { provider.close(); }

    /**
     * This is the opening shared by both tests: sign in, open the channel, start the live stream
     * and wait until the player is ready.
     */
    static MainActivity watchInfoContinu() throws Exception {
        MainActivity activity = LoginTest.signIn(provider.address);
        Console.click("Info Continu");
        Console.settle();
        Console.click("Regarder le direct");
        Console.until(() -> activity.playerReady);
        return activity;
    }

    @Test public void channelPlaysLiveAndResumesBehindLiveAfterPause() throws Exception {
        MainActivity activity = watchInfoContinu();
        assertEquals(provider.address + "/live/demo/secret/101.ts", activity.video.uri.toString());
        Console.settle();
        assertTrue(Console.screen().contains("EN DIRECT"));
        activity.togglePause();
        // Three settles let time pass while paused, so that resuming lands behind the live point.
        for (int i = 0; i < 3; i++) Console.settle();
        activity.togglePause();
        Console.until(() -> activity.playerReady);
        // After resuming, the URI still ends in .ts but no longer points at the provider, so
        // playback comes from a local source.
        assertTrue(activity.video.uri.toString(), activity.video.uri.getPath().endsWith(".ts") && !activity.video.uri.toString().startsWith(provider.address));
        // The position must trail the newest point of the time-shift buffer by more than 1000.
        assertTrue(activity.shiftPosition() + 1000 < activity.network.shift.latest());
    }

    @Test public void guideListsProgrammesAndPastOnePlaysFromCatchUp() throws Exception {
        MainActivity activity = watchInfoContinu();
        ReplayGuide.show(activity, activity.playing);
        Console.settle();
        // 86_400_000 ms is one day, so this clicks yesterday in the guide, formatted the way the
        // guide labels its days.
        Console.click(new SimpleDateFormat("EEE dd MMM yyyy", Locale.FRENCH).format(new Date(System.currentTimeMillis() - 86_400_000L)));
        Console.settle();
        String guide = Console.screen();
        assertTrue(guide, guide.contains("00:30  La Météo  ↺ Replay"));
        Console.click("00:30  La Météo");
        Console.until(() -> activity.playerReady);
        assertEquals("La Météo", activity.playing.name);
        assertTrue(activity.video.uri.toString(), activity.video.uri.toString().startsWith(provider.address + "/timeshift/demo/secret/10/"));
    }
}
