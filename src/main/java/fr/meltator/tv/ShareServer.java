/*
 * Runs a small local HTTP service through which another device can download one shared file and
 * upload files into an inbox directory. The constructor prepares the inbox, draws a random path
 * token, binds an ephemeral port and starts a daemon thread that accepts connections. Each
 * accepted socket is tracked in a shared set and handed to a three-thread pool running serve,
 * while sockets arriving when three are already tracked are closed at once. serve reads the
 * request line and headers, rejects any request whose Host or path prefix does not match, then
 * returns the page, streams the download or stores the upload. close sets the shared closed flag,
 * closes the listening socket and the tracked connections, and stops the pool.
 */
package fr.meltator.tv;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.EOFException;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** Petit serveur HTTP local protégé par un jeton secret, limité à trois connexions simultanées. */
final class ShareServer implements Closeable, AutoCloseable {
    /**
     * Supplies the file offered for download: name() gives the suggested file name and open()
     * gives a fresh stream for each request.
     */
    interface Shared { String name(); InputStream open() throws IOException; }

    final ServerSocket server;
    final File inbox;
    final Shared shared;
    final String token;
    /**
     * Sockets currently being served; serve removes its socket when it ends, and close closes
     * whatever is still registered.
     */
    final Set<Socket> connections = Collections.synchronizedSet(new HashSet<>());
    final ExecutorService workers = Executors.newFixedThreadPool(3);
    volatile boolean closed;

    ShareServer(InetAddress address, File inbox, Shared shared) throws IOException {
        this.inbox = inbox;
        this.shared = shared;
        if (!inbox.isDirectory() && !inbox.mkdirs()) throw new IOException("Dossier indisponible");
        byte[] raw = new byte[18];
        new SecureRandom().nextBytes(raw);
        StringBuilder builder = new StringBuilder();
        String alphabet = "23456789abcdefghjkmnpqrstuvwxyz";
        // Each random byte is mapped to an index in the 31-character alphabet, so a byte of 0xFF
        // gives 255 % 31 = 7, which is '9'; the token is always 18 characters long.
        for (byte value : raw) builder.append(alphabet.charAt((value & 255) % alphabet.length()));
        token = builder.toString();
        // Port 0 asks the system for a free port, with a backlog of 4, bound only to the given
        // address.
        server = new ServerSocket(0, 4, address);
        Thread thread = new Thread(() -> {
            while (!closed) try {
                Socket socket = server.accept();
                socket.setSoTimeout(30_000);
                if (connections.size() >= 3) socket.close();
                else { connections.add(socket); workers.execute(() -> serve(socket)); }
            } catch (Exception ignored) { if (!closed) close(); }
        }, "soothes-file-share");
        thread.setDaemon(true);
        thread.start();
    }

    String url() {
        return "http://" + server.getInetAddress().getHostAddress() + ":" + server.getLocalPort() + "/" + token + "/";
    }

    static String safe(String value) {
        String clean = value.replaceAll("[^\\p{L}\\p{N} _.()\\-]", "_").trim();
        // Only the last dot counts, and leading dots are stripped first; for example
        // "..rapport.final.mkv" keeps ".mkv" because 17 - 13 = 4 is within 12, and the base
        // becomes "rapport.final".
        String extension = ""; String withoutLeadingDot = clean.replaceFirst("^\\.+", ""); int dot = withoutLeadingDot.lastIndexOf('.');
        if (dot > 0 && withoutLeadingDot.length() - dot <= 12) extension = withoutLeadingDot.substring(dot);
        String base = withoutLeadingDot.substring(0, withoutLeadingDot.length() - extension.length());
        // Whole code points are removed from the end of the base until the name has at most 100
        // chars and 230 UTF-8 bytes; since the extension is at most 12 chars, the loop always
        // ends.
        while (base.length() + extension.length() > 100 || (base + extension).getBytes(StandardCharsets.UTF_8).length > 230)
            base = base.substring(0, base.offsetByCodePoints(base.length(), -1));
        String result = base + extension;
        // Names left empty by cleaning, such as "...", fall back to "Fichier".
        return result.isEmpty() ? "Fichier" : result;
    }

