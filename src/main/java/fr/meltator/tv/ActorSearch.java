/*
 * Runs actor lookups on one background thread whose queue holds a single task and drops the oldest
 * waiting one, so rapid typing never piles up work. Each call to enrich, request or cancel bumps
 * generation, and every UI-thread callback compares its captured generation and viewToken with the
 * current ones to drop stale results. request waits 650 ms, then prepares the source items, shows
 * local results through apply, searches actors, and finally fills status and the people chips
 * before calling apply again. attach must run before request, which dereferences status and
 * people; close shuts the executor down for good.
 */
package fr.meltator.tv;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import java.io.IOException;

/** Recherche d'acteurs en arrière-plan, une seule requête à la fois. */
final class ActorSearch {
    final MainActivity a;
    final TvUi tv;
    /**
     * One thread and a queue of one: with a task running and one queued, a new submission discards
     * the queued task.
     */
    final java.util.concurrent.ThreadPoolExecutor worker =
        new java.util.concurrent.ThreadPoolExecutor(1, 1, 15, java.util.concurrent.TimeUnit.SECONDS,
            new java.util.concurrent.ArrayBlockingQueue<Runnable>(1),
            new java.util.concurrent.ThreadPoolExecutor.DiscardOldestPolicy());
    final java.util.Set<String> matches = new java.util.HashSet<String>();
    /**
     * Shared by enrich and request, so starting a search also invalidates a pending portrait load.
     */
    volatile int generation = 0;
    java.util.concurrent.Future<?> job;
    Runnable delayed;
    android.widget.TextView status;
    android.widget.LinearLayout people;
    Runnable activeApply;
    long lastProviderUpdate = 0L;
    boolean localOnly = false;

