/*
 * Drives the Wi-Fi transfer dialogs: receiving files from a browser into the "Recus" folder,
 * offering one file for download, browsing received files and recordings, and exporting a file
 * through the system document picker. start opens a ShareServer on the device's first non-loopback
 * IPv4 Wi-Fi or Ethernet address and shows its URL in a dialog; dismissing that dialog stops the
 * server. start closes any previous dialog and server first, so one session is open at a time.
 * selected and exported handle the picker results of requests 81 and 82; exported depends on
 * browse having set exportFile before request 82.
 */
package fr.meltator.tv;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.util.Arrays;

final class FileExchange {
    final MainActivity activity;
    /**
     * The running share server, or null; start replaces it, and close or dismissing the dialog
     * clears it.
     */
    ShareServer server;
    AlertDialog session;
    /**
     * The file chosen for export, kept across the document picker round trip and used once by
     * exported.
     */
    File exportFile;

    FileExchange(MainActivity activity) {
        this.activity = activity;
    }

    /**
     * Uses app-specific external storage when it is available, falls back to internal files, and
     * creates the named subfolder when missing.
     */
    static File folder(Context context, String name) {
        File base = context.getExternalFilesDir(null);
        if (base == null) base = context.getFilesDir();
        File result = new File(base, name);
        if (!result.isDirectory()) result.mkdirs();
        return result;
    }

    void menu() {
        new AlertDialog.Builder(activity)
                .setTitle("Transfert Wi-Fi")
                .setItems(new String[] {
                        "Recevoir depuis un téléphone",
                        "Envoyer un fichier de cet appareil",
                        "Fichiers reçus",
                        "Mes enregistrements",
                        "Envoyer un téléchargement"
                }, (dialog, which) -> {
                    // Indexes follow the label order; 0 opens a receive-only session by passing no
                    // download.
                    if (which == 0) start(null);
                    if (which == 1) pick();
                    if (which == 2) browse(folder(activity, "Recus"));
                    if (which == 3) browse(folder(activity, "Enregistrements"));
                    if (which == 4) Downloads.show(activity);
                })
                .setNegativeButton("Fermer", null)
                .show();
    }

