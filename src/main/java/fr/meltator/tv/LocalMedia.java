package fr.meltator.tv;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/** Minimal loopback media bridge with Range forwarding and HLS playlist rewriting. */
final class LocalMedia implements Closeable {
    /**
     * Turns an absolute URL into the text written back into a playlist; serve passes register, so
     * every referenced URI gets its own local path.
     */
    interface Mapper { String map(String absolute); }
    /**
     * Every key in paths starts with this random per-instance segment, so only paths handed out by
     * register resolve.
     */
    final String secret = UUID.randomUUID().toString();
    /**
     * Local path key to remote URL, written by register and read concurrently by pool threads.
     */
    final Map<String, String> paths = new ConcurrentHashMap<>();
    final Set<Socket> sockets = Collections.newSetFromMap(new ConcurrentHashMap<>());
    final Set<Call> calls = Collections.newSetFromMap(new ConcurrentHashMap<>());
    final ExecutorService workers = Executors.newFixedThreadPool(5);
    /**
     * sequence is only changed inside synchronized register; closed is volatile so the accept loop
     * and copy loops see a close from another thread.
     */
    final OkHttpClient client; ServerSocket server; volatile boolean closed; int sequence;
    LocalMedia(AppNetwork network) { client = network.client; }

    String start(String target) throws IOException {
        server = new ServerSocket(0, 12, InetAddress.getByName("127.0.0.1"));
        // Each socket is recorded before its worker starts so close can reach it, and the
        // 15-second timeout applies to every blocking read; an accept failure while still open
        // shuts the whole bridge down.
        Thread loop = new Thread(() -> { while (!closed) { try { Socket socket = server.accept(); socket.setSoTimeout(15_000); sockets.add(socket); workers.execute(() -> serve(socket)); } catch (Exception ignored) { if (!closed) close(); } } }, "soothes-local-media");
        loop.setDaemon(true); loop.start(); return register(target);
    }

    /**
     * Keys are numbered from 1, and the map is capped at 16,000 entries: on the 16,001st
     * registration sequence is 16,001, so key 16,001 − 16,000 = 1 is dropped.
     */
    synchronized String register(String target) {
        String key = "/" + secret + "/" + (++sequence);
        paths.put(key, target);
        if (paths.size() > 16_000) paths.remove("/" + secret + "/" + (sequence - 16_000));
        return "http://127.0.0.1:" + server.getLocalPort() + key;
    }

