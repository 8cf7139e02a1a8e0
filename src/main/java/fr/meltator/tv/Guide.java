/*
 * Shows a full-screen programme guide for the live channel rows, with five channels per page and a
 * two-hour window that the navigation buttons move. Each draw() rebuilds the grid, takes a new
 * generation token and queues the uncached schedules as one background task on activity.io.
 * Results return to each channel's rail through post(), are cached by channel id and are laid out
 * by render(). The generation counter rises on every draw and on dismissal, so outdated fetches,
 * layout retries and now-marker loops stop themselves.
 */
package fr.meltator.tv;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.AlertDialog;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

final class Guide {
    final MainActivity activity;
    final List<MainActivity.Item> list;
    final SimpleDateFormat fmt = new SimpleDateFormat("HH:mm", Locale.FRANCE);
    final LinearLayout body;
    final TextView title;
    final AlertDialog dialog;
    // Current time rounded down to the half hour.
    final long base = (System.currentTimeMillis() / 1_800_000L) * 1_800_000L;
    final Map<String, List<LivePanel.Programme>> cache = new HashMap<>();
    /**
     * page counts groups of five channels. offset counts two-hour steps from base, and the buttons
     * keep it within −12..12, so the window moves at most 24 hours either way.
     */
    int page, offset;
    /**
     * Volatile because the io thread reads it to skip fetches that a newer draw or a dismissal has
     * outdated.
     */
    volatile int generation;

