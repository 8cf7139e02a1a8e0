/*
 * Keeps viewing progress in per-profile preferences keyed by item id: the last episode watched for
 * each series, which id a tile resumes, and a progress value in thousandths.
 */
package fr.meltator.tv;

import android.content.SharedPreferences;

final class WatchProgress {
    /**
     * Only items accepted by EpisodeProgress.episode are recorded; the series link is written only
     * when an owning series is found.
     */
    static void rememberEpisode(MainActivity a, MainActivity.Item item, SharedPreferences.Editor editor) {
        if (!EpisodeProgress.episode(item)) return;
        MainActivity.Item serie = SeriesPreferences.owner(a, item);
        editor.putString("episodeLabel:" + item.id, "S" + item.season + " · Épisode " + item.episode);
        if (serie != null) editor.putString("watchEpisode:" + serie.id, item.id);
    }

    /**
     * Null and TV items give an empty id, plain items their own id, and series the last watched
     * episode, else the chosen episode, else empty.
     */
    static String playbackId(MainActivity a, MainActivity.Item item) {
        if (item == null || item.kind.equals("TV")) return "";
        if (item.seriesId.isEmpty()) return item.id;
        SharedPreferences prefs = a.profilePrefs();
        String active = prefs.getString("watchEpisode:" + item.id, "");
        return active.isEmpty() ? prefs.getString("episodeChoice:" + item.id, "") : active;
    }

    /**
     * Needs a known id, no done flag and a saved resume position above zero.
     */
    static boolean inProgress(MainActivity a, MainActivity.Item item) {
        String id = playbackId(a, item);
        return !id.isEmpty() && !a.profilePrefs().getBoolean("episodeDone:" + id, false)
                && a.profilePrefs().getInt("resume:" + id, 0) > 0;
    }

    /**
     * Gives thousandths clamped to 1..999, e.g. 300000 of 1800000 gives 166, and 0 when no
     * duration is known; the fallback duration is used only when the item is its own playback id.
     */
    static int value(MainActivity a, MainActivity.Item item) {
        if (!inProgress(a, item)) return 0;
        String id = playbackId(a, item);
        int duration = a.profilePrefs().getInt("episodeDuration:" + id, 0);
        if (duration <= 0 && id.equals(item.id)) duration = EpisodeProgress.duration(a, item);
        int position = a.profilePrefs().getInt("resume:" + id, 0);
        return duration > 0 ? (int) Math.min(999, Math.max(1, position * 1000L / duration)) : 0;
    }
}
