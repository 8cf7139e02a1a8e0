/*
 * Records a live MPEG-TS or HLS stream into numbered chunk files in a private folder and replays
 * them over a loopback HTTP server, so playback can start behind the live edge. start opens the
 * server with its accept thread, then starts a capture thread that sniffs the first response: a
 * playlist goes to captureHls, anything else to captureTs. Both capture paths hand finished files
 * to append, which stores a Chunk, trims the oldest ones to the byte and time limits, and reports
 * ready once. playback maps a requested time to a chunk address, and serve streams that chunk and
 * every later one, waiting on the instance monitor for new ones. The chunk list, byte count and
 * flags are shared between threads under the instance lock, and close stops everything and has the
 * folder deleted.
 */
package fr.meltator.tv;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

class TimeShift implements Closeable {
  /**
   * With zero, append skips its window test, so the default constructor bounds the memory by disk
   * bytes alone.
   */
  static final long WINDOW_MS = 0L;

  /**
   * ready comes at most once, after the first chunk is stored; failed receives a user-facing
   * message.
   */
  interface Listener {
    void ready();
    void failed(String message);
  }

  /**
   * start is the chosen chunk's start in ms, which may be earlier than the time that was
   * requested.
   */
  static final class Playback {
    final String url;
    final long start;
    Playback(String url, long start) {
      this.url = url;
      this.start = start;
    }
  }

  /**
   * start and end are ms on the capture timeline; sequence numbers rise by one per stored chunk.
   */
  static final class Chunk {
    final File file;
    final long sequence;
    final long start;
    final long end;
    final long bytes;

    Chunk(File file, long sequence, long start, long end) {
      this.file = file;
      this.sequence = sequence;
      this.start = start;
      this.end = end;
      // Read at construction, which comes after the writer is closed, so the size is final and
      // feeds the byte budget.
      this.bytes = file.length();
    }
  }

  /**
   * id is the HLS media sequence number and duration is in ms from #EXTINF.
   */
  static final class Segment {
    final String url;
    final long id;
    final long duration;
    Segment(String url, long id, long duration) {
      this.url = url;
      this.id = id;
      this.duration = duration;
    }
  }

  /**
   * variant holds the first URI after #EXT-X-STREAM-INF, and target is the pause between playlist
   * reloads in ms.
   */
  static final class Playlist {
    final ArrayList<Segment> segments = new ArrayList<>();
    String variant;
    /**
     * Used as the reload pause when the playlist has no #EXT-X-TARGETDURATION.
     */
    long target = 2_000L;
    boolean ended;
  }

  /**
   * Converts the 90 kHz PCR of one PID into a millisecond count that only moves forward.
   */
  static final class PcrClock {
    int pid = -1;
    long last = -1L;
    long elapsed;

    /**
     * Returns ms since the first PCR seen, or -1 until one has been seen.
     */
    long accept(byte[] packet) {
      // Adaptation field control values 2 and 3 mean an adaptation field is present.
      int adaptation = (packet[3] >> 4) & 0x03;
      int current = ((packet[1] & 0x1f) << 8) | (packet[2] & 0xff);
      // Needs an adaptation field of at least 7 bytes with the PCR flag set, and only follows the
      // PID of the first PCR seen.
      if ((adaptation == 2 || adaptation == 3)
          && (packet[4] & 0xff) >= 7
          && (packet[5] & 0x10) != 0
          && (pid < 0 || pid == current)) {
        // Assembles the 33-bit PCR base from bytes 6 to 10; the 9-bit extension is ignored.
        long base = ((long) (packet[6] & 0xff) << 25)
            | ((long) (packet[7] & 0xff) << 17)
            | ((long) (packet[8] & 0xff) << 9)
            | ((long) (packet[9] & 0xff) << 1)
            | ((packet[10] & 0x80) >> 7);
        if (last >= 0) {
          // Modulo 2^33 absorbs wraparound: last = 2^33 - 90 and base = 0 give 90 ticks, 1 ms; a
          // backward step yields a distance near 2^33 and counts as a jump.
          long distance = (base - last + (1L << 33)) % (1L << 33);
          // Jumps of ten seconds or more only advance by one millisecond so the
          // position keeps increasing.
          elapsed += distance < 10L * 90_000L ? distance : 90L;
        }
        last = base;
        pid = current;
      }
      // 90 ticks per ms, so 180000 ticks give 2000 ms.
      return last < 0 ? -1L : elapsed / 90L;
    }
  }