    static String line(InputStream input) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Reads one byte at a time, so no bytes after the newline are consumed; a line is limited
        // to 4096 bytes before the newline.
        for (int i = 0; i < 4096; i++) {
            int read = input.read();
            if (read < 0) throw new EOFException();
            if (read == '\n') return bytes.toString("ISO-8859-1");
            if (read != '\r') bytes.write(read);
        }
        throw new IOException("En-tête trop long");
    }

    static void reply(OutputStream output, int code, String type, String extra) throws IOException {
        // extra must end with its own CRLF when it is not empty; the final CRLF closes the header
        // block, and any status other than 200 is labelled "Error".
        output.write(("HTTP/1.1 " + code + " " + (code == 200 ? "OK" : "Error") + "\r\nContent-Type: " + type + "\r\nCache-Control: no-store\r\nX-Content-Type-Options: nosniff\r\nReferrer-Policy: no-referrer\r\nConnection: close\r\n" + extra + "\r\n").getBytes(StandardCharsets.US_ASCII));
    }

    void serve(Socket socket) {
        File partial = null;
        try (socket; InputStream input = new BufferedInputStream(socket.getInputStream());
             OutputStream output = new BufferedOutputStream(socket.getOutputStream())) {
            String[] request = line(input).split(" ");
            if (request.length != 3) return;
            Map<String, String> headers = new HashMap<>();
            int headerBytes = 0;
            for (String header; !(header = line(input)).isEmpty();) {
                // Counts header characters without line endings; once more than 16000 have been
                // read, the connection is dropped without a reply.
                headerBytes += header.length(); if (headerBytes > 16_000) return;
                int colon = header.indexOf(':');
                if (colon > 0) headers.put(header.substring(0, colon).toLowerCase(Locale.ROOT), header.substring(colon + 1).trim());
            }
            String prefix = "/" + token + "/";
            String expectedHost = server.getInetAddress().getHostAddress() + ":" + server.getLocalPort();
            // Host must match the bound address and port exactly, and the path must start with the
            // secret token, otherwise 404.
            if (!expectedHost.equals(headers.get("host")) || !request[1].startsWith(prefix)) { reply(output, 404, "text/plain", ""); return; }
            String route = request[1].substring(prefix.length());
            if (request[0].equals("GET") && route.isEmpty()) {
                // Allows the page's inline script and style, and lets it send requests only to its
                // own origin.
                reply(output, 200, "text/html; charset=utf-8", "Content-Security-Policy: default-src 'none'; style-src 'unsafe-inline'; script-src 'unsafe-inline'; connect-src 'self'; base-uri 'none'; frame-ancestors 'none'\r\n");
                String page = "<!doctype html><html lang=fr><meta charset=utf-8><meta name=viewport content='width=device-width,initial-scale=1'><title>SoothesIPTV · Transfert</title><style>body{font:17px system-ui;background:#06110d;color:#e9fff1;max-width:34em;margin:9vh auto;padding:24px}h1{font-size:34px}button,a{display:inline-block;border:0;background:#54f797;color:#07160c;border-radius:12px;padding:14px 20px;font:inherit;margin:12px 8px 8px 0}input{max-width:100%}progress{width:100%;accent-color:#58ff91}</style>" +
                    "<h1>SoothesIPTV</h1><h2>Transfert Wi-Fi</h2>" +
                    (shared != null ? "<p>Récupérer le fichier de la Fire TV sur cet ordinateur ou téléphone :</p><a href=download>Télécharger le fichier partagé</a>" : "<p>Aucun fichier à récupérer n’a été sélectionné sur la Fire TV. Pour envoyer un film téléchargé, ouvre Mes téléchargements sur la TV, sélectionne le film puis Envoyer par Wi-Fi.</p>") +
                    "<p><label>Envoyer un fichier vers la Fire TV <input type=file id=f></label></p><button id=b>Envoyer</button><progress hidden id=p max=100></progress><p role=status id=m></p>" +
                    "<script>const b=document.getElementById('b'),f=document.getElementById('f'),p=document.getElementById('p'),m=document.getElementById('m');b.onclick=()=>{const file=f.files[0];if(!file){m.textContent='Choisis un fichier sur cet appareil avant de cliquer sur Envoyer.';return;}b.disabled=true;p.hidden=false;let x=new XMLHttpRequest();x.open('POST','upload');x.setRequestHeader('X-File-Name',encodeURIComponent(file.name));x.upload.onprogress=e=>{if(e.lengthComputable)p.value=100*e.loaded/e.total};x.onloadend=()=>{m.textContent=x.status==200?'Fichier reçu sur SoothesIPTV.':'Transfert interrompu ou espace insuffisant.';b.disabled=false};x.send(file)}</script></html>";
                output.write(page.getBytes(StandardCharsets.UTF_8));
            } else if (request[0].equals("GET") && route.equals("download") && shared != null) {
                try (InputStream file = shared.open()) {
                    // filename* carries the cleaned name percent-encoded in UTF-8; URLEncoder
                    // writes spaces as "+", so they are turned into %20.
                    reply(output, 200, "application/octet-stream", "Content-Disposition: attachment; filename*=UTF-8''" + URLEncoder.encode(safe(shared.name()), "UTF-8").replace("+", "%20") + "\r\n");
                    byte[] buffer = new byte[65536]; for (int count; (count = file.read(buffer)) != -1;) output.write(buffer, 0, count);
                }
            } else if (request[0].equals("POST") && route.equals("upload")) {
                String origin = headers.get("origin"), encodedName = headers.get("x-file-name");
                // Sans nom de fichier ou avec une origine étrangère, l'envoi est refusé ; une origine absente est acceptée.
                if (encodedName == null || (origin != null && !origin.equals("http://" + expectedHost))) { reply(output, 403, "text/plain", ""); return; }
                // A missing header makes parseLong fail on null, which, like a malformed value,
                // yields 411.
                long length; try { length = Long.parseLong(headers.get("content-length")); } catch (Exception bad) { reply(output, 411, "text/plain", ""); return; }
                long availableForTransfer = inbox.getUsableSpace() - 32L * 1024 * 1024;
                // The upload must fit in the usable space minus a 32 MiB reserve, and a negative
                // reserve is treated as zero.
                if (length < 0 || length > Math.max(0L, availableForTransfer)) { reply(output, 413, "text/plain", ""); return; }
                String name = safe(URLDecoder.decode(encodedName, "UTF-8"));
                // Data is written to a temporary ".part" file first, so a half-received upload
                // never appears under its final name.
                partial = File.createTempFile(".reception-", ".part", inbox);
                try (OutputStream disk = new BufferedOutputStream(new FileOutputStream(partial))) {
                    byte[] buffer = new byte[65536]; long remaining = length;
                    // Each read asks for at most the remaining byte count, and the copy aborts if
                    // free space drops below 16 MiB.
                    while (remaining > 0) { int count = input.read(buffer, 0, (int) Math.min(buffer.length, remaining)); if (count < 0) throw new EOFException(); if (inbox.getUsableSpace() < 16L * 1024 * 1024) throw new IOException(); disk.write(buffer, 0, count); remaining -= count; }
                }
                // Serializes the collision check and rename across workers, and refuses to add a
                // file after close has started.
                synchronized (this) {
                    if (closed) return;
                    // Existing names get a numeric prefix: if "film.mkv" exists, "2-film.mkv" is
                    // tried, then "3-film.mkv".
                    File target = new File(inbox, name); int number = 2; while (target.exists()) target = new File(inbox, number++ + "-" + name);
                    if (!partial.renameTo(target)) throw new IOException();
                }
                reply(output, 200, "text/plain", "");
            } else reply(output, 404, "text/plain", "");
        } catch (Exception ignored) {
        } finally {
            connections.remove(socket);
            // Removes leftover partial data after an error or early return; after a successful
            // rename the temporary path no longer exists.
            if (partial != null) partial.delete();
        }
    }

    @Override public void close() {
        closed = true;
        try { server.close(); } catch (IOException ignored) { /* Fermeture sans retour utile. */ }
        // Iterating a synchronized set requires holding its lock.
        synchronized (connections) { for (Socket socket : connections) try { socket.close(); } catch (IOException ignored) {} }
        // Interrupts workers that are still running.
        workers.shutdownNow();
    }
}
