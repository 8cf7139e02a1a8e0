/*
 * Provides per-profile comfort features: the home shelf layout, resume labels, marking episodes as
 * watched or restarting them, recent search history and a shareable diagnostic report. All state
 * lives in the profile preferences. Home order and search history are stored as JSON array
 * strings, and hidden shelves are stored as a string set. The home dialog reopens itself after
 * each change, so the user always sees the saved state.
 */
package fr.meltator.tv;

import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.widget.EditText;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;

final class Comfort {

    /**
     * The shelf names double as preference values in "homeOrder" and "homeHidden", so renaming one
     * drops it from any saved layout.
     */
    static final String[] SHELVES = {
            "Reprendre la lecture", "Récemment regardés", "Derniers films ajoutés",
            "Dernières séries ajoutées", "Ma liste", "TV en direct"
    };

    /**
     * Always returns every shelf exactly once. Saved names come first in their saved order, with
     * unknown or repeated names skipped. The remaining shelves are then appended in SHELVES order,
     * and a parse failure keeps the names read before it.
     */
    static ArrayList<String> order(MainActivity a) {
        ArrayList<String> out = new ArrayList<>();
        try {
            JSONArray parsed = new JSONArray(a.profilePrefs().getString("homeOrder", "[]"));
            for (int i = 0; i < parsed.length(); i++) {
                String value = parsed.getString(i);
                if (Arrays.asList(SHELVES).contains(value) && !out.contains(value))
                    out.add(value);
            }
        } catch (Exception ignored) {}
        for (String value : SHELVES) if (!out.contains(value)) out.add(value);
        return out;
    }

    static void home(MainActivity a) {
        ArrayList<String> order = order(a);
        Set<String> hidden = a.profilePrefs().getStringSet("homeHidden", Collections.emptySet());
        String[] labels = new String[order.size()];
        for (int i = 0; i < labels.length; i++) {
            // A hollow circle marks a hidden shelf and a filled circle marks a visible one.
            labels[i] = (hidden.contains(order.get(i)) ? "○ " : "● ") + order.get(i);
        }

        new AlertDialog.Builder(a)
                .setTitle("Accueil · " + a.profiles.name())
                .setItems(labels, (dialog, index) -> new AlertDialog.Builder(a)
                        .setTitle(order.get(index))
                        .setItems(new String[] {
                                hidden.contains(order.get(index)) ? "Afficher" : "Masquer",
                                "Monter", "Descendre"
                        }, (choice, action) -> {
                            SharedPreferences.Editor edit =
                                    a.profilePrefs().edit();
                            if (action == 0) {
                                // The set is copied because the instance returned by getStringSet
                                // must not be modified.
                                Set<String> copy = new HashSet<>(hidden);
                                if (!copy.remove(order.get(index))) copy.add(order.get(index));
                                // A toggle that would hide every shelf is refused, and nothing is
                                // written.
                                if (copy.size() == SHELVES.length) {
                                    a.message("Conserve au moins une rubrique visible.");
                                    return;
                                }
                                edit.putStringSet("homeHidden", copy);
                            } else {
                                // Swaps the shelf with its neighbour, clamped to the list bounds.
                                // Moving the first shelf up or the last shelf down swaps it with
                                // itself, so nothing changes.
                                Collections.swap(order, index,
                                        Math.max(0, Math.min(order.size() - 1,
                                                index + (action == 1 ? -1 : 1))));
                                edit.putString("homeOrder", new JSONArray(order).toString());
                            }
                            // The menu is rebuilt after saving so the markers and order reflect
                            // the new preferences.
                            edit.apply(); home(a);
                        })
                        .setNegativeButton("Retour", (ignored, which) -> home(a)).show())
                .setNeutralButton("Réinitialiser", (dialog, which) -> {
                    // Removing both keys makes order fall back to SHELVES order with no shelf
                    // hidden.
                    a.profilePrefs().edit().remove("homeOrder").remove("homeHidden").apply(); home(a);
                })
                .setPositiveButton("Terminer", (dialog, which) -> a.home()).show();
    }

    /**
     * Returns "" when there is no playback id or no saved position. Otherwise the text names the
     * remaining minutes when a duration longer than the position is stored, and the resume time
     * when it is not.
     */
    static String progress(MainActivity a, MainActivity.Item item) {
        String id = WatchProgress.playbackId(a, item);
        if (id.isEmpty()) return "";
        int position = a.profilePrefs().getInt("resume:" + id, 0);
        if (position <= 0) return "";
        int duration = a.profilePrefs().getInt("episodeDuration:" + id, 0);
        String label = a.profilePrefs().getString("episodeLabel:" + id, "");
        // Positions are in milliseconds; remaining minutes are rounded up
        return (label.isEmpty() ? "" : label + " · ") +
                (duration > position ? (Math.max(1, (duration - position + 59_999) / 60_000)) +
                        " min restantes" : "Reprise à " + VideoGeometry.time(position));
    }