  final OkHttpClient client;
  final File folder;
  final Listener listener;
  /**
   * Budget for the summed size of retained chunks; the constructor refuses less than 1 MiB.
   */
  final long maxBytes;
  /**
   * Largest span in ms from the earliest chunk start to the latest chunk end; 0 turns it off.
   */
  final long window;
  /**
   * Random path prefix that serve requires; any other path gets 404.
   */
  final String secret = UUID.randomUUID().toString();
  /**
   * At most two are served at once, matching the two reader threads; playback closes them all.
   */
  final Set<Socket> sockets = Collections.newSetFromMap(new ConcurrentHashMap<>());
  final ExecutorService readers = Executors.newFixedThreadPool(2);
  /**
   * Oldest first with rising sequence numbers; guarded by the instance lock, as is bytes.
   */
  final LinkedList<Chunk> chunks = new LinkedList<>();
  final PcrClock pcr = new PcrClock();
  long bytes;
  volatile boolean closed;
  /**
   * Set when trimming would drop pinned data: capture loops stop and append deletes any further
   * file.
   */
  volatile boolean halted;
  /**
   * Tells serve to give up on a missing chunk instead of waiting for it.
   */
  volatile boolean finished;
  volatile boolean announced;
  /**
   * -1 means no pin; otherwise a position in ms that trimming must not remove.
   */
  volatile long pinnedMs = -1L;
  volatile String problem = "";
  volatile Call pending;
  ServerSocket server;
  Thread acceptor;
  Thread producer;
  File part;
  OutputStream sink;
  long partStart;
  /**
   * Next chunk number; capture names its files with it because append assigns exactly that number.
   */
  long sequence;
  long clock;
  /**
   * Nanotime origin for the clock used while no PCR has been seen.
   */
  long wallStart;

  /**
   * Keeps a floor of a tenth of the free space clamped to 128–512 MiB, then allows 10–85 % of the
   * rest; with 1 GiB free and 70 %, the floor is 128 MiB and the budget about 627 MiB, and less
   * space than the floor gives 0.
   */
  static long diskBudget(File root, int percent) {
    long available = root.getUsableSpace();
    long floor = Math.max(128L * 1024 * 1024, Math.min(512L * 1024 * 1024, available / 10));
    int allowed = Math.max(10, Math.min(85, percent));
    return Math.max(0L, (available - floor) * allowed / 100L);
  }

  TimeShift(OkHttpClient client, File root, Listener listener) throws IOException {
    this(client, root, listener, diskBudget(root, 70), WINDOW_MS);
  }

  /**
   * The budget is checked before any folder is made; the UUID keeps instances apart and the prefix
   * lets clearStale find folders.
   */
  TimeShift(OkHttpClient client, File root, Listener listener, long maxBytes, long window)
      throws IOException {
    this.client = client;
    this.listener = listener;
    this.maxBytes = maxBytes;
    this.window = window;
    if (maxBytes < 1024L * 1024) {
      throw new IOException("Espace insuffisant pour la mémoire du direct.");
    }
    this.folder = new File(root, "live-memory-" + UUID.randomUUID());
    if (!folder.mkdirs()) {
      throw new IOException("Mémoire du direct indisponible.");
    }
  }

