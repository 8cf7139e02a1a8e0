package fr.meltator.tv;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlarmManager;
import android.content.Intent;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Calendar;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h720dp-land")
public class RecordingTest {
    static Provider provider;

    @BeforeClass public static void startProvider() throws Exception { provider = new Provider(); DeviceKeyStore.install(); }
    @AfterClass public static void stopProvider() { provider.close(); }

    @Test public void aScheduledRecordingSavesTheChannelsStreamToAFile() throws Exception {
        MainActivity activity = LoginTest.signIn(provider.address);
        Console.settle();
        Console.click("Paramètres"); Console.settle();
        Console.click("Enregistrements et programmation"); Console.settle();
        Console.click("Programmer une chaîne"); Console.settle();
        Console.click("Info Continu"); Console.settle();
        assertTrue(Console.screen().contains("Autoriser la programmation"));
        Console.click("Annuler"); Console.settle();

        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        activity.recorder.menu(); Console.settle();
        Console.click("Programmer une chaîne"); Console.settle();
        Console.click("Info Continu"); Console.settle();
        assertTrue(Console.screen().contains("Début : "));
        Console.click("Programmer"); Console.settle();
        assertEquals("Enregistrement programmé.", ShadowToast.getTextOfLatestToast());
        ShadowAlarmManager alarms = Shadows.shadowOf(activity.getSystemService(AlarmManager.class));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        Calendar start = Calendar.getInstance();
        start.setTimeInMillis(alarm.getTriggerAtMs());
        assertEquals(21, start.get(Calendar.HOUR_OF_DAY));
        activity.recorder.menu(); Console.settle();
        Console.click("Programmer une chaîne"); Console.settle();
        Console.click("Info Régions"); Console.settle();
        Console.click("Programmer"); Console.settle();
        assertEquals("Ce créneau chevauche un autre enregistrement.", ShadowToast.getTextOfLatestToast());
        assertEquals(1, alarms.getScheduledAlarms().size());
        Console.click("Annuler"); Console.settle();

        // The system fires the alarm, and the receiver asks for the recording service.
        alarms.fireAlarm(alarm); Console.settle();
        Intent started = Shadows.shadowOf(activity.getApplication()).getNextStartedService();
        ServiceController<RecordingService> service = Robolectric.buildService(RecordingService.class, started).create().startCommand(0, 1);
        assertEquals("Info Continu", RecordingService.title);
        Console.until(() -> service.get().part > 0 && service.get().partial.length() > 0);
        activity.recorder.menu(); Console.settle();
        Console.click("Arrêter la capture en cours"); Console.settle();
        service.withIntent(Shadows.shadowOf(activity.getApplication()).getNextStartedService()).startCommand(0, 2);
        assertEquals("", RecordingService.active);

        File recording = service.get().destination;
        assertEquals("Partie-001.ts", recording.getName());
        byte[] saved = Files.readAllBytes(recording.toPath()), live = Files.readAllBytes(new File("stubs/provider/data/media/live.ts").toPath());
        assertTrue(saved.length > 0);
        assertArrayEquals(Arrays.copyOf(live, 188), Arrays.copyOf(saved, 188));
        assertTrue(RecordingPlan.store(activity).getAll().isEmpty());
    }
}
