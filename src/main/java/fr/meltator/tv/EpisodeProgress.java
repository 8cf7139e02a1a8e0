/*
 * Tracks playback state per profile in the active profile's preferences, keyed by item id. The
 * resume position is stored under "resume:", a finished flag under "episodeDone:" and a measured
 * length under "episodeDuration:". save and rememberDuration record state during playback.
 * complete marks an "ep:" item finished and drops its resume point. progress and label read these
 * keys back into a 0–1000 bar value and a French status text, and duration prefers the stored
 * length over the item's own duration string.
 */
package fr.meltator.tv;

import android.content.SharedPreferences;

final class EpisodeProgress {
    static boolean episode(MainActivity.Item item) {
        return item != null && item.id.startsWith("ep:");
    }

    /**
     * Returns milliseconds, or 0 when the length is unknown; a stored positive length always wins
     * over the catalogue text.
     */
    static int duration(MainActivity activity, MainActivity.Item item) {
        android.content.SharedPreferences preferences = activity.profilePrefs();
        String key = "episodeDuration:" + item.id;
        int stored = preferences.getInt(key, 0);
        if (stored > 0) {
            return stored;
        }
        try {
            long seconds = 0;
            // Each colon part is folded in as a base-60 digit, e.g. "1:02:03" gives (1*60+2)*60+3
            // = 3723 s, so 3723000 ms. A non-numeric part or a missing duration throws and yields
            // 0.
            for (String part : item.duration.trim().split(":")) {
                seconds = seconds * 60 + Long.parseLong(part);
            }
            // The bound keeps seconds*1000 inside int range; zero or longer values count as
            // unknown.
            return seconds > 0 && seconds < Integer.MAX_VALUE / 1000L
                    ? (int) (seconds * 1000L)
                    : 0;
        } catch (Exception ignored) {
            return 0;
        }
    }

    static void rememberDuration(MainActivity activity, MainActivity.Item item, int durationMs) {
        if (item == null || item.kind.equals("TV") || durationMs <= 0) return;
        android.content.SharedPreferences.Editor editor = activity.profilePrefs()
                .edit().putInt("episodeDuration:" + item.id, durationMs);
        // rememberEpisode gets the same editor, so anything it writes is committed by the single
        // apply below.
        WatchProgress.rememberEpisode(activity, item, editor);
        editor.apply();
    }

    static void save(MainActivity activity, MainActivity.Item item, int position, int durationMs) {
        if (item == null || item.kind.equals("TV") || position <= 0) return;
        android.content.SharedPreferences.Editor editor = activity.profilePrefs()
                .edit().putInt("resume:" + item.id, position);
        // Saving a position clears an earlier done flag, so rewatching an episode shows "En cours"
        // instead of the check mark.
        if (episode(item)) editor.putBoolean("episodeDone:" + item.id, false);
        WatchProgress.rememberEpisode(activity, item, editor);
        if (durationMs > 0) editor.putInt("episodeDuration:" + item.id, durationMs);
        editor.apply();
    }

    static void complete(MainActivity activity, MainActivity.Item item, int durationMs) {
        if (!episode(item)) return;
        // Completion removes the resume point so the episode starts again from the beginning.
        android.content.SharedPreferences.Editor editor = activity.profilePrefs().edit()
                .putBoolean("episodeDone:" + item.id, true)
                .remove("resume:" + item.id);
        if (durationMs > 0) editor.putInt("episodeDuration:" + item.id, durationMs);
        editor.apply();
    }

    static boolean done(MainActivity activity, MainActivity.Item item) {
        return activity.profilePrefs().getBoolean("episodeDone:" + item.id, false);
    }

    /**
     * The value is in tenths of a percent, and 1000 means done. A started item is clamped to
     * 1..999 so it never looks empty or finished; e.g. position 90000 of 3600000 gives 25. The
     * 1000L keeps the product in long.
     */
    static int progress(MainActivity activity, MainActivity.Item item) {
        if (done(activity, item)) return 1000;
        int position = activity.profilePrefs().getInt("resume:" + item.id, 0);
        int total = duration(activity, item);
        return position <= 0 || total <= 0
                ? 0
                : (int) Math.min(999, Math.max(1, position * 1000L / total));
    }

    static String label(MainActivity activity, MainActivity.Item item) {
        if (done(activity, item)) return "✓ Vu";
        int position = activity.profilePrefs().getInt("resume:" + item.id, 0);
        if (position <= 0) return "";
        int total = duration(activity, item);
        // With a known length the text shows a percentage capped at 99; otherwise it shows the
        // elapsed time formatted by VideoGeometry.time.
        return "En cours · " + (total > 0
                ? Math.min(99, position * 100L / total) + " %"
                : VideoGeometry.time(position));
    }
}