  /**
   * Call once after construction; playback and serve depend on the server and threads set here.
   */
  void start(String initialUrl) throws IOException {
    server = new ServerSocket(0, 4, InetAddress.getByName("127.0.0.1"));
    acceptor = new Thread(() -> {
      while (!closed) {
        Socket socket = null;
        try {
          socket = server.accept();
          socket.setSoTimeout(10_000);
          // A third connection is dropped while two are being served.
          if (sockets.size() >= 2) {
            socket.close();
            continue;
          }
          Socket accepted = socket;
          sockets.add(accepted);
          readers.execute(() -> serve(accepted));
        } catch (Exception e) {
          if (!closed) {
            fail("Lecture locale interrompue.");
          }
        }
      }
    }, "soothes-replay-server");
    acceptor.setDaemon(true);
    acceptor.start();

    producer = new Thread(() -> {
      try {
        String playlist = null;
        String baseUrl = initialUrl;
        try (Response response = fetch(initialUrl)) {
          BufferedInputStream input = new BufferedInputStream(response.body().byteStream(), 64 * 1024);
          // The mark lets the up to 512 sniffed bytes be replayed, so captureTs or readText still
          // sees the stream from its first byte.
          input.mark(1024);
          byte[] prefix = new byte[512];
          int count = readPacket(input, prefix);
          input.reset();
          // The bytes are decoded only to test for the #EXTM3U tag; surrounding whitespace is
          // trimmed first.
          String firstLine = count > 0 ? new String(prefix, 0, count, StandardCharsets.UTF_8).trim() : "";
          if (firstLine.startsWith("#EXTM3U")) {
            playlist = readText(input);
            // The final URL after redirects becomes the base for relative URIs in the playlist.
            baseUrl = response.request().url().toString();
          } else {
            captureTs(input);
          }
        }
        if (playlist != null && !closed) {
          captureHls(baseUrl, playlist);
        }
        // A stream that ended without storing any chunk is reported as unusable.
        if (!announced && !closed) {
          throw new IOException("Ce flux ne permet pas la mise en mémoire.");
        }
      } catch (Exception e) {
        if (!closed) {
          // Plain IOException messages here are this class's user-facing text; the HTTP client's
          // own errors and anything else get a generic one.
          fail(e.getClass() == IOException.class && e.getMessage() != null
              ? e.getMessage()
              : "Réception du direct interrompue.");
        }
      } finally {
        if (sink != null) {
          try {
            sink.close();
          } catch (IOException ignored) {
            // Closing the unfinished part is best effort.
          }
        }
        // Only an unfinished part is still referenced here, since finishPart clears part before
        // handing a file over.
        if (part != null) part.delete();
        // Waking waiters lets serve threads see finished and return.
        synchronized (TimeShift.this) {
          finished = true;
          TimeShift.this.notifyAll();
        }
        // When close ran while this thread was still capturing, the folder is erased here.
        if (closed) erase(folder);
      }
    }, "soothes-live-capture");
    producer.setDaemon(true);
    producer.start();
  }

  /**
   * The caller owns the returned response and must close it; non-2xx replies are closed and turned
   * into an IOException carrying the status.
   */
  Response fetch(String url) throws IOException {
    if (closed) throw new IOException("Lecture arrêtée.");
    Call call = client.newCall(new Request.Builder()
        .url(url)
        .header("User-Agent", "Meltator-TV/0.1")
        .build());
    // Stored before execute so close can cancel a blocking request.
    pending = call;
    // Covers a close that ran between the first check and storing pending.
    if (closed) call.cancel();
    Response response = call.execute();
    if (closed) {
      response.close();
      throw new IOException("Lecture arrêtée.");
    }
    if (!response.isSuccessful()) {
      int status = response.code();
      response.close();
      throw new IOException("HTTP " + status + " : réception indisponible.");
    }
    return response;
  }

  /**
   * Records the message and notifies the listener only while still open.
   */
  void fail(String message) {
    problem = message;
    if (!closed) listener.failed(message);
  }

  synchronized boolean available() {
    return !chunks.isEmpty();
  }

  /**
   * Both earliest and latest return 0 when nothing is stored.
   */
  synchronized long earliest() {
    return chunks.isEmpty() ? 0L : chunks.getFirst().start;
  }

  synchronized long latest() {
    return chunks.isEmpty() ? 0L : chunks.getLast().end;
  }

