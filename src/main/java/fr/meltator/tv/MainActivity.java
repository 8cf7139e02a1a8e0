/*
 * The single activity. It owns the shared state the other classes read (catalogue, profile,
 * player fields, helpers) and the screens that no other class builds: the provider login forms,
 * the catalogue load and the player. Startup goes to the profile chooser, then the saved account
 * is loaded, or the login form is shown when none is saved.
 */
package fr.meltator.tv;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.InputType;
import android.util.Base64;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import okhttp3.Response;

/**
 * Other classes read these fields and call these helpers directly. Examples are live, io, api(),
 * row(), text() and button(), which the programme guide uses. Most state here is therefore
 * package-visible rather than private.
 */
public class MainActivity extends Activity {
    /** One catalogue entry: a channel, a film, a series or an episode. */
    static class Item {
        /**
         * Ids carry a prefix naming their source: "live:", "vod:" and "series:" from xtreamItem,
         * "live:m3u" or "vod:m3u" plus a position from parseM3u, and "ep:" from select. Code that
         * needs the provider id takes the text after the last ':'. url is empty for series, which
         * are opened through select().
         */
        final String id, name, url, kind, group;
        /**
         * The text fields start empty rather than null so callers can test isEmpty(). A non-empty
         * seriesId is what marks an item as a series in select() and fillDetails().
         */
        String art = "", backdrop = "", plot = "", rating = "", year = "", genre = "", duration = "",
                seriesId = "", season = "", episode = "", tmdbId = "", videoCodec = "", releaseDate = "",
                searchCast = "";
        String searchTitle;
        /**
         * Holds whatever info.opt("cast") returned in fillDetails, which can be text, an array or
         * null, so it is typed Object.
         */
        Object providerCast;
        /**
         * Starts as an immutable empty list until fillDetails() replaces it with
         * CastCredits.read().
         */
        List<CastCredits.Actor> cast = Collections.emptyList();
        long added, released = -1, providerViews = -1;
        /**
         * detailsLoaded becomes true at the end of fillDetails(), even when the answer had no
         * "info" object. archive is true only when tv_archive is exactly 1.
         */
        boolean detailsLoaded, archive;
        int archiveDays, minAge = -1;
        Item(String id, String name, String url, String kind, String group) {
            this.id = id; this.name = name; this.url = url; this.kind = kind; this.group = group;
        }
    }

    /**
     * ARGB colours for the whole interface. ACCENT and RED are not final because applyTheme()
     * replaces them for each profile.
     */
    int WHITE = 0xFFF2F5F3, MUTED = 0xFF9AA8A0, ACCENT = -12976248, PANEL = 0xFF16201B, RED = 0xFF1F6B3F, BG = 0xFF020403;
    /**
     * Work on io posts its results through this handler, because views may only be touched on the
     * main thread.
     */
    final Handler ui = new Handler(Looper.getMainLooper());
    /**
     * Three worker threads, so a catalogue load, a task() and background schedule fetches can run
     * at the same time. None of them may touch views directly.
     */
    final ExecutorService io = Executors.newFixedThreadPool(3);
    /**
     * Whether all is empty decides between home and the login form in home(), enterProfile(),
     * finishLoad() and onBackPressed(). episodes is refilled by select() together with series.
     */
    ArrayList<Item> all = new ArrayList<>(), episodes = new ArrayList<>(), batch;
    Set<String> favorites = new HashSet<>();
    Item series, playing, pendingDownload;
    VlcVideo video, fullVideo;
    MobilePlayer mediaPlayer;
    FrameWatch flow;
    LivePanel live;
    TvUi tv;
    MobileUi mobile;
    AppOptions options;
    CatalogueSort catalogSort;
    AppNetwork network;
    RecorderUi recorder;
    FileExchange exchange;
    CloudSync cloud;
    DownloadProgress downloads;
    Profiles profiles;
    /**
     * screen steers key handling and back navigation. The values tested or set in this class are
     * "start", "login", "loading", "player", "profiles", "recovery", "home", "details",
     * "downloads", "episodes" and "live".
     */
    String screen = "start", mode = "xtream", server = "", user = "", password = "", loadStage = "",
            introError, playerReturn, autoEpisode, category = "Toutes", query = "";
    TimeZone providerZone = TimeZone.getDefault();
    LinearLayout root, content;
    TextView status;
    FrameLayout playerRoot;
    View playerOverlay;
    boolean phone, loading, startupDone, startupSelecting, checkingNews, playerReady, playerEnded, seeking,
            introConnecting, favoritesOnly;
    /**
     * loadStarted uses elapsedRealtime, so it measures the load on a clock unaffected by changes
     * to the wall clock.
     */
    long loadStarted, batchId = -1;
    /**
     * play() captures this value, and its prepared listener and progress tick act only while it is
     * unchanged.
     */
    int playerToken;
    /**
     * hideControls is one fixed Runnable, so showControls() can cancel the pending hide by
     * identity before posting a new one.
     */
    Runnable hideControls = () -> { if (playerOverlay != null) playerOverlay.setVisibility(View.GONE); }, progressTick, startupFinish;