    void pick() {
        try {
            // Request 81 asks for any openable document; if no picker can be started, the
            // recordings browser opens instead.
            activity.startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT)
                    .setType("*/*").addCategory(Intent.CATEGORY_OPENABLE), 81);
        } catch (Exception unavailable) {
            browse(folder(activity, "Enregistrements"));
        }
    }

    void selected(Uri uri) {
        String name = "Fichier";
        // Reads the display name shown on the download page; "Fichier" remains when the query
        // fails or returns no row.
        try (Cursor cursor = activity.getContentResolver().query(uri,
                new String[] {OpenableColumns.DISPLAY_NAME}, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) name = cursor.getString(0);
        } catch (Exception ignored) { }
        String label = name;
        // Each open call opens a new stream from the URI, and a null stream becomes an
        // IOException.
        start(new ShareServer.Shared() {
            public String name() { return label; }
            public InputStream open() throws IOException {
                InputStream input = activity.getContentResolver().openInputStream(uri);
                if (input == null) throw new IOException();
                return input;
            }
        });
    }

    void browse(File current) {
        // Hides dot files and ".part" files; the sort below puts the newest modification first.
        File[] entries = current.listFiles(file ->
                !file.getName().startsWith(".") && !file.getName().endsWith(".part"));
        if (entries == null || entries.length == 0) {
            activity.message("Ce dossier est vide.");
            return;
        }
        Arrays.sort(entries, (first, second) ->
                Long.compare(second.lastModified(), first.lastModified()));
        String[] labels = new String[entries.length];
        for (int i = 0; i < entries.length; i++) labels[i] = entries[i].getName();
        new AlertDialog.Builder(activity)
                .setTitle(current.getName())
                .setItems(labels, (dialog, which) -> {
                    File target = entries[which];
                    if (target.isDirectory()) {
                        browse(target);
                        return;
                    }
                    new AlertDialog.Builder(activity)
                            .setTitle(target.getName())
                            .setItems(new String[] {
                                    "Lire dans SoothesIPTV",
                                    "Envoyer par Wi-Fi",
                                    "Exporter dans un dossier"
                            }, (menu, action) -> {
                                // The item id comes from the hash of the absolute path, so the
                                // same file gets the same id, and the same resume keys, on every
                                // visit.
                                if (action == 0) activity.playLocal(new MainActivity.Item(
                                        "local:" + target.getAbsolutePath().hashCode(),
                                        target.getName(), Uri.fromFile(target).toString(),
                                        "Films", "Fichiers"));
                                if (action == 1) start(new ShareServer.Shared() {
                                    public String name() { return target.getName(); }
                                    public InputStream open() throws IOException {
                                        return new FileInputStream(target);
                                    }
                                });
                                if (action == 2) {
                                    // Remembers the file before launching request 82 so exported
                                    // knows what to copy.
                                    exportFile = target;
                                    try {
                                        activity.startActivityForResult(new Intent(
                                                Intent.ACTION_CREATE_DOCUMENT)
                                                .setType("application/octet-stream")
                                                .putExtra(Intent.EXTRA_TITLE, target.getName())
                                                .addCategory(Intent.CATEGORY_OPENABLE), 82);
                                    } catch (Exception unavailable) {
                                        activity.message("Le sélecteur de dossier est indisponible. "
                                                + "Utilise Envoyer par Wi-Fi.");
                                    }
                                }
                            })
                            .setNegativeButton("Retour", null)
                            .show();
                })
                .setNegativeButton("Fermer", null)
                .show();
    }

    void exported(Uri uri) {
        // exportFile is read and cleared first, so a repeated or stale picker result copies
        // nothing.
        File source = exportFile;
        exportFile = null;
        if (source == null) return;
        // Copies in 64 KiB chunks; the returned Runnable carries the success message, and an I/O
        // error ends the copy early.
        activity.task("Export du fichier…", () -> {
            try (InputStream input = new FileInputStream(source);
                 OutputStream output = activity.getContentResolver().openOutputStream(uri)) {
                if (output == null) throw new IOException();
                byte[] buffer = new byte[65536];
                int read;
                while ((read = input.read(buffer)) != -1) output.write(buffer, 0, read);
            }
            return () -> activity.message("Fichier exporté.");
        });
    }

    /**
     * Scans all networks, skipping any without capability or link data and any not on Wi-Fi or
     * Ethernet. It returns the first non-loopback IPv4 address found, or throws IOException, which
     * start turns into the connection message.
     */
    static InetAddress address(Context context) throws Exception {
        ConnectivityManager manager = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        for (Network network : manager.getAllNetworks()) {
            NetworkCapabilities capabilities = manager.getNetworkCapabilities(network);
            LinkProperties properties = manager.getLinkProperties(network);
            if (capabilities == null || properties == null) continue;
            if (!capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
                    && !capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)) continue;
            for (LinkAddress link : properties.getLinkAddresses()) {
                if (link.getAddress() instanceof Inet4Address
                        && !link.getAddress().isLoopbackAddress()) return link.getAddress();
            }
        }
        throw new IOException();
    }

    void start(ShareServer.Shared download) {
        // Stops any previous dialog and server before a new server is created.
        close();
        try {
            server = new ShareServer(address(activity), folder(activity, "Recus"), download);
            TextView address = activity.text((download == null
                    ? "Pour envoyer un fichier vers cet appareil"
                    : "Pour télécharger le fichier sur ton ordinateur ou téléphone")
                    + ", ouvre cette adresse dans un navigateur sur le même réseau Wi-Fi. "
                    + "Laisse cette fenêtre ouverte pendant le transfert.\n\n"
                    + server.url(), 18, activity.WHITE);
            address.setTextIsSelectable(true);
            session = new AlertDialog.Builder(activity)
                    .setTitle("Transfert Wi-Fi ouvert")
                    .setView(address)
                    .setNegativeButton("Fermer le partage", null)
                    .create();
            // Dismissing the dialog, by its button or through close, stops the server along with
            // it.
            session.setOnDismissListener(dialog -> {
                if (server != null) server.close();
                server = null;
            });
            session.show();
        } catch (Exception unavailable) {
            activity.message("Connecte l’appareil au réseau Wi-Fi ou Ethernet de la maison puis réessaie.");
        }
    }

    /**
     * Dismissing first lets the listener stop the server; the second check covers a server left
     * without a dialog.
     */
    void close() {
        if (session != null) {
            session.dismiss();
            session = null;
        }
        if (server != null) {
            server.close();
            server = null;
        }
    }
}