  synchronized long retained() {
    return Math.max(0L, latest() - earliest());
  }

  /**
   * Negative positions clamp to 0; append then refuses to trim chunks ending after it.
   */
  synchronized void pin(long ms) {
    pinnedMs = Math.max(0L, ms);
  }

  synchronized void unpin() {
    pinnedMs = -1L;
  }

  /**
   * Throws until the first chunk exists, so callers should wait for ready.
   */
  synchronized Playback playback(long requested) throws IOException {
    if (closed || chunks.isEmpty()) throw new IOException("La mémoire du direct se remplit.");
    // Close the current reader connections before handing out a new address.
    for (Socket socket : sockets) {
      try {
        socket.close();
      } catch (IOException ignored) {
      }
    }
    sockets.clear();
    // Wakes serve threads waiting on the monitor so they notice their sockets are closed.
    notifyAll();
    // Clamps the request into earliest .. latest − 1500: with chunks 0–60000, 70000 becomes 58500
    // and −5 becomes 0.
    long safeStart = Math.max(earliest(), Math.min(Math.max(earliest(), latest() - 1500L), requested));
    // Takes the last chunk starting at or before safeStart, so playback begins on a whole chunk.
    Chunk selected = chunks.getFirst();
    for (Chunk candidate : chunks) {
      if (candidate.start <= safeStart) selected = candidate;
      else break;
    }
    String url = "http://127.0.0.1:" + server.getLocalPort() + "/" + secret + "/"
        + selected.sequence + ".ts";
    return new Playback(url, selected.start);
  }

  /**
   * Takes ownership of file: it is stored or deleted here. Listener calls run after the lock is
   * released.
   */
  void append(File file, long startMs, long endMs) {
    boolean notifyReady = false;
    boolean notifyPaused = false;
    synchronized (this) {
      if (closed || halted) {
        file.delete();
        return;
      }
      // The end is kept at least 1 ms after the start so every chunk has a positive span.
      Chunk chunk = new Chunk(file, sequence++, startMs, Math.max(startMs + 1, endMs));
      chunks.add(chunk);
      bytes += chunk.bytes;
      // Always keeps at least one chunk; drops the oldest while over the byte budget or, if set,
      // the window.
      while (chunks.size() > 1 && (bytes > maxBytes || window > 0 && latest() - earliest() > window)) {
        Chunk oldest = chunks.getFirst();
        // With pin 30000, a chunk ending at 30000 may go but one ending at 32000 halts capture
        // instead; the chunk just added is kept even though it is over the budget.
        if (pinnedMs >= 0 && oldest.end > pinnedMs) {
          halted = true;
          finished = true;
          notifyPaused = true;
          problem = "Mémoire saturée : le passage en pause est conservé ; reprise du direct nécessaire pour réenregistrer.";
          break;
        }
        chunks.removeFirst();
        bytes -= oldest.bytes;
        oldest.file.delete();
      }
      if (!announced) {
        announced = true;
        notifyReady = true;
      }
      // Wakes serve threads waiting for the next sequence and the HLS reload wait.
      notifyAll();
    }
    if (notifyReady) {
      listener.ready();
    }
    if (notifyPaused) listener.failed(problem);
  }

