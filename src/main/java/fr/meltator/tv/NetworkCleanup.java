/*
 * Runs call cancellation and connection eviction on one background thread, one task at a time in
 * the order submitted. The static helpers only queue work and return at once.
 */
package fr.meltator.tv;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import okhttp3.Call;
import okhttp3.OkHttpClient;

/** Cancels and releases network work without blocking the Android main thread. */
final class NetworkCleanup {
    /**
     * The daemon flag keeps this single worker from holding the process open.
     */
    private static final ExecutorService worker = Executors.newSingleThreadExecutor(task -> {
        Thread thread = new Thread(task, "soothes-network-cleanup");
        thread.setDaemon(true);
        return thread;
    });

    static void execute(Runnable task) { worker.execute(task); }

    static void cancel(Call call) {
        if (call != null) execute(call::cancel);
    }

    static void cancelCalls(OkHttpClient client, Object tag) {
        // Takes a snapshot of running and queued calls on the caller's thread in a new list, so
        // the tag filtering below removes entries from the copy only.
        List<Call> calls = new ArrayList<>(client.dispatcher().runningCalls());
        calls.addAll(client.dispatcher().queuedCalls());
        // A null tag cancels every call; otherwise only calls whose request tag equals the given
        // tag are kept.
        if (tag != null) {
            for (Iterator<Call> iterator = calls.iterator(); iterator.hasNext(); ) {
                if (!tag.equals(iterator.next().request().tag())) iterator.remove();
            }
        }
        if (!calls.isEmpty()) execute(() -> { for (Call call : calls) call.cancel(); });
    }

    static void retire(OkHttpClient client) {
        if (client == null) return;
        execute(() -> {
            // The finally block evicts pooled connections even if cancelAll throws.
            try {
                client.dispatcher().cancelAll();
            } finally {
                client.connectionPool().evictAll();
            }
        });
    }

    private NetworkCleanup() {}
}
