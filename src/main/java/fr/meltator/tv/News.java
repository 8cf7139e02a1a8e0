/*
 * Keeps per-profile watch lists in SharedPreferences and checks the catalog for new arrivals. menu
 * edits the watch49 set of normalised film titles. check compares films against that set and, in
 * xtream mode, asks the API for episode counts of favourite series on activity.io. Results are
 * stored and reported on activity.ui only if the catalog and profile are still the same, and
 * checkingNews blocks runs from overlapping.
 */
package fr.meltator.tv;

import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.widget.EditText;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

final class News {
    static void toggle(MainActivity activity, String key, String title) {
        // The stored set is copied before changing it, because a set returned by getStringSet must
        // not be modified. add returns false when the title is already present, so the same call
        // either adds or removes it.
        Set<String> values = new HashSet<>(activity.profilePrefs().getStringSet(key, Collections.emptySet()));
        boolean added = values.add(title);
        if (!added) values.remove(title);
        activity.profilePrefs().edit().putStringSet(key, values).apply();
        Toast.makeText(activity, added ? "Ajouté au suivi" : "Retiré du suivi", Toast.LENGTH_SHORT).show();
    }

    static void menu(MainActivity activity) {
        // The two fixed actions are inserted first. Index 0 adds a title, index 1 runs a manual
        // check, and any higher index is a stored title that toggle then removes.
        ArrayList<String> values = new ArrayList<>(activity.profilePrefs().getStringSet("watch49", Collections.emptySet()));
        values.add(0, "＋ Surveiller un titre de film");
        values.add(1, "Vérifier mes séries favorites et les films");
        new AlertDialog.Builder(activity).setTitle("Alertes • sélectionner un titre pour le retirer")
                .setItems(values.toArray(new String[0]), (dialog, which) -> {
                    if (which == 1) check(activity, true);
                    else if (which > 1) toggle(activity, "watch49", values.get(which));
                    else {
                        EditText input = new EditText(activity);
                        input.setHint("Titre attendu");
                        new AlertDialog.Builder(activity).setTitle("Alerte à l’arrivée au catalogue")
                                .setView(input).setPositiveButton("Ajouter", (working, clicked) -> {
                                    // The typed title is normalised the same way film names are
                                    // during the check, and anything under three characters is
                                    // rejected.
                                    String key = ActorMetadata.normal(input.getText().toString());
                                    if (key.length() < 3) activity.message("Trois caractères minimum.");
                                    else if (!values.contains(key)) toggle(activity, "watch49", key);
                                    }).setNegativeButton("Retour", null).show();
                    }
                }).show();
    }