  /**
   * Cuts 188-byte packets into parts of about 2 s of clock, or at most min(8 MiB, maxBytes / 2)
   * bytes, each handed to append.
   */
  void captureTs(InputStream input) throws IOException {
    wallStart = System.nanoTime();
    byte[] packet = new byte[188];
    int checkedPackets = 0;
    while (!closed && !halted) {
      int read = readPacket(input, packet);
      // 0 means the stream ended exactly on a packet boundary; a short packet or a missing 0x47
      // sync byte throws.
      if (read == 0) break;
      if (read != packet.length || packet[0] != 0x47) {
        throw new IOException("Format non compatible avec la mémoire du direct.");
      }
      long elapsed = pcr.accept(packet);
      // Before any PCR, wall time since start stands in as the clock.
      clock = elapsed >= 0 ? elapsed : (System.nanoTime() - wallStart) / 1_000_000L;

      // Each part starts with the latest PAT and PMTs so playback can begin at
      // any part.
      rememberTables(packet);
      // With partStart 4000 and clock 6010 the part closes, and this packet opens the next one at
      // 6010.
      if (sink != null
          && (clock - partStart >= 2_000L
          || part.length() >= Math.min(8L * 1024 * 1024, maxBytes / 2))) {
        finishPart(clock);
      }
      if (sink == null) {
        partStart = clock;
        part = new File(folder, "ts-" + sequence + ".ts");
        sink = new BufferedOutputStream(new FileOutputStream(part), 64 * 1024);
        // The new part begins with copies of the stored tables before this packet.
        if (pat != null) sink.write(pat);
        for (ByteArrayOutputStream table : pmts.values()) table.writeTo(sink);
      }
      sink.write(packet);
      checkedPackets++;
      // Free space is checked every 500 packets, about 94 KB.
      if (checkedPackets % 500 == 0
          && folder.getUsableSpace() < 8L * 1024 * 1024) {
        throw new IOException("Espace insuffisant : mémoire du direct arrêtée.");
      }
    }
    // The final part ends 40 ms after the last packet's clock.
    if (sink != null) finishPart(clock + 40L);
  }

  /**
   * Last PAT packet, last PMT packets per PID in insertion order, and the PMT PIDs listed by any
   * PAT.
   */
  byte[] pat;
  final LinkedHashMap<Integer, ByteArrayOutputStream> pmts = new LinkedHashMap<>();
  final Set<Integer> pmtPids = new HashSet<>();

  /**
   * Closing first makes the file length final for Chunk; clearing part and sink keeps start's
   * cleanup from deleting a handed-off file.
   */
  void finishPart(long endMs) throws IOException {
    sink.close();
    sink = null;
    File readyPart = part;
    part = null;
    append(readyPart, partStart, endMs);
  }

  /**
   * Returns bytes read, fewer than packet.length only when the stream ends; 0 means it ended at
   * once.
   */
  static int readPacket(InputStream input, byte[] packet) throws IOException {
    int offset = 0;
    while (offset < packet.length) {
      int read = input.read(packet, offset, packet.length - offset);
      if (read < 0) return offset;
      offset += read;
    }
    return offset;
  }

  void rememberTables(byte[] packet) {
    int pid = ((packet[1] & 0x1f) << 8) | (packet[2] & 0xff);
    boolean start = (packet[1] & 0x40) != 0;
    int adaptation = (packet[3] >> 4) & 0x03;
    // Control 0 is reserved and 2 means no payload.
    if (adaptation == 0 || adaptation == 2) return;
    // The payload follows the 4-byte header, plus the length byte and adaptation field when
    // control is 3.
    int payload = adaptation == 3 ? 5 + (packet[4] & 0xff) : 4;
    if (payload >= packet.length) return;
    if (pid == 0 && start) {
      pat = packet.clone();
      // Skips the pointer field; the section must begin with table id 0.
      int pointer = payload + 1 + (packet[payload] & 0xff);
      if (pointer + 8 >= packet.length || packet[pointer] != 0) return;
      int length = ((packet[pointer + 1] & 0x0f) << 8) | (packet[pointer + 2] & 0xff);
      // Stops before the 4-byte CRC; with section length 13, end is pointer + 12 and exactly one
      // 4-byte entry is read.
      int end = Math.min(packet.length, pointer + 3 + length - 4);
      for (int i = pointer + 8; i + 3 < end; i += 4) {
        int program = ((packet[i] & 0xff) << 8) | (packet[i + 1] & 0xff);
        // Program 0 carries the network PID, not a PMT, so it is skipped; PIDs are only ever
        // added.
        if (program != 0) pmtPids.add(((packet[i + 2] & 0x1f) << 8) | (packet[i + 3] & 0xff));
      }
    } else if (pmtPids.contains(pid)) {
      // A start packet begins a fresh copy of that PMT; later packets with the same PID extend it.
      if (start) pmts.put(pid, new ByteArrayOutputStream());
      ByteArrayOutputStream table = pmts.get(pid);
      // Caps each stored table so a malformed stream cannot grow it without bound.
      if (table != null && table.size() < 32 * packet.length) table.write(packet, 0, packet.length);
    }
  }