    /**
     * The worker thread runs at background priority, and because core threads may time out, it
     * exits after 15 s idle.
     */
    ActorSearch(TvUi tv) { this.tv = tv; this.a = tv.activity; worker.setThreadFactory(r -> new Thread(() -> { android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND); r.run(); }, "Soothes-actors")); worker.allowCoreThreadTimeOut(true); }
    /**
     * Bumping generation makes any callback already posted to the UI thread return without
     * touching views; status and people are nulled so providerChanged and request callbacks stop.
     */
    void cancel() { activeApply=null; generation++; if (delayed!=null) a.ui.removeCallbacks(delayed); delayed=null; if (job!=null) job.cancel(true); job=null; tv.actors.cancelRequests(); worker.getQueue().clear(); matches.clear(); status=null; people=null; }
    void close() { cancel(); worker.shutdownNow(); }


    /**
     * Does nothing when actor metadata is not configured; otherwise the loaded message and cast
     * are shown only if the user is still on the same details view.
     */
    void enrich(MainActivity.Item item, int token, android.widget.LinearLayout target) {
        if (!tv.actors.configured()) return;
        int generation = ++this.generation;
        target.addView(tv.label("Chargement des portraits…", 12, a.MUTED));
        job = worker.submit(() -> {
            String loaded = tv.actors.enrich(item);
            a.ui.post(() -> {
                if (generation!=this.generation || token!=tv.viewToken || !a.screen.equals("details")) return;
                tv.showCast(target, item, true);
                android.widget.TextView message = tv.label(loaded, 12, a.MUTED); message.setPadding(0, tv.dp(9), 0, 0); target.addView(message);
                if (!tv.actors.configured()) target.addView(a.button("Configurer les photos et la recherche d’acteurs", () -> tv.actors.settings()));
            });
        });
    }

    void attach(android.widget.LinearLayout target) {
        status = tv.label("", 12, a.MUTED); status.setPadding(0, tv.dp(5), 0, tv.dp(3)); target.addView(status, new android.widget.LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        android.widget.HorizontalScrollView scroll = new android.widget.HorizontalScrollView(a); scroll.setHorizontalScrollBarEnabled(false); people = a.row(); scroll.addView(people, new android.widget.FrameLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT)); target.addView(scroll, new android.widget.LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
    }
    /**
     * Each call supersedes the previous one: pending debounce, running job (interrupted), queued
     * tasks, HTTP requests and chips are all dropped first.
     */
    void request(final String query, final String type, final java.util.List<MainActivity.Item> source, final Runnable apply) {
        final int generation = ++this.generation; final int token = tv.viewToken;
        tv.providerActors.defer();
        activeApply = apply;
        // Remembered for providerChanged, which then refreshes the provider summary in status.
        localOnly = !tv.actors.configured();
        if (delayed!=null) a.ui.removeCallbacks(delayed); if (job!=null) job.cancel(true); tv.actors.cancelRequests(); worker.getQueue().clear(); matches.clear(); people.removeAllViews(); final String trimmed = query.trim();
        // An empty or blank query skips the background work entirely and shows the provider
        // summary.
        if (trimmed.isEmpty()) { apply.run(); status.setText(tv.providerActors.summary()); return; }
        status.setText("Recherche dans le catalogue…");
        delayed = () -> {
            if (generation!=this.generation || token!=tv.viewToken) return;
            job = worker.submit(() -> {
                ActorMetadata.Result found = null; String message = "";
                try {
                    // Items are prepared before the first apply, so local results use the prepared
                    // data.
                    for (MainActivity.Item item: source) ActorMetadata.prepareSearch(item);
                    // Les résultats locaux s'affichent avant la recherche d'acteurs.
                    a.ui.post(() -> { if (generation==this.generation && token==tv.viewToken && status!=null) { apply.run(); status.setText(tv.actors.configured() && trimmed.length()>=2 ? "Résultats locaux · Recherche des acteurs…" : "Résultats locaux"); } });
                    // Actor search needs at least 2 characters; for "a" the result carries only an
                    // explanatory message and no people.
                    if (tv.actors.configured() && trimmed.length()>=2) found = tv.actors.search(trimmed, type, source);
                    else { found = new ActorMetadata.Result(); found.message = tv.actors.configured() ? "Saisis au moins 2 caractères pour rechercher un acteur." : tv.providerActors.summary(); }
                } catch (Exception error) {
                    // An IOException with a message shows that message; anything else shows the
                    // generic text, and found stays null so the failure branch runs.
                    message = error instanceof IOException && error.getMessage()!=null ? error.getMessage() : "Recherche d’acteurs indisponible. Les résultats locaux restent accessibles.";
                }
                final ActorMetadata.Result resolved = found; final String failure = message;
                a.ui.post(() -> {
                    if (generation!=this.generation || token!=tv.viewToken || status==null) return;
                    matches.clear(); people.removeAllViews();
                    if (resolved!=null) {
                        matches.addAll(resolved.ids); status.setText(resolved.message);
                        for (ActorMetadata.Person person: resolved.people) { android.widget.Button chip = a.button(person.name, () -> tv.openActor(person.name, person.id)); chip.setTextSize(12); chip.setContentDescription("Voir les titres avec " + person.name); people.addView(chip, new android.widget.LinearLayout.LayoutParams(WRAP_CONTENT, tv.dp(35))); }
                    } else status.setText(failure);
                    // apply runs last, after matches and the chips have been refreshed.
                    apply.run();
                });
            });
        };
        a.ui.postDelayed(delayed, 650);
    }

    /**
     * Throttled to one refresh per 4000 ms: with calls at 1000, 3000 and 5500 ms elapsed, the one
     * at 3000 is ignored. Only acts on the home screen while a search is attached.
     */
    void providerChanged() {
        if (status==null || activeApply==null || !a.screen.equals("home")) return;
        long now = android.os.SystemClock.elapsedRealtime();
        if (now - lastProviderUpdate < 4000) return;
        lastProviderUpdate = now;
        if (localOnly) status.setText(tv.providerActors.summary());
        if (!tv.query.trim().isEmpty()) activeApply.run();
    }

}
