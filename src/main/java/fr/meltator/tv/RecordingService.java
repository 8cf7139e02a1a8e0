/*
 * A foreground service that records one planned stream at a time into numbered part files.
 * onStartCommand loads the plan, prepares a folder, salvages leftover .part files, takes a wake
 * lock and starts a TimeShift whose append override passes each segment to capture. Timers on the
 * main thread end the job at the plan's end or when the stream reports finished. PAUSE closes the
 * current part, and finish tears everything down once, guarded by the closing flag.
 */
package fr.meltator.tv;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

import org.json.JSONObject;

public final class RecordingService extends Service {
    static final String CHANNEL = "soothes_record";
    /**
     * Id of the running plan, or empty when idle. onStartCommand checks it to detect a request
     * that collides with a recording in progress.
     */
    static volatile String active = "";
    static volatile String title = "";
    static volatile boolean paused;
    final Handler handler = new Handler(Looper.getMainLooper());
    TimeShift stream;
    PowerManager.WakeLock wake;
    OutputStream sink;
    File directory;
    File destination;
    File partial;
    int part;
    boolean closing;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override public int onStartCommand(Intent intent, int flags, int id) {
        String script = intent == null ? "" : intent.getStringExtra("id");
        if (script == null) script = "";
        // This runs before any branch, so every start meets the foreground requirement. Reusing id
        // 2929 makes later calls replace this notification.
        startForeground(2929, notification(title));
        if (intent != null && "STOP".equals(intent.getAction())) {
            finish("Enregistrement terminé.");
            return START_NOT_STICKY;
        }
        if (intent != null && "PAUSE".equals(intent.getAction())) {
            if (active.isEmpty()) stopSelf();
            else {
                synchronized (this) {
                    paused = !paused;
                    // Pausing finalizes the current part. capture then skips segments, and the
                    // next part opens after resuming, so a pause leaves a gap between files.
                    if (paused) try { closePart(); }
                    catch (IOException error) { finish("Écriture interrompue."); }
                }
                startForeground(2929, notification(paused ? "En pause" : title));
            }
            return START_NOT_STICKY;
        }
        if (!active.isEmpty()) {
            // A different plan that fires during a recording is dropped, not queued. A repeat of
            // the running id does nothing.
            if (!active.equals(script)) {
                RecordingPlan.remove(this, script);
                note(this, "Créneau ignoré, un enregistrement est en cours.");
            }
            return START_REDELIVER_INTENT;
        }
        try {
            JSONObject item = RecordingPlan.get(this, script);
            long delay = item.getLong("to") - System.currentTimeMillis();
            if (delay <= 0) {
                RecordingPlan.remove(this, script);
                stopSelf();
                return START_NOT_STICKY;
            }
            active = script;
            paused = false;
            title = item.getString("title");
            startForeground(2929, notification(title));
            SimpleDateFormat format = new SimpleDateFormat(
                    "yyyy-MM-dd HH-mm", Locale.FRANCE);
            String stamp = format.format(new Date(item.getLong("from")));
            // The folder name combines the title passed through ShareServer.safe, the start time
            // and the first five id characters. An id shorter than five characters throws here and
            // ends in finish.
            directory = new File(FileExchange.folder(this, "Enregistrements"),
                    ShareServer.safe(title) + " " + stamp + " "
                            + script.substring(0, 5));
            if (!directory.isDirectory() && !directory.mkdirs())
                throw new IOException();
            // Keep non-empty leftovers of an interrupted recording.
            File[] orphans = directory.listFiles(file ->
                    file.getName().endsWith(".part"));
            if (orphans != null) for (File file : orphans) {
                File recovered = new File(directory,
                        "Recupere-" + System.nanoTime() + ".ts");
                // nanoTime names keep the renamed files apart, and empty leftovers are deleted. A
                // part whose rename failed in closePart is recovered this way by the next
                // recording into this folder.
                if (file.length() > 0) file.renameTo(recovered);
                else file.delete();
            }
            wake = ((PowerManager) getSystemService(POWER_SERVICE))
                    .newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
                            "SoothesIPTV:record");
            // The lock outlasts the planned end by one minute, which covers the teardown after the
            // end timer fires.
            wake.acquire(delay + 60_000L);
            OkHttpClient client = new OkHttpClient.Builder()
                    .connectTimeout(15, TimeUnit.SECONDS)
                    .readTimeout(30, TimeUnit.SECONDS).build();
            File cache = new File(getCacheDir(), "recorder");
            cache.mkdirs();
            String job = script;
            TimeShift.Listener listener = new TimeShift.Listener() {
                public void ready() { }
                public void failed(String reason) {
                    handler.post(() -> {
                        // Comparing with job stops a late failure from an earlier stream from
                        // ending a newer recording.
                        if (active.equals(job)) finish(reason);
                    });
                }
            };
            stream = new TimeShift(client, cache, listener,
                    96L * 1024L * 1024L, 0L) {
                @Override
                void append(File segment, long from, long to) {
                    try {
                        capture(segment);
                        announced = true;
                        sequence++;
                    } catch (IOException error) {
                        fail("Écriture de l’enregistrement interrompue.");
                    } finally {
                        // The segment is deleted whether it was written, skipped or failed.
                        segment.delete();
                    }
                }
            };
            stream.start(item.getString("url"));
            // This ends the job at the plan's end time. The 1500 ms poll below ends it early once
            // the stream reports finished, and finish cancels both timers.
            handler.postDelayed(() -> finish("Enregistrement terminé."), delay);
            handler.postDelayed(new Runnable() {
                public void run() {
                    if (closing || stream == null) return;
                    if (stream.finished) finish("Le flux est terminé.");
                    else handler.postDelayed(this, 1500L);
                }
            }, 1500L);
            // If the process is killed, redelivery brings the same id back and the plan is read
            // again.
            return START_REDELIVER_INTENT;
        } catch (Exception error) {
            finish("Enregistrement impossible. Vérifie le réseau, le stockage "
                    + "et le format du flux.");
            return START_NOT_STICKY;
        }
    }

    /**
     * Synchronized with closePart and the pause toggle, so a segment is never written into a part
     * that is closing. It needs the segment size plus 32 MiB free: a 4 MiB segment needs 36 MiB. A
     * new sink advances part until neither Partie-NNN.ts nor its .part exists, so with
     * Partie-001.ts present the next part is 002.
     */
    synchronized void capture(File segment) throws IOException {
        if (closing || paused) return;
        if (directory.getUsableSpace() < segment.length()
                + 32L * 1024L * 1024L)
            throw new IOException("Stockage plein.");
        if (sink == null) {
            do {
                destination = new File(directory,
                        String.format(Locale.ROOT, "Partie-%03d.ts", ++part));
            } while (destination.exists()
                    || new File(destination.getPath() + ".part").exists());
            partial = new File(destination.getPath() + ".part");
            sink = new BufferedOutputStream(new FileOutputStream(partial),
                    64 * 1024);
        }
        try (InputStream input = new BufferedInputStream(
                new FileInputStream(segment))) {
            byte[] data = new byte[64 * 1024];
            for (int read; (read = input.read(data)) != -1;)
                sink.write(data, 0, read);
            sink.flush();
        }
    }

    /**
     * Empty parts are deleted. A failed rename throws and leaves the .part file on disk.
     */
    synchronized void closePart() throws IOException {
        if (sink != null) {
            sink.close();
            sink = null;
        }
        if (partial != null && partial.exists()) {
            if (partial.length() == 0L) partial.delete();
            else if (!partial.renameTo(destination))
                throw new IOException("Finalisation impossible.");
        }
        partial = null;
    }

    void finish(String message) {
        // closing is set first and never cleared, so calls from the timers, the listener, STOP and
        // onDestroy run the teardown only once.
        if (closing) return;
        closing = true;
        handler.removeCallbacksAndMessages(null);
        if (stream != null) {
            stream.close();
            stream = null;
        }
        try { closePart(); } catch (IOException ignored) {
            message = "Fichier en attente de finalisation.";
        }
        note(this, title + " · " + message);
        // RecordingPlan.remove also cancels the alarm, so a finished or failed job is not started
        // again.
        if (!active.isEmpty()) RecordingPlan.remove(this, active);
        active = "";
        title = "";
        paused = false;
        if (wake != null && wake.isHeld()) wake.release();
        stopForeground(true);
        stopSelf();
    }

    @Override public void onDestroy() {
        // If the service is destroyed during a recording without finish, the part is still finalized
        // and the plan is removed.
        if (!closing && !active.isEmpty()) finish("Enregistrement interrompu par le système.");
        super.onDestroy();
    }

    static void note(Context context, String message) {
        // Only the latest message is kept, under the key last. apply writes it in the background.
        context.getSharedPreferences("record_status", MODE_PRIVATE)
                .edit().putString("last", message).apply();
    }

    Notification notification(String message) {
        NotificationManager manager = (NotificationManager) getSystemService(
                NOTIFICATION_SERVICE);
        // Creating a channel that already exists does not duplicate it, so this can run for every
        // notification.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            manager.createNotificationChannel(new NotificationChannel(CHANNEL,
                    "Enregistrements TV",
                    NotificationManager.IMPORTANCE_LOW));
        Notification.Builder builder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? new Notification.Builder(this, CHANNEL)
                : new Notification.Builder(this);
        return builder.setSmallIcon(android.R.drawable.presence_video_online)
                .setContentTitle("SoothesIPTV · Enregistrement")
                .setContentText(message).setOngoing(true).build();
    }

}