  /**
   * Rejects init maps, byte ranges, discontinuities, alternate renditions and encryption other
   * than NONE, which this capture cannot store.
   */
  static Playlist parse(String body, String base) throws IOException {
    Playlist playlist = new Playlist();
    long sequence = 0L;
    long pending = 0L;
    boolean variant = false;
    for (String original : body.split("\\r?\\n")) {
      String line = original.trim();
      try {
        // The colon in #EXT-X-MEDIA: keeps #EXT-X-MEDIA-SEQUENCE from matching.
        if (line.startsWith("#EXT-X-MAP:") || line.startsWith("#EXT-X-BYTERANGE:")
            || line.equals("#EXT-X-DISCONTINUITY") || line.startsWith("#EXT-X-MEDIA:")
            || line.startsWith("#EXT-X-KEY:") && !line.contains("METHOD=NONE")) {
          throw new IOException("Ce format HLS reste disponible en lecture directe, sans retour arrière.");
        }
        if (line.startsWith("#EXT-X-MEDIA-SEQUENCE:")) {
          sequence = Long.parseLong(line.substring(line.indexOf(':') + 1));
        } else if (line.startsWith("#EXT-X-TARGETDURATION:")) {
          // Half the target duration in ms, clamped to 1–10 s: a target of 6 gives a 3000 ms
          // reload pause.
          playlist.target = Math.max(1_000L,
              Math.min(10_000L, Long.parseLong(line.substring(line.indexOf(':') + 1)) * 500L));
        } else if (line.startsWith("#EXT-X-STREAM-INF:")) {
          variant = true;
        } else if (line.startsWith("#EXTINF:")) {
          // "#EXTINF:" is 8 characters; 4.5 becomes 4500 ms, and only (0, 60000] is accepted.
          pending = (long) (Double.parseDouble(line.substring(8).split(",")[0]) * 1_000D);
          if (pending <= 0 || pending > 60_000) throw new IOException("Durée HLS non prise en charge.");
        } else if (line.equals("#EXT-X-ENDLIST")) {
          playlist.ended = true;
        } else if (!line.isEmpty() && !line.startsWith("#")) {
          String target = LocalMedia.resolve(base, line);
          // A URI is a variant after #EXT-X-STREAM-INF, a segment after #EXTINF, and is ignored
          // otherwise; each segment takes the next sequence id.
          if (variant) {
            if (playlist.variant == null) playlist.variant = target;
            variant = false;
          } else if (pending > 0) {
            playlist.segments.add(new Segment(target, sequence, pending));
            pending = 0;
            sequence++;
          }
        }
      } catch (NumberFormatException e) {
        throw new IOException("Playlist HLS invalide.");
      }
    }
    return playlist;
  }

  String readText(InputStream input) throws IOException {
    ByteArrayOutputStream output = new ByteArrayOutputStream();
    byte[] buffer = new byte[8192];
    while (true) {
      int read = input.read(buffer);
      if (read == -1) return output.toString("UTF-8");
      // Playlists larger than 1 MiB are refused.
      if (output.size() + read > 1024 * 1024) throw new IOException("Playlist trop volumineuse.");
      output.write(buffer, 0, read);
    }
  }

