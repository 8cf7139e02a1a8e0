/*
 * Keeps a per-profile download queue as a JSON array, encrypted with AES-GCM and stored in the
 * profile preferences under "queue49", with its length mirrored in "qCount". add appends new,
 * queueable selections; pump starts the head item once no transfer is active, and drops it only
 * after the transfer has been enqueued. Any failure in pump sets "qHold", which stops further
 * starts until the user resumes from menu. menu also clears the queue and toggles "autoClean49",
 * which ended checks before deleting a finished local episode. plans lists titles whose ids are in
 * the "plan49" set.
 */
package fr.meltator.tv;

import android.Manifest;
import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Base64;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;

import org.json.JSONArray;
import org.json.JSONObject;

final class DownloadQueue {

    // Stored as "base64(iv).base64(ciphertext)".
    static String seal(MainActivity a, String text) throws Exception {
        // No IV is passed on encrypt, so the cipher makes its own. getIV then returns it, and it
        // must be stored with the ciphertext for read to decrypt.
        Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
        c.init(Cipher.ENCRYPT_MODE, a.key());
        // The Base64 alphabet has no '.', so the dot always separates exactly the IV from the
        // ciphertext.
        return Base64.encodeToString(c.getIV(), Base64.NO_WRAP) + "." +
                Base64.encodeToString(c.doFinal(text.getBytes("UTF-8")), Base64.NO_WRAP);
    }

    static JSONArray read(MainActivity a) throws Exception {
        String value = a.profilePrefs().getString("queue49", "");
        // write stores "" for an empty queue, so this case never reaches the cipher.
        if (value.isEmpty()) return new JSONArray();
        // split takes a regex, and a bare "." would match every character; "[.]" matches only the
        // literal dot.
        String[] parts = value.split("[.]");
        Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
        // The 128-bit tag must match the one used at encryption. A changed key or altered data
        // makes doFinal throw, and each caller catches this.
        c.init(Cipher.DECRYPT_MODE, a.key(), new GCMParameterSpec(128, Base64.decode(parts[0], Base64.NO_WRAP)));
        return new JSONArray(new String(c.doFinal(Base64.decode(parts[1], Base64.NO_WRAP)), "UTF-8"));
    }

    static void write(MainActivity a, JSONArray q) throws Exception {
        // qCount lets pump and menu check the size without decrypting the queue.
        a.profilePrefs().edit().putString("queue49", q.length() == 0 ? "" : seal(a, q.toString())).putInt("qCount", q.length()).apply();
    }

