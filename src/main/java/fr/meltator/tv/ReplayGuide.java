/*
 * Fetches a channel's programme listing from an Xtream provider, groups it by day in dialogs, and
 * turns a chosen past programme into a timeshift stream URL. show() checks the mode and the stream
 * id, then runs the request on activity.io. It posts the result back through activity.ui, where
 * display() runs only if the wait dialog is still showing and the server, user and password are
 * unchanged. parse() turns JSON rows into Entry objects sorted by start, available() decides
 * whether one can be replayed, and replayUrl() builds the address from the provider credentials
 * and time zone.
 */
package fr.meltator.tv;

import android.app.AlertDialog;
import android.net.Uri;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

final class ReplayGuide {
    /**
     * One programme. start and end are epoch milliseconds, startText keeps the provider's raw
     * start string for the URL, and recorded holds has_archive, with -1 meaning the field was
     * absent.
     */
    static class Entry {
        String title; String startText; long start; long end; int recorded = -1;
    }

    // recorded vaut -1 quand has_archive est absent : seul 0 exclut explicitement le replay.
    static boolean available(MainActivity.Item item, Entry entry, long now) {
        // The programme must have ended by now. Example: with archiveDays 7 and now at day 10, the
        // start must be on day 3 or later, so one that started on day 2 fails; archiveDays of 0 or
        // less removes the age limit.
        return item.archive && entry.recorded != 0 && entry.start > 0 && entry.end > entry.start && entry.end <= now
                && (item.archiveDays <= 0 || entry.start >= now - item.archiveDays * 86400000L);
    }

    static List<Entry> parse(JSONArray rows) {
        List<Entry> out = new ArrayList<>();
        // A missing array gives an empty list rather than an error.
        if (rows == null) return out;
        for (int i = 0; i < rows.length(); i++) {
            JSONObject row = rows.optJSONObject(i);
            if (row == null) continue;
            Entry entry = new Entry();
            entry.title = LivePanel.decode(row.optString("title", "Programme"));
            entry.startText = row.optString("start", "");
            entry.start = LivePanel.timestamp(row, "start_timestamp", "start");
            // stop_timestamp is used when it holds a positive number, otherwise end_timestamp.
            entry.end = LivePanel.timestamp(row, row.optLong("stop_timestamp", 0L) > 0 ? "stop_timestamp" : "end_timestamp", "end");
            entry.recorded = row.has("has_archive") ? row.optInt("has_archive", 0) : -1;
            // Rows without a positive start or whose end is not after the start are dropped, so
            // every returned entry has a positive duration.
            if (entry.start > 0 && entry.end > entry.start) out.add(entry);
        }
        // Sorting by start lets display() list days and times in chronological order.
        Collections.sort(out, (a, b) -> Long.compare(a.start, b.start));
        return out;
    }

    static String replayUrl(MainActivity activity, MainActivity.Item item, Entry entry) {
        // The stream id is the text after the last colon of item.id, so an id without a colon is
        // used whole; it must be all digits.
        String streamId = item.id.substring(item.id.lastIndexOf(':') + 1);
        // available() is rechecked with the current clock, so a programme that is not replayable
        // raises IllegalArgumentException instead of producing a URL.
        if (!streamId.matches("[0-9]+") || !available(item, entry, System.currentTimeMillis()))
            throw new IllegalArgumentException("Replay indisponible");
        String stamp;
        // Text shaped YYYY-MM-DD HH:MM:SS becomes YYYY-MM-DD:HH-MM: the seconds are cut, the space
        // becomes a colon and the last colon becomes a dash.
        if (entry.startText.matches("[0-9]{4}-[0-9]{2}-[0-9]{2} [0-9]{2}:[0-9]{2}:[0-9]{2}")) {
            stamp = entry.startText.substring(0, 16).replace(' ', ':').replaceAll(":([0-9]{2})$", "-$1");
        } else {
            // Otherwise start is formatted into the same yyyy-MM-dd:HH-mm shape in the provider's
            // time zone.
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd:HH-mm", Locale.ROOT);
            format.setTimeZone(activity.providerZone);
            stamp = format.format(new Date(entry.start));
        }
        // Duration is rounded up to whole minutes: 90 000 ms gives (90 000 + 59 999) / 60 000 = 2.
        long minutes = (entry.end - entry.start + 59999L) / 60000L;
        // User and password are URI-encoded so that separators inside them do not break the path.
        return activity.server + "/timeshift/" + Uri.encode(activity.user) + "/" + Uri.encode(activity.password)
                + "/" + minutes + "/" + stamp + "/" + streamId + ".ts";
    }