  /**
   * Follows up to three nested variant playlists, joins three segments behind the live edge, then
   * downloads each new segment and reloads the playlist until it ends.
   */
  void captureHls(String baseUrl, String firstPlaylist) throws Exception {
    String body = firstPlaylist;
    String base = baseUrl;
    long next = -1L;
    long offset = 0L;
    int variants = 0;
    long lastRead = System.nanoTime();
    while (!closed && !halted) {
      Playlist playlist = parse(body, base);
      if (playlist.variant != null) {
        if (++variants > 3) throw new IOException("Playlist HLS imbriquée non prise en charge.");
        try (Response response = fetch(playlist.variant)) {
          base = response.request().url().toString();
          body = readText(response.body().byteStream());
        }
        continue;
      }
      if (playlist.segments.isEmpty()) throw new IOException("Aucun segment vidéo disponible.");
      // On the first media playlist with ids 100–105, capture starts at 103.
      if (next < 0) next = playlist.segments.get(Math.max(0, playlist.segments.size() - 3)).id;
      // Fails when the server has already dropped the next needed id, for example next 104 with a
      // list starting at 106.
      if (playlist.segments.get(0).id > next) {
        throw new IOException("Réception interrompue : segments manquants.");
      }
      for (Segment segment : playlist.segments) {
        if (closed || halted) return;
        if (segment.id < next) continue;
        // Ids must be consecutive; a hole inside the list stops capture.
        if (segment.id != next) throw new IOException("Ordre des segments interrompu.");
        File staged = new File(folder, "hls-" + sequence + ".ts");
        try (Response response = fetch(segment.url);
             InputStream input = response.body().byteStream();
             OutputStream output = new BufferedOutputStream(new FileOutputStream(staged))) {
          byte[] buffer = new byte[32 * 1024];
          long written = 0L;
          int read;
          while (!closed && (read = input.read(buffer)) != -1) {
            // Each segment must begin with the 0x47 sync byte of an MPEG-TS packet.
            if (written == 0 && (read < 1 || buffer[0] != 0x47)) {
              throw new IOException("Ce flux HLS ne contient pas de segments MPEG-TS compatibles.");
            }
            written += read;
            // Each segment is capped at min(32 MiB, maxBytes / 2), and free space is checked on
            // every buffer.
            if (written > Math.min(32L * 1024 * 1024, maxBytes / 2)
                || folder.getUsableSpace() < 8L * 1024 * 1024) {
              throw new IOException("Espace insuffisant pour ce segment du direct.");
            }
            output.write(buffer, 0, read);
          }
          if (written == 0) throw new IOException("Segment vidéo vide.");
        } catch (Exception e) {
          staged.delete();
          throw e;
        }
        // A download cut short by close is deleted instead of stored.
        if (closed) {
          staged.delete();
          return;
        }
        // Segments sit back to back on a timeline built from #EXTINF durations, starting at 0.
        append(staged, offset, offset + segment.duration);
        offset += segment.duration;
        next++;
        lastRead = System.nanoTime();
      }
      if (playlist.ended) return;
      // Gives up after 45 s without a newly stored segment.
      if ((System.nanoTime() - lastRead) / 1_000_000L > 45_000L) {
        throw new IOException("Le fournisseur ne transmet plus de nouveaux segments.");
      }
      // The wait releases the monitor; any notifyAll, including close's, ends it early and only
      // makes the reload come sooner.
      synchronized (this) {
        if (!closed) wait(playlist.target);
      }
      if (closed) return;
      // Reloads the media playlist URL reached after any variant hops.
      try (Response response = fetch(base)) {
        base = response.request().url().toString();
        body = readText(response.body().byteStream());
      }
    }
  }

