/*
 * Builds the live TV screen in three columns: a category list, a searchable and sorted channel
 * list, and a pane with a VLC video preview and a programme list. Filtering picks a channel, and
 * so does moving focus through the list; either way it goes through choose, which waits 450 ms
 * before starting the preview and loading the programme. The shared integer token is a generation
 * counter: choose, stop and an empty filter result all increment it, and every delayed or
 * background callback captured with an older value does nothing. Programme data comes from the
 * Xtream get_short_epg API on the io executor. It is parsed and decoded, cached per channel, and
 * drawn back on the UI thread.
 */
package fr.meltator.tv;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;

import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Base64;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

// Panneau TV en direct : catégories, liste de chaînes avec aperçu vidéo et programme (EPG).
final class LivePanel {
    /**
     * Owning activity; views, preferences, the network layer, the io executor and the ui handler
     * all come from it.
     */
    final MainActivity activity;

    // État volatil de la session TV.
    ListView channels, categoryList;
    LinearLayout guide;
    TextView now;
    MainActivity.Item selected;
    Runnable delayed;
    VlcVideo preview;
    String category = "Toutes", previewId = "", lastQuery = "";
    /**
     * Generation counter compared against the value captured by posted runnables and EPG
     * callbacks; any mismatch means the work is stale and is dropped.
     */
    int token = 0;
    /**
     * active is true from show until stop and gates every listener and async callback.
     * returnToChannel, when set before show, restores the previous search text and focuses the
     * channel list.
     */
    boolean active = false, returnToChannel = false;
    /**
     * Filtered channels in display order, used by LiveOrder.next to find neighbours for
     * prefetching; left empty in the Replay category.
     */
    final ArrayList<MainActivity.Item> zapRows = new ArrayList<>();

    // Cache d'émission pour la chaîne sélectionnée et ses voisines.
    static class Programme {
        /**
         * start and end are epoch milliseconds, or 0 when timestamp could not read them.
         */
        String title, description; long start, end;
        Programme(String t, String d, long s, long e) { title = t; description = d; start = s; end = e; }
    }
    /**
     * Keyed by item.id; epgTimes holds the fetch time in milliseconds for the same keys, used for
     * the 120 s freshness check and for evicting the oldest entry once 64 are cached.
     */
    final Map<String, List<Programme>> epgCache = new HashMap<>();
    final Map<String, Long> epgTimes = new HashMap<>();

    LivePanel(MainActivity activity) { this.activity = activity; }

    // Remet à zéro l'état de la session.
    void resetSession() { stop(); selected = null; returnToChannel = false; category = "Toutes"; lastQuery = ""; zapRows.clear(); epgCache.clear(); epgTimes.clear(); }

    /**
     * Unlike stop, keeps the preview view and the active flag. Clearing previewId lets the next
     * startPreview restart even the same channel.
     */
    void stopPreview() {
        previewId = "";
        if (preview != null) preview.stopPlayback();
        activity.network.stopMedia();
    }
    /**
     * Full teardown. mediaActive is read before the flags are cleared, so network.stopMedia runs
     * only if the panel was live or still held a preview. The token increment invalidates the
     * pending delayed runnable and any EPG request in flight.
     */
    void stop() {
        previewId = "";
        boolean mediaActive = active || preview != null;
        active = false; token++;
        if (delayed != null) activity.ui.removeCallbacks(delayed);
        delayed = null;
        if (preview != null) { preview.stopPlayback(); preview = null; }
        if (mediaActive && activity.network != null) activity.network.stopMedia();
    }
    void show() {
        category = activity.profilePrefs().getString("live:lastCategory", "Toutes");
        // Read and reset at once so only this call of show restores the previous query and focus.
        boolean restore = returnToChannel;
        returnToChannel = false;
        // active is set before the views are built because the filter.run at the end calls choose,
        // whose delayed runnable checks active.
        activity.screen = "home"; activity.tv.prepareScene(); active = true;
        FrameLayout scene = activity.tv.scene; LinearLayout page = activity.row();
        page.setGravity(Gravity.TOP); page.setPadding(activity.dp(14), activity.dp(20), activity.dp(20), activity.dp(18));
        FrameLayout.LayoutParams pageParams = new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT);
        pageParams.leftMargin = activity.dp(67);
        scene.addView(page, pageParams);