    static void show(MainActivity activity, MainActivity.Item item) {
        if (item == null) return;
        // Only xtream mode offers the API used below; other modes just get a message.
        if (!activity.mode.equals("xtream")) {
            activity.message("Le guide et le replay nécessitent ici une connexion Xtream. Une playlist M3U seule ne fournit pas ces informations."); return;
        }
        String streamId = item.id.substring(item.id.lastIndexOf(':') + 1);
        if (!streamId.matches("[0-9]+")) { activity.message("Chaîne incompatible avec le guide."); return; }
        // requestKey captures the credentials so that a response arriving after an account change
        // is discarded.
        String requestKey = activity.server + "|" + activity.user + "|" + activity.password;
        AlertDialog wait = new AlertDialog.Builder(activity).setTitle(item.name).setMessage("Chargement du guide TV…")
                .setNegativeButton("Annuler", null).create();
        wait.show();
        // Any exception, or an answer that is not a JSON object, is reported as a failure.
        activity.io.execute(() -> {
            List<Entry> entries = new ArrayList<>();
            boolean failed = false;
            try {
                Object answer = activity.api("get_simple_data_table&stream_id=" + streamId);
                if (answer instanceof JSONObject) entries = parse(((JSONObject) answer).optJSONArray("epg_listings"));
                else failed = true;
            } catch (Exception ignored) { failed = true; }
            boolean finalFailed = failed;
            List<Entry> finalEntries = entries;
            activity.ui.post(() -> {
                // Nothing is shown if the activity is finishing, the user cancelled the wait
                // dialog, or the credentials changed in the meantime.
                if (activity.isFinishing() || !wait.isShowing()
                        || !requestKey.equals(activity.server + "|" + activity.user + "|" + activity.password)) return;
                wait.dismiss();
                if (finalFailed) activity.message("Le fournisseur n’a pas répondu au guide. Réessaie dans un instant.");
                else display(activity, item, finalEntries);
            });
        });
    }

    static void display(MainActivity activity, MainActivity.Item item, List<Entry> entries) {
        // now is read once for the labels; the click handlers read the clock again.
        long now = System.currentTimeMillis();
        if (entries.isEmpty()) { activity.message("Aucun programme fourni pour cette chaîne."); return; }
        List<String> days = new ArrayList<>();
        SimpleDateFormat day = new SimpleDateFormat("EEE dd MMM yyyy", Locale.FRENCH);
        // Day keys are kept in first-seen order, which is chronological because entries are
        // sorted, and contains() keeps duplicates out.
        for (Entry entry : entries) { String key = day.format(new Date(entry.start)); if (!days.contains(key)) days.add(key); }
        new AlertDialog.Builder(activity).setTitle(item.name + " · Guide TV")
            .setItems(days.toArray(new String[0]), (dialog, dayIndex) -> {
                List<Entry> selected = new ArrayList<>(); List<String> labels = new ArrayList<>();
                SimpleDateFormat time = new SimpleDateFormat("HH:mm", Locale.FRENCH);
                // Entries are filtered again by comparing their formatted day with the chosen key,
                // so selected and labels stay index-aligned for the click handler.
                for (Entry entry : entries) if (day.format(new Date(entry.start)).equals(days.get(dayIndex))) {
                    selected.add(entry);
                    labels.add(time.format(new Date(entry.start)) + "  " + entry.title
                            + (available(item, entry, now) ? "  ↺ Replay" : entry.start <= now && entry.end > now ? "  · En direct" : ""));
                }
                new AlertDialog.Builder(activity).setTitle(days.get(dayIndex)).setItems(labels.toArray(new String[0]), (d, p) -> {
                    Entry entry = selected.get(p);
                    // A replay gets a new item whose id combines the channel id and start and
                    // reuses the channel artwork; a running programme plays the live channel;
                    // anything else gets a message.
                    if (available(item, entry, System.currentTimeMillis())) {
                        MainActivity.Item replay = new MainActivity.Item("replay:" + item.id + ":" + entry.start,
                                entry.title, replayUrl(activity, item, entry), "Replay", item.name);
                        replay.art = item.art; activity.play(replay);
                    } else if (entry.start <= System.currentTimeMillis() && entry.end > System.currentTimeMillis()) activity.play(item);
                    else activity.message("Ce programme n’est pas disponible en replay auprès de ton fournisseur.");
                }).setNegativeButton("Jours", (d, p) -> display(activity, item, entries)).show();
            }).setNeutralButton("Direct", (dialog, p) -> activity.play(item)).setNegativeButton("Fermer", null).show();
    }

}
