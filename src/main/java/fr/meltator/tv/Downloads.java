/*
 * Runs offline video downloads through the Android DownloadManager. It confirms and enqueues a
 * request, shows the downloads in a list dialog that updates live, and offers actions for each
 * download: play, open in another player, send by Wi-Fi, retry or delete. Each enqueued id is kept
 * as a string in the "downloads" set of the registry preferences, and remove takes it out again.
 * Progress comes from the DownloadProgress returned by a.downloads(), and the list dialog is one
 * of its listeners only while it is open. Family gates confirm and show.
 */
package fr.meltator.tv;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.Manifest;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.provider.Settings;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import fr.meltator.tv.MainActivity.Item;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

final class Downloads {
    /**
     * Casts the system download service. The result is null if the service is absent: enqueue
     * checks for this, and the other callers fall into their catch blocks.
     */
    static DownloadManager manager(MainActivity a) {
        return (DownloadManager) a.getSystemService(Context.DOWNLOAD_SERVICE);
    }

    /**
     * Does not enqueue directly. When Family.child is true it shows a refusal; otherwise, after
     * confirmation, it hands a one-item list to DownloadQueue.add.
     */
    static void confirm(MainActivity a, Item i) {
        if (Family.child(a)) {
            a.message("Téléchargements réservés aux adultes.");
            return;
        }
        new AlertDialog.Builder(a).setTitle("Télécharger : " + i.name)
                .setMessage("Enregistrer la vidéo dans Téléchargements / SoothesIPTV pour la lire hors connexion dans SoothesIPTV. "
                        + availableSpace() + " Un film peut occuper plusieurs Go. Le fournisseur doit proposer un fichier vidéo téléchargeable.")
                .setPositiveButton("Télécharger", (d, w) -> DownloadQueue.add(a, Collections.singletonList(i)))
                .setNegativeButton("Annuler", null).show();
    }

    /**
     * Single, non-batch download; retry uses this path.
     */
    static void start(MainActivity a, Item i) {
        enqueue(a, i, false);
    }