    void serve(Socket socket) {
        try (socket) {
            BufferedReader reader = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.ISO_8859_1));
            // ISO-8859-1 maps each byte to one char; request lines over 4096 chars are dropped
            // without a reply.
            String request = reader.readLine(); if (request == null || request.length() > 4096) return;
            String[] parts = request.split(" "); if (parts.length < 2) return;
            String method = parts[0], target = paths.get(parts[1]); OutputStream output = socket.getOutputStream();
            // The path must equal a key exactly, so any query string yields 404, as does any
            // method other than GET or HEAD.
            if (target == null || !method.equals("GET") && !method.equals("HEAD")) { headers(output, 404, "text/plain", 0, null); return; }
            // Header lines summing over 16,000 chars end the exchange silently; only the last
            // Range header is kept.
            String range = null; int headerBytes = 0; for (String line; (line = reader.readLine()) != null && !line.isEmpty(); ) { headerBytes += line.length(); if (headerBytes > 16_000) return; if (line.toLowerCase(Locale.ROOT).startsWith("range:")) range = line.substring(6).trim(); }
            Request.Builder builder = new Request.Builder().url(target).header("User-Agent", "Meltator-TV/0.1");
            if (range != null) builder.header("Range", range); if (method.equals("HEAD")) builder.head();
            Call call = client.newCall(builder.build());
            // Checking closed and adding the call under the same lock as close's snapshot means
            // each call is either refused here or cancelled by close.
            synchronized (this) { if (closed) return; calls.add(call); }
            try (Response response = call.execute()) {
                // mark and reset let the first 32 bytes be sniffed and then replayed to the copy
                // below.
                String type = response.header("Content-Type", "application/octet-stream"); BufferedInputStream source = new BufferedInputStream(response.body().byteStream()); source.mark(64); byte[] preview = new byte[32]; int read = source.read(preview); source.reset();
                boolean playlist = type.toLowerCase(Locale.ROOT).contains("mpegurl") || read > 0 && new String(preview, 0, read, StandardCharsets.UTF_8).trim().startsWith("#EXTM3U");
                if (playlist && response.isSuccessful() && !method.equals("HEAD")) {
                    ByteArrayOutputStream bytes = new ByteArrayOutputStream(); byte[] buffer = new byte[8192];
                    // Playlists are buffered whole up to 8 MiB; a larger one throws before any
                    // header is written, so the client gets no response.
                    for (int count; (count = source.read(buffer)) != -1; ) { if (bytes.size() + count > 8_388_608) throw new IOException(); bytes.write(buffer, 0, count); }
                    // Relative URIs resolve against the URL of the request that produced the
                    // response, which after OkHttp redirects is the final one.
                    byte[] body = rewrite(bytes.toString("UTF-8"), response.request().url().toString(), this::register).getBytes(StandardCharsets.UTF_8);
                    headers(output, response.code(), "application/vnd.apple.mpegurl", body.length, null); output.write(body);
                } else {
                    // Status, type, length and Content-Range pass through unchanged so partial
                    // content keeps working; an unknown length (-1) omits Content-Length.
                    headers(output, response.code(), type, response.body().contentLength(), response.header("Content-Range")); if (!method.equals("HEAD")) { byte[] buffer = new byte[32768]; for (int count; !closed && (count = source.read(buffer)) != -1; ) output.write(buffer, 0, count); }
                }
                output.flush();
            } finally { calls.remove(call); }
        } catch (Exception ignored) { } finally { sockets.remove(socket); }
    }

    static String rewrite(String text, String base, Mapper mapper) throws IOException {
        StringBuilder output = new StringBuilder(); Pattern uri = Pattern.compile("URI=\"([^\"]+)\"");
        for (String line : text.split("\\r?\\n")) { String trimmed = line.trim(); if (trimmed.isEmpty()) { output.append('\n'); continue; }
            // quoteReplacement keeps any $ or \ in the mapped URL from being read as group
            // references.
            String result; if (trimmed.startsWith("#")) { Matcher matcher = uri.matcher(line); StringBuffer sb = new StringBuffer(); while (matcher.find()) matcher.appendReplacement(sb, Matcher.quoteReplacement("URI=\"" + mapper.map(resolve(base, matcher.group(1))) + "\"")); matcher.appendTail(sb); result = sb.toString(); } else result = mapper.map(resolve(base, trimmed));
            output.append(result).append('\n'); }
        return output.toString();
    }
    /**
     * A result that is neither http nor https throws, aborting the whole rewrite.
     */
    static String resolve(String base, String reference) throws IOException { URL resolved = new URL(new URL(base), reference); if (!resolved.getProtocol().equals("http") && !resolved.getProtocol().equals("https")) throw new IOException(); return resolved.toString(); }
    /**
     * CR and LF are stripped from upstream values so they cannot split header lines; a negative
     * length omits Content-Length.
     */
    void headers(OutputStream output, int code, String type, long length, String range) throws IOException { output.write(("HTTP/1.1 " + code + " Media\r\nConnection: close\r\nContent-Type: " + type.replaceAll("[\\r\\n]", "") + "\r\n" + (length >= 0 ? "Content-Length: " + length + "\r\n" : "") + (range != null ? "Content-Range: " + range.replaceAll("[\\r\\n]", "") + "\r\n" : "") + "\r\n").getBytes(StandardCharsets.ISO_8859_1)); }
    /**
     * Repeated calls return at once; the calls snapshot is taken under the lock that serve uses
     * when adding calls.
     */
    @Override public void close() { Call[] active; synchronized (this) { if (closed) return; closed = true; active = calls.toArray(new Call[0]); }
        // Closing the server first ends the accept loop, then calls are cancelled, sockets closed,
        // workers interrupted and paths cleared.
        NetworkCleanup.execute(() -> { try { if (server != null) server.close(); } catch (IOException ignored) { } for (Call call : active) call.cancel(); for (Socket socket : sockets) { try { socket.close(); } catch (IOException ignored) { } } workers.shutdownNow(); paths.clear(); }); }
}