    static void add(MainActivity a, List<MainActivity.Item> selected) {
        if (Family.child(a)) {
            a.message("Téléchargements réservés aux adultes.");
            return;
        }
        // Below API 29, writing to shared storage needs this permission. The selection is kept in
        // batch and nothing is queued on this call.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q &&
                a.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            a.batch = new ArrayList<>(selected);
            a.requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 72);
            return;
        }
        try {
            JSONArray q = read(a);
            HashSet<String> ids = new HashSet<>();
            // ids.add returns false for ids already queued and for repeats within the selection.
            // For example, a queue holding A and a selection A, B, B gives added = 1.
            for (int i = 0; i < q.length(); i++) ids.add(q.getJSONObject(i).getString("id"));
            int added = 0;
            for (MainActivity.Item item : selected) {
                if (Rules.canQueue(item.url) && ids.add(item.id)) {
                    q.put(new JSONObject().put("id", item.id).put("name", item.name).put("url", item.url));
                    added++;
                }
            }
            write(a, q);
            // Adding to the queue also lifts any hold, so pump may start the new items.
            a.profilePrefs().edit().putBoolean("qHold", false).apply();
            a.message(added + " ajouté(s) à la file sur " + selected.size() +
                    ". Les doublons en attente et les flux incompatibles sont ignorés. Garde l’application ouverte pour enchaîner les transferts.");
            a.downloads().refresh();
        } catch (Exception e) {
            a.message("File locale indisponible. Vérifie le stockage.");
        }
    }

    static void pump(MainActivity a, List<DownloadProgress.Entry> entries) {
        // Queue work waits until startup and loading are done and a catalogue exists. It is
        // skipped on the profile or login screens and for child profiles.
        if (!a.startupDone || a.loading || a.all.isEmpty() || a.screen.equals("profiles") || a.screen.equals("login") || Family.child(a))
            return;
        SharedPreferences prefs = a.profilePrefs();
        if (prefs.getInt("qCount", 0) == 0 || prefs.getBoolean("qHold", false)) return;
        // Only start the next queued item once no transfer is running.
        for (DownloadProgress.Entry entry : entries) {
            if (entry.active()) return;
        }
        try {
            JSONArray q = read(a);
            // If qCount and the stored queue disagree and the array is empty, this throws, and the
            // queue goes on hold.
            JSONObject item = q.getJSONObject(0);
            MainActivity.Item selected = new MainActivity.Item(item.getString("id"), item.getString("name"), item.getString("url"), "Films", "");
            // -1 marks "not enqueued". Only a non-negative batchId after Downloads.enqueue
            // counts as success.
            a.batchId = -1L;
            Downloads.enqueue(a, selected, true);
            if (a.batchId < 0) throw new Exception();
            // The head is removed only after a successful enqueue, so a failed item stays first
            // and is retried after the user resumes.
            q.remove(0);
            write(a, q);
        } catch (Exception e) {
            prefs.edit().putBoolean("qHold", true).apply();
            a.message("File suspendue. Vérifie l’espace libre et les autorisations.");
        }
    }

    static void menu(MainActivity a) {
        SharedPreferences prefs = a.profilePrefs();
        // Both flags are read when the dialog is built, and each toggle writes the inverse of that
        // captured value.
        boolean hold = prefs.getBoolean("qHold", false);
        boolean cleanUp = prefs.getBoolean("autoClean49", false);
        new AlertDialog.Builder(a)
                .setTitle("File • " + prefs.getInt("qCount", 0) + " en attente")
                .setItems(new String[]{hold ? "Reprendre la file" : "Suspendre après le transfert actuel", "Vider les demandes en attente",
                        "Supprimer les épisodes locaux terminés · " + (cleanUp ? "oui" : "non"), "Demandes synchronisées"}, (d, item) -> {
                    if (item == 0) prefs.edit().putBoolean("qHold", !hold).apply();
                    if (item == 1) new AlertDialog.Builder(a).setMessage("Retirer les demandes en attente de ce profil ?")
                            .setPositiveButton("Vider", (x, y) -> prefs.edit().remove("queue49").remove("qCount").apply())
                            .setNegativeButton("Retour", null).show();
                    if (item == 2) new AlertDialog.Builder(a)
                            .setMessage("La suppression concerne uniquement les épisodes de ce profil lus hors connexion jusqu’à la fin. Elle efface le fichier de cet appareil.")
                            .setPositiveButton(cleanUp ? "Désactiver" : "Activer", (x, y) -> prefs.edit().putBoolean("autoClean49", !cleanUp).apply())
                            .setNegativeButton("Retour", null).show();
                    if (item == 3) plans(a);
                }).show();
    }

    static void plans(MainActivity a) {
        ArrayList<MainActivity.Item> selected = new ArrayList<>();
        ArrayList<String> labels = new ArrayList<>();
        Set<String> ids = a.profilePrefs().getStringSet("plan49", Collections.emptySet());
        // Titles follow the order of a.all, not the order of the id set, and hidden titles are
        // left out.
        for (MainActivity.Item item : a.all) if (ids.contains(item.id) && a.options.visible(item)) {
            selected.add(item);
            labels.add(item.name);
        }
        if (selected.isEmpty()) {
            a.message("Sur une fiche, sélectionne « À télécharger » pour préparer une demande sur les appareils compatibles.");
            return;
        }
        new AlertDialog.Builder(a).setTitle("À télécharger • choisir un titre")
                .setItems(labels.toArray(new String[0]), (d, item) -> {
                    MainActivity.Item selectedItem = selected.get(item);
                    // An empty seriesId goes straight to the download confirmation; otherwise the
                    // item is opened with select.
                    if (selectedItem.seriesId.isEmpty()) Downloads.confirm(a, selectedItem);
                    else a.select(selectedItem);
                }).show();
    }

    static void ended(MainActivity a, MainActivity.Item item) {
        // "download:" is 9 characters long, so substring(9) turns "download:42" into "42".
        if (!item.id.startsWith("download:") || !a.profilePrefs().getBoolean("autoClean49", false)) return;
        String id = item.id.substring(9);
        if (!a.profilePrefs().getBoolean("localEpisode:" + id, false)) return;
        try {
            // A non-numeric id throws here and is silently ignored.
            long reference = Long.parseLong(id);
            if (Downloads.manager(a).remove(reference) > 0) {
                // The set is copied because a set returned by getStringSet must not be modified in
                // place. The registry and the episode flag change only when the remove call
                // reports more than zero.
                HashSet<String> ids = new HashSet<>(a.profiles.registry.getStringSet("downloads", Collections.emptySet()));
                ids.remove(id);
                a.profiles.registry.edit().putStringSet("downloads", ids).apply();
                a.profilePrefs().edit().remove("localEpisode:" + id).apply();
            }
        } catch (Exception ignored) {
        }
    }
}