    Guide(MainActivity activity) {
        this.activity = activity;
        list = new ArrayList<>(activity.live.zapRows);
        // Opens on the page holding the selected channel, so index 7 gives page 1. An absent
        // selection gives -1, which max clamps to page 0.
        page = Math.max(0, list.indexOf(activity.live.selected)) / 5;
        LinearLayout outer = activity.tv.column();
        LinearLayout nav = activity.row();
        outer.addView(nav);
        nav.addView(activity.button("‹ Chaînes", () -> { if (page > 0) { page--; draw(); } }));
        nav.addView(activity.button("Chaînes ›", () -> { if (page * 5 + 5 < list.size()) { page++; draw(); } }));
        nav.addView(activity.button("−2 h", () -> { if (offset > -12) { offset--; draw(); } }));
        nav.addView(activity.button("Maintenant", () -> { offset = 0; draw(); }));
        nav.addView(activity.button("+2 h", () -> { if (offset < 12) { offset++; draw(); } }));
        title = activity.text("", 15, activity.ACCENT);
        outer.addView(title);
        ScrollView scroll = new ScrollView(activity);
        body = activity.tv.column();
        scroll.addView(body);
        outer.addView(scroll, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1));
        dialog = new AlertDialog.Builder(activity).setView(outer)
                .setNegativeButton("Retour", null).create();
        // Bumping the counter on close stops pending fetches, layout retries and marker loops.
        dialog.setOnDismissListener(d -> generation++);
        dialog.show();
        // Sets the dialog to fill the screen in both directions.
        dialog.getWindow().setLayout(-1, -1);
        draw();
    }

    /**
     * Opens the guide only when live channel rows exist and the mode is "xtream", because
     * schedules come from that API.
     */
    static void show(MainActivity activity) {
        if (activity.live.zapRows.isEmpty()) {
            activity.message("Choisis une catégorie de chaînes en direct.");
            return;
        }
        if (!"xtream".equals(activity.mode)) {
            activity.message("Le guide nécessite une connexion Xtream.");
            return;
        }
        new Guide(activity);
    }

    void draw() {
        // Captured by every callback queued below so it can tell whether this draw is still
        // current.
        final int token = ++generation;
        body.removeAllViews();
        // With offset -1 the window starts two hours before the current half hour.
        final long start = base + offset * 7_200_000L;
        title.setText(
                new SimpleDateFormat("EEE d MMM • HH:mm", Locale.FRANCE).format(new Date(start))
                        + " – " + fmt.format(new Date(start + 7_200_000L)) + "     "
                        + (page + 1) + " / " + ((list.size() + 4) / 5)
                        + "    OK sur une émission pour les détails");
        LinearLayout head = activity.row();
        body.addView(head);
        head.addView(activity.text("Chaîne", 14, activity.WHITE), activity.dp(148), activity.dp(28));
        // Four header labels at 30-minute steps that span the two-hour window.
        for (int i = 0; i < 4; i++) {
            head.addView(activity.text(
                    fmt.format(new Date(start + i * 1_800_000L)), 14, activity.WHITE),
                    new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
        }
        ArrayList<Runnable> jobs = new ArrayList<>();
        for (int i = page * 5; i < Math.min(list.size(), page * 5 + 5); i++) {
            final MainActivity.Item item = list.get(i);
            LinearLayout row = activity.row();
            body.addView(row, new LinearLayout.LayoutParams(MATCH_PARENT, activity.dp(54)));
            Button channel = activity.button(item.name, () -> {
                dialog.dismiss();
                activity.play(item);
            });
            channel.setSingleLine(true);
            row.addView(channel, activity.dp(148), MATCH_PARENT);
            FrameLayout rail = new FrameLayout(activity);
            rail.setBackgroundColor(activity.PANEL);
            row.addView(rail, new LinearLayout.LayoutParams(0, MATCH_PARENT, 1));
            rail.addView(activity.text("Chargement…", 13, activity.MUTED));
            if (cache.containsKey(item.id)) {
                // Posted rather than called, so the rail can be measured before render() reads its
                // width.
                rail.post(() -> render(token, rail, item, start, cache.get(item.id)));
            } else {
                jobs.add(() -> {
                    // Checked before the network call, so a redraw skips the remaining fetches of
                    // the older queue.
                    if (token != generation) return;
                    List<LivePanel.Programme> items = Collections.emptyList();
                    try {
                        // Keeps the text after the last ':', or the whole id if there is none.
                        // Only numeric ids are queried, and others keep the empty list.
                        String sid = item.id.substring(item.id.lastIndexOf(':') + 1);
                        if (sid.matches("[0-9]+")) {
                            Object data = activity.api(
                                    "get_simple_data_table&stream_id=" + sid);
                            if (data instanceof JSONObject) items = LivePanel.parse(
                                    ((JSONObject) data).optJSONArray("epg_listings"));
                        }
                    } catch (Exception error) {
                        items = null;
                    }
                    final List<LivePanel.Programme> done = items;
                    rail.post(() -> {
                        if (token != generation) return;
                        // Runs on the UI thread, so only that thread touches the cache. The cache
                        // is emptied wholesale once it holds 20 channels.
                        if (cache.size() >= 20) cache.clear();
                        if (done != null) cache.put(item.id, done);
                        render(token, rail, item, start,
                                done != null ? done : Collections.<LivePanel.Programme>emptyList());
                    });
                });
            }
        }
        // All jobs run one after another inside a single io task.
        if (!jobs.isEmpty()) activity.io.execute(() -> { for (Runnable job : jobs) job.run(); });
    }

    void render(int token, FrameLayout rail, MainActivity.Item item,
                long start, List<LivePanel.Programme> items) {
        if (token != generation || !dialog.isShowing()) return;
        int width = rail.getWidth();
        // A zero width means the rail is not laid out yet, so render() retries every 80 ms until
        // it has a size.
        if (width <= 0) {
            // Not laid out yet; retry shortly.
            rail.postDelayed(() -> render(token, rail, item, start, items), 80);
            return;
        }
        rail.removeAllViews();
        long end = start + 7_200_000L;
        for (LivePanel.Programme item2 : items) {
            // Skips programmes outside the window and those whose end is not after their start.
            if (item2.start >= end || item2.end <= start || item2.end <= item2.start) continue;
            // Times are clipped to the window before scaling. For a width of 800 px and a 20:00
            // start, a 20:30–21:30 programme gives left 200 and right 600.
            int left = (int) ((Math.max(start, item2.start) - start) * width / 7_200_000L);
            int right = (int) ((Math.min(end, item2.end) - start) * width / 7_200_000L);
            Button event = activity.button(item2.title, () -> new AlertDialog.Builder(activity)
                    .setTitle(item2.title)
                    .setMessage(item.name + " • " + fmt.format(new Date(item2.start))
                            + " – " + fmt.format(new Date(item2.end)) + "\n" + item2.description)
                    .setPositiveButton("Direct", (d, w) -> { dialog.dismiss(); activity.play(item); })
                    .setNeutralButton("Replay", (d, w) -> ReplayGuide.show(activity, item))
                    .setNegativeButton("Retour", null).show());
            event.setTextSize(12);
            event.setMaxLines(2);
            event.setPadding(3, 0, 3, 0);
            // One pixel is left as a gap between neighbours, and the width never drops below 1.
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(Math.max(1, right - left - 1), MATCH_PARENT);
            params.leftMargin = left;
            rail.addView(event, params);
        }
        // Checked before the marker is added, so an empty rail shows the fallback text.
        if (rail.getChildCount() == 0) rail.addView(activity.text("Programme indisponible", 13, activity.MUTED));
        // Marker for the current time, refreshed every 30 seconds.
        View line = new View(activity);
        line.setBackgroundColor(0xFFFF544B);
        rail.addView(line, new FrameLayout.LayoutParams(activity.dp(2), MATCH_PARENT));
        new Runnable() {
            public void run() {
                if (token != generation || !dialog.isShowing()) return;
                long now = System.currentTimeMillis();
                line.setVisibility(now >= start && now < end ? View.VISIBLE : View.GONE);
                // Uses the same scale as the programme blocks, so 30 minutes into an 800 px rail
                // is 200 px.
                line.setTranslationX((now - start) * width / 7_200_000f);
                // The loop ends once the token is stale or the dialog has closed.
                line.postDelayed(this, 30_000);
            }
        }.run();
    }
}