    /**
     * Does nothing if a check is already running, the catalog is empty, startup selection is in
     * progress or the profile is a child profile. Automatic runs are also throttled to once per 15
     * minutes (900000 ms) through newsTime.
     */
    static void check(MainActivity activity, boolean manual) {
        if (activity.checkingNews || activity.all.isEmpty() || activity.startupSelecting
                || Family.child(activity)) return;
        SharedPreferences prefs = activity.profilePrefs();
        long now = System.currentTimeMillis();
        if (!manual && now - prefs.getLong("newsTime", 0) < 15 * 60 * 1000L) return;
        ArrayList<MainActivity.Item> series = new ArrayList<>();
        ArrayList<MainActivity.Item> movies = new ArrayList<>();
        Set<String> watch = new HashSet<>(prefs.getStringSet("watch49", Collections.emptySet()));
        // An automatic run with no watched titles and no favourites has nothing to compare and
        // stops here.
        if (watch.isEmpty() && activity.favorites.isEmpty() && !manual) return;
        for (MainActivity.Item item : activity.all) {
            if (!item.seriesId.isEmpty() && activity.favorites.contains(item.id)
                    && "xtream".equals(activity.mode) && activity.options.visible(item)) series.add(item);
            if (!watch.isEmpty() && item.kind.equals("Films") && activity.options.visible(item)) movies.add(item);
        }
        // The profile and catalog reference are captured so the worker and the posted callback can
        // detect a profile switch or catalog reload.
        String profile = activity.profiles.active;
        Object catalog = activity.all;
        activity.checkingNews = true;
        activity.io.execute(() -> {
            ArrayList<String> news = new ArrayList<>();
            Map<String, String> updates = new HashMap<>();
            int failed = 0;
            try {
                for (MainActivity.Item item : movies) {
                    String title = ActorMetadata.normal(item.name);
                    boolean matches = false;
                    // A film matches when any watched value is a substring of its normalised name.
                    // Its arrival key is saved afterwards, so each film is reported only once.
                    for (String value : watch) matches |= title.contains(value);
                    String key = "arrival:" + item.id;
                    if (matches && !prefs.contains(key)) {
                        news.add(item.name);
                        updates.put(key, "1");
                    }
                }
                // Automatic runs check at most four series in a rotating window starting at
                // newsIndex and wrapping around; with 10 series and a start of 8, they check 8, 9,
                // 0 and 1. Manual runs check all series.
                int start = prefs.getInt("newsIndex", 0);
                int checked = manual ? series.size() : Math.min(4, series.size());
                for (int index = 0; index < Math.min(series.size(), checked); index++) {
                    // Stops early if the activity is finishing, the catalog or profile has
                    // changed, or the player is showing. The finally block still posts, so
                    // checkingNews is cleared.
                    if (activity.isFinishing() || activity.all != catalog
                            || !profile.equals(activity.profiles.active)
                            || activity.screen.equals("player")) return;
                    MainActivity.Item item = series.get((start + index) % series.size());
                    // Each series that fails to load or parse is counted and skipped, so one
                    // failure does not stop the remaining series.
                    try {
                        JSONObject info = (JSONObject) activity.api("get_series_info&series_id=" + activity.enc(item.seriesId));
                        JSONObject episodes = info.getJSONObject("episodes");
                        int current = 0;
                        // Episode arrays are summed across every key of the episodes object.
                        for (Iterator<String> keys = episodes.keys(); keys.hasNext(); ) {
                            JSONArray array = episodes.optJSONArray(keys.next());
                            if (array != null) current += array.length();
                        }
                        if (current == 0) continue;
                        String countKey = "episodeCount:" + item.id;
                        int previous = Integer.parseInt(prefs.getString(countKey, "0"));
                        // A first sighting (previous 0) only stores the baseline. From a stored 10
                        // to a current 12, the run reports +2 episodes.
                        if (previous > 0 && current > previous)
                            news.add(item.name + " • +" + (current - previous) + " épisode(s)");
                        updates.put(countKey, String.valueOf(current));
                    } catch (Exception error) { failed++; }
                }
            } finally {
                // Copied into an effectively final local so the posted lambda can read it.
                int errors = failed;
                activity.ui.post(() -> {
                    activity.checkingNews = false;
                    if (activity.isFinishing() || activity.all != catalog
                            || !profile.equals(activity.profiles.active)) return;
                    if (Family.child(activity)) return;
                    // newsIndex advances by 4 on every stored run, manual ones included; Math.max
                    // keeps the modulo valid when there are no series.
                    SharedPreferences.Editor editor = prefs.edit().putLong("newsTime", now)
                            .putInt("newsIndex", (prefs.getInt("newsIndex", 0) + 4)
                                    % Math.max(1, series.size()));
                    for (Map.Entry<String, String> update : updates.entrySet())
                        editor.putString(update.getKey(), update.getValue());
                    editor.apply();
                    // The summary names at most four new items.
                    String summary = news.isEmpty()
                            ? "Aucune nouveauté détectée. Le premier contrôle initialise le suivi des séries favorites."
                            : news.size() + " nouveauté(s) • "
                            + TextUtils.join(", ", news.subList(0, Math.min(4, news.size())));
                    if (errors > 0) summary += " • " + errors + " série(s) non vérifiée(s)";
                    // Manual checks always show the summary. Automatic checks show a toast only
                    // when something new was found.
                    if (manual) activity.message(summary);
                    else if (!news.isEmpty()) Toast.makeText(activity, summary, Toast.LENGTH_LONG).show();
                });
            }
        });
    }
}