    /**
     * The setup order matters. profiles is created before applyTheme() because that method reads
     * the active profile's colour, and the other helpers are created before the profile step,
     * which may open any screen.
     */
    @Override protected void onCreate(Bundle state) {
        super.onCreate(state);
        StartupDiagnostic.install(this);
        // Devices narrower than 600 dp take the phone paths (MobileUi, the phone player controls,
        // uiScale 1). Everything else takes the TV paths.
        phone = getResources().getConfiguration().smallestScreenWidthDp < 600;
        profiles = new Profiles(this);
        applyTheme();
        network = new AppNetwork(this);
        catalogSort = new CatalogueSort(this);
        options = new AppOptions(this);
        recorder = new RecorderUi(this);
        exchange = new FileExchange(this);
        cloud = new CloudSync(this);
        live = new LivePanel(this);
        mobile = new MobileUi(this);
        tv = new TvUi(this);
        flow = new FrameWatch();
        // The flag is true only while the profile step runs inside onCreate, and startupDone is
        // set once it returns.
        startupSelecting = true;
        if (StartupDiagnostic.recover(this)) introError = "L’application s’est arrêtée la dernière fois. Menu · Rapport du dernier arrêt.";
        // A remembered last profile is entered directly through back(). Otherwise the chooser
        // opens in its startup form.
        if (profiles.autoLastProfile()) profiles.back(); else profiles.show(true);
        startupSelecting = false; startupDone = true;
        // Handles the intent that launched the activity. Later intents arrive through onNewIntent.
        widgetTarget(getIntent());
    }

    @Override protected void onNewIntent(Intent intent) { super.onNewIntent(intent); widgetTarget(intent); }

    /** The widget's downloads button asks for the downloads list. */
    void widgetTarget(Intent intent) { if (intent != null && "downloads".equals(intent.getStringExtra("mobile_target"))) openDownloads(); }

    /**
     * Converts density-independent pixels to pixels and rounds the result. At density 2, for
     * example, dp(148) gives 296.
     */
    int dp(int value) { return Math.round(value * getResources().getDisplayMetrics().density); }
    /**
     * TV text is enlarged, so a size of 15 becomes 17.25 sp there and stays 15 on a phone.
     */
    float uiScale() { return phone ? 1f : 1.15f; }
    int tint(int base) { return AppTheme.tint(base, ACCENT); }
    SharedPreferences profilePrefs() { return profiles.preferences(); }
    /**
     * Encodes the value as a form component, for example a space becomes '+'. On any exception the
     * raw value is returned unchanged.
     */
    String enc(String value) { try { return URLEncoder.encode(value, "UTF-8"); } catch (Exception e) { return value; } }
    void message(String value) { Toast.makeText(this, value, Toast.LENGTH_LONG).show(); }

    LinearLayout row() { LinearLayout row = new LinearLayout(this); row.setOrientation(LinearLayout.HORIZONTAL); row.setGravity(Gravity.CENTER_VERTICAL); return row; }

    /**
     * Text sizes are multiplied by uiScale(), so a size given here is the phone size.
     */
    TextView text(String value, int size, int color) {
        TextView view = new TextView(this); view.setText(value); view.setTextSize(size * uiScale()); view.setTextColor(color);
        view.setPadding(dp(6), dp(4), dp(6), dp(4)); return view;
    }

    Drawable bg(int color) { GradientDrawable d = new GradientDrawable(); d.setColor(color); d.setCornerRadius(dp(10)); return d; }

    /**
     * StateListDrawable picks the first state that matches. The empty state set matches
     * everything, so it must stay last as the default panel background.
     */
    Drawable focusSelector() {
        StateListDrawable states = new StateListDrawable();
        states.addState(new int[]{android.R.attr.state_focused}, bg(RED));
        states.addState(new int[]{android.R.attr.state_pressed}, bg(RED));
        states.addState(new int[]{}, bg(PANEL));
        return states;
    }

    /**
     * Buttons are focusable so D-pad navigation can reach them, and setAllCaps(false) keeps labels
     * exactly as given.
     */
    Button button(String label, Runnable click) {
        Button button = new Button(this); button.setText(label); button.setAllCaps(false); button.setTextColor(WHITE);
        button.setTextSize(15 * uiScale()); button.setBackground(focusSelector()); button.setFocusable(true);
        button.setOnClickListener(v -> click.run()); return button;
    }

