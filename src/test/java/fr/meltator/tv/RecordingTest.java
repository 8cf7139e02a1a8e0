/*
 * One Robolectric test that follows a recording from start to finish. The app first asks for
 * permission to schedule. A plan starting one second ahead then lets Device fire the alarm and run
 * RecordingService, which writes numbered part files. Stopping it from the recorder menu must end
 * the service and empty the plan store. The test then lists and deletes plans, including one
 * without a title, checks the file list, and checks the default slot and the refusal of an
 * overlapping slot.
 */
package fr.meltator.tv;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlarmManager;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h720dp-land")
public class RecordingTest {
    /**
     * Started once for the class and destroyed after it; it serves the channels and the live.ts
     * sample.
     */
    static Provider provider;

    @BeforeClass public static void startProvider() throws Exception { provider = new Provider(); }
    @AfterClass public static void stopProvider() { provider.close(); }

    @Test public void aScheduledRecordingSavesTheChannelsStreamToAFile() throws Exception {
        MainActivity activity = LoginTest.signIn(provider.address);
        Console.settle();
        Console.click("Paramètres"); Console.settle();
        Console.click("Enregistrements et programmation"); Console.settle();
        Console.click("Programmer une chaîne"); Console.settle();
        Console.click("Info Continu"); Console.settle();
        // Before anything is scheduled, the app shows a prompt to allow scheduling with a button
        // that opens the setting.
        assertTrue(Console.screen().contains("Autoriser la programmation"));
        Console.click("Ouvrir le réglage"); Console.settle();

        // The slot the pickers would give, starting within a second; the device fires its alarm and runs the service.
        MainActivity.Item channel = activity.all.stream().filter(item -> item.name.equals("Info Continu")).findFirst().get();
        RecordingPlan.add(activity, channel.name, channel.url, System.currentTimeMillis() + 1000, System.currentTimeMillis() + 60000);
        // Waits until Device has started the service that the alarm asked for.
        Console.until(() -> !Device.services.isEmpty());
        RecordingService service = (RecordingService) Device.services.values().iterator().next().get();
        assertEquals("Info Continu", RecordingService.title);
        // Waits until at least one part has begun and has data on disk, so that stopping leaves a
        // non-empty file.
        Console.until(() -> service.part > 0 && service.partial.length() > 0);
        activity.recorder.menu(); Console.settle();
        Console.click("Arrêter la capture en cours"); Console.settle();
        // After stopping, the active recording is the empty string and no service is left running.
        assertEquals("", RecordingService.active);
        assertTrue(Device.services.isEmpty());
        File recording = service.destination;
        assertEquals("Partie-001.ts", recording.getName());
        byte[] saved = Files.readAllBytes(recording.toPath()), live = Files.readAllBytes(new File("stubs/provider/data/media/live.ts").toPath());
        // 188 bytes is one MPEG-TS packet, so the saved file must begin with the same first packet
        // as the served live.ts.
        assertArrayEquals(Arrays.copyOf(live, 188), Arrays.copyOf(saved, 188));
        // The finished plan is removed from the store.
        assertTrue(RecordingPlan.store(activity).getAll().isEmpty());
        // A plan that lacks its title is left out of the list; deleting the plan listed after it deletes that one.
        long hour = System.currentTimeMillis() + 3_600_000L;
        RecordingPlan.put(activity, "0", new JSONObject().put("from", hour).put("to", hour + 60_000L));
        RecordingPlan.put(activity, "1", new JSONObject().put("title", "Journal").put("url", channel.url).put("from", hour).put("to", hour + 60_000L));
        activity.recorder.menu(); Console.settle();
        Console.click("Programmations prévues"); Console.settle();
        Console.click("Journal"); Console.settle();
        Console.click("Supprimer"); Console.settle();
        assertEquals(Collections.singleton("0"), RecordingPlan.store(activity).getAll().keySet());
        // Removed directly because the list offers no entry for the plan without a title, which
        // leaves the store empty for the scheduling checks below.
        RecordingPlan.remove(activity, "0");
        activity.recorder.menu(); Console.settle();
        Console.click("Mes fichiers"); Console.settle();
        // The file list shows the name of the folder that holds the part file.
        assertTrue(Console.screen().contains(recording.getParentFile().getName()));
        Console.key("BACK"); Console.settle();

        activity.recorder.menu(); Console.settle();
        Console.click("Programmer une chaîne"); Console.settle();
        Console.click("Info Continu"); Console.settle();
        // The form comes with a start already filled in, so Programmer can be pressed without
        // using the pickers.
        assertTrue(Console.screen().contains("Début : "));
        Console.click("Programmer"); Console.settle();
        assertEquals("Enregistrement programmé.", ShadowToast.getTextOfLatestToast());
        // Robolectric's AlarmManager shadow exposes the alarms the app set.
        ShadowAlarmManager alarms = Shadows.shadowOf(activity.getSystemService(AlarmManager.class));
        Calendar start = Calendar.getInstance();
        start.setTimeInMillis(alarms.peekNextScheduledAlarm().getTriggerAtMs());
        // The default slot starts at 21:00 in the device's default time zone.
        assertEquals(21, start.get(Calendar.HOUR_OF_DAY));
        activity.recorder.menu(); Console.settle();
        Console.click("Programmer une chaîne"); Console.settle();
        // Another channel in the same default slot overlaps the plan just made, so it is refused
        // and only one alarm stays scheduled.
        Console.click("Info Régions"); Console.settle();
        Console.click("Programmer"); Console.settle();
        assertEquals("Ce créneau chevauche un autre enregistrement.", ShadowToast.getTextOfLatestToast());
        assertEquals(1, alarms.getScheduledAlarms().size());
    }
}