        LinearLayout left = activity.tv.column(); left.setPadding(activity.dp(9), activity.dp(12), activity.dp(9), activity.dp(10));
        left.setBackground(activity.tv.background(activity.tint(0xf00b110e), 16, 0));
        left.addView(activity.tv.label("CATÉGORIES", 12, activity.MUTED), new LinearLayout.LayoutParams(MATCH_PARENT, activity.dp(32)));
        categoryList = new ListView(activity); categoryList.setDividerHeight(0); categoryList.setSelector(activity.tv.background(activity.RED, 8, 0));
        // Categories come from the options in their own order; Toutes is inserted after Replay so
        // it ends up first. A saved category that no longer exists falls back to Toutes, which
        // keeps the later indexOf from returning -1.
        ArrayList<String> groupItems = activity.options.categories("TV", false);
        groupItems.add(0, "Replay");
        groupItems.add(0, "Toutes");
        if (!groupItems.contains(category)) category = "Toutes";
        categoryList.setAdapter(adapter(groupItems, 14));
        left.addView(categoryList, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1));
        Button guideButton = activity.button("Grille TV", () -> Guide.show(activity));
        left.addView(guideButton);
        left.addView(activity.button("Organiser", () -> activity.options.categoryMenu("TV")));
        page.addView(left, new LinearLayout.LayoutParams(activity.dp(174), MATCH_PARENT));

        LinearLayout middle = activity.tv.column(); middle.setPadding(activity.dp(14), activity.dp(10), activity.dp(14), 0);
        TextView channelTitle = activity.tv.label("TV EN DIRECT", 16, activity.WHITE);
        channelTitle.setTypeface(null, Typeface.BOLD); middle.addView(channelTitle, new LinearLayout.LayoutParams(MATCH_PARENT, activity.dp(35)));
        // Placeholder action; the real click listener is attached further down, once filter
        // exists.
        Button channelSort = activity.button(activity.catalogSort.title("TV"), () -> {});
        channelSort.setTextSize(11f * activity.uiScale()); channelSort.setPadding(activity.dp(5), 0, activity.dp(5), 0);
        middle.addView(channelSort, new LinearLayout.LayoutParams(MATCH_PARENT, activity.dp(36)));
        // setText runs before the TextWatcher is attached, so restoring the query does not trigger
        // filter early; without restore the saved query is discarded.
        EditText search = new EditText(activity); search.setTextColor(activity.WHITE); search.setTextSize(13); search.setSingleLine(true); if (restore) search.setText(lastQuery); else lastQuery = ""; search.setHintTextColor(activity.MUTED); search.setHint("Chercher une chaîne");
        middle.addView(search, new LinearLayout.LayoutParams(MATCH_PARENT, activity.dp(39)));
        channels = new ListView(activity); channels.setSelector(new ColorDrawable(0)); channels.setDividerHeight(activity.dp(4));
        middle.addView(channels, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1));
        page.addView(middle, new LinearLayout.LayoutParams(activity.dp(225), MATCH_PARENT));

        LinearLayout right = activity.tv.column();
        page.addView(right, new LinearLayout.LayoutParams(0, MATCH_PARENT, 1));
        FrameLayout viewport = new FrameLayout(activity);
        viewport.setBackground(activity.tv.background(Color.BLACK, 16, 0));
        // preview is created here on every show and set to null by stop, which is why startPreview
        // checks it for null.
        viewport.setClipToOutline(true); preview = new VlcVideo(activity);
        viewport.addView(preview, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT, Gravity.CENTER)); preview.setFocusable(false);
        TextView fullscreenButton = activity.tv.label("⛶  PLEIN ÉCRAN", 12, Color.WHITE);
        fullscreenButton.setGravity(Gravity.CENTER);
        fullscreenButton.setPadding(activity.dp(12), activity.dp(8), activity.dp(12), activity.dp(8));
        fullscreenButton.setBackground(activity.tv.background(activity.tint(0xcc0b2615), 10, 0));
        fullscreenButton.setFocusable(true); fullscreenButton.setClickable(true);
        fullscreenButton.setOnFocusChangeListener((v, focused) -> {
            fullscreenButton.setBackground(activity.tv.background(focused ? activity.RED : activity.tint(0xcc0b2615), 10, focused ? Color.WHITE : 0));
        });
        // Same action as clicking a channel row: Replay opens the replay guide, any other category
        // plays the selected channel.
        fullscreenButton.setOnClickListener(v -> {
            if (!active || selected == null) return;
            if (category.equals("Replay")) ReplayGuide.show(activity, selected); else activity.play(selected);
        });
        FrameLayout.LayoutParams fullscreenParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, activity.dp(40), Gravity.BOTTOM | Gravity.RIGHT);
        fullscreenParams.setMargins(0, 0, activity.dp(8), activity.dp(8));
        viewport.addView(fullscreenButton, fullscreenParams);
        right.addView(viewport, new LinearLayout.LayoutParams(MATCH_PARENT, activity.dp(240)));
        now = activity.tv.label("Choisis une chaîne", 17, activity.WHITE); now.setPadding(0, activity.dp(12), 0, activity.dp(10));
        right.addView(now, new LinearLayout.LayoutParams(MATCH_PARENT, activity.dp(47)));
        ScrollView guideScroll = new ScrollView(activity); guide = activity.tv.column(); guide.setPadding(activity.dp(15), activity.dp(12), activity.dp(15), activity.dp(12));
        guide.setBackground(activity.tv.background(activity.tint(0xf00b110e), 16, 0)); guideScroll.addView(guide);
        right.addView(guideScroll, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1));

        // Backing list of channelAdapter, cleared and refilled by filter.
        ArrayList<MainActivity.Item> displayed = new ArrayList<>();
        BaseAdapter channelAdapter = new BaseAdapter() {
            public int getCount() { return displayed.size(); } public Object getItem(int i) { return displayed.get(i); } public long getItemId(int i) { return i; }
            // Builds a fresh row on every call and ignores the recycled view; the logo is loaded
            // through activity.tv.image.
            public View getView(int i, View old, ViewGroup p) {
                LinearLayout row = activity.row(); row.setPadding(activity.dp(8), activity.dp(9), activity.dp(6), activity.dp(9));
                ImageView logo = new ImageView(activity); logo.setScaleType(ImageView.ScaleType.FIT_CENTER);
                ArtworkFrame logoFrame = new ArtworkFrame(activity); logoFrame.track(row); logoFrame.addView(logo, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
                row.addView(logoFrame, new LinearLayout.LayoutParams(activity.dp(74), activity.dp(48)));
                activity.tv.image(logo, displayed.get(i).art, false);
                TextView itemText = activity.tv.label(displayed.get(i).name, 13, activity.WHITE); itemText.setPadding(activity.dp(9), 0, 0, 0); itemText.setMaxLines(2);
                row.addView(itemText, new LinearLayout.LayoutParams(0, activity.dp(37), 1)); return row;
            } };
        final boolean[] focused = {true};
        // Keeps TV items that options.visible accepts, that match the category (Toutes matches
        // all, Replay only archive items, others need an equal group), and whose lower-cased name
        // contains the trimmed lower-cased query. For example, a query of " Fr " becomes "fr" and
        // matches a channel named "France 2".
        Runnable filter = () -> {
            displayed.clear();
            if (!focused[0]) { channelAdapter.notifyDataSetChanged(); return; }
            lastQuery = search.getText().toString();
            String q = lastQuery.trim().toLowerCase(Locale.FRENCH);
            for (MainActivity.Item item : activity.all) if (item.kind.equals("TV") && activity.options.visible(item)
                    && (category.equals("Toutes") || (category.equals("Replay") ? item.archive : category.equals(item.group)))
                    && item.name.toLowerCase(Locale.FRENCH).contains(q)) displayed.add(item);
            activity.catalogSort.apply(displayed, "TV");
            zapRows.clear();
            // In Replay the preview is stopped and zapRows left empty, since startPreview and warm
            // both refuse Replay.
            if (!category.equals("Replay")) zapRows.addAll(displayed); else stopPreview();
            channelAdapter.notifyDataSetChanged();
            // Keeps the current selection when it survives the filter, otherwise the first row,
            // and restarts the debounce through choose. With no rows, the token increment and
            // removed callback cancel pending preview and EPG work before the pane is cleared.
            if (!displayed.isEmpty()) { MainActivity.Item keep = displayed.contains(selected) ? selected : displayed.get(0); channels.setSelection(displayed.indexOf(keep)); choose(keep); }
            else { token++; if (delayed != null) activity.ui.removeCallbacks(delayed); stopPreview(); selected = null; now.setText("Aucune chaîne"); guide.removeAllViews(); } };
        channels.setAdapter(channelAdapter);
        // D-pad focus movement fires onItemSelected, which only previews; a click plays the
        // channel or opens the replay guide.
        channels.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> p, View v, int i, long id) {
                if (active && i >= 0 && i < displayed.size()) choose(displayed.get(i)); }
            public void onNothingSelected(AdapterView<?> p) {} });
        channels.setOnItemClickListener((p, v, i, id) -> { if (active && i >= 0 && i < displayed.size()) {
            if (category.equals("Replay")) ReplayGuide.show(activity, displayed.get(i));
            else activity.play(displayed.get(i)); } });
        categoryList.setSelection(groupItems.indexOf(category));
        // Persists the chosen category under the same key show reads, reruns the filter, and moves
        // focus to the channels.
        categoryList.setOnItemClickListener((p, v, i, id) -> { category = groupItems.get(i); activity.profilePrefs().edit().putString("live:lastCategory", category).apply(); focused[0] = true; filter.run(); channels.requestFocus(); });
        search.addTextChangedListener(new TextWatcher() { public void beforeTextChanged(CharSequence s, int a, int b, int c) {}
            public void onTextChanged(CharSequence s, int a, int b, int c) { filter.run(); } public void afterTextChanged(Editable e) {} });
        // After the sort menu closes, the button title is refreshed and the list is re-filtered so
        // the new order applies.
        channelSort.setOnClickListener(v -> activity.catalogSort.choose("TV", activity.tv.itemsFor("TV"), () -> {
            channelSort.setText(activity.catalogSort.title("TV"));
            filter.run();
        }));
        bindFocus(categoryList); bindFocus(channels);
        // The initial filter selects a channel and schedules its preview before the rail is built.
        filter.run(); activity.tv.buildRail();
        // Restoring focuses the channel list at the previous selection; indexOf returns -1 if it
        // is gone, so Math.max clamps it to the first row.
        if (restore && !displayed.isEmpty()) { channels.requestFocus(); channels.setSelection(Math.max(0, displayed.indexOf(selected))); }
        else categoryList.requestFocusFromTouch();
    }
    /**
     * The highlight selector is shown only while the list has focus and replaced by a transparent
     * drawable otherwise.
     */
    void bindFocus(ListView view) { view.setSelector(new ColorDrawable(0)); view.setOnFocusChangeListener((v, focused) -> {
        view.setSelector(focused ? activity.tv.background(activity.RED, 10, activity.tint(0xff39ff88)) : new ColorDrawable(0)); view.invalidate(); }); }
    /**
     * Plain text adapter for the category list; the internal value Toutes is displayed as Tout.
     */
    BaseAdapter adapter(ArrayList<String> values, int size) { return new BaseAdapter() {
        public int getCount() { return values.size(); } public Object getItem(int i) { return values.get(i); } public long getItemId(int i) { return i; }
        public View getView(int i, View v, ViewGroup p) { TextView item = activity.tv.label(values.get(i).equals("Toutes") ? "Tout" : values.get(i), size, activity.WHITE);
            item.setPadding(activity.dp(10), activity.dp(12), activity.dp(6), activity.dp(12)); item.setMaxLines(2); return item; } }; }
    /**
     * Debounces selection: scrolling through three channels within 450 ms increments token three
     * times and removes each earlier runnable, so only the last channel gets a preview and an EPG
     * request.
     */
    void choose(MainActivity.Item item) {
        if (delayed != null) activity.ui.removeCallbacks(delayed);
        int current = ++token; selected = item;
        now.setText(item.name + (category.equals("Replay") ? " · OK pour le replay" : " · OK pour regarder"));
        guide.removeAllViews(); guide.addView(activity.tv.label("Chargement du programme…", 13, activity.MUTED));
        // The captured current value is checked again when the runnable runs, in case the
        // selection changed after the post.
        delayed = () -> { if (active && current == token) { startPreview(item, current); loadEpg(item, current); } };
        activity.ui.postDelayed(delayed, 450);
    }
    void startPreview(MainActivity.Item item, int current) {
        if (preview == null || !active || current != token || category.equals("Replay")) return;
        // Focus returning to the channel that is already previewing does not restart playback.
        if (previewId.equals(item.id)) return; stopPreview(); previewId = item.id;
        // Listeners compare preview against the captured target, so events from a view replaced by
        // a later show, or one set to null by stop, are ignored.
        VlcVideo target = preview;
        target.setOnPreparedListener(mp -> { if (active && preview == target && previewId.equals(item.id)) target.start(); });
        // Returning true marks the error as handled, so no further error handling runs for it.
        target.setOnErrorListener((mp, w, x) -> { if (active && preview == target && previewId.equals(item.id)) { previewId = ""; now.setText(item.name + " · Aperçu indisponible · OK pour regarder"); } return true; });
        // A failure while resolving or parsing the playback URL clears previewId, so a later
        // selection of this channel retries.
        try { target.setVideoURI(Uri.parse(activity.network.playback(item.url))); } catch (Exception e) { previewId = ""; now.setText(item.name + " · Aperçu indisponible"); }
    }
    /**
     * Xtream only, and not in Replay. After 850 ms, if the selection has not changed, fetches the
     * next and previous neighbours with visible false, which fills the cache without redrawing the
     * pane; the next != previous check avoids a second request when both directions return the
     * same item.
     */
    void warm(MainActivity.Item item, int current) {
        if (!activity.mode.equals("xtream") || category.equals("Replay")) return;
        // Précharge le programme des chaînes voisines après un court délai.
        activity.ui.postDelayed(() -> {
            if (!active || token != current) return;
            MainActivity.Item next = LiveOrder.next(zapRows, item, 1);
            MainActivity.Item previous = LiveOrder.next(zapRows, item, -1);
            if (next != null) fetch(next, current, false);
            if (previous != null && next != previous) fetch(previous, current, false); }, 850);
    }
    /**
     * Schedules the neighbour prefetch, then loads the selected channel's programme.
     */
    void loadEpg(MainActivity.Item item, int current) { warm(item, current); fetch(item, current, true); }
    /**
     * A cached list younger than 120000 ms is reused with no request. Outside Xtream mode the
     * guide is drawn empty immediately.
     */
    void fetch(MainActivity.Item item, int current, boolean visible) {
        List<Programme> cached = epgCache.get(item.id);
        if (cached != null && System.currentTimeMillis() - epgTimes.get(item.id) < 120000) { if (visible) drawGuide(cached); return; }
        if (!activity.mode.equals("xtream")) { drawGuide(Collections.emptyList()); return; }
        activity.io.execute(() -> { List<Programme> entries = new ArrayList<>();
            // The stream id is the text after the last colon, so an id ending in :1234 requests
            // stream_id=1234; a non-numeric tail skips the request and yields an empty list, as
            // does any exception.
            try { String id = item.id.substring(item.id.lastIndexOf(':') + 1);
                if (id.matches("[0-9]+")) { Object o = activity.api("get_short_epg&stream_id=" + id + "&limit=8"); if (o instanceof JSONObject)
                    entries = parse(((JSONObject) o).optJSONArray("epg_listings")); } } catch (Exception ignored) { }
            // Applied on the UI thread and only if the token is unchanged; stale results are
            // neither cached nor drawn. Empty results are never cached, so the next selection asks
            // again.
            List<Programme> result = entries; activity.ui.post(() -> {
                // At 64 entries the channel with the smallest fetch time is evicted from both maps
                // before inserting, keeping the two maps in step.
                if (active && current == token) { if (!result.isEmpty()) { if (epgCache.size() >= 64)
                    { String victim = Collections.min(epgTimes.keySet(), (a, b) -> Long.compare(epgTimes.get(a), epgTimes.get(b))); epgTimes.remove(victim); epgCache.remove(victim); }
                    epgCache.put(item.id, result); epgTimes.put(item.id, System.currentTimeMillis()); } if (visible) drawGuide(result); } }); });
    }
    /**
     * Tries Base64 and keeps the decoded text only if it is valid UTF-8 (no replacement character)
     * and has no control characters other than newline, carriage return and tab; any other result
     * or a decode exception returns the input unchanged.
     */
    static String decode(String value) {
        try { byte[] bytes = Base64.decode(value, Base64.DEFAULT); String text = new String(bytes, StandardCharsets.UTF_8);
            // Garde la valeur d'origine si le décodage ne donne pas du texte valide.
            if (text.indexOf('\uFFFD') >= 0) return value;
            for (char character : text.toCharArray()) if (character < 32 && character != '\n' && character != '\r' && character != '\t') return value;
            return text; } catch (Exception e) { return value; }
    }
    /**
     * A positive numeric field below 100000000000 is taken as seconds and multiplied by 1000 (5000
     * becomes 5000000 ms); larger values are used as milliseconds. Otherwise the text field is
     * parsed with the device's default time zone, and 0 is returned on failure.
     */
    static long timestamp(JSONObject object, String seconds, String text) {
        long unix = object.optLong(seconds, 0); if (unix > 0) return unix < 100000000000L ? unix * 1000 : unix;
        try { return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ROOT).parse(object.optString(text)).getTime(); }
        catch (Exception e) { return 0; } }
    /**
     * A null array gives an empty list, and non-object entries are skipped. The title defaults to
     * Programme, and stop_timestamp is used for the end when positive, otherwise end_timestamp.
     */
    static List<Programme> parse(JSONArray array) { List<Programme> result = new ArrayList<>(); if (array == null) return result;
        for (int i = 0; i < array.length(); i++) { JSONObject item = array.optJSONObject(i); if (item == null) continue;
            result.add(new Programme(decode(item.optString("title", "Programme")), decode(item.optString("description", "")),
                    timestamp(item, "start_timestamp", "start"), timestamp(item, item.optLong("stop_timestamp", 0) > 0 ? "stop_timestamp" : "end_timestamp", "end"))); }
        return result; }
    /**
     * Rebuilds the guide pane; the full-guide button appears only while a channel is selected,
     * even when no entries exist.
     */
    void drawGuide(List<Programme> entries) {
        guide.removeAllViews(); TextView title = activity.tv.label("PROGRAMME TV", 12, activity.MUTED);
        guide.addView(title, new LinearLayout.LayoutParams(MATCH_PARENT, activity.dp(28)));
        if (selected != null) guide.addView(activity.button("Guide complet · Replay", () -> ReplayGuide.show(activity, selected)));
        if (entries.isEmpty()) { guide.addView(activity.tv.label("Aucun programme transmis par le fournisseur pour cette chaîne.", 14, activity.MUTED)); return; }
        long now = System.currentTimeMillis(); SimpleDateFormat format = new SimpleDateFormat("HH:mm", Locale.FRENCH);
        // An entry is current when start <= now < end; it gets a highlighted card, an EN COURS
        // prefix and up to four synopsis lines instead of two.
        for (Programme entry : entries) { boolean current = entry.start <= now && entry.end > now;
            LinearLayout card = activity.tv.column(); card.setPadding(activity.dp(8), activity.dp(10), activity.dp(8), activity.dp(10));
            if (current) card.setBackground(activity.tv.background(activity.tint(0xff163a23), 10, 0));
            // No time is shown if start is 0; with start but no end only the start time appears,
            // for example 20:45, else a range such as 20:45 – 22:10.
            String time = entry.start > 0 ? format.format(new Date(entry.start)) + (entry.end > 0 ? " – " + format.format(new Date(entry.end)) : "") : "";
            card.addView(activity.tv.label((current ? "EN COURS  ·  " : "") + time, 11, current ? activity.tint(0xff39ff88) : activity.MUTED));
            TextView label = activity.tv.label(entry.title, 15, activity.WHITE); label.setPadding(0, activity.dp(5), 0, activity.dp(5)); card.addView(label);
            if (!entry.description.isEmpty()) { TextView synopsis = activity.tv.label(entry.description, 12, activity.MUTED);
                synopsis.setMaxLines(current ? 4 : 2); synopsis.setEllipsize(TextUtils.TruncateAt.END); card.addView(synopsis); }
            guide.addView(card); }
    }
}
