/*
 * Keeps a per-account SQLite index of actor credits for the catalogue's movies and series, and
 * fills it in the background from the Xtream player_api detail endpoints. A one-second pulse on
 * the UI thread decides from the activity's state whether work may run, and hands at most one step
 * at a time to a single worker thread. Each step first saves casts queued by record, then restores
 * cached rows in batches of 256, then walks the entries, saving casts that are already loaded and
 * fetching at most one missing detail. The Session holds the counters that the worker and the UI
 * share, and reset swaps it out so that current() stops any stale work.
 */
package fr.meltator.tv;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteFullException;
import android.os.SystemClock;

import java.io.File;
import java.io.IOException;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class ProviderActors {
    /**
     * checked marks an entry already counted once in Session.checked, and fresh marks one whose
     * stored row is recent enough to skip during the fetch pass.
     */
    static final class Entry {
        final MainActivity.Item item;
        boolean checked = false, fresh = false;
        Entry(MainActivity.Item value) { item = value; }
    }
    /**
     * Snapshot of the activity's list and credentials; restore and next are cursors into entries,
     * and pending receives casts from record, capped at 32.
     */
    static final class Session {
        final List<MainActivity.Item> source;
        final String server, user, password;
        final ArrayList<Entry> entries = new ArrayList<>();
        volatile boolean initialized = false;
        int restore = 0, next = 0;
        volatile int total = 0, checked = 0;
        volatile boolean restored = false;
        volatile String issue = "";
        long retryAt = 0L, nextFetch = 0L;
        int failures = 0;
        String scope;
        final ConcurrentHashMap<MainActivity.Item, List<CastCredits.Actor>> pending = new ConcurrentHashMap<>();
        Session(MainActivity activity) {
            source = activity.all; server = activity.server; user = activity.user; password = activity.password;
        }
    }
    final MainActivity activity;
    /**
     * A single thread runs steps, database access and the final close one after another, at
     * background priority.
     */
    final ExecutorService worker = Executors.newSingleThreadExecutor(runnable -> new Thread(() -> {
        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
        runnable.run();
    }, "Soothes-provider-actors"));
    SQLiteDatabase db;
    /**
     * busy stops tick from queueing a second step while one is still running; allowed is
     * recomputed on every tick.
     */
    volatile boolean closed = false, foreground = false, allowed = false, busy = false;
    volatile Session session;
    volatile Call active;
    /**
     * No work starts before this uptime: reset sets it 15 seconds ahead, and defer pushes it to at
     * least 1.8 seconds ahead.
     */
    long idleAfter = 0L;
    int writes = 0;
    static final long DAY = 86_400_000L;
    final Runnable pulse = this::tick;
    ProviderActors(MainActivity value) { activity = value; }
    void reset() {
        stopRequest();
        // Outside xtream mode there is no session, so tick never allows work and summary shows its
        // generic text.
        session = activity.mode.equals("xtream") ? new Session(activity) : null;
        idleAfter = SystemClock.elapsedRealtime() + 15000L;
    }
    void foreground(boolean value) {
        foreground = value;
        if (!value) stopRequest();
        // Removing the pulse before posting it keeps repeated foreground(true) calls from stacking
        // several pulses.
        activity.ui.removeCallbacks(pulse);
        if (value && !closed) activity.ui.postDelayed(pulse, 1000L);
    }
    void defer() {
        idleAfter = Math.max(idleAfter, SystemClock.elapsedRealtime() + 1800L);
        stopRequest();
    }
    /**
     * Cancelling the active call makes its execute throw, and fetch's catch then sees isCanceled
     * and skips the backoff.
     */
    void stopRequest() { allowed = false; NetworkCleanup.cancel(active); }
    void tick() {
        if (closed) return;
        Session current = session;
        // Work is allowed only while visible on the home screen, not loading or selecting at
        // startup, with no active live playback, past idleAfter, and while the session still holds
        // the same list object and equal credentials.
        allowed = foreground && current != null && current.source == activity.all && current.server.equals(activity.server)
            && current.user.equals(activity.user) && current.password.equals(activity.password)
            && activity.mode.equals("xtream") && !activity.loading && !activity.startupSelecting && activity.screen.equals("home")
            && (activity.live == null || !activity.live.active) && SystemClock.elapsedRealtime() >= idleAfter;
        // When work is disallowed, an in-flight fetch is aborted at once instead of waiting out
        // its 10-second timeout.
        if (!allowed) NetworkCleanup.cancel(active);
        else if (!busy) {
            busy = true;
            worker.execute(() -> {
                // Any exception from step sets a visible issue and pauses this session for 60
                // seconds; finally clears busy so a later tick can schedule again.
                try { step(current); }
                catch (Exception ignored) { current.issue = "Index des acteurs temporairement indisponible"; current.retryAt = SystemClock.elapsedRealtime() + 60000L; }
                finally { busy = false; }
            });
        }
        // The pulse reschedules itself until foreground(false) or close removes it.
        activity.ui.postDelayed(pulse, 1000L);
    }
    /**
     * Loops check this before each item, so a reset, a close or a revoked permission stops work at
     * the next item.
     */
    boolean current(Session candidate) { return !closed && allowed && candidate == session; }
    SQLiteDatabase database() {
        if (db == null) {
            // Opened lazily on the worker thread with a 32 MiB cap; rows are keyed by (scope,id),
            // and the index on checked serves the age-based deletes.
            db = SQLiteDatabase.openOrCreateDatabase(new File(activity.getFilesDir(), "provider-actors-v1.db"), null);
            db.setMaximumSize(32L * 1024L * 1024L);
            db.execSQL("CREATE TABLE IF NOT EXISTS credits(scope TEXT NOT NULL,id TEXT NOT NULL,title TEXT NOT NULL,cast_json TEXT NOT NULL,checked INTEGER NOT NULL,PRIMARY KEY(scope,id))");
            db.execSQL("CREATE INDEX IF NOT EXISTS credits_age ON credits(checked)");
        }
        return db;
    }
    void initialize(Session current) throws Exception {
        // The scope hashes server and user, so accounts never share cached rows; the password is
        // not part of it.
        current.scope = ActorMetadata.hex(MessageDigest.getInstance("SHA-256").digest((current.server + "\n" + current.user).getBytes("UTF-8")));
        ArrayList<MainActivity.Item> movies = new ArrayList<>(), series = new ArrayList<>();
        for (MainActivity.Item item : current.source) {
            // Leaving here keeps initialized false and entries empty, so the next step runs
            // initialize again from the start.
            if (!current(current)) return;
            // Items of any other kind are never indexed.
            if (item.kind.equals("Films")) movies.add(item); else if (item.kind.equals("Séries")) series.add(item);
        }
        // Interleave movies and series so both kinds get indexed progressively.
        for (int i = 0; i < Math.max(movies.size(), series.size()); i++) {
            // With three movies and one series, the order is M0, S0, M1, M2.
            if (i < movies.size()) current.entries.add(new Entry(movies.get(i)));
            if (i < series.size()) current.entries.add(new Entry(series.get(i)));
        }
        current.total = current.entries.size();
        current.initialized = true;
    }
    void step(Session current) throws Exception {
        if (!current(current) || SystemClock.elapsedRealtime() < current.retryAt) return;
        if (!current.initialized) { initialize(current); if (!current.initialized) return; }
        int saved = 0;
        for (Map.Entry<MainActivity.Item, List<CastCredits.Actor>> pending : current.pending.entrySet()) {
            // At most eight queued casts are applied per step; the ninth iteration breaks.
            if (!current(current) || saved++ >= 8) break;
            // Items are matched by identity; a queued item with no entry is simply removed.
            for (Entry entry : current.entries) if (entry.item == pending.getKey()) { save(current, entry, pending.getValue()); break; }
            // The two-argument remove keeps a value that was replaced during the save, so it is
            // applied on a later step.
            current.pending.remove(pending.getKey(), pending.getValue());
        }
        if (!current.restored) {
            // Restores up to 256 entries per step and then returns, so fetching waits until the
            // whole cache has been restored.
            int end = Math.min(current.restore + 256, current.entries.size());
            while (current.restore < end && current(current)) { restore(current, current.entries.get(current.restore)); current.restore++; }
            if (current.restore >= current.entries.size()) current.restored = true;
            changed(current);
            return;
        }
        // nextFetch spaces fetches 5 seconds apart, and sets a 5-minute wait after an incomplete
        // full pass.
        if (SystemClock.elapsedRealtime() < current.nextFetch) return;
        int scanned = 0;
        // Scans up to 256 entries per step and skips fresh ones.
        while (current.next < current.entries.size() && scanned++ < 256 && current(current)) {
            Entry entry = current.entries.get(current.next);
            if (entry.fresh) { current.next++; continue; }
            // At most one network request per step; next advances inside fetch.
            if (!entry.item.detailsLoaded) { fetch(current, entry); return; }
            // Details loaded elsewhere already carry the cast, so it is stored without any
            // request.
            save(current, entry, entry.item.cast); current.next++; changed(current);
        }
        // If some entries are still unchecked after a full pass, the scan restarts in 5 minutes;
        // once all are checked, next stays at the end and scanning stops.
        if (current.next >= current.entries.size() && current.checked < current.total) {
            current.next = 0; current.nextFetch = SystemClock.elapsedRealtime() + 300000L;
        }
    }
    void restore(Session current, Entry entry) throws Exception {
        MainActivity.Item item = entry.item;
        try (Cursor row = database().rawQuery("SELECT title,cast_json,checked FROM credits WHERE scope=? AND id=?",
            new String[]{ current.scope, item.id })) {
            // The cached row counts only when its stored title equals the current name; otherwise
            // the item is treated as uncached and its row is overwritten later.
            if (row.moveToFirst() && row.getString(0).equals(item.name)) {
                List<CastCredits.Actor> cached;
                // A row that cannot be decoded is deleted, and the saves below are skipped for
                // this entry.
                try { cached = decode(row.getString(1)); }
                catch (JSONException ignored) { database().delete("credits", "scope=? AND id=?", new String[]{ current.scope, item.id }); return; }
                if (!current(current)) return;
                // Cached names fill searchCast only when full details are not loaded, so a loaded
                // cast is never overridden.
                if (!item.detailsLoaded) item.searchCast = ActorMetadata.names(cached);
                if (!entry.checked) { entry.checked = true; current.checked++; }
                long age = System.currentTimeMillis() - row.getLong(2);
                // Empty casts stay fresh for 7 days, others for 30; a row checked 10 days ago with
                // no actors is refetched, and a negative age from a clock moved back counts as
                // stale.
                entry.fresh = age >= 0 && age < (cached.isEmpty() ? 7 * DAY : 30 * DAY);
            }
        }
        if (!current(current)) return;
        if (item.providerCast != null) {
            ActorMetadata.prepareSearch(item);
            if (!item.cast.isEmpty()) save(current, entry, item.cast);
        } else if (item.detailsLoaded) save(current, entry, item.cast);
    }
    void fetch(Session current, Entry entry) {
        Call call = null;
        try {
            MainActivity.Item item = entry.item;
            // Uses seriesId when set, otherwise the part of the id after its last colon, so
            // "x:123" gives "123" and an id with no colon is used whole.
            String id = item.seriesId.isEmpty() ? item.id.substring(item.id.lastIndexOf(':') + 1) : item.seriesId;
            // An id that fails the pattern is skipped and left unchecked; finally still delays the
            // next fetch.
            if (!ActorMetadata.TMDB_ID.matcher(id).matches()) { current.next++; return; }
            String action = item.kind.equals("Séries") ? "get_series_info&series_id=" : "get_vod_info&vod_id=";
            String url = current.server.replaceAll("/+$", "") + "/player_api.php?username="
                + activity.enc(current.user) + "&password=" + activity.enc(current.password) + "&action=" + action + id;
            Request request = new Request.Builder().url(url).header("User-Agent", "Meltator-TV/0.1").build();
            call = activity.network.client.newCall(request);
            call.timeout().timeout(10L, TimeUnit.SECONDS);
            active = call;
            // Checked after publishing active, so a stopRequest that ran before the call became
            // visible still prevents the request.
            if (!current(current)) { call.cancel(); return; }
            JSONObject json;
            try (Response response = call.execute()) {
                if (!response.isSuccessful()) throw new IOException("HTTP " + response.code());
                if (response.body() == null) throw new IOException();
                // A declared length over 2 MiB is rejected early; the body is read through
                // activity.limited with the same 2 MiB figure.
                if (response.body().contentLength() > 2L * 1024L * 1024L) throw new IOException("Fiche volumineuse");
                json = new JSONObject(activity.limited(response.body().byteStream(), 2 * 1024 * 1024));
            }
            if (!current(current)) return;
            // A reply with no info object, or one holding an error, counts as a failure and enters
            // the backoff.
            if (json.optJSONObject("info") == null || json.has("error")) throw new IOException("Fiche incompatible");
            List<CastCredits.Actor> parsed = CastCredits.read(json);
            if (!current(current)) return;
            if (!item.detailsLoaded) item.searchCast = ActorMetadata.names(parsed);
            save(current, entry, parsed); current.next++; current.failures = 0; current.issue = "";
        } catch (Exception error) {
            // Only a current session whose call was not cancelled counts the failure, so a
            // deliberate cancel neither skips the entry nor backs off.
            if (current(current) && (call == null || !call.isCanceled())) {
                current.next++; current.failures++; current.issue = "Récupération partielle · nouvelle tentative plus tard";
                // Exponential backoff, longer when rate limited or refused.
                long delay = Math.min(300000L, 15000L * (1L << Math.min(4, current.failures - 1)));
                // Delays double per consecutive failure: 15, 30, 60 and 120 seconds, then 240 from
                // the fifth on; 429 forces 5 minutes, and 401 or 403 one hour.
                if ("HTTP 429".equals(error.getMessage())) delay = 300000L;
                if ("HTTP 401".equals(error.getMessage()) || "HTTP 403".equals(error.getMessage())) delay = 3600000L;
                current.retryAt = SystemClock.elapsedRealtime() + delay;
            }
        } finally {
            // Cleared only if active still points at this call.
            if (active == call) active = null;
            // Runs on success, failure and early return alike, so fetches stay at least 5 seconds
            // apart.
            current.nextFetch = SystemClock.elapsedRealtime() + 5000L;
            changed(current);
        }
    }
    void save(Session current, Entry entry, List<CastCredits.Actor> cast) throws Exception {
        if (!current(current)) return;
        JSONArray values = new JSONArray();
        int count = 0;
        for (CastCredits.Actor actor : cast) {
            // At most 128 actors are stored per item.
            if (count++ >= 128) break;
            JSONObject value = new JSONObject(); value.put("name", actor.name);
            value.put("photo", actor.photo); value.put("tmdb_id", actor.id); values.put(value);
        }
        ContentValues row = new ContentValues();
        row.put("scope", current.scope); row.put("id", entry.item.id); row.put("title", entry.item.name);
        row.put("cast_json", values.toString()); row.put("checked", System.currentTimeMillis());
        // Every 64th save purges rows older than 90 days across all scopes.
        if (++writes % 64 == 0) database().execSQL("DELETE FROM credits WHERE checked < ?", new Object[]{ System.currentTimeMillis() - 90 * DAY });
        try { put(row); }
        catch (SQLiteFullException ignored) {
            // When the 32 MiB cap is hit, the 1024 oldest rows are dropped and the write is
            // retried once; a second failure propagates to tick's catch.
            database().execSQL("DELETE FROM credits WHERE rowid IN (SELECT rowid FROM credits ORDER BY checked ASC LIMIT 1024)");
            put(row);
        }
        entry.fresh = true;
        if (!entry.checked) { entry.checked = true; current.checked++; }
    }
    void put(ContentValues row) {
        // An insert that hits the (scope,id) key becomes an update, which makes put an upsert.
        try { database().insertOrThrow("credits", null, row); }
        catch (SQLiteConstraintException ignored) {
            database().update("credits", row, "scope=? AND id=?", new String[]{ row.getAsString("scope"), row.getAsString("id") });
        }
    }
    static List<CastCredits.Actor> decode(String value) throws Exception {
        LinkedHashMap<String, CastCredits.Actor> actors = new LinkedHashMap<>();
        CastCredits.parse(new JSONArray(value), actors, 0);
        // Returned as an unmodifiable list in the map's insertion order.
        return Collections.unmodifiableList(new ArrayList<>(actors.values()));
    }
    void record(MainActivity.Item item, List<CastCredits.Actor> cast) {
        Session current = session;
        // Casts from other code are dropped when closed, with no session, or once 32 are queued;
        // step applies them later.
        if (closed || current == null || current.pending.size() >= 32) return;
        current.pending.put(item, cast);
    }
    String summary() {
        Session current = session;
        // Status text moves through the stages of no session, preparing, restoring, issue, then
        // incomplete or available.
        if (current == null) return "Recherche dans les acteurs connus";
        if (!current.initialized) return "Recherche par acteur · préparation progressive";
        String value = "Acteurs : " + current.checked + " / " + current.total + " fiches vérifiées";
        if (!current.restored) return value + " · restauration du cache";
        if (!current.issue.isEmpty()) return value + " · " + current.issue;
        return value + (current.checked < current.total ? " · index incomplet, enrichissement progressif" : " · index disponible");
    }
    /**
     * The notice is posted to the UI thread and skipped if the session was replaced or closed in
     * between.
     */
    void changed(Session current) { activity.ui.post(() -> { if (!closed && current == session && activity.tv != null) activity.tv.actorSearch.providerChanged(); }); }
    void close() {
        closed = true; stopRequest(); activity.ui.removeCallbacks(pulse);
        // Queued on the worker, so the database closes only after any queued step; shutdown still
        // lets queued tasks run.
        worker.execute(() -> { if (db != null) { db.close(); db = null; } });
        worker.shutdown();
    }
}