    static void restart(MainActivity a, MainActivity.Item item) {
        String id = WatchProgress.playbackId(a, item);
        // Items without a playback id are cleared under their own id.
        if (id.isEmpty()) id = item.id;
        a.profilePrefs().edit().remove("resume:" + id).remove("episodeDone:" + id).apply();
        // Only series items record the id in autoEpisode before select is called.
        if (!item.seriesId.isEmpty()) a.autoEpisode = id;
        a.select(item);
    }

    static void seen(MainActivity a, MainActivity.Item item) {
        String id = WatchProgress.playbackId(a, item);
        if (id.isEmpty()) { a.message("Choisis un épisode pour le marquer comme vu."); return; }
        // Marking an episode as watched also drops its resume position, so it no longer shows a
        // remaining time.
        a.profilePrefs().edit().putBoolean("episodeDone:" + id, true).remove("resume:" + id).apply();
        // On the home screen the shelves are rebuilt to show the change, and elsewhere only a
        // message confirms it.
        if (a.screen.equals("home")) a.home();
        else a.message("Marqué comme vu pour ce profil.");
    }

    /**
     * Reads at most 10 saved queries, newest first. Malformed JSON yields the entries read before
     * the error, or an empty list.
     */
    static ArrayList<String> searches(MainActivity a) {
        ArrayList<String> out = new ArrayList<>();
        try {
            JSONArray parsed = new JSONArray(a.profilePrefs().getString("searchHistory", "[]"));
            for (int i = 0; i < parsed.length() && i < 10; i++) out.add(parsed.getString(i));
        } catch (Exception ignored) {}
        return out;
    }

    /**
     * Blank input is ignored and long queries are cut to 120 characters. An exact repeat moves to
     * the front instead of being stored twice, and the list is capped at 10.
     */
    static void remember(MainActivity a, String value) {
        String query = value.trim();
        if (query.isEmpty()) return;
        if (query.length() > 120) query = query.substring(0, 120);
        ArrayList<String> list = searches(a);
        list.remove(query);
        list.add(0, query);
        while (list.size() > 10) list.remove(list.size() - 1);
        a.profilePrefs().edit().putString("searchHistory", new JSONArray(list).toString()).apply();
    }

    static void history(MainActivity a, EditText field) {
        ArrayList<String> list = searches(a);
        new AlertDialog.Builder(a)
                .setTitle("Recherches récentes · " + a.profiles.name())
                .setItems(list.toArray(new String[0]), (dialog, index) -> {
                    // The cursor is placed after the recalled text so the user can keep typing.
                    field.setText(list.get(index)); field.setSelection(field.length());
                    field.requestFocus();
                })
                .setNeutralButton("Effacer", (dialog, which) ->
                        a.profilePrefs().edit().remove("searchHistory").apply())
                .setNegativeButton("Fermer", null).show();
    }

    static void diagnostic(MainActivity a) {
        // Memory figures are divided by 1048576 to give whole megabytes, and used memory is the
        // runtime's total minus its free memory. The stored startup report is appended after a
        // blank line.
        String report = "SoothesIPTV " + StartupDiagnostic.version(a) +
                "\nAndroid API " + Build.VERSION.SDK_INT +
                "\nModèle : " + Build.MANUFACTURER + " " + Build.MODEL +
                "\nMémoire max : " + (Runtime.getRuntime().maxMemory() / 1_048_576L) + " Mo" +
                "\nMémoire utilisée : " +
                ((Runtime.getRuntime().totalMemory() -
                        Runtime.getRuntime().freeMemory()) / 1_048_576L) + " Mo" +
                "\nCatalogue : " + a.all.size() + " titres" +
                "\n" + Downloads.availableSpace() +
                "\nRapport sans identifiants, mots de passe ni URL.\n\n" +
                StartupDiagnostic.store(a).read();
        new AlertDialog.Builder(a).setTitle("Diagnostic · aperçu avant partage").setMessage(report)
                .setPositiveButton("Partager", (dialog, which) -> {
                    try {
                        a.startActivity(Intent.createChooser(new Intent(Intent.ACTION_SEND)
                                .setType("text/plain").putExtra(Intent.EXTRA_TEXT, report),
                                "Exporter le diagnostic"));
                    } catch (Exception ignored) { a.message("Aucune application de partage. Utilise Copier."); }
                })
                .setNeutralButton("Copier", (dialog, which) -> {
                    ((ClipboardManager) a.getSystemService(Context.CLIPBOARD_SERVICE))
                            .setPrimaryClip(ClipData.newPlainText("Diagnostic SoothesIPTV", report));
                    Toast.makeText(a, "Diagnostic copié", Toast.LENGTH_SHORT).show();
                })
                .setNegativeButton("Fermer", null).show();
    }
}
