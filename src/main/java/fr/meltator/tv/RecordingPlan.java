/*
 * Keeps scheduled recordings as encrypted JSON entries (title, url, from, to) in private
 * preferences, keyed by a random id, and wakes each one with an exact alarm. add validates the
 * times, rejects overlaps, stores the entry and arms an alarm whose broadcast returns to
 * onReceive, which passes the id to run to start RecordingService. Any other broadcast checks
 * every stored entry against the clock. put, get and add are static synchronized, so writes and
 * the overlap scan do not interleave.
 */
package fr.meltator.tv;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

import org.json.JSONObject;

public final class RecordingPlan extends BroadcastReceiver {
    static final String STORE = "recording_plan_29";

    static SharedPreferences store(Context context) {
        return context.getSharedPreferences(STORE, Context.MODE_PRIVATE);
    }

    /**
     * Creates the AES-GCM key in the Android keystore on first use, under the same alias as the
     * preferences file. If the alias is ever missing, a new key is made and entries written with
     * the old key no longer decrypt.
     */
    static SecretKey key() throws Exception {
        KeyStore keys = KeyStore.getInstance("AndroidKeyStore");
        keys.load(null);
        if (!keys.containsAlias(STORE)) {
            KeyGenerator generator = KeyGenerator.getInstance("AES",
                    "AndroidKeyStore");
            generator.init(new KeyGenParameterSpec.Builder(STORE,
                    KeyProperties.PURPOSE_ENCRYPT
                            | KeyProperties.PURPOSE_DECRYPT)
                    .setBlockModes("GCM")
                    .setEncryptionPaddings("NoPadding").build());
            generator.generateKey();
        }
        return (SecretKey) keys.getKey(STORE, null);
    }

    // Stored as "base64(iv).base64(ciphertext)".
    static synchronized void put(Context context, String id, JSONObject item)
            throws Exception {
        // Encrypt mode without parameters lets the cipher choose a fresh IV. getIV reads it back,
        // and it is stored before the ciphertext so get can rebuild the GCMParameterSpec.
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, key());
        String value = Base64.encodeToString(cipher.getIV(), Base64.NO_WRAP)
                + "." + Base64.encodeToString(cipher.doFinal(
                item.toString().getBytes(StandardCharsets.UTF_8)),
                Base64.NO_WRAP);
        // commit writes synchronously and returns false on failure. Turning that into an
        // IOException stops add before it arms an alarm for an entry that was never saved.
        if (!store(context).edit().putString(id, value).commit())
            throw new IOException();
    }

    static synchronized JSONObject get(Context context, String id)
            throws Exception {
        // An absent id reads as an empty string with no second part, so the call throws instead of
        // returning null.
        String[] parts = store(context).getString(id, "").split("\\.");
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        // 128 is the tag length in bits. A changed ciphertext or a different key makes doFinal
        // throw instead of returning altered data.
        cipher.init(Cipher.DECRYPT_MODE, key(), new GCMParameterSpec(128,
                Base64.decode(parts[0], Base64.NO_WRAP)));
        return new JSONObject(new String(cipher.doFinal(
                Base64.decode(parts[1], Base64.NO_WRAP)),
                StandardCharsets.UTF_8));
    }

    static PendingIntent alarm(Context context, String id) {
        // All alarms share request code 0 and differ only by the data URI ending in the id.
        // Rebuilding the same intent in remove therefore matches the PendingIntent that cancel
        // needs.
        return PendingIntent.getBroadcast(context, 0,
                new Intent(context, RecordingPlan.class).setAction("record")
                        .setData(Uri.parse("soothes://record/" + id)),
                PendingIntent.FLAG_IMMUTABLE
                        | PendingIntent.FLAG_UPDATE_CURRENT);
    }

    static void run(Context context, String id) {
        try {
            JSONObject item = get(context, id);
            // A missing to field reads as 0, so the entry counts as expired.
            if (item.optLong("to") <= System.currentTimeMillis()) {
                remove(context, id);
                return;
            }
            Intent service = new Intent(context, RecordingService.class).putExtra("id", id);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) context.startForegroundService(service);
            else context.startService(service);
        } catch (Exception error) {
            store(context).edit().remove(id).commit();
            RecordingService.note(context, "Le système n’a pas pu démarrer cet enregistrement.");
        }
    }

    static synchronized String add(Context context, String title,
                                   String url, long start, long end)
            throws Exception {
        // A start up to one second in the past is still accepted.
        if (start < System.currentTimeMillis() - 1000L || end <= start)
            throw new IllegalStateException("Vérifie la date et les heures.");
        for (String key : store(context).getAll().keySet()) {
            JSONObject item = get(context, key);
            // The ranges are half-open. For an existing 20–21 h entry and a new 21–22 h one,
            // from<end is true but to>start is false, so back-to-back plans pass and any shared
            // instant is rejected.
            if (item.optLong("from") < end && item.optLong("to") > start)
                throw new IllegalStateException("Ce créneau chevauche un autre "
                        + "enregistrement.");
        }
        String id = UUID.randomUUID().toString();
        put(context, id, new JSONObject().put("title", title).put("url", url)
                .put("from", start).put("to", end));
        try {
            arm(context, id, start);
            return id;
        } catch (RuntimeException error) {
            store(context).edit().remove(id).commit();
            throw error;
        }
    }

    static void arm(Context context, String id, long start) {
        AlarmManager alarms = (AlarmManager) context.getSystemService(
                Context.ALARM_SERVICE);
        // From API 31, exact alarms need the user's permission. setExactAndAllowWhileIdle fires at
        // start even while the device is idle.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                && !alarms.canScheduleExactAlarms())
            throw new IllegalStateException("Autorise Alarmes et rappels pour "
                    + "programmer à la minute.");
        alarms.setExactAndAllowWhileIdle(
                AlarmManager.RTC_WAKEUP, start, alarm(context, id));
    }

    static void remove(Context context, String id) {
        ((AlarmManager) context.getSystemService(Context.ALARM_SERVICE))
                .cancel(alarm(context, id));
        store(context).edit().remove(id).commit();
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if ("record".equals(intent.getAction()) && intent.getData() != null) {
            run(context, intent.getData().getLastPathSegment());
            return;
        }
        // Any other broadcast (e.g. after reboot): re-arm, start or drop each plan.
        for (String id : new ArrayList<>(store(context).getAll().keySet())) {
            try {
                JSONObject item = get(context, id);
                long now = System.currentTimeMillis();
                // An ended entry is dropped, a running one is started now, and a future one is
                // re-armed. A missing field makes getLong throw, which only records a status note
                // and leaves the entry stored.
                if (item.getLong("to") <= now) {
                    remove(context, id);
                    continue;
                }
                if (item.getLong("from") <= now) {
                    run(context, id);
                    continue;
                }
                arm(context, id, item.getLong("from"));
            } catch (Exception error) {
                RecordingService.note(context, "Autorisation ou programmation à vérifier.");
            }
        }
    }
}
