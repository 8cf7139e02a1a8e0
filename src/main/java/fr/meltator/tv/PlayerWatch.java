/*
 * Static helpers for video playback: a memory-class check, a reader of libVLC media statistics, a
 * watchdog step and a live diagnostic dialog. Each tick call feeds position and frame counters to
 * the player's watch. When it reports a freeze, playback is reopened with software decoding. The
 * dialog rebuilds its text once a second on the activity's ui handler until it is dismissed.
 */
package fr.meltator.tv;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.SystemClock;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Locale;

import org.videolan.libvlc.interfaces.IMedia;

/** Playback freeze watchdog and live diagnostic dialog. */
final class PlayerWatch {
    static boolean low(MainActivity activity) {
        ActivityManager am = (ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE);
        // A missing ActivityManager counts as not low.
        return am != null && Rules.low(am.isLowRamDevice(), am.getMemoryClass(),
                Runtime.getRuntime().maxMemory());
    }

    static IMedia.Stats stats(VlcVideo p) {
        IMedia media = p.player.getMedia();
        if (media == null) return null;
        // getMedia hands back a reference that must be released. The finally releases it even when
        // getStats throws.
        try { return media.getStats(); } finally { media.release(); }
    }

    static void tick(MainActivity activity) {
        VlcVideo p = activity.video;
        // With a duo present, its own tick replaces the watchdog entirely, and a failure resets it
        // instead of propagating.
        if (p != null && p.duo != null) {
            try { p.duo.tick(); }
            catch (RuntimeException failure) { p.duo.reset(); }
            return;
        }
        // Nothing runs once software decoding is on, so the fallback below happens at most once
        // per player.
        if (p == null || p.player == null || p.software
                || !activity.playerReady || activity.playerEnded) return;
        try {
            // Paused, seeking, hidden or audio-only playback legitimately shows no new frames, so
            // the watch restarts rather than counting them.
            if (activity.seeking || !p.isPlaying() || !p.isShown() || p.player.getVideoTrack() < 0) {
                p.watch.reset(); return; }
            IMedia.Stats stats = stats(p);
            if (stats != null
                    && p.watch.frozen(p.getCurrentPosition(), stats.displayedPictures, stats.playedAbuffers)) {
                p.watch.reset();
                Toast.makeText(activity, "Image bloquée • essai en décodage logiciel",
                        Toast.LENGTH_SHORT).show();
                if ("TV".equals(activity.playing.kind) && activity.network.shift != null && activity.network.shift.available()) {
                    // Live TV with a time-shift source reopens at the current shift position with
                    // software forced. Otherwise playerReady drops to false, which stops tick
                    // until the player reports ready again.
                    p.forceSoft = true; activity.openShift(activity.shiftPosition());
                } else { activity.playerReady = false; p.retrySoftware(); }
            }
        } catch (RuntimeException ignored) {
            // Any player call failing mid-check just restarts the watch.
            p.watch.reset();
        }
    }

    static void dashboard(MainActivity activity) {
        TextView text = activity.text("", 17, 0xFFFFFFFF); text.setPadding(activity.dp(24), activity.dp(12), activity.dp(24), activity.dp(12));
        AlertDialog dialog = new AlertDialog.Builder(activity).setTitle("Diagnostic en direct").setView(text)
                .setNegativeButton("Fermer", null).create();
        dialog.show();
        // t and b keep the previous sample's time in ms and byte count between runs, so a rate can
        // be computed. t is 0 until the first stats sample.
        Runnable tick = new Runnable() { long t, b; @Override public void run() {
            // Ends the refresh loop without rescheduling once the dialog is gone or the activity
            // is closing.
            if (!dialog.isShowing() || activity.isFinishing()) return;
            ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
            ((ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE)).getMemoryInfo(mi);
            NetworkInfo ni = ((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
            String s = "Réseau  " + (ni != null && ni.isConnected() ? ni.getTypeName() : "hors ligne")
                    + "\nMémoire disponible  " + (mi.availMem / 1048576L) + " Mo"
                    + "\nProfil matériel  " + (low(activity) ? "économe" : "standard");
            try { VlcVideo p = activity.video; if (p != null && p.player != null) {
                IMedia.VideoTrack v = p.player.getCurrentVideoTrack(); IMedia media = p.player.getMedia();
                IMedia.AudioTrack au = null; if (media != null) try { for (int i = 0; i < media.getTrackCount(); i++) {
                    IMedia.Track track = media.getTrack(i);
                    // The selected audio track is found by matching track ids against the player's
                    // current audio id.
                    if (track instanceof IMedia.AudioTrack && track.id == p.player.getAudioTrack()) au = (IMedia.AudioTrack) track; }
                } finally { media.release(); }
                s += "\nVidéo  " + (v == null ? "—" : v.width + " × " + v.height + "  " + v.codec)
                        + "\nAudio  " + (au == null ? "—" : au.codec) + "\nDécodage  " + (p.software ? "logiciel" : "automatique");
                IMedia.Stats st = stats(p);
                // readBytes is widened as an unsigned 32-bit count. When it drops below b, the
                // rate line is skipped for that second.
                if (st != null) { long now = SystemClock.elapsedRealtime(), read = st.readBytes & 0xffffffffL;
                    s += "\nImages affichées  " + st.displayedPictures + "     Perdues  " + st.lostPictures
                            + "\nDonnées corrompues (VLC)  " + st.demuxCorrupted
                            + "\nDiscontinuités  " + st.demuxDiscontinuity;
                    // bytes × 0.008 / ms gives Mbit/s. For example, 1,250,000 bytes over 1000 ms
                    // prints 10.00.
                    if (t > 0 && now > t && read >= b) s += String.format(Locale.FRANCE, "\nDébit lecteur  %.2f Mbit/s", (read - b) * 0.008 / (now - t));
                    t = now; b = read; } } } catch (Exception ignored) { }
            text.setText(s); activity.ui.postDelayed(this, 1000L); } };
        // The first run happens immediately. Dismissing removes the pending repeat.
        dialog.setOnDismissListener(d -> activity.ui.removeCallbacks(tick)); tick.run();
    }
}