  /**
   * Answers one request: a GET of the secret prefix plus a sequence number plus .ts streams that
   * chunk and each later one back to back with no Content-Length, until close, a closed socket or
   * the end of memory.
   */
  void serve(Socket socket) {
    try (Socket client = socket) {
      BufferedReader reader = new BufferedReader(new InputStreamReader(
          client.getInputStream(), StandardCharsets.ISO_8859_1));
      String requestLine = reader.readLine();
      // Limits the request line to 4096 characters and the headers to 8192; ISO-8859-1 maps each
      // byte to one character.
      if (requestLine == null || requestLine.length() > 4096) return;
      String[] parts = requestLine.split(" ");
      if (parts.length < 2) return;
      String header;
      int headerBytes = 0;
      while ((header = reader.readLine()) != null && !header.isEmpty()) {
        headerBytes += header.length();
        if (headerBytes > 8192) return;
      }
      OutputStream output = client.getOutputStream();
      String prefix = "/" + secret + "/";
      if (!(parts[0].equals("GET") || parts[0].equals("HEAD"))
          || !parts[1].startsWith(prefix) || !parts[1].endsWith(".ts")) {
        output.write("HTTP/1.1 404 Not Found\r\nContent-Length: 0\r\nConnection: close\r\n\r\n"
            .getBytes(StandardCharsets.US_ASCII));
        return;
      }
      // A number that fails to parse throws, which closes the connection without a reply.
      long wanted = Long.parseLong(parts[1].substring(prefix.length(), parts[1].length() - 3));
      output.write((
          "HTTP/1.1 200 OK\r\n"
              + "Content-Type: video/mp2t\r\n"
              + "Cache-Control: no-store\r\n"
              + "Connection: close\r\n\r\n"
      ).getBytes(StandardCharsets.US_ASCII));
      output.flush();
      if (parts[0].equals("HEAD")) return;
      byte[] buffer = new byte[32 * 1024];
      while (!closed) {
        if (client.isClosed()) return;
        Chunk current = null;
        InputStream input = null;
        synchronized (TimeShift.this) {
          for (Chunk candidate : chunks) {
            if (candidate.sequence == wanted) {
              current = candidate;
              break;
            }
          }
          if (current == null) {
            // A number below the first stored sequence was trimmed away; a higher one waits up to
            // a second for capture.
            if (finished || !chunks.isEmpty() && wanted < chunks.getFirst().sequence) return;
            TimeShift.this.wait(1_000L);
            continue;
          }
          // Opened while the lock is held, so append cannot delete the file between finding the
          // chunk and opening it.
          input = new FileInputStream(current.file);
        }
        try (InputStream streamedChunk = input) {
          int read;
          while (!closed && (read = streamedChunk.read(buffer)) != -1) output.write(buffer, 0, read);
        }
        output.flush();
        // Continues with the next sequence, so a trimmed gap ends the stream.
        wanted = current.sequence + 1;
      }
    } catch (Exception ignored) {
      // Connections are closed whenever a new playback address is handed out.
    } finally {
      // Frees a slot under the two-connection limit.
      sockets.remove(socket);
    }
  }

  /**
   * Deletes depth first; listFiles returns null for a plain file, which is then deleted directly.
   */
  static void erase(File folder) {
    File[] files = folder.listFiles();
    if (files != null) for (File file : files) erase(file);
    folder.delete();
  }

  /**
   * Deletes every entry in root carrying the constructor's folder prefix, without checking whether
   * another instance still uses it.
   */
  static void clearStale(File root) {
    File[] files = root.listFiles();
    if (files == null) return;
    for (File file : files) if (file.getName().startsWith("live-memory-")) erase(file);
  }

  /**
   * Only the first call acts. The network shutdown and file removal are handed to
   * NetworkCleanup.execute.
   */
  @Override
  public void close() {
    Call call;
    Thread thread;
    synchronized (this) {
      if (closed) return;
      closed = true;
      call = pending;
      thread = producer;
      // Wakes the HLS reload wait and any serve thread waiting for a chunk.
      notifyAll();
      // Only the list is cleared here; the files go with the folder.
      chunks.clear();
      bytes = 0;
    }
    NetworkCleanup.execute(() -> {
      if (call != null) call.cancel();
      try {
        if (server != null) server.close();
      } catch (IOException ignored) {
        // Cleanup is best effort.
      }
      for (Socket socket : sockets) {
        try {
          socket.close();
        } catch (IOException ignored) {
          // Cleanup is best effort.
        }
      }
      // shutdownNow interrupts the serve threads still running.
      readers.shutdownNow();
      if (thread != null) thread.interrupt();
      // The folder is erased here only if capture never started or already ended; otherwise the
      // capture thread erases it on exit.
      if (thread == null || finished) erase(folder);
    });
  }
}
