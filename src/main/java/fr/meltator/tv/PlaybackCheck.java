/*
 * Shows a dialog naming the player; its button stops playback and runs a background probe of the
 * item's URL. The probe classifies the Content-Type and hands back a runnable that displays the
 * HTTP code, the media type or the exception name.
 */
package fr.meltator.tv;

import android.app.AlertDialog;

import java.util.Locale;
import java.util.concurrent.TimeUnit;

import okhttp3.Request;
import okhttp3.Response;

final class PlaybackCheck {
    static void show(MainActivity activity, MainActivity.Item item, String player) {
        new AlertDialog.Builder(activity).setTitle("Diagnostic de lecture").setMessage("Lecteur : " + player)
            .setPositiveButton("Tester l’accès au flux", (dialog, which) -> {
                activity.profiles.stopPlayback();
                activity.task("Vérification de l’accès au flux…", () -> {
                    String result;
                    // A per-call client derived from the shared one gets an 8-second limit, and
                    // Range bytes=0-0 asks for only the first byte so the stream isn't downloaded.
                    try (Response response = activity.network.client.newBuilder().callTimeout(8L, TimeUnit.SECONDS).build().newCall(new Request.Builder().url(item.url).header("User-Agent", "Meltator-TV/0.1").header("Range", "bytes=0-0").build()).execute()) {
                        // A missing header becomes "", which falls through to "autre ou non
                        // indiqué".
                        String type = response.header("Content-Type", "").toLowerCase(Locale.ROOT);
                        // The checks run in order, so application/vnd.apple.mpegurl is reported as
                        // HLS and application/json as JSON.
                        String kind = type.contains("text/html") ? "page HTML" : type.contains("json") ? "JSON" : type.contains("mpegurl") ? "playlist HLS" : type.startsWith("video/") ? "vidéo" : type.startsWith("audio/") ? "audio" : "autre ou non indiqué";
                        result = "HTTP " + response.code() + " · type : " + kind;
                    } catch (Exception error) { result = "Accès réseau : " + error.getClass().getSimpleName(); }
                    String summary = "Lecteur : " + player + "\n" + result + "\nUn accès HTTP réussi ne garantit pas que le média soit lisible.";
                    return () -> activity.message(summary);
                });
            }).setNegativeButton("Fermer", null).show();
    }
}