    /** Plain vertical screen: the content column fills it and the status line sits below. */
    void base(String title) {
        // Pending work of the previous screen is stopped before its views are dropped: the TV view
        // token is bumped, details are cancelled and the live panel is stopped.
        if (tv != null) { tv.viewToken++; tv.cancelDetails(); }
        if (live != null) live.stop();
        setTitle(title);
        root = new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL); root.setBackgroundColor(tint(BG));
        root.setPadding(dp(24), dp(16), dp(24), dp(10));
        content = new LinearLayout(this); content.setOrientation(LinearLayout.VERTICAL);
        // A height of 0 with weight 1 gives content all the space left above the status line.
        root.addView(content, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1));
        status = text("", 13, MUTED); root.addView(status);
        // Immersive mode is applied again after every setContentView.
        setContentView(root); immersive();
    }

    void immersive() {
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
    }

    void hideKeyboard() {
        View focus = getCurrentFocus();
        InputMethodManager input = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        if (focus != null && input != null) input.hideSoftInputFromWindow(focus.getWindowToken(), 0);
    }

    /** Runs work off the UI thread and posts the Runnable it returns; a failure shows its message. */
    void task(String label, Callable<Runnable> work) {
        if (status != null) status.setText(label);
        io.execute(() -> {
            try { Runnable done = work.call(); ui.post(() -> { if (status != null) status.setText(""); if (done != null) done.run(); }); }
            catch (Exception error) { ui.post(() -> { if (status != null) status.setText(""); message(error.getMessage() == null ? "Échec : " + reason(error) : error.getMessage()); }); }
        });
    }

    static String reason(Exception error) { return error.getMessage() == null ? error.getClass().getSimpleName() : error.getMessage(); }

    /** Reads at most max bytes as UTF-8 text; a longer stream is refused. */
    String limited(InputStream input, int max) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream(); byte[] buffer = new byte[16384];
        for (int read; (read = input.read(buffer)) != -1; ) {
            if (out.size() + read > max) throw new IOException("Réponse trop volumineuse.");
            out.write(buffer, 0, read);
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    /** Calls one player_api.php action of the current account and returns the parsed JSON value. */
    Object api(String action) throws Exception {
        String url = server + "/player_api.php?username=" + enc(user) + "&password=" + enc(password) + "&action=" + action;
        // try-with-resources closes the response even when the status check throws.
        try (Response response = network.catalogueRequest(url)) {
            String error = LoginInput.error(response.code(), null, false);
            if (error != null) throw new IOException(error);
            return new JSONTokener(limited(response.body().byteStream(), 64 * 1024 * 1024)).nextValue();
        }
    }

    /** The account key lives in a private no-backup file, created on first use. */
    SecretKey key() {
        File file = new File(getNoBackupFilesDir(), "account.key");
        try {
            if (file.isFile()) return new SecretKeySpec(Base64.decode(new String(Files.readAllBytes(file.toPath()), StandardCharsets.US_ASCII), Base64.NO_WRAP), "AES");
            KeyGenerator generator = KeyGenerator.getInstance("AES"); generator.init(256);
            SecretKey created = generator.generateKey();
            try (OutputStream out = new FileOutputStream(file)) { out.write(Base64.encode(created.getEncoded(), Base64.NO_WRAP)); }
            return created;
        } catch (Exception error) { throw new IllegalStateException(error); }
    }

    /**
     * RED is always derived from the same fixed base colour, so calling this again after a profile
     * change does not tint an already tinted value.
     */
    void applyTheme() {
        ACCENT = profiles.color(profiles.active);
        RED = tint(0xFF1F6B3F);
        getWindow().getDecorView().setBackgroundColor(tint(BG));
    }

    /** The phone's menu leads to the settings among its other entries; a child profile keeps the settings' gate. */
    void accountMenu() { if (phone && !Family.child(this)) MobileExperience.menu(this); else options.show(); }
    void openDownloads() { Downloads.show(this); }
    /**
     * Created on first use and reused afterwards.
     */
    DownloadProgress downloads() { if (downloads == null) downloads = new DownloadProgress(this); return downloads; }

    /** Loads the saved account when automatic connection is on, otherwise opens the login form. */
    void enterProfile() {
        if (!all.isEmpty()) { home(); return; }
        JSONObject account = SavedAccount.read(this, key());
        if (account == null || !profilePrefs().getBoolean("auto", true)) { login(); return; }
        mode = account.optString("mode", "xtream");
        server = account.optString("server"); user = account.optString("user"); password = account.optString("password");
        if (mode.equals("m3u")) loadSavedM3u(); else loadXtream();
    }

    void home() {
        if (all.isEmpty()) { login(); return; }
        tv.showBrowser();
    }

    /**
     * The field adds itself to content, so base() must have run first. Fields appear in the order
     * they are created.
     */
    EditText field(String hint, String value, boolean secret) {
        EditText field = new EditText(this); field.setHint(hint); field.setText(value); field.setSingleLine(true);
        field.setTextColor(WHITE); field.setHintTextColor(MUTED);
        if (secret) field.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        content.addView(field, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT)); return field;
    }

    /** Xtream Codes form: the account is checked with player_api.php before it is saved. */
    void login() {
        // Playback is stopped first, and the fields are filled from the current server, user and
        // password.
        profiles.stopPlayback();
        screen = "login"; base("Connexion");
        TextView title = text("Connexion au fournisseur", 24, WHITE); title.setTypeface(null, Typeface.BOLD); content.addView(title);
        EditText serverField = field("Serveur (http://adresse:port)", server, false), userField = field("Username", user, false),
                passwordField = field("Mot de passe", password, true);
        LinearLayout actions = row();
        actions.addView(button("Se connecter", () -> {
            hideKeyboard();
            String address;
            // An invalid address ends the click here, before any network call.
            try { address = LoginInput.server(serverField.getText().toString()); }
            catch (IllegalArgumentException invalid) { message("Adresse du serveur invalide : indique http:// ou https://, l’hôte et le port."); return; }
            String name = LoginInput.username(userField.getText().toString()), secret = LoginInput.clean(passwordField.getText().toString());
            // The request runs on io. The account is saved only after the response passes the
            // check. The current fields are replaced on the main thread by the returned Runnable,
            // which then starts the catalogue load.
            task("Connexion…", () -> {
                String url = address + "/player_api.php?username=" + enc(name) + "&password=" + enc(secret);
                try (Response response = network.catalogueRequest(url)) {
                    // auth stays null when the HTTP status is not a success and becomes "" when
                    // user_info is missing. LoginInput.error then judges the status code together
                    // with this value. The answer is limited to 1 MiB.
                    String auth = null;
                    if (response.isSuccessful()) {
                        JSONObject info = new JSONObject(limited(response.body().byteStream(), 1024 * 1024)).optJSONObject("user_info");
                        auth = info == null ? "" : info.optString("auth", "");
                    }
                    String error = LoginInput.error(response.code(), auth, true);
                    if (error != null) throw new IOException(error);
                }
                JSONObject account = new JSONObject().put("mode", "xtream").put("server", address).put("user", name).put("password", secret);
                SavedAccount.write(this, key(), account);
                return () -> { mode = "xtream"; server = address; user = name; password = secret; loadXtream(); };
            });
        }));
        actions.addView(button("Playlist M3U", this::m3uForm));
        actions.addView(button("Profils", () -> profiles.show(false)));
        content.addView(actions);
        serverField.requestFocus();
    }

    /** Reads every category and stream list, then replaces the catalogue and shows home. */
    void loadXtream() {
        startLoad();
        io.execute(() -> {
            try {
                ArrayList<Item> items = new ArrayList<>();
                String[][] kinds = {{"TV", "live"}, {"Films", "vod"}, {"Séries", "series"}};
                for (String[] kind : kinds) {
                    // Records the label of the kind being read while the load runs.
                    loadStage = kind[0];
                    // The category map is rebuilt for each kind because live, film and series
                    // category ids are looked up separately.
                    HashMap<String, String> groups = new HashMap<>();
                    Object categories = api("get_" + kind[1] + "_categories");
                    if (categories instanceof JSONArray) for (int i = 0; i < ((JSONArray) categories).length(); i++) {
                        JSONObject c = ((JSONArray) categories).getJSONObject(i); groups.put(c.optString("category_id"), c.optString("category_name"));
                    }
                    // Series use get_series, while the other kinds use get_live_streams or
                    // get_vod_streams.
                    Object streams = api(kind[1].equals("series") ? "get_series" : "get_" + kind[1] + "_streams");
                    if (streams instanceof JSONArray) for (int i = 0; i < ((JSONArray) streams).length(); i++)
                        items.add(xtreamItem(kind[0], ((JSONArray) streams).getJSONObject(i), groups));
                }
                ui.post(() -> finishLoad(items, null));
            } catch (Exception error) {
                ui.post(() -> finishLoad(null, reason(error)));
            }
        });
    }

    Item xtreamItem(String kind, JSONObject o, HashMap<String, String> groups) {
        String group = groups.containsKey(o.optString("category_id")) ? groups.get(o.optString("category_id")) : "Autres";
        String account = "/" + enc(user) + "/" + enc(password) + "/";
        Item item;
        if (kind.equals("TV")) {
            String id = o.optString("stream_id");
            item = new Item("live:" + id, o.optString("name"), server + "/live" + account + id + ".ts", kind, group);
            item.art = o.optString("stream_icon", "");
            item.archive = o.optInt("tv_archive", 0) == 1; item.archiveDays = o.optInt("tv_archive_duration", 0);
        } else if (kind.equals("Films")) {
            String id = o.optString("stream_id");
            item = new Item("vod:" + id, o.optString("name"), server + "/movie" + account + id + "." + o.optString("container_extension", "mp4"), kind, group);
            item.art = o.optString("stream_icon", "");
        } else {
            String id = o.optString("series_id");
            item = new Item("series:" + id, o.optString("name"), "", kind, group);
            item.seriesId = id; item.art = o.optString("cover", ""); item.plot = o.optString("plot", ""); item.genre = o.optString("genre", "");
            item.backdrop = firstBackdrop(o);
        }
        CatalogueSort.metadata(item, o);
        item.minAge = Rules.age(CatalogueSort.first(o, "age", "mpaa_rating", "certification"));
        return item;
    }

    /**
     * An array value gives its first element. Otherwise the key is read as text, with "" when it
     * is absent.
     */
    static String firstBackdrop(JSONObject o) {
        JSONArray list = o.optJSONArray("backdrop_path");
        return list != null && list.length() > 0 ? list.optString(0, "") : o.optString("backdrop_path", "");
    }

    void startLoad() {
        profiles.stopPlayback();
        // loadStage is reset, so it holds only the kind of this load.
        loading = true; introConnecting = true; loadStarted = SystemClock.elapsedRealtime(); loadStage = "";
        screen = "loading"; base("Chargement");
        content.setGravity(Gravity.CENTER);
        content.addView(text("Chargement du catalogue…", 20, WHITE));
    }

    /**
     * On failure the old catalogue stays, and home opens if one exists, otherwise the login form.
     * An empty result does not replace the catalogue and returns to login. Only a non-empty list
     * replaces all, after which tv.resetCatalogue() runs before home.
     */
    void finishLoad(ArrayList<Item> items, String error) {
        loading = false; introConnecting = false;
        if (items == null) { message(error); if (all.isEmpty()) login(); else home(); return; }
        if (items.isEmpty()) { message("Le fournisseur n’a renvoyé aucune chaîne, aucun film et aucune série."); login(); return; }
        all = items;
        tv.resetCatalogue();
        home();
    }

    /** M3U form: the playlist URL is checked by a full load before it is saved. */
    void m3uForm() {
        profiles.stopPlayback();
        screen = "login"; base("Playlist M3U");
        TextView title = text("Importer une playlist M3U", 24, WHITE); title.setTypeface(null, Typeface.BOLD); content.addView(title);
        JSONObject saved = SavedAccount.read(this, key());
        EditText urlField = field("Adresse de la playlist (http://…)", saved != null ? saved.optString("playlist") : "", false);
        LinearLayout actions = row();
        actions.addView(button("Charger", () -> {
            hideKeyboard();
            String url = LoginInput.clean(urlField.getText().toString());
            // Accepts http or https in any letter case, followed by text without whitespace.
            if (!url.matches("(?i)https?://\\S+")) { message("Adresse de playlist invalide : indique http:// ou https://."); return; }
            // The URL is written to the saved account before loading, because loadSavedM3u() reads
            // the playlist back from there and falls back to this form when it finds no M3U
            // account.
            try { SavedAccount.write(this, key(), new JSONObject().put("mode", "m3u").put("playlist", url)); }
            catch (Exception error) { message("Impossible d’enregistrer la playlist."); return; }
            loadSavedM3u();
        }));
        actions.addView(button("Compte Xtream", this::login));
        content.addView(actions);
        urlField.requestFocus();
    }

    /**
     * Matches key="value" pairs in an #EXTINF line. For group-title="Sport", group 1 is
     * group-title and group 2 is Sport.
     */
    static final Pattern ATTRIBUTE = Pattern.compile("([a-zA-Z-]+)=\"([^\"]*)\"");

    void loadSavedM3u() {
        JSONObject account = SavedAccount.read(this, key());
        if (account == null || !account.optString("mode").equals("m3u")) { m3uForm(); return; }
        String playlist = account.optString("playlist").trim();
        // Server and credentials are cleared, so nothing can build player_api.php calls for a
        // playlist account. The guide refuses anything but "xtream".
        mode = "m3u"; server = ""; user = ""; password = "";
        startLoad();
        io.execute(() -> {
            try (InputStream input = network.open(playlist)) {
                ArrayList<Item> items = parseM3u(limited(input, 64 * 1024 * 1024));
                ui.post(() -> finishLoad(items, null));
            } catch (Exception error) {
                ui.post(() -> finishLoad(null, reason(error)));
            }
        });
    }

    /** #EXTINF lines give name, group-title and tvg-logo; a /movie/ or /series/ path marks a film or series. */
    static ArrayList<Item> parseM3u(String text) {
        ArrayList<Item> items = new ArrayList<>();
        String info = null;
        for (String raw : text.split("\r?\n")) {
            String line = raw.trim();
            if (line.startsWith("#EXTINF")) { info = line; continue; }
            if (line.isEmpty() || line.startsWith("#") || info == null) continue;
            HashMap<String, String> attributes = new HashMap<>();
            Matcher matcher = ATTRIBUTE.matcher(info);
            while (matcher.find()) attributes.put(matcher.group(1).toLowerCase(), matcher.group(2));
            // The name is the text after the last comma of the #EXTINF line.
            String name = info.substring(info.lastIndexOf(',') + 1).trim();
            String kind = line.contains("/movie/") ? "Films" : line.contains("/series/") ? "Séries" : "TV";
            String group = attributes.containsKey("group-title") && !attributes.get("group-title").isEmpty() ? attributes.get("group-title") : "Autres";
            // Ids are numbered by position in the list, such as live:m3u0 or vod:m3u1. Films and
            // series share the vod:m3u prefix.
            Item item = new Item((kind.equals("TV") ? "live:m3u" : "vod:m3u") + items.size(), name, line, kind, group);
            item.art = attributes.containsKey("tvg-logo") ? attributes.get("tvg-logo") : "";
            items.add(item);
            info = null;
        }
        return items;
    }

    /** Fills plot, artwork, cast and sort keys from vod or series info; episodes fill activity.episodes' source. */
    JSONObject fillDetails(Item item) throws Exception {
        if (!mode.equals("xtream") || item.kind.equals("TV")) return null;
        boolean isSeries = !item.seriesId.isEmpty();
        // Series are looked up by seriesId. Films use the text after the last ':' of the id, so
        // vod:42 queries vod_id 42.
        Object answer = api(isSeries ? "get_series_info&series_id=" + enc(item.seriesId)
                : "get_vod_info&vod_id=" + enc(item.id.substring(item.id.lastIndexOf(':') + 1)));
        if (!(answer instanceof JSONObject)) return null;
        JSONObject json = (JSONObject) answer, info = json.optJSONObject("info");
        if (info != null) {
            String plot = CatalogueSort.first(info, "plot", "description"); if (!plot.isEmpty()) item.plot = plot;
            String genre = CatalogueSort.first(info, "genre"); if (!genre.isEmpty()) item.genre = genre;
            String backdrop = firstBackdrop(info); if (!backdrop.isEmpty()) item.backdrop = backdrop;
            String duration = CatalogueSort.first(info, "duration"); if (!duration.isEmpty()) item.duration = duration;
            JSONObject videoInfo = info.optJSONObject("video"); if (videoInfo != null) item.videoCodec = videoInfo.optString("codec_name", "");
            CatalogueSort.metadata(item, info);
            ActorMetadata.providerId(item, info);
            item.providerCast = info.opt("cast");
        }
        item.cast = CastCredits.read(json);
        ActorMetadata.indexCast(item);
        item.detailsLoaded = true;
        return json;
    }

    /** A series opens its episode list (or plays autoEpisode); anything else plays. */
    void select(Item item) {
        if (item.seriesId.isEmpty()) { play(item); return; }
        task("Chargement des épisodes…", () -> {
            JSONObject json = fillDetails(item);
            ArrayList<Item> list = new ArrayList<>();
            JSONObject seasons = json == null ? null : json.optJSONObject("episodes");
            if (seasons != null) {
                ArrayList<String> numbers = new ArrayList<>();
                for (java.util.Iterator<String> keys = seasons.keys(); keys.hasNext(); ) numbers.add(keys.next());
                Collections.sort(numbers, (a, b) -> { try { return Integer.compare(Integer.parseInt(a), Integer.parseInt(b)); } catch (NumberFormatException e) { return a.compareTo(b); } });
                for (String season : numbers) {
                    JSONArray array = seasons.optJSONArray(season);
                    for (int i = 0; array != null && i < array.length(); i++) {
                        JSONObject e = array.getJSONObject(i);
                        // Episode names read like S1E3 · Title, and their URLs follow the series
                        // stream pattern with each episode's own id and container.
                        Item episode = new Item("ep:" + e.optString("id"), "S" + season + "E" + e.optString("episode_num") + " · " + e.optString("title"),
                                server + "/series/" + enc(user) + "/" + enc(password) + "/" + e.optString("id") + "." + e.optString("container_extension", "mp4"), "Séries", item.group);
                        episode.season = season; episode.episode = e.optString("episode_num"); episode.art = item.art;
                        JSONObject info = e.optJSONObject("info");
                        if (info != null) { episode.plot = info.optString("plot", ""); episode.duration = info.optString("duration", ""); }
                        list.add(episode);
                    }
                }
            }
            // Runs on the main thread and stores the series and its episodes even when the list is
            // empty. autoEpisode is consumed once, and a match plays that episode instead of
            // opening the list.
            return () -> {
                series = item; episodes.clear(); episodes.addAll(list);
                if (list.isEmpty()) { message("Aucun épisode transmis par le fournisseur."); return; }
                String wanted = autoEpisode; autoEpisode = null;
                for (Item episode : list) if (episode.id.equals(wanted)) { play(episode); return; }
                if (phone) mobile.episodes(); else tv.showEpisodes();
            };
        });
    }

    void toggleFavorite(Item item) {
        // remove() returns false when the id was absent, and the id is then added. A fresh copy is
        // stored, so later changes to favorites do not touch the set handed to the editor.
        if (!favorites.remove(item.id)) favorites.add(item.id);
        profilePrefs().edit().putStringSet("favorites", new HashSet<>(favorites)).apply();
    }

    void playLocal(Item item) { play(item); }

    /** Opens the player screen; films and series may use the Duo engine, and resume where they stopped. */
    void play(Item item) {
        String returnTo = screen.equals("player") ? playerReturn : screen;
        profiles.stopPlayback();
        playerReturn = returnTo;
        if (tv != null) tv.prepareScene();
        screen = "player"; playing = item; playerEnded = false; seeking = false;
        // The listeners below compare this captured value with playerToken, and also compare their
        // player with video, so callbacks from an earlier player change nothing.
        int token = playerToken;
        playerRoot = new FrameLayout(this); playerRoot.setBackgroundColor(Color.BLACK);
        VlcVideo player = new VlcVideo(this); video = player;
        // Everything but live TV counts as video on demand.
        player.vod = !item.kind.equals("TV");
        if (Rules.stream(item.kind, item.url)) player.duo = new Duo(this, player, item);
        SeriesPreferences.configure(this, item, player);
        playerRoot.addView(player, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        LinearLayout overlay = new LinearLayout(this); overlay.setOrientation(LinearLayout.VERTICAL); overlay.setBackgroundColor(0xAA000000);
        overlay.setPadding(dp(24), dp(12), dp(24), dp(12));
        overlay.addView(text(item.name, 20, WHITE));
        TextView time = text("Connexion au flux…", 14, MUTED); overlay.addView(time);
        if (phone) {
            LinearLayout controls = row();
            controls.addView(button("⏯", this::togglePause));
            controls.addView(button("Diffuser", () -> new MobileCast(this, player).show()));
            controls.addView(button("Verrouiller", () -> mediaPlayer.lock()));
            controls.addView(button("Fenêtre", () -> mediaPlayer.pip()));
            controls.addView(button("Enregistrer", () -> recorder.controls()));
            overlay.addView(controls);
        }
        FrameLayout.LayoutParams bottom = new FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT, Gravity.BOTTOM);
        playerRoot.addView(overlay, bottom); playerOverlay = overlay;
        // The player screen has no root or content column, so both are cleared.
        setContentView(playerRoot); root = null; content = null;
        // Live TV always starts at 0. Other items resume from the milliseconds stored under
        // resume: plus their id.
        int resume = item.kind.equals("TV") ? 0 : profilePrefs().getInt("resume:" + item.id, 0);
        player.setOnPreparedListener(p -> {
            if (video != p || token != playerToken) return;
            playerReady = true;
            if (resume > 0) p.seekTo(resume);
            EpisodeProgress.rememberDuration(this, item, p.getDuration());
            showControls(false);
        });
        player.setOnCompletionListener(p -> {
            if (video != p) return;
            playerEnded = true;
            EpisodeProgress.complete(this, item, p.getDuration());
            // The resume key is dropped when a non-episode finishes, so it starts from the
            // beginning next time.
            if (!EpisodeProgress.episode(item)) profilePrefs().edit().remove("resume:" + item.id).apply();
            DownloadQueue.ended(this, item);
            time.setText("Lecture terminée");
        });
        // The error is shown only for the current player, and the listener reports the error as
        // handled.
        player.setOnErrorListener((p, what, extra) -> {
            if (video == p) { time.setText("Lecture impossible (code " + what + ")"); PlaybackCheck.show(this, item, p.ex() != null ? "Media3" : "VLC"); }
            return true;
        });
        // The tick posts itself again every second until the player or the token changes. Live TV
        // without time-shift shows "EN DIRECT" instead of a position.
        progressTick = () -> {
            if (video != player || token != playerToken) return;
            PlayerWatch.tick(this);
            if (playerReady) time.setText(item.kind.equals("TV") && network.shift == null ? "EN DIRECT"
                    : VideoGeometry.time(player.getCurrentPosition()) + " / " + VideoGeometry.time(player.getDuration()));
            ui.postDelayed(progressTick, 1000);
        };
        ui.postDelayed(progressTick, 1000);
        catalogSort.played(item);
        TitleHistory.played(this, item);
        if (phone) { mediaPlayer = new MobilePlayer(this); mediaPlayer.attach(); }
        // When the playback address cannot be built, the message is shown and the overlay keeps
        // "Connexion au flux…".
        try { player.setVideoURI(Uri.parse(network.playback(item.url))); }
        catch (IOException error) { message(error.getMessage()); }
    }

    /** Films, series and downloads keep their position under resume:id; live TV keeps none. */
    void savePosition() {
        // Nothing is saved before the player is prepared or after the title has finished, so a
        // completed title does not get a new position.
        if (playing == null || video == null || !playerReady || playerEnded) return;
        EpisodeProgress.save(this, playing, video.getCurrentPosition(), video.getDuration());
    }

    /** The live position in the time-shift memory, or the player position elsewhere. */
    long shiftPosition() {
        if (video == null) return 0L;
        TimeShift shift = network.shift;
        return shift == null ? video.getCurrentPosition() : Math.max(shift.earliest(), Math.min(shift.latest(), shiftBase + video.getCurrentPosition()));
    }

    long shiftBase;

    /** Reopens live TV from the time-shift memory at the given position on the capture timeline. */
    void openShift(long position) {
        if (network.shift == null || video == null) return;
        try {
            TimeShift.Playback playback = network.shift.playback(position);
            shiftBase = playback.start; playerReady = false;
            video.setVideoURI(Uri.parse(playback.url));
        } catch (IOException error) { message(error.getMessage()); }
    }

    /** Moves by offset milliseconds; live TV seeks inside its time-shift memory. */
    void seek(int offset) {
        if (video == null || !playerReady) return;
        showControls(false);
        if (playing != null && playing.kind.equals("TV")) {
            if (network.shift != null && network.shift.available()) openShift(shiftPosition() + offset);
            return;
        }
        if (!video.canSeek()) return;
        int target = Math.max(0, video.getCurrentPosition() + offset);
        if (video.getDuration() > 0) target = Math.min(target, video.getDuration() - 1000);
        video.seekTo(target);
    }

    /** Shows the player overlay; it hides again after five seconds unless it stays. */
    void showControls(boolean stay) {
        if (playerOverlay == null) return;
        playerOverlay.setVisibility(View.VISIBLE);
        // The pending hide is cancelled first, so only the latest call decides when the overlay
        // disappears.
        ui.removeCallbacks(hideControls);
        if (!stay) ui.postDelayed(hideControls, 5000);
    }

    /** Pausing live TV starts the time-shift memory, so resuming plays behind live. */
    void togglePause() {
        if (video == null || !playerReady) return;
        if (video.isPlaying()) {
            video.pause();
            if (playing.kind.equals("TV") && network.shift == null) startShift(playing);
        } else if (network.shift != null && playing.kind.equals("TV") && network.shift.available()) openShift(shiftPosition());
        else video.start();
        showControls(true);
    }

    /**
     * network.shift is set only after start() succeeds, with shiftBase reset to 0. Failure
     * messages are posted so the toast appears on the main thread, whichever thread reports them.
     */
    void startShift(Item item) {
        try {
            TimeShift shift = new TimeShift(network.client, getCacheDir(), new TimeShift.Listener() {
                public void ready() { }
                public void failed(String text) { ui.post(() -> message(text)); }
            });
            shift.start(item.url);
            shiftBase = 0; network.shift = shift;
        } catch (IOException error) { message(error.getMessage()); }
    }

    @Override public boolean dispatchKeyEvent(KeyEvent event) {
        if (screen.equals("profiles") && profiles.key(event)) return true;
        // The player handles only key-down events. Left and right seek by ten seconds, and centre
        // or enter toggles pause.
        if (screen.equals("player") && event.getAction() == KeyEvent.ACTION_DOWN) {
            switch (event.getKeyCode()) {
                case KeyEvent.KEYCODE_DPAD_LEFT: case KeyEvent.KEYCODE_MEDIA_REWIND: seek(-10000); return true;
                case KeyEvent.KEYCODE_DPAD_RIGHT: case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD: seek(10000); return true;
                case KeyEvent.KEYCODE_DPAD_CENTER: case KeyEvent.KEYCODE_ENTER: case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE: togglePause(); return true;
                case KeyEvent.KEYCODE_MENU: accountMenu(); return true;
                case KeyEvent.KEYCODE_MEDIA_RECORD: recorder.controls(); return true;
                // Any other key shows the controls and then continues to the checks below without
                // being consumed.
                default: showControls(false);
            }
        }
        // D-pad events on the TV home and details screens go to TvUi first. Phones never take this
        // path.
        if (!phone && (screen.equals("home") || screen.equals("details")) && tv.direction(event)) return true;
        return super.dispatchKeyEvent(event);
    }

    @Override public void onBackPressed() {
        if (screen.equals("player")) {
            // The target and the item are read before stopPlayback(), and the target is then
            // cleared.
            String back = playerReturn; Item was = playing;
            profiles.stopPlayback(); playerReturn = null;
            if ("downloads".equals(back)) openDownloads();
            else if ("episodes".equals(back) && series != null && !phone) tv.showEpisodes();
            else if ("live".equals(back) || was != null && was.kind.equals("TV") && !phone) { if (!phone) live.show(); else home(); }
            else if ("details".equals(back) && was != null && !phone) tv.showDetails(series != null && episodes.contains(was) ? series : was);
            else home();
            return;
        }
        // Back on the profile chooser or the recovery screen closes the activity.
        if (screen.equals("profiles") || screen.equals("recovery")) { finish(); return; }
        if (screen.equals("login") || screen.equals("loading")) { if (!all.isEmpty()) home(); else profiles.show(false); return; }
        if (tv.back()) return;
        if (!screen.equals("home")) home(); else profiles.show(false);
    }

    /**
     * Request 43 is passed on even with a null URI, so a cancelled avatar pick still reaches
     * Profiles. Requests 81 and 82 need a URI, and request 42 copies the chosen sound into the
     * profile's sound file.
     */
    @Override protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        Uri uri = result == RESULT_OK && data != null ? data.getData() : null;
        if (request == 43) profiles.avatarSelected(uri);
        else if (request == 81 && uri != null) exchange.selected(uri);
        else if (request == 82 && uri != null) exchange.exported(uri);
        else if (request == 42 && uri != null) {
            try (InputStream in = getContentResolver().openInputStream(uri); OutputStream out = new FileOutputStream(profiles.soundFile())) {
                if (in == null) throw new IOException();
                byte[] buffer = new byte[16384]; int total = 0;
                // The running total is checked after each read and before the write, so more than
                // 2 MiB aborts the copy with the error message.
                for (int read; (read = in.read(buffer)) != -1; out.write(buffer, 0, read)) if ((total += read) > 2 * 1024 * 1024) throw new IOException();
            } catch (IOException error) { message("Extrait audio illisible ou trop long."); }
        }
    }

    @Override public void onRequestPermissionsResult(int request, String[] permissions, int[] results) {
        // Only the first result is checked. pendingDownload is cleared for every request, while
        // batch is kept.
        boolean granted = results.length > 0 && results[0] == android.content.pm.PackageManager.PERMISSION_GRANTED;
        if (request == 71 && granted && pendingDownload != null) Downloads.enqueue(this, pendingDownload, false);
        if (request == 72 && granted && batch != null) DownloadQueue.add(this, batch);
        pendingDownload = null;
    }

    /**
     * The position is saved before the activity pauses.
     */
    @Override protected void onPause() { savePosition(); super.onPause(); }

    @Override protected void onDestroy() {
        profiles.stopPlayback();
        tv.destroy();
        network.close();
        // shutdownNow interrupts the io threads and drops queued work, such as fetches still
        // waiting.
        io.shutdownNow();
        super.onDestroy();
    }
}