    /**
     * Before API 29, writing to the public Downloads folder needs WRITE_EXTERNAL_STORAGE. The item
     * is parked in a.pendingDownload under request code 71 for the permission result to resume.
     * When batch is true, the id is stored in batchId and the list refresh and confirmation
     * message are skipped.
     */
    static void enqueue(MainActivity a, Item i, boolean batch) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q
                && a.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            a.pendingDownload = i;
            a.requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 71);
            return;
        }
        try {
            Uri u = Uri.parse(i.url);
            String s = u.getScheme();
            // Only http and https reach DownloadManager; any other scheme throws into the generic
            // failure message at the end.
            if (!"https".equalsIgnoreCase(s) && !"http".equalsIgnoreCase(s)) throw new IllegalArgumentException();
            String path = u.getPath();
            // Takes the lower-cased text after the last dot of the URL path; the query string is
            // not part of the path. For example, /films/Movie.MKV gives "mkv" and is accepted,
            // /live/index.m3u8 gives "m3u8" and is refused, and a path with no dot gives "" and is
            // refused too.
            String ext = path == null || !path.contains(".") ? "" : path.substring(path.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT);
            List<String> video = Arrays.asList("mp4", "mkv", "avi", "mov", "m4v", "webm", "ts", "mpeg", "mpg");
            if (!video.contains(ext)) {
                a.message("Ce flux n’est pas un fichier vidéo directement téléchargeable (ex. MP4 ou MKV). Le téléchargement de playlists HLS/DASH n’est pas pris en charge.");
                return;
            }
            DownloadManager m = manager(a);
            if (m == null) throw new IllegalStateException();
            // Copies the stored set, because the set returned by getStringSet must not be modified
            // in place.
            Set<String> files = new HashSet<>(a.profiles.registry.getStringSet("downloads", Collections.emptySet()));
            // Replaces characters that file names forbid, and control characters, with
            // underscores, then cuts the result to 100 characters. The millisecond suffix keeps
            // two downloads of the same title apart: "Ep 1: Pilot" becomes "Ep 1_
            // Pilot-<millis>.mp4".
            String safe = i.name.replaceAll("[\\\\/:*?\"<>|\\p{Cntrl}]", "_");
            if (safe.length() > 100) safe = safe.substring(0, 100);
            String file = safe + "-" + System.currentTimeMillis() + "." + ext;
            // The notification stays after completion, and the file lands in
            // Downloads/SoothesIPTV/ under the name built above.
            long id = m.enqueue(new DownloadManager.Request(u).setTitle(i.name).setDescription("SoothesIPTV · vidéo hors connexion")
                    .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
                    .setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, "SoothesIPTV/" + file)
                    .addRequestHeader("User-Agent", "Meltator-TV/0.1"));
            if (batch) a.batchId = id;
            // Flags episode items, whose id starts with "ep:", in the profile preferences under
            // localEpisode:<download id>.
            if (i.id.startsWith("ep:")) a.profilePrefs().edit().putBoolean("localEpisode:" + id, true).apply();
            a.downloads().notice.started(id);
            // The id is added to the registry set only after enqueue succeeds, so a failed request
            // leaves the set unchanged.
            files.add(String.valueOf(id));
            a.profiles.registry.edit().putStringSet("downloads", files).apply();
            // Runs for batch and single downloads alike, before the batch early return.
            DownloadBadge.start(a);
            if (batch) return;
            a.downloads().refresh();
            a.message("Téléchargement lancé. Suivi et lecture dans Mes téléchargements, accessible dès le lancement. Le fichier restera dans Téléchargements / SoothesIPTV.");
        } catch (Exception e) {
            a.message("Impossible de lancer le téléchargement. Vérifie l’accès au stockage et la présence du gestionnaire de téléchargements sur cet appareil.");
        }
    }

    /**
     * When Family reports a lock, the list opens only through the Family.ask callback.
     */
    static void show(MainActivity a) {
        if (Family.locked(a)) {
            Family.ask(a, () -> unlocked(a));
            return;
        }
        unlocked(a);
    }

    /**
     * Builds the list dialog around a refresh runnable. The runnable rebuilds the rows only when
     * the ordered id list changes or nothing is shown yet; otherwise it updates texts and bars in
     * place. titles and bars line up by index with downloads.entries.
     */
    static void unlocked(MainActivity a) {
        DownloadProgress downloads = a.downloads();
        LinearLayout content = new LinearLayout(a);
        content.setOrientation(LinearLayout.VERTICAL);
        ScrollView scroll = new ScrollView(a);
        scroll.setFillViewport(true);
        scroll.addView(content);
        AlertDialog dialog = new AlertDialog.Builder(a).setTitle("Mes téléchargements")
                .setNeutralButton("File et options", (d, w) -> DownloadQueue.menu(a)).setView(scroll).setNegativeButton("Fermer", null).create();
        List<Long> boundIds = new ArrayList<>();
        List<TextView> titles = new ArrayList<>();
        List<ProgressBar> bars = new ArrayList<>();
        Runnable refresh = () -> {
            List<Long> ids = new ArrayList<>();
            for (DownloadProgress.Entry e : downloads.entries) ids.add(e.id);
            // If the entries go from ids [5, 7] to [7], the rows are rebuilt. If they stay [5, 7],
            // only the texts and bars change. The zero-child test covers the first run.
            if (!ids.equals(boundIds) || content.getChildCount() == 0) {
                boundIds.clear(); boundIds.addAll(ids); titles.clear(); bars.clear();
                content.removeAllViews();
                // With no entries, shows downloads.error if it is set, otherwise a hint on how to
                // start a download.
                if (ids.isEmpty()) {
                    content.addView(a.text(downloads.error.isEmpty()
                            ? "Aucun téléchargement. Ouvre la fiche d’un film ou d’un épisode, puis Télécharger."
                            : downloads.error, 15, a.WHITE));
                }
                for (DownloadProgress.Entry e : downloads.entries) {
                    LinearLayout row = new LinearLayout(a);
                    row.setOrientation(LinearLayout.VERTICAL);
                    row.setPadding(a.dp(12), a.dp(8), a.dp(12), a.dp(8));
                    row.setFocusable(true); row.setClickable(true); row.setBackground(a.bg(a.PANEL));
                    TextView title = a.text("", 15, a.WHITE);
                    row.addView(title, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
                    titles.add(title);
                    ProgressBar bar = new ProgressBar(a, null, android.R.attr.progressBarStyleHorizontal); bar.setMax(100);
                    row.addView(bar, new LinearLayout.LayoutParams(MATCH_PARENT, a.dp(8)));
                    bars.add(bar);
                    // Focus swaps the row background between RED and PANEL for remote-control
                    // navigation.
                    row.setOnFocusChangeListener((v, f) -> row.setBackground(a.bg(f ? a.RED : a.PANEL)));
                    // Dismissing first also fires the dismiss listener, which unregisters refresh
                    // before the action dialog opens.
                    row.setOnClickListener(v -> { dialog.dismiss(); actions(a, e.id); });
                    LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT); p.setMargins(a.dp(8), a.dp(3), a.dp(8), a.dp(3));
                    content.addView(row, p);
                }
            }
            for (int i = 0; i < downloads.entries.size(); i++) {
                DownloadProgress.Entry e = downloads.entries.get(i);
                // Index i is valid here because the branch above rebuilds titles and bars whenever
                // the entry ids differ from boundIds.
                titles.get(i).setText(e.title + "\n" + e.status()); DownloadProgress.bind(bars.get(i), e, a.ACCENT);
            }
        };
        // Retirer l'écouteur de progression à la fermeture de la boîte
        dialog.setOnDismissListener(dlg -> downloads.listeners.remove(refresh));
        // Shown before the height is set, because the scroll view has layout parameters only once
        // the dialog has added it.
        dialog.show();
        // Hauteur fixe de la liste
        scroll.getLayoutParams().height = a.dp(280); scroll.requestLayout();
        // Registers the listener, then draws the current entries at once, before asking
        // DownloadProgress to update.
        downloads.listeners.add(refresh); refresh.run(); downloads.refresh();
    }

    /**
     * Formats free bytes on primary external storage with DownloadProgress.size as a sentence for
     * confirm and failureDetails; any error gives the fallback sentence.
     */
    static String availableSpace() {
        try {
            StatFs stats = new StatFs(Environment.getExternalStorageDirectory().getAbsolutePath());
            return "Espace disponible : " + DownloadProgress.size(stats.getAvailableBytes()) + ".";
        } catch (Exception e) { return "Espace disponible non accessible."; }
    }

    /**
     * Some devices have no storage settings screen; the message then tells the user where to free
     * space.
     */
    static void storage(MainActivity a) {
        try {
            a.startActivity(new Intent(Settings.ACTION_INTERNAL_STORAGE_SETTINGS));
        } catch (Exception e) {
            a.message("Ouvre les paramètres de la Fire TV pour libérer du stockage. N’efface pas les données de SoothesIPTV : elles contiennent tes profils et réglages.");
        }
    }

    /**
     * Reads the URI and title back from the DownloadManager row and starts a fresh non-batch
     * download with id "retry:<id>". Because that id lacks the "ep:" prefix, a retried episode is
     * not flagged as localEpisode. The old row and file stay.
     */
    static void retry(MainActivity a, long id) {
        try (Cursor c = manager(a).query(new DownloadManager.Query().setFilterById(id))) {
            if (c == null || !c.moveToFirst()) { a.message("Téléchargement introuvable."); return; }
            String url = c.getString(c.getColumnIndexOrThrow(DownloadManager.COLUMN_URI));
            String title = c.getString(c.getColumnIndexOrThrow(DownloadManager.COLUMN_TITLE));
            new AlertDialog.Builder(a).setTitle("Relancer le téléchargement ?")
                    .setMessage("Le nouveau transfert repartira du début. Le fichier précédent ne sera pas supprimé automatiquement.")
                    .setPositiveButton("Relancer", (d, w) -> start(a, new Item("retry:" + id, title, url, "Films", "Téléchargements")))
                    .setNegativeButton("Annuler", null).show();
        } catch (Exception e) { a.message("Relance indisponible : ouvre la fiche du titre."); }
    }

    /**
     * Turns the DownloadManager reason code into text through DownloadProgress.failure. Only
     * ERROR_INSUFFICIENT_SPACE adds the free-space line and a Stockage button.
     */
    static void failureDetails(MainActivity a, long id, int reason) {
        String message = DownloadProgress.failure(reason);
        if (reason == DownloadManager.ERROR_INSUFFICIENT_SPACE) {
            message += "\n\n" + availableSpace() + "\nLibère de la place, puis relance le téléchargement depuis la fiche du film ou de l’épisode. Le fichier complet peut occuper plusieurs Go. N’efface pas les données de SoothesIPTV.";
        } else {
            message += "\n\nTu peux relancer le téléchargement depuis la fiche du film ou de l’épisode.";
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(a)
                .setTitle("Téléchargement interrompu")
                .setMessage(message)
                .setPositiveButton("Relancer", (d, w) -> retry(a, id))
                .setNegativeButton("Supprimer ce téléchargement", (d, w) -> remove(a, id));
        if (reason == DownloadManager.ERROR_INSUFFICIENT_SPACE) {
            builder.setNeutralButton("Stockage", (d, w) -> storage(a));
        }
        builder.show();
    }

    /**
     * DownloadManager.remove cancels the transfer and deletes its file. The id then leaves the
     * registry set, and show reopens the list, which may ask for the Family unlock again.
     */
    static void remove(MainActivity a, long id) {
        new AlertDialog.Builder(a).setTitle("Supprimer ce téléchargement ?")
                .setMessage("Le transfert sera annulé et son fichier supprimé du stockage.")
                .setPositiveButton("Supprimer", (d, w) -> {
                    try {
                        manager(a).remove(id);
                        Set<String> files = new HashSet<>(a.profiles.registry.getStringSet("downloads", Collections.emptySet()));
                        files.remove(String.valueOf(id)); a.profiles.registry.edit().putStringSet("downloads", files).apply();
                        a.downloads().refresh(); show(a);
                    } catch (Exception e) { a.message("Suppression impossible."); }
                }).setNegativeButton("Conserver", null).show();
    }

    /**
     * getUriForDownloadedFile returns null until the download has succeeded. The title falls back
     * to a fixed label if the row cannot be read, and playerReturn is set after playLocal is
     * called.
     */
    static void playSaved(MainActivity a, long id) {
        try {
            DownloadManager m = manager(a);
            Uri uri = m.getUriForDownloadedFile(id);
            if (uri == null) { a.message("Le téléchargement n’est pas terminé ou le fichier n’est plus disponible."); return; }
            String title = "Vidéo téléchargée";
            try (Cursor c = m.query(new DownloadManager.Query().setFilterById(id))) {
                if (c != null && c.moveToFirst()) title = c.getString(c.getColumnIndexOrThrow(DownloadManager.COLUMN_TITLE));
            }
            a.playLocal(new Item("download:" + id, title, uri.toString(), "Films", "Mes téléchargements")); a.playerReturn = "downloads";
        } catch (Exception e) { a.message("Ce fichier local n’est plus accessible. Vérifie qu’il n’a pas été supprimé."); }
    }

    static void external(MainActivity a, long id) {
        try {
            DownloadManager m = manager(a);
            Uri uri = m.getUriForDownloadedFile(id);
            if (uri == null) { a.message("Le téléchargement n’est pas terminé."); return; }
            String mime = m.getMimeTypeForDownloadedFile(id);
            Intent intent = new Intent(Intent.ACTION_VIEW).setDataAndType(uri, mime != null && mime.startsWith("video/") ? mime : "video/*")
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            a.startActivity(Intent.createChooser(intent, "Lire avec"));
        } catch (Exception e) { a.message("Aucun lecteur externe compatible disponible. Tu peux choisir Lire dans SoothesIPTV."); }
    }

    /**
     * Sends only after three checks pass: the status is SUCCESSFUL, a URI exists, and the content
     * opens for reading. Any failure among them shows a message instead of calling
     * exchange.selected.
     */
    static void share(MainActivity a, long id) {
        try {
            DownloadManager m = manager(a);
            // Vérifier que le téléchargement est terminé avant d'envoyer le fichier
            boolean completed;
            try (Cursor c = m.query(new DownloadManager.Query().setFilterById(id))) {
                completed = c != null && c.moveToFirst()
                        && c.getInt(c.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS)) == DownloadManager.STATUS_SUCCESSFUL;
            }
            if (!completed) { a.message("Attends la fin du téléchargement avant de l’envoyer."); return; }
            Uri uri = m.getUriForDownloadedFile(id);
            if (uri == null) { a.message("Le fichier téléchargé n’est plus disponible."); return; }
            // Vérifier l’accessibilité réelle du fichier avant de l’envoyer
            try (InputStream stream = a.getContentResolver().openInputStream(uri)) {
                if (stream == null) throw new IOException();
            }
            a.exchange.selected(uri);
        } catch (Exception e) { a.message("Impossible d’ouvrir ce fichier pour le partage. Vérifie qu’il est toujours présent sur la Fire TV."); }
    }

    /**
     * A FAILED download goes to failureDetails. A missing row or any other status, including
     * running or paused, gets the menu, whose item index selects the action from 0 to 3. A query
     * error shows a message and stops.
     */
    static void actions(MainActivity a, long id) {
        try (Cursor c = manager(a).query(new DownloadManager.Query().setFilterById(id))) {
            if (c != null && c.moveToFirst() && c.getInt(c.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS)) == DownloadManager.STATUS_FAILED) {
                failureDetails(a, id, c.getInt(c.getColumnIndexOrThrow(DownloadManager.COLUMN_REASON)));
                return;
            }
        } catch (Exception ignored) { a.message("Gestionnaire de téléchargements indisponible."); return; }
        new AlertDialog.Builder(a).setTitle("Vidéo téléchargée")
                .setItems(new String[]{"Lire dans SoothesIPTV", "Ouvrir avec un autre lecteur", "Envoyer par Wi-Fi", "Annuler / supprimer le fichier"}, (d, i) -> {
                    if (i == 0) playSaved(a, id); else if (i == 1) external(a, id); else if (i == 2) share(a, id); else remove(a, id);
                }).setNegativeButton("Fermer", null).show();
    }
}
