/*
 * Plays, for the start (Console) and the tests alike, what a device does and Robolectric lacks or
 * only records: the launcher, which opens MainActivity on the configuration that the setting
 * "qualifiers" names (a phone when it is empty; w1280dp-h720dp-land for a TV); the device key
 * store (DeviceKeyStore); a Wi-Fi network with this machine's address; and, at every step, the
 * system download service (SystemDownloads), the "Alarmes et rappels" screen, which switches
 * exact alarms on, the alarm service, which fires the alarms that fall due, the services that are
 * asked for, and the document picker, answered by pick with a file or folder of this machine,
 * which the app then reads and writes through the Documents provider.
 */
package fr.meltator.tv;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.ConnectivityManager;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;
import android.provider.Settings;

import java.io.File;
import java.io.FileNotFoundException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.URLConnection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNetworkCapabilities;

final class Device {
    static MainActivity activity;
    /** The picker the app has opened and the user has not answered yet. */
    static ShadowActivity.IntentForResult picker;
    static final Map<ComponentName, ServiceController<? extends Service>> services = new HashMap<>();
    static int startId;

    /** Opens the app as the launcher does, on a device with its key store and a Wi-Fi network. */
    static MainActivity start() throws Exception {
        String qualifiers = System.getProperty("qualifiers", "");
        if (!qualifiers.isEmpty()) RuntimeEnvironment.setQualifiers(qualifiers);
        DeviceKeyStore.install();
        Robolectric.setupContentProvider(SystemDownloads.class, "downloads");
        Robolectric.setupContentProvider(Documents.class, Documents.AUTHORITY);
        onWifi(RuntimeEnvironment.getApplication());
        picker = null;
        services.clear();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        return activity;
    }

    /** What the device does meanwhile: downloads, the screens the app opens, due alarms and the services asked for. */
    static void step() throws Exception {
        if (activity == null) return;
        Application application = RuntimeEnvironment.getApplication();
        SystemDownloads.complete(application);
        for (ShadowActivity.IntentForResult opened; (opened = Shadows.shadowOf(activity).getNextStartedActivityForResult()) != null; ) {
            String action = String.valueOf(opened.intent.getAction());
            if (action.equals(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM)) ShadowAlarmManager.setCanScheduleExactAlarms(true);
            if (action.equals(Intent.ACTION_OPEN_DOCUMENT) || action.equals(Intent.ACTION_CREATE_DOCUMENT)) picker = opened;
        }
        ShadowAlarmManager alarms = Shadows.shadowOf(application.getSystemService(AlarmManager.class));
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms())
            if (alarm.getTriggerAtMs() <= System.currentTimeMillis()) alarms.fireAlarm(alarm);
        for (Intent asked; (asked = Shadows.shadowOf(application).getNextStartedService()) != null; ) {
            ServiceController<? extends Service> service = services.get(asked.getComponent());
            if (service == null) services.put(asked.getComponent(), service = Robolectric.buildService(
                    Class.forName(asked.getComponent().getClassName()).asSubclass(Service.class), asked).create());
            service.withIntent(asked).startCommand(0, ++startId);
        }
        services.values().removeIf(service -> {
            if (!Shadows.shadowOf(service.get()).isStoppedBySelf()) return false;
            service.destroy();
            return true;
        });
    }

    /** Answers the open picker: the file at path, a new document named as the app asks in the folder at path, or a cancel when path is empty. */
    static void pick(String path) {
        if (picker == null) throw new IllegalStateException("no file picker is open");
        ShadowActivity.IntentForResult asked = picker;
        picker = null;
        if (path.isEmpty()) { activity.onActivityResult(asked.requestCode, Activity.RESULT_CANCELED, null); return; }
        File chosen = new File(path).getAbsoluteFile();
        if (chosen.isDirectory() && Intent.ACTION_CREATE_DOCUMENT.equals(asked.intent.getAction()))
            chosen = new File(chosen, asked.intent.getStringExtra(Intent.EXTRA_TITLE));
        activity.onActivityResult(asked.requestCode, Activity.RESULT_OK, new Intent().setData(Documents.uri(chosen)));
    }

    /** Puts the device on a Wi-Fi network with the machine's address, which the share server binds. */
    static void onWifi(Context context) throws Exception {
        ConnectivityManager connectivity = context.getSystemService(ConnectivityManager.class);
        Network network = connectivity.getAllNetworks()[0];
        NetworkCapabilities wifi = ShadowNetworkCapabilities.newInstance();
        Shadows.shadowOf(wifi).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        Shadows.shadowOf(connectivity).setNetworkCapabilities(network, wifi);
        LinkProperties link = new LinkProperties();
        link.addLinkAddress(new LinkAddress(machineAddress(), 24));
        Shadows.shadowOf(connectivity).setLinkProperties(network, link);
    }

    /** The share server only binds a network address of the machine, not loopback. */
    static InetAddress machineAddress() throws Exception {
        for (NetworkInterface face : Collections.list(NetworkInterface.getNetworkInterfaces()))
            for (InetAddress address : Collections.list(face.getInetAddresses()))
                if (face.isUp() && address instanceof Inet4Address && !address.isLoopbackAddress()) return address;
        throw new IllegalStateException("no network address on this machine");
    }

    /** The picked documents: content://fr.meltator.tv.documents/PATH is the file at PATH on this machine. */
    public static class Documents extends ContentProvider {
        static final String AUTHORITY = "fr.meltator.tv.documents";

        static Uri uri(File file) { return new Uri.Builder().scheme("content").authority(AUTHORITY).path(file.getPath()).build(); }

        File file(Uri uri) { return new File(uri.getPath()); }

        @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            return ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.parseMode(mode));
        }

        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] arguments, String order) {
            MatrixCursor cursor = new MatrixCursor(new String[] {OpenableColumns.DISPLAY_NAME});
            cursor.addRow(new Object[] {file(uri).getName()});
            return cursor;
        }

        @Override public String getType(Uri uri) { return URLConnection.guessContentTypeFromName(file(uri).getName()); }
        @Override public boolean onCreate() { return true; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] arguments) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] arguments) { return 0; }
    }
}
