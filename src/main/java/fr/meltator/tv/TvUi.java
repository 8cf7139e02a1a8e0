/*
 * Builds and drives the TV-sized screens on one MainActivity: a focusable side rail, a home page
 * of horizontal shelves under a hero banner, a filterable poster grid with search and a category
 * pane or drawer, a details page, and an episode list. showBrowser, showDetails and showEpisodes
 * build their screens only after prepareScene, which bumps viewToken, clears the per-scene lists
 * and installs a fresh root FrameLayout. Posted and background callbacks capture the token and
 * drop their work once it no longer matches. Callers set the navigation fields (section, filter,
 * query, gridMode, browsePool, gridPosition, lastFocus) before calling showBrowser, which rebuilds
 * the whole screen from them. rememberPlace and restoreFocus carry grid, scroll and shelf
 * positions across rebuilds. Off-screen artwork waits in deferredArt until artTick finds it near
 * the display, and title details are fetched on a single-thread executor.
 */
package fr.meltator.tv;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Parcelable;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

// TV screens: side rail, home shelves, poster grid, details and episodes.
final class TvUi {
    /**
     * Owning activity; every view, preference, handler post and screen-name check goes through it.
     */
    final MainActivity activity;
    ScrollView scroll;
    /**
     * Rebuilt on every showBrowser; `main` is the right-hand column, `shelves` the scrolling home
     * content, and `nav` the rail column that holds the profile row and the entries.
     */
    LinearLayout main, heroLabels, heroBadges, shelves, nav;
    /**
     * heroTitle doubles as a flag: buildGrid sets it to null so that updateHero does nothing on
     * grid screens, where no hero labels exist.
     */
    TextView heroTitle, heroPlot, heroEyebrow, footer;
    ImageView heroArt;
    EditText searchInput;
    /**
     * `scene` is the content root of the current screen and is replaced on each prepareScene.
     * `drawer` is non-null only while the category drawer is open, which makes direction() and
     * back() treat it as modal.
     */
    FrameLayout scene, drawer;
    FrameLayout rail;
    /**
     * Navigation state read when the screen is rebuilt. Filter "Toutes" disables the group test in
     * the grid's apply step. lastFocus holds the id of the last focused card and is compared with
     * card tags in restoreFocus.
     */
    String section = "Accueil", filter = "Toutes", query = "", lastFocus = "";
    /**
     * gridMode picks the poster grid over shelves; railExpanded also makes back() ask before
     * quitting; categoryFocus keeps restoreFocus from pulling focus away from the category list.
     */
    boolean gridMode = false, railExpanded = false, categoryFocus = false;
    String categoryFocusName = "Toutes";
    /**
     * Set by shelf-card focus and by grid selection, so it follows the item under the cursor on
     * either layout.
     */
    MainActivity.Item focusedItem;
    /**
     * The title whose details page was last opened.
     */
    MainActivity.Item detailItem;
    /**
     * The item currently shown in the hero; the delayed detail fetch in updateHero compares
     * against it and discards results for an item the user has moved past.
     */
    MainActivity.Item heroItem;
    /**
     * Null on shelf screens; restoreFocus and direction() choose their grid or card path on
     * whether it is set.
     */
    GridView grid;
    /**
     * Category pane list of the Films and Séries screens; direction() moves focus in and out of
     * it.
     */
    ListView categoryList;
    Runnable categoryDelay;
    /**
     * Selection index used when no saved grid state applies; new filters, queries and sorts reset
     * it to 0.
     */
    int gridPosition = 0;
    // Bumped on every scene change; delayed callbacks compare against it to drop stale work.
    int viewToken = 0;
    /**
     * Rail entries in creation order: 0 search, 1 home, 2 TV, 3 Films, 4 Séries, 5 list, 6
     * downloads, 7 settings. direction() and back() address entries by these indexes, and the
     * profile row is not part of the list.
     */
    final ArrayList<View> navigation = new ArrayList<>();
    // Poster cards of the current scene, used to restore focus and refresh overlays.
    final ArrayList<View> cards = new ArrayList<>();
    /**
     * Three fixed threads with a 96-slot queue; when the queue is full DiscardOldestPolicy drops
     * the oldest waiting task, so the newest requests are kept. prepareScene empties the queue on
     * each scene change.
     */
    final ThreadPoolExecutor images = new ThreadPoolExecutor(3, 3, 20, TimeUnit.SECONDS,
            new java.util.concurrent.ArrayBlockingQueue<>(96), new ThreadPoolExecutor.DiscardOldestPolicy());
    /**
     * Helpers built once in the constructor; destroy() closes each of them.
     */
    final Artwork artwork;
    final ActorMetadata actors;
    final ActorSearch actorSearch;
    final ProviderActors providerActors;
    /**
     * One worker and a single queue slot. A new task replaces any task still waiting, so at most
     * one fetch runs and at most one more waits.
     */
    final ThreadPoolExecutor details = new ThreadPoolExecutor(1, 1, 20, TimeUnit.SECONDS,
            new java.util.concurrent.ArrayBlockingQueue<>(1), new ThreadPoolExecutor.DiscardOldestPolicy());
    /**
     * The cache limit and sizeOf are both in kilobytes, so the budget is 18,432 KB. For example, a
     * 500×750 ARGB_8888 bitmap is 1,500,000 bytes, which counts as 1,464 toward it.
     */
    final android.util.LruCache<String, Bitmap> cache = new android.util.LruCache<String, Bitmap>(18 * 1024) {
        @Override protected int sizeOf(String key, Bitmap value) { return value.getByteCount() / 1024; }
    };
    final java.util.Set<String> failed = java.util.Collections.synchronizedSet(new java.util.HashSet<>());
    /**
     * The delayed runnable from updateHero that queues a detail fetch; kept so cancelDetails can
     * remove it before it fires.
     */
    Runnable pendingDetail;
    /**
     * Actor id for the search grid: openActor sets it, each keystroke clears it, and
     * actorSearch.request receives it.
     */
    String actorId = "";
    /**
     * Maps each waiting ImageView to the latest URL requested for it, so a recycled grid cell
     * keeps only its newest URL. Keys are weakly held, so views dropped from the layout do not
     * stay pinned here.
     */
    final java.util.Map<ImageView, String> deferredArt =
            new java.util.WeakHashMap<>();
    /**
     * Keeps artTick posted at most once at a time; image() posts only while it is false.
     */
    boolean artTickQueued;
    final Runnable artTick = new Runnable() {
        // Runs on the UI thread. It loads art for deferred views that are on screen or just past
        // its edge, then reschedules itself while anything is still waiting.
        public void run() {
            // Cleared first so that every early return below either leaves the tick stopped or
            // sets the flag again before reposting.
            artTickQueued = false;
            // No art is wanted behind the player, intro or login screens or once the activity is
            // finishing, so all pending entries are dropped rather than kept.
            if (activity.isFinishing() || activity.isDestroyed()
                    || activity.screen.equals("player")
                    || activity.screen.equals("intro")
                    || activity.screen.equals("login")) {
                deferredArt.clear();
                return;
            }
            if (!activity.hasWindowFocus()) {
                // Defer, do not discard, while the window lacks focus.
                artTickQueued = true;
                // Polls once a second until focus returns; deferredArt keeps its entries
                // meanwhile.
                activity.ui.postDelayed(this, 1000);
                return;
            }
            // Screen bounds come from the display metrics, so views are tested against the whole
            // display and not against their scrolling parent.
            ArrayList<ImageView> ready = new ArrayList<>();
            int[] location = new int[2];
            int screenHeight = activity.getResources().getDisplayMetrics().heightPixels;
            int screenWidth = activity.getResources().getDisplayMetrics().widthPixels;
            // Iterates over a copy because entries are removed in the second loop and the weak map
            // can lose keys while it runs.
            for (ImageView view : new ArrayList<>(deferredArt.keySet())) {
                // A detached view keeps its entry and is tested again on a later tick.
                if (!view.isAttachedToWindow()) continue;
                view.getLocationOnScreen(location);
                // The test widens the screen by one view size to the right and below. For example,
                // a 150 px card at x=2000 on a 1920 px display passes because 2000 < 150 + 1920,
                // so the next card off the edge is preloaded.
                if (location[0] + view.getWidth() > 0
                        && location[0] < view.getWidth() + screenWidth
                        && location[1] + view.getHeight() > 0
                        && location[1] < view.getHeight() + screenHeight) ready.add(view);
            }
            for (ImageView view : ready) {
                // Removed before loading so a later image() call for the same view queues a fresh
                // request instead of being lost.
                String url = deferredArt.remove(view);
                artwork.load(view, url, false);
            }
            // Views still off screen are checked every 200 ms until they scroll into range or
            // prepareScene clears the map.
            if (!deferredArt.isEmpty()) {
                artTickQueued = true;
                activity.ui.postDelayed(this, 200);
            }
        }
    };
    /**
     * The section|filter|query key that was current when savedGrid was captured. restoreFocus
     * applies the saved grid state only when the key still matches.
     */
    String placeKey = "";
    /**
     * Horizontal scroll of each shelf, keyed by shelf title, so two shelves with the same title
     * share one offset.
     */
    final java.util.Map<String, Integer> shelfOffsets = new java.util.HashMap<>();
    // Items pinned by a shelf's "Tout voir": the grid filters and sorts this set
    // instead of the section's items. `section` stays the origin.
    ArrayList<MainActivity.Item> browsePool = null;
    /**
     * Heading and search hint for a pinned shelf; showBrowser also matches it against two titles
     * to re-read the live shelves.
     */
    String customTitle = "";

    TvUi(MainActivity activity) {
        this.activity = activity;
        artwork = new Artwork(activity);
        actors = new ActorMetadata(activity);
        actorSearch = new ActorSearch(this);
        providerActors = new ProviderActors(activity);
    }

    LinearLayout column() { LinearLayout v = new LinearLayout(activity); v.setOrientation(LinearLayout.VERTICAL); return v; }
    int dp(int value) { return activity.dp(value); }
    /**
     * Radius is given in dp, and the stroke is always 2 dp wide; a stroke colour of 0 means no
     * border.
     */
    GradientDrawable background(int color, int radius, int stroke) {
        GradientDrawable d = new GradientDrawable(); d.setColor(color); d.setCornerRadius(dp(radius));
        if (stroke != 0) d.setStroke(dp(2), stroke); return d;
    }
    /**
     * Removes the text view's default padding so the dp sizes passed by callers are the real
     * spacing.
     */
    TextView label(String value, int size, int color) {
        TextView t = activity.text(value, size, color);
        t.setPadding(0,0,0,0);
        t.setIncludeFontPadding(false);
        return t;
    }
    /**
     * Removes the pending hero fetch and empties the detail queue. A fetch already running still
     * posts its result, which the token and hero checks in its callback then discard.
     */
    void cancelDetails() {
        if (pendingDetail != null) activity.ui.removeCallbacks(pendingDetail);
        pendingDetail = null; details.getQueue().clear();
    }

    /**
     * Closes the helpers, then interrupts both executors and empties the bitmap cache. After
     * shutdown, DiscardOldestPolicy drops any further tasks without running them.
     */
    void destroy() {
        providerActors.close();
        actorSearch.close();
        actors.close();
        artwork.close();
        cancelDetails(); images.shutdownNow(); details.shutdownNow(); cache.evictAll();
    }

    /**
     * Immediate loads (hero art) bypass the tick. Otherwise the view is blanked first so a
     * recycled cell never shows its previous poster, and the tick is started only if it is not
     * already queued.
     */
    void image(ImageView view, String url, boolean immediate) {
        if (immediate) { artwork.load(view, url, true); return; }
        view.setImageDrawable(null);
        deferredArt.put(view, url);
        if (!artTickQueued) {
            artTickQueued = true;
            activity.ui.post(artTick);
        }
    }

    // Shows or hides the letter tile that sits behind the image in its frame.
    void artPlaceholder(ImageView view, boolean visible) {
        // The tile is expected as child 0 of the image's FrameLayout, which is the order poster()
        // and GridCell use when they add the fallback label before the image.
        if (!(view.getParent() instanceof FrameLayout)) return;
        FrameLayout cell = (FrameLayout) view.getParent();
        if (cell.getChildCount() > 0 && cell.getChildAt(0) instanceof TextView)
            cell.getChildAt(0).setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * Must run before prepareScene, which nulls grid and scroll; showDetails calls it first so
     * that returning home can restore the same position.
     */
    void rememberPlace() {
        if (grid != null) {
            savedGrid = grid.onSaveInstanceState();
            // Records which grid the state belongs to, so it is not applied to a different filter
            // or query.
            placeKey = section + "|" + filter + "|" + query;
        }
        if (scroll != null) scrollY = scroll.getScrollY();
        // Saves every shelf currently built; addShelf posts the stored offset back when a shelf
        // with the same title is created.
        for (java.util.Map.Entry<String, HorizontalScrollView> e : shelfViews.entrySet())
            shelfOffsets.put(e.getKey(), e.getValue().getScrollX());
    }

    /**
     * Saved grid instance state and vertical scroll of the home shelves, both read by
     * restoreFocus.
     */
    Parcelable savedGrid; int scrollY = 0;
    /**
     * Shelf scroll views of the current scene by title; cleared in prepareScene.
     */
    final java.util.Map<String, HorizontalScrollView> shelfViews = new java.util.HashMap<>();

    /**
     * Tears down per-scene state before a new screen is built. The order matters: art ticks and
     * queued work stop before viewToken changes, and the old views go away only when
     * setContentView installs the new scene.
     */
    void prepareScene() {
        // Stops the art tick so it cannot load images into views of the outgoing screen.
        activity.ui.removeCallbacks(artTick);
        artTickQueued = false;
        deferredArt.clear();
        shelfViews.clear();
        scroll = null;
        // Pauses provider actor work and cancels the running actor search when the screen changes.
        providerActors.defer();
        actorSearch.cancel();
        // Stops the live TV screen when its scene is replaced.
        if (activity.live != null) activity.live.stop();
        if (categoryDelay != null) activity.ui.removeCallbacks(categoryDelay);
        // Incrementing viewToken invalidates every callback captured for the previous screen;
        // clearing the lists and references keeps focus restore and key handling from reaching
        // views that are no longer shown.
        cancelDetails(); viewToken++; images.getQueue().clear(); cards.clear(); navigation.clear(); drawer = null; grid = null; heroItem = null; focusedItem = null;
        activity.immersive();
        // Dark base colour for the new screen, passed through activity.tint.
        scene = new FrameLayout(activity); scene.setBackgroundColor(activity.tint(0xff020403));
        // PersonalStyle fills the whole scene as the bottom layer; everything later is drawn on
        // top of it.
        scene.addView(new PersonalStyle(activity, false), new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        // A fresh status label is created for each scene, and root and content are nulled below
        // once the new scene is installed.
        activity.status = activity.text("", 13, activity.MUTED);
        activity.profiles.releaseProfileViews();
        // The new scene replaces the activity's content view.
        activity.setContentView(scene); activity.root = null; activity.content = null;
    }

    /**
     * Art sits at the top right, starting 255 dp from the left. A left-to-right shade darkens its
     * left side and a top-to-bottom fade blends its lower edge into the background. Added before
     * the content, so it lies underneath.
     */
    void heroBackground() {
        heroArt = new ImageView(activity); heroArt.setScaleType(ImageView.ScaleType.CENTER_CROP);
        FrameLayout.LayoutParams art=new FrameLayout.LayoutParams(MATCH_PARENT,dp(380),Gravity.RIGHT|Gravity.TOP); art.leftMargin=dp(255); scene.addView(heroArt,art);
        View shade=new View(activity); shade.setBackground(new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, new int[]{activity.tint(0xff020403),activity.tint(0xf0020403),activity.tint(0xbb020403),activity.tint(0x22020403),activity.tint(0x33020403)})); scene.addView(shade,new FrameLayout.LayoutParams(MATCH_PARENT,dp(380)));
        View fade=new View(activity); fade.setBackground(new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{activity.tint(0x00050807),activity.tint(0x00050807),activity.tint(0xee020403)})); scene.addView(fade,new FrameLayout.LayoutParams(MATCH_PARENT,dp(400)));
    }

    /**
     * The rail is 67 dp wide when collapsed. It is added after `main`, so it draws on top, and its
     * elevation of 20 keeps it above the content but below the drawer's 30.
     */
    void buildRail() {
        rail = new FrameLayout(activity);
        rail.setElevation(dp(20));
        nav = column(); nav.setPadding(dp(9),dp(14),dp(9),dp(14)); nav.setBackground(background(activity.tint(0xf2050c08),0,0)); rail.addView(nav,new FrameLayout.LayoutParams(MATCH_PARENT,MATCH_PARENT));
        FrameLayout.LayoutParams rp=new FrameLayout.LayoutParams(dp(67),MATCH_PARENT,Gravity.LEFT); scene.addView(rail,rp);

        // Profile row on top of the column, linked down to the search entry.
        LinearLayout profile = activity.row();
        // A generated id lets the search entry point up at this row and the row point down to it.
        profile.setId(View.generateViewId());
        profile.setFocusable(true); profile.setClickable(true);
        profile.setContentDescription("Profils · " + activity.profiles.name());
        profile.setBackground(background(0,7,0));
        profile.addView(new ProfileLogo(activity),new LinearLayout.LayoutParams(dp(45),dp(45)));
        TextView who=label(activity.profiles.name(),15,activity.WHITE); who.setPadding(dp(8),0,0,0); who.setSingleLine(true); profile.addView(who,new LinearLayout.LayoutParams(dp(145),WRAP_CONTENT));
        nav.addView(profile,new LinearLayout.LayoutParams(MATCH_PARENT,dp(49)));
        profile.setOnClickListener(v->activity.profiles.show(false));
        final int railToken = viewToken;
        // On focus loss, the collapse is posted so the new focus is settled first. It happens only
        // if the same scene is still shown, the home screen is up, and focus has left the rail.
        profile.setOnFocusChangeListener((v,has)->{profile.setBackground(background(has?activity.RED:0,7,has?activity.profiles.color(activity.profiles.active):0));if(has)expandRail(true);else activity.ui.post(()->{if(railToken==viewToken&&activity.screen.equals("home")&&!descendant(scene.findFocus(),rail))expandRail(false);});});

        // The search entry resets all browse state and opens the grid on an empty query; it is
        // navigation index 0 and is linked below to the profile row.
        navEntry("search","Recherche",()->{browsePool=null;customTitle="";section="Recherche";actorId="";filter="Toutes";query="";gridMode=true;gridPosition=0;lastFocus="";showBrowser();}); View search = navigation.get(0); search.setId(View.generateViewId());
        search.setNextFocusUpId(profile.getId()); profile.setNextFocusDownId(search.getId());
        navEntry("home","Accueil",()->navigate("Accueil"));
        navEntry("tv","TV en direct",()->navigate("TV"));
        navEntry("film","Films",()->navigate("Films"));
        navEntry("series","Séries",()->navigate("Séries"));
        navEntry("star","Ma liste",()->navigate("Favoris"));
        navEntry("download","Mes téléchargements",()->activity.openDownloads());
        // The spacer's weight of 1 takes the free height and pushes settings to the bottom of the
        // rail.
        View spacer=new View(activity); nav.addView(spacer,new LinearLayout.LayoutParams(1,0,1));
        navEntry("settings","Paramètres",()->activity.accountMenu());

        // Link the downloads entry and settings across the spacer.
        linkVerticalFocus(navigation.get(navigation.size() - 2), navigation.get(navigation.size() - 1));
        // A new rail always starts collapsed, matching the 67 dp width it was created with.
        railExpanded = false;
    }

    // Down from `upper` goes to `lower`, up does the reverse; views get IDs if they lack one.
    void linkVerticalFocus(View upper, View lower) {
        // Missing ids are generated so the next-focus links have targets.
        if (upper.getId() == View.NO_ID) upper.setId(View.generateViewId());
        if (lower.getId() == View.NO_ID) lower.setId(View.generateViewId());
        upper.setNextFocusDownId(lower.getId());
        lower.setNextFocusUpId(upper.getId());
        // Key listeners enforce the same moves directly.
        upper.setOnKeyListener((v, code, event) -> {
            // Both the key-down and key-up events of the linked key are consumed, but focus moves
            // only on ACTION_DOWN. Android keeps one OnKeyListener per view, so a later
            // setOnKeyListener on either view replaces this one.
            if (code != KeyEvent.KEYCODE_DPAD_DOWN) return false;
            if (event.getAction() == KeyEvent.ACTION_DOWN) lower.requestFocus();
            return true;
        });
        lower.setOnKeyListener((v, code, event) -> {
            if (code != KeyEvent.KEYCODE_DPAD_UP) return false;
            if (event.getAction() == KeyEvent.ACTION_DOWN) upper.requestFocus();
            return true;
        });
    }

    /**
     * Appends one rail entry, chains its vertical focus to the previous entry, and adds it to
     * `navigation`, whose indexes other methods depend on.
     */
    void navEntry(String icon,String text,Runnable click) {
        LinearLayout item = activity.row(); item.setId(View.generateViewId());
        // Chain vertical focus to the previous entry.
        if (!navigation.isEmpty()) { View prev = navigation.get(navigation.size() - 1); prev.setNextFocusDownId(item.getId()); item.setNextFocusUpId(prev.getId()); }
        item.setFocusable(true); item.setClickable(true); item.setContentDescription(text);
        item.setPadding(dp(10),0,dp(10),0);
        item.addView(new Icon(icon),new LinearLayout.LayoutParams(dp(24),dp(24)));
        // The 145 dp label lies past the collapsed 67 dp rail width and shows fully once
        // expandRail widens the rail to 220 dp.
        TextView t=label(text,15,activity.WHITE); t.setPadding(dp(14),0,0,0); t.setSingleLine(true); item.addView(t,new LinearLayout.LayoutParams(dp(145),WRAP_CONTENT));
        LinearLayout.LayoutParams p=new LinearLayout.LayoutParams(MATCH_PARENT,dp(43)); p.bottomMargin=dp(3); nav.addView(item,p); navigation.add(item);
        item.setBackground(background(0,7,0));
        final int railToken = viewToken;
        item.setOnClickListener(v->click.run());
        // Focus paints the entry red with a green border and expands the rail. Focus loss
        // collapses the rail only under the same posted checks as the profile row.
        item.setOnFocusChangeListener((v,has)->{item.setBackground(background(has?activity.RED:0,7,has?activity.tint(0xff39ff88):0));if(has){expandRail(true);}else activity.ui.post(()->{if(railToken==viewToken&&activity.screen.equals("home")&&!descendant(scene==null?activity.getCurrentFocus():scene.findFocus(),rail))expandRail(false);});});
    }

    // True when `start` is `parent` or lies inside it.
    boolean descendant(View start, View parent) {
        // Walks the parent chain; a null start returns false.
        View v = start;
        while (v != null) {
            if (v == parent) return true;
            ViewParent p = v.getParent();
            v = p instanceof View ? (View) p : null;
        }
        return false;
    }

    /**
     * Only the width changes, 220 dp expanded or 67 dp collapsed; the entries stay in place and
     * the rail's bounds decide how much of their labels shows.
     */
    void expandRail(boolean expanded) {
        if (rail == null) return; railExpanded = expanded;
        ViewGroup.LayoutParams p = rail.getLayoutParams(); p.width = dp(expanded ? 220 : 67); rail.setLayoutParams(p);
    }

    void resetCatalogue() {
        // Returns every browse field to the default home state and forgets saved grid, scroll and
        // shelf positions.
        savedGrid = null; shelfOffsets.clear(); scrollY = 0; providerActors.reset(); actorId = ""; browsePool = null; customTitle = ""; section = "Accueil"; filter = "Toutes"; query = ""; gridMode = false; gridPosition = 0; lastFocus = "";
    }

    /**
     * Films and Séries open straight into the grid with the category list focused; other sections
     * open in shelf mode with positions reset.
     */
    void navigate(String value) {
        // A rail visit leaves any pinned shelf set behind.
        savedGrid = null; shelfOffsets.clear(); actorId = ""; categoryFocus = value.equals("Films") || value.equals("Séries");
        browsePool = null; customTitle = "";
        section = value; filter = "Toutes"; query = ""; gridMode = categoryFocus; gridPosition = 0; scrollY = 0; lastFocus = ""; showBrowser();
    }

    /**
     * Operator precedence groups each `&&` before the `||` chain. Accueil and Recherche take every
     * item, Favoris only favourites, Reprendre only visible items in progress, Récemment regardés
     * only visible items with a seen time, and any other type matches item.kind exactly. Every
     * result must also pass options.visible.
     */
    ArrayList<MainActivity.Item> itemsFor(String type) {
        ArrayList<MainActivity.Item> out = new ArrayList<>();
        for (MainActivity.Item item : activity.all) {
            boolean base = type.equals("Accueil") || type.equals("Recherche") || type.equals("Favoris") && activity.favorites.contains(item.id)
                    || type.equals("Reprendre") && TitleHistory.visible(activity, item, true) && WatchProgress.inProgress(activity, item)
                    || type.equals("Récemment regardés") && TitleHistory.visible(activity, item, false) && activity.profilePrefs().getLong("seen:" + item.id, 0) > 0
                    || item.kind.equals(type);
            // Items hidden by the profile options are dropped from every section.
            if (base && activity.options.visible(item)) out.add(item);
        }
        // Most recently seen first, from the profile's timestamps.
        if (type.equals("Récemment regardés") || type.equals("Reprendre")) java.util.Collections.sort(out, (a, b) -> Long.compare(activity.profilePrefs().getLong("seen:" + b.id, 0), activity.profilePrefs().getLong("seen:" + a.id, 0)));
        // The sort above orders by seen time, newest first; items with no stored time count as 0
        // and sink to the end.
        return out;
    }

    void showBrowser() {
        // The light home page applies only on TV, only to the default home shelves, and only when
        // nothing is pinned.
        if (!activity.phone && section.equals("Accueil") && browsePool == null && !gridMode && LiteHome.enabled(activity)) {
            LiteHome.show(this); return;
        }
        // Live shelves opened with "Tout voir" are re-resolved against the current state.
        if (browsePool != null) {
            // These two pinned shelves are rebuilt from current progress and history; any other
            // pinned shelf keeps the list captured when "Tout voir" was pressed.
            if (customTitle.equals("Reprendre la lecture")) browsePool = itemsFor("Reprendre");
            else if (customTitle.equals("Récemment regardés")) browsePool = itemsFor("Récemment regardés");
        }
        // Phone layouts and the live TV screen are built by other classes, so nothing below runs
        // for them.
        if (activity.phone) { activity.mobile.show(); return; }
        if (section.equals("TV") && activity.live != null) { activity.live.show(); return; }
        // Every remaining screen is rebuilt from scratch: set the screen name, clear the scene,
        // then add the hero art.
        activity.screen = "home"; prepareScene(); heroBackground();
        main = column(); main.setPadding(dp(28),dp(20),dp(24),dp(12));
        // 245 dp is the category pane's 71 dp left margin plus its 174 dp width, so the content
        // starts right of the pane; without it, content starts at the collapsed rail's edge.
        FrameLayout.LayoutParams mp=new FrameLayout.LayoutParams(MATCH_PARENT,MATCH_PARENT); mp.leftMargin=dp(hasCategoryPane()?245:67); scene.addView(main,mp);
        LinearLayout top = activity.row(); TextView brand=label("SOOTHESIPTV  ·  "+activity.profiles.name(),16,activity.WHITE); brand.setTypeface(null,Typeface.BOLD); top.addView(brand,new LinearLayout.LayoutParams(0,WRAP_CONTENT,1)); top.addView(label(section.equals("TV")?"TV EN DIRECT":section.toUpperCase(Locale.FRENCH),12,activity.MUTED)); main.addView(top,new LinearLayout.LayoutParams(MATCH_PARENT,dp(30)));
        // These sections always use the poster grid whatever gridMode says.
        boolean poster = gridMode || section.equals("TV") || section.equals("Favoris") || section.equals("Reprendre") || section.equals("Recherche");
        if (poster) buildGrid(); else buildShelves();
        footer = label("↑ ↓ ← → Naviguer     OK Ouvrir     ☰ Options     Retour Menu",11,activity.MUTED); footer.setPadding(0,dp(4),0,0); main.addView(footer,new LinearLayout.LayoutParams(MATCH_PARENT,dp(21)));
        // The rail is built after the content so it draws above it; the category pane is added
        // after the rail.
        buildRail();
        // While categoryFocus is set, the category pane takes focus itself.
        if(hasCategoryPane())buildCategoryPane(); if(!categoryFocus)restoreFocus();
    }

    void restoreFocus() {
        // The token and scene are captured now, so the posted focus change is skipped if the
        // screen has been rebuilt before it runs.
        final int token = viewToken; final FrameLayout owner = scene;
        if (grid == null) {
            // Shelf screens: the card tagged with lastFocus wins, otherwise the first card.
            View target = null; for (View v : cards) if (lastFocus.equals(v.getTag())) { target = v; break; }
            if (target == null && !cards.isEmpty()) target = cards.get(0);
            final View focused = target;
            // The scroll is restored after focusing because requesting focus can scroll the
            // ScrollView to reveal the card; scrollTo then puts back the saved position.
            if (focused != null) focused.post(() -> { if (token == viewToken && scene == owner && activity.screen.equals("home") && !categoryFocus) { focused.requestFocusFromTouch(); if (scroll != null) scroll.post(() -> { if (token == viewToken && scene == owner && scroll != null) scroll.scrollTo(0, scrollY); }); } });
            return;
        }
        final GridView values = grid;
        // The saved state is used only when placeKey matches; otherwise gridPosition is clamped
        // into range. With gridPosition 40 and 12 items the selection is 11, and with 0 items it
        // is 0. Search grids take focus only when restoring, so the search field keeps the focus
        // buildGrid gave it.
        values.post(() -> { if (token != viewToken || scene != owner || !activity.screen.equals("home") || grid != values) return; if (savedGrid != null && placeKey.equals(section + "|" + filter + "|" + query)) values.onRestoreInstanceState(savedGrid); else values.setSelection(Math.min(gridPosition, Math.max(0, values.getCount() - 1))); if (!categoryFocus && (!section.equals("Recherche") || savedGrid != null)) values.requestFocusFromTouch(); });
    }

    /**
     * Adds the hero text block in a fixed-height frame. The text column is narrower and the title
     * smaller when the category pane takes space at the left.
     */
    void buildHero(LinearLayout parent, int height) {
        FrameLayout frame = new FrameLayout(activity); heroLabels = column(); heroLabels.setPadding(0,dp(22),0,dp(8));
        heroEyebrow = label("À DÉCOUVRIR",11,activity.tint(0xff39ff88)); heroEyebrow.setLetterSpacing(.15f); heroLabels.addView(heroEyebrow);
        heroTitle = label("Ta bibliothèque", hasCategoryPane()?30:36, activity.WHITE); heroTitle.setTypeface(null,Typeface.BOLD); heroTitle.setMaxLines(2); heroTitle.setEllipsize(TextUtils.TruncateAt.END); LinearLayout.LayoutParams tp=new LinearLayout.LayoutParams(MATCH_PARENT,WRAP_CONTENT); tp.topMargin=dp(10); heroLabels.addView(heroTitle,tp);
        heroPlot=label("Choisis une affiche pour découvrir son contenu.",14,activity.tint(0xffd7e9dd)); heroPlot.setMaxLines(3); heroPlot.setEllipsize(TextUtils.TruncateAt.END); LinearLayout.LayoutParams pp=new LinearLayout.LayoutParams(MATCH_PARENT,WRAP_CONTENT); pp.topMargin=dp(12); heroLabels.addView(heroPlot,pp);
        heroBadges = activity.row(); LinearLayout.LayoutParams bp=new LinearLayout.LayoutParams(MATCH_PARENT,dp(30)); bp.topMargin=dp(12); heroLabels.addView(heroBadges,bp);
        FrameLayout.LayoutParams lp=new FrameLayout.LayoutParams(dp(hasCategoryPane()?420:490),MATCH_PARENT,Gravity.LEFT); frame.addView(heroLabels,lp); parent.addView(frame,new LinearLayout.LayoutParams(MATCH_PARENT,dp(height)));
    }

    void buildShelves() {
        // The hero is the first child of the scrolling column, so it scrolls away with the
        // shelves.
        scroll = new ScrollView(activity); scroll.setFillViewport(false); scroll.setClipToPadding(false); scroll.setVerticalScrollBarEnabled(false); shelves = column(); scroll.addView(shelves,new FrameLayout.LayoutParams(MATCH_PARENT,WRAP_CONTENT)); main.addView(scroll,new LinearLayout.LayoutParams(MATCH_PARENT,0,1)); buildHero(shelves, 190);
        ArrayList<MainActivity.Item> library = itemsFor(section);
        // An empty section gets one message and no hero item.
        if (library.isEmpty()) { shelves.addView(label("Aucun contenu dans cette section.",20,activity.MUTED)); return; }
        if (section.equals("Accueil")) {
            // Row order and hidden rows come from the profile's home settings; each row name maps to a section.
            for (String rail : Comfort.order(activity)) if (activity.profilePrefs().getStringSet("homeHidden", java.util.Collections.emptySet()).contains(rail)) continue;
                else {
                    // Maps each home row name to an itemsFor type; any name not listed falls
                    // through to "TV".
                    String type = rail.equals("Reprendre la lecture") ? "Reprendre"
                        : rail.equals("Récemment regardés") ? rail
                        : rail.equals("Derniers films ajoutés") ? "Films"
                        : rail.equals("Dernières séries ajoutées") ? "Séries"
                        : rail.equals("Ma liste") ? "Favoris" : "TV";
                    ArrayList<MainActivity.Item> shelfItems = itemsFor(type);
                    // Only the film and series rows are sorted by date added and carry rank
                    // numerals.
                    boolean ranked = type.equals("Films") || type.equals("Séries");
                    if (ranked) sortRecent(shelfItems);
                    addShelf(rail, shelfItems, ranked);
                }
        } else {
            // Non-home sections open with a ranked shelf of their newest titles, then group
            // shelves.
            ArrayList<MainActivity.Item> recent = new ArrayList<>(library); sortRecent(recent); addShelf("Récemment ajouté", recent, true);
            LinkedHashMap<String, ArrayList<MainActivity.Item>> groups = new LinkedHashMap<>();
            // At most seven groups are collected, in first-seen order. Once seven exist, items of
            // new groups are skipped, but items of groups already collected are still added.
            for (MainActivity.Item item : library) { if (!groups.containsKey(item.group) && groups.size() < 7) groups.put(item.group, new ArrayList<>()); if (groups.containsKey(item.group)) groups.get(item.group).add(item); }
            // Group shelves follow the order of options.categories; a collected group absent from
            // that list gets no shelf.
            for (String category : activity.options.categories(section, false)) if (groups.containsKey(category)) addShelf(category, groups.get(category), false);
            Button more = activity.button("Toutes les catégories",()->showCategories()); shelves.addView(more);
        }
        // The first hero comes from itemsFor("Films") on home, whose order is catalogue order, or
        // from the section's first item elsewhere; nothing is set when no card was built.
        if (!cards.isEmpty() && heroItem == null) updateHero((section.equals("Accueil") && !itemsFor("Films").isEmpty() ? itemsFor("Films") : library).get(0));
    }

    /**
     * Newest `added` first; Collections.sort is stable, so ties keep their earlier order.
     */
    void sortRecent(ArrayList<MainActivity.Item> values) { java.util.Collections.sort(values,(a,b)->Long.compare(b.added,a.added)); }

    void addShelf(String title, ArrayList<MainActivity.Item> entries, boolean ranked) {
        // An empty list adds neither a heading nor a row.
        if (entries.isEmpty()) return; LinearLayout head=activity.row(); TextView label=label(title,17,activity.WHITE); label.setTypeface(null,Typeface.BOLD); head.addView(label,new LinearLayout.LayoutParams(0,dp(36),1));
        // "Tout voir" pins this same list object, already sorted when ranked, so the grid shows
        // the shelf's exact items.
        Button all=activity.button("Tout voir  ›",()->{browsePool=entries;customTitle=title;gridMode=true;gridPosition=0;filter="Toutes";query="";showBrowser();}); all.setTextSize(12);all.setMinHeight(0);all.setMinimumHeight(0);all.setPadding(dp(10),0,dp(10),0); head.addView(all,new LinearLayout.LayoutParams(dp(110),dp(29))); shelves.addView(head);
        // The saved offset is applied in a post because the row has no width to scroll yet while
        // it is being built.
        HorizontalScrollView horizontal=new HorizontalScrollView(activity);shelfViews.put(title,horizontal);final Integer savedX=shelfOffsets.get(title);if(savedX!=null)horizontal.post(()->horizontal.scrollTo(savedX,0));horizontal.setHorizontalScrollBarEnabled(false);horizontal.setClipToPadding(false);horizontal.setPadding(dp(3),dp(5),dp(6),dp(8));
        LinearLayout row=activity.row();
        row.setClipChildren(false); horizontal.addView(row,new FrameLayout.LayoutParams(WRAP_CONTENT,WRAP_CONTENT));
        // At most 16 cards per shelf; ranks count from 1 in list order, and every card joins
        // `cards` for focus restore and overlay refresh.
        for (int i=0;i<Math.min(16,entries.size());i++) { MainActivity.Item item=entries.get(i);View card=poster(item,ranked?i+1:0,item.kind.equals("TV"));row.addView(card);cards.add(card);} shelves.addView(horizontal,new LinearLayout.LayoutParams(MATCH_PARENT,WRAP_CONTENT));
    }

    // Shelf card: artwork on top, title below; a rank above 0 adds a large numeral at the left.
    View poster(MainActivity.Item item, int rank, boolean channel) {
        // Channels get a wide 162×95 dp frame with the logo fitted inside; other titles get
        // 122×170 dp with the art cropped.
        int w=channel?162:122,h=channel?95:170; LinearLayout cell=column(); cell.setPadding(dp(4),dp(4),dp(4),dp(4)); cell.setFocusable(true); cell.setClickable(true);
        cell.setTag(item.id); cell.setContentDescription(item.name); cell.setBackgroundColor(0);
        // A ranked card is 37 dp wider for the numeral. For example, rank 3 on a film gives a
        // width of dp(37+122+8)=dp(167) and a height of dp(210).
        LinearLayout.LayoutParams cp=new LinearLayout.LayoutParams(dp((rank>0?37:0)+w+8),dp(h+40));cp.rightMargin=dp(13);cell.setLayoutParams(cp);
        FrameLayout stack=new FrameLayout(activity);
        // art.track(cell) ties the frame's focus look to this cell; the focus listener below calls
        // art.updateFocus when focus changes.
        ArtworkFrame art=new ArtworkFrame(activity); art.track(cell);
        // The name label is added first, so it sits behind the image and shows until art arrives.
        TextView fallback=label(item.name,channel?14:16,activity.tint(0xff75ad86)); fallback.setGravity(Gravity.CENTER); fallback.setPadding(dp(8),dp(8),dp(8),dp(8)); art.addView(fallback,new FrameLayout.LayoutParams(MATCH_PARENT,MATCH_PARENT));
        ImageView image=new ImageView(activity); image.setScaleType(channel?ImageView.ScaleType.FIT_CENTER:ImageView.ScaleType.CENTER_CROP); if(channel)image.setPadding(0,0,0,0); art.addView(image,new FrameLayout.LayoutParams(MATCH_PARENT,MATCH_PARENT));
        PosterRating stars=new PosterRating(activity);stars.bind(item);art.addView(stars);
        PosterProgress bar=new PosterProgress(activity);bar.bind(item);art.addView(bar);
        // Art goes through the deferred queue; the frame is pinned to the right, leaving room for
        // the numeral on the left.
        image(image,item.art,false); stack.addView(art,new FrameLayout.LayoutParams(dp(w),dp(h),Gravity.RIGHT|Gravity.TOP));
        // With a progress line, the caption becomes two lines and the same params object grows by
        // 24 dp to dp(h+64). The change takes effect because addShelf adds the cell with these
        // params afterwards.
        if(rank>0){TextView numeral=new FilledNumber(activity,rank);numeral.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);stack.addView(numeral,new FrameLayout.LayoutParams(dp(73),dp(Math.min(130,h)),Gravity.LEFT|Gravity.BOTTOM));}cell.addView(stack,new LinearLayout.LayoutParams(MATCH_PARENT,dp(h)));TextView name=label(item.name,12,activity.WHITE);String progress=Comfort.progress(activity,item);if(!progress.isEmpty()){name.setText(item.name+"\n"+progress);cell.setContentDescription(item.name+" · "+progress);cp.height=dp(h+64);}
        // The 34 dp left padding moves the caption clear of the numeral on ranked cards.
        name.setSingleLine(progress.isEmpty());if(!progress.isEmpty())name.setMaxLines(2);name.setEllipsize(TextUtils.TruncateAt.END);name.setPadding(rank>0?dp(34):0,dp(6),0,0);cell.addView(name,new LinearLayout.LayoutParams(MATCH_PARENT,dp(progress.isEmpty()?28:50)));
        // Focus records the item and refreshes the hero. OK plays channels directly and opens
        // details for everything else. A long press opens the history menu.
        cell.setOnFocusChangeListener((v,has)->{art.updateFocus();if(has){focusedItem=item;lastFocus=item.id;updateHero(item);}});cell.setOnClickListener(v->{lastFocus=item.id;if(item.kind.equals("TV"))activity.play(item);else showDetails(item);});cell.setOnLongClickListener(v->{TitleHistory.menu(activity,item);return true;}); return cell;
    }

    // Re-binds the rating and progress overlays on the item's cards.
    void refreshPosterRating(MainActivity.Item item) {
        // A title can appear on several shelves, so every matching card is refreshed; grid cells
        // are not in `cards` and are left as they are.
        for (View card : cards) {
            if (!item.id.equals(card.getTag())) continue;
            // The overlays are found by their tag strings and re-bound to the item's updated
            // fields.
            View rating = card.findViewWithTag("poster-rating");
            if (rating instanceof PosterRating) ((PosterRating) rating).bind(item);
            View progress = card.findViewWithTag("poster-progress");
            if (progress instanceof PosterProgress) ((PosterProgress) progress).bind(item);
        }
    }

    // Shows the item in the hero; missing details are fetched after a short pause on it.
    void updateHero(MainActivity.Item item){if(heroTitle==null)return;heroItem=item;heroTitle.setText(item.name);heroPlot.setText(!item.plot.isEmpty()?item.plot:item.group);heroEyebrow.setText(item.kind.equals("TV")?"TV EN DIRECT":(item.kind.equals("Séries")?"SÉRIE • ":"FILM • ")+item.group.toUpperCase(Locale.FRENCH));populateBadges(item,heroBadges);image(heroArt,!item.backdrop.isEmpty()?item.backdrop:item.art,true);cancelDetails();if(!item.kind.equals("TV")&&!item.detailsLoaded){final int token=viewToken;pendingDetail=()->details.execute(()->{try{activity.fillDetails(item);}catch(Exception ignored){}activity.ui.post(()->{if(token!=viewToken||heroItem!=item||!activity.screen.equals("home"))return;heroPlot.setText(!item.plot.isEmpty()?item.plot:item.group);populateBadges(item,heroBadges);refreshPosterRating(item);if(!item.backdrop.isEmpty())image(heroArt,item.backdrop,true);});});activity.ui.postDelayed(pendingDetail,750);}}
    /**
     * Badges are rebuilt from scratch; a rating of "0" counts as missing. When no field is filled,
     * one badge shows "EN DIRECT" for channels or the kind in capitals.
     */
    void populateBadges(MainActivity.Item item,LinearLayout row){row.removeAllViews();if(!item.rating.isEmpty()&&!item.rating.equals("0"))badge(row,"★ "+item.rating);if(!item.year.isEmpty())badge(row,item.year);if(!item.genre.isEmpty())badge(row,item.genre);if(!item.duration.isEmpty())badge(row,item.duration);if(row.getChildCount()==0)badge(row,item.kind.equals("TV")?"EN DIRECT":item.kind.toUpperCase(Locale.FRENCH));}
    /**
     * Each badge is capped at 230 dp and ellipsized so a long genre cannot push the row off
     * screen.
     */
    void badge(LinearLayout row,String value){TextView b=label(value,12,activity.WHITE);b.setSingleLine(true);b.setEllipsize(TextUtils.TruncateAt.END);b.setMaxWidth(dp(230));b.setPadding(dp(8),dp(5),dp(8),dp(5));b.setBackground(background(activity.tint(0x6613301e),3,activity.tint(0xff398952)));LinearLayout.LayoutParams p=new LinearLayout.LayoutParams(WRAP_CONTENT,WRAP_CONTENT);p.rightMargin=dp(7);row.addView(b,p);}

    void buildGrid() {
        // Clearing heroTitle turns updateHero into a no-op here, since the grid has no hero
        // labels.
        heroTitle=null; heroItem=null;
        // A shelf's "Tout voir" pins its items; sort, search and filters work over that set.
        final ArrayList<MainActivity.Item> pool = browsePool != null ? browsePool : itemsFor(section);
        // Heading priority: the active category filter, then the pinned shelf's title, then the
        // section name, with TV worded as all channels.
        LinearLayout head=activity.row(); TextView heading=label(filter.equals("Toutes")?(browsePool!=null?customTitle:(section.equals("TV")?"Toutes tes chaînes":section)):filter,25,activity.WHITE); heading.setTypeface(null,Typeface.BOLD); heading.setSingleLine(true); heading.setEllipsize(TextUtils.TruncateAt.END); head.addView(heading,new LinearLayout.LayoutParams(0,dp(46),1));
        // Sorting re-orders the pool and rebuilds the screen at position 0. Suggestions, shown
        // only in Recherche, collect up to 8 distinct names from the pool matched by localMatch or
        // Rules.near against the normalised field text.
        final Button sortButton=activity.button(activity.catalogSort.title(section),()->activity.catalogSort.choose(section,pool,()->{gridPosition=0;showBrowser();})); if(section.equals("Recherche"))head.addView(activity.button("Suggestions",()->{ArrayList<String>s=new ArrayList<>();String n=ActorMetadata.normal(searchInput.getText().toString());for(MainActivity.Item item:pool){if(s.size()==8)break;if((ActorMetadata.localMatch(item,n)||Rules.near(n,item.searchTitle))&&!s.contains(item.name))s.add(item.name);}if(s.isEmpty()){activity.message("Aucune suggestion.");return;}new AlertDialog.Builder(activity).setTitle("Suggestions").setItems(s.toArray(new String[0]),(d,i)->searchInput.setText(s.get(i))).show();})); head.addView(activity.button("Récentes",()->Comfort.history(activity,searchInput))); sortButton.setTextSize(12*activity.uiScale()); head.addView(sortButton); if(!hasCategoryPane())head.addView(activity.button("Catégories",()->showCategories()));main.addView(head);
        // The field starts with the current query, so rebuilding keeps the search text;
        // actorSearch attaches to the same column.
        searchInput=new EditText(activity); searchInput.setId(View.generateViewId()); searchInput.setSingleLine(true); searchInput.setTextSize(15); searchInput.setTextColor(activity.WHITE); searchInput.setHintTextColor(activity.tint(0xff8bb69c)); searchInput.setBackground(background(activity.tint(0xff08150d),12,0)); searchInput.setPadding(dp(12),dp(6),dp(12),dp(6)); searchInput.setHint("Titre ou acteur · "+(browsePool!=null?customTitle:(section.equals("TV")?"Toutes tes chaînes":section)).toLowerCase(Locale.FRENCH)); searchInput.setText(query); main.addView(searchInput,new LinearLayout.LayoutParams(MATCH_PARENT,dp(39)));final EditText field=searchInput;actorSearch.attach(main);
        // Explicit vertical link between the sort button and the search field.
        if(hasCategoryPane())linkVerticalFocus(sortButton,field);
        // Column count is the space left of the rail or pane and padding, divided by the cell
        // pitch, clamped to 2..8 (2..6 for channels). For example, on a 1920 px display at density
        // 1 with the pane: (1920-245-52)/160 = 10, capped to 8. FOCUS_BLOCK_DESCENDANTS keeps
        // focus on the grid itself while the selection moves.
        grid=new GridView(activity);final GridView grid=this.grid; final boolean live=section.equals("TV"); int columns=Math.max(2,Math.min(live?6:8,(activity.getResources().getDisplayMetrics().widthPixels-dp(hasCategoryPane()?245:67)-dp(52))/dp(live?178:160))); grid.setNumColumns(columns); grid.setHorizontalSpacing(dp(12)); grid.setVerticalSpacing(dp(14)); grid.setPadding(dp(4),dp(12),dp(4),dp(12)); grid.setClipToPadding(false); grid.setStretchMode(GridView.STRETCH_COLUMN_WIDTH); grid.setSelector(new ColorDrawable(0));grid.setDrawSelectorOnTop(false);grid.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);main.addView(grid,new LinearLayout.LayoutParams(MATCH_PARENT,0,1));
        // The adapter reads `filtered`, which apply fills; cells are recycled, and image() blanks
        // the old art before queuing the new URL.
        final ArrayList<MainActivity.Item> filtered=new ArrayList<>(); final BaseAdapter adapter=new BaseAdapter(){public int getCount(){return filtered.size();}public MainActivity.Item getItem(int p){return filtered.get(p);}public long getItemId(int p){return p;}public View getView(int p,View recycle,ViewGroup parent){GridCell cell=recycle instanceof GridCell?(GridCell)recycle:new GridCell(live);MainActivity.Item item=filtered.get(p);cell.title.setText((activity.favorites.contains(item.id)?"★ ":"")+item.name);cell.fallback.setText(item.name);cell.rating.bind(item);cell.progress.bind(item);cell.image.setScaleType(item.kind.equals("TV")?ImageView.ScaleType.FIT_CENTER:ImageView.ScaleType.CENTER_CROP);image(cell.image,item.art,false);return cell;}};
        // Rebuilds `filtered` from the pool. searchTitle is filled lazily, only when the query is
        // non-empty. An item needs to pass the category filter and then match locally, be in
        // actorSearch's matches, or, in Recherche only, be near the query by title or cast. Then
        // the catalogue sort runs and the footer shows the count.
        final Runnable apply=()->{filtered.clear();String wanted=ActorMetadata.normal(query);for(MainActivity.Item item:pool){if(!wanted.isEmpty()&&item.searchTitle==null)item.searchTitle=ActorMetadata.normal(item.name);if((filter.equals("Toutes")||item.group.equals(filter))&&(ActorMetadata.localMatch(item,wanted)||actorSearch.matches.contains(item.id)||(section.equals("Recherche")&&(Rules.near(wanted,item.searchTitle)||Rules.near(wanted,item.searchCast)))))filtered.add(item);}activity.catalogSort.apply(filtered,section);adapter.notifyDataSetChanged();if(footer!=null)footer.setText(filtered.size()+" titres  ·  OK Ouvrir  ·  Menu Options  ·  Retour Menu");};
        // Up from the grid reaches the field and down from the field reaches the grid; the key
        // listeners below enforce the same moves.
        grid.setId(View.generateViewId()); grid.setNextFocusUpId(field.getId()); field.setNextFocusDownId(grid.getId());
        // With a pane, Up goes to the sort button. Down leaves only when the grid has items,
        // saving the query to history and hiding the keyboard first.
        field.setOnKeyListener((v,key,event)->{if(key==KeyEvent.KEYCODE_DPAD_UP&&hasCategoryPane()){if(event.getAction()==KeyEvent.ACTION_DOWN)sortButton.requestFocus();return true;}if(key==KeyEvent.KEYCODE_DPAD_DOWN&&grid.getCount()>0){if(event.getAction()==KeyEvent.ACTION_DOWN){Comfort.remember(activity,query);activity.hideKeyboard();grid.requestFocus();grid.setSelection(0);}return true;}return false;});
        // Up leaves for the field only from the first row; with 8 columns, position 5 goes up
        // while position 9 moves within the grid.
        grid.setOnKeyListener((v,key,event)->{if(key==KeyEvent.KEYCODE_DPAD_UP&&grid.getSelectedItemPosition()<grid.getNumColumns()){if(event.getAction()==KeyEvent.ACTION_DOWN)field.requestFocus();return true;}return false;});
        // The first apply fills the grid straight away; the selection listener then keeps
        // gridPosition and lastFocus in step for restoreFocus.
        grid.setAdapter(adapter);apply.run();grid.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){public void onItemSelected(AdapterView<?>p,View v,int i,long id){if(i>=0&&i<filtered.size()){focusedItem=filtered.get(i);gridPosition=i;lastFocus=focusedItem.id;}}public void onNothingSelected(AdapterView<?>p){}});
        // A click saves the query to history and the position before leaving, so returning lands
        // on the same cell.
        grid.setOnItemClickListener((p,v,i,id)->{MainActivity.Item item=filtered.get(i);Comfort.remember(activity,query);gridPosition=i;if(item.kind.equals("TV"))activity.play(item);else showDetails(item);});
        // A long press opens the history menu for the title under the cursor.
        grid.setOnItemLongClickListener((p,v,i,id)->{TitleHistory.menu(activity,filtered.get(i));return true;});
        // Every keystroke clears actorId, resets the position, and re-issues actorSearch.request
        // with apply as its callback; one request is also made at build time. The search section
        // gives the field focus straight away.
        searchInput.addTextChangedListener(new TextWatcher(){public void beforeTextChanged(CharSequence s,int a,int b,int c){}public void onTextChanged(CharSequence s,int a,int b,int c){query=s.toString();actorId="";gridPosition=0;actorSearch.request(query,actorId,pool,apply);}public void afterTextChanged(Editable e){}});actorSearch.request(query,actorId,pool,apply);if(section.equals("Recherche"))searchInput.requestFocus();
    }

    /**
     * Only Films and Séries get the fixed category pane; other sections use the drawer.
     */
    boolean hasCategoryPane(){return section.equals("Films")||section.equals("Séries");}
    /**
     * "Toutes" is inserted at index 0 and labelled "Tout"; the initial selection is the current
     * filter's index, or 0 when it is missing. A click applies the filter and rebuilds in grid
     * mode, and the list's focus state is mirrored into categoryFocus.
     */
    void buildCategoryPane(){LinearLayout p=column();p.setPadding(dp(10),dp(18),dp(8),dp(12));p.setBackground(background(activity.tint(0xf00b110e),16,0));p.addView(label("CATÉGORIES",11,activity.MUTED),new LinearLayout.LayoutParams(MATCH_PARENT,dp(30)));final ArrayList<String>names=activity.options.categories(section,false);names.add(0,"Toutes");ListView list=new ListView(activity);categoryList=list;list.setDividerHeight(0);list.setSelector(activity.focusSelector());list.setAdapter(new BaseAdapter(){public int getCount(){return names.size();}public Object getItem(int p){return names.get(p);}public long getItemId(int p){return p;}public View getView(int p,View c,ViewGroup parent){TextView t=label(p==0?"Tout":names.get(p),13,activity.WHITE);t.setPadding(dp(9),dp(11),dp(6),dp(11));t.setMaxLines(2);return t;}});p.addView(list,new LinearLayout.LayoutParams(MATCH_PARENT,0,1));Button rules=activity.button("Organiser",()->activity.options.categoryMenu(section));rules.setTextSize(12);p.addView(rules);FrameLayout.LayoutParams lp=new FrameLayout.LayoutParams(dp(174),MATCH_PARENT,Gravity.LEFT);lp.leftMargin=dp(71);lp.topMargin=dp(16);lp.bottomMargin=dp(16);scene.addView(p,lp);list.setSelection(Math.max(0,names.indexOf(filter)));list.setOnItemClickListener((a,v,i,id)->{filter=names.get(i);categoryFocus=false;browsePool=null;gridMode=true;query="";gridPosition=0;showBrowser();});list.setOnFocusChangeListener((v,has)->categoryFocus=has);if(categoryFocus){list.requestFocusFromTouch();list.setSelection(Math.max(0,names.indexOf(filter)));}}

    // Left/Right moves between the rail, the category list and the catalogue;
    // returns true when the key is consumed here.
    boolean direction(KeyEvent event) {
        // Only horizontal D-pad keys are handled here; everything else gets default handling.
        int code = event.getKeyCode();
        if (code != KeyEvent.KEYCODE_DPAD_LEFT && code != KeyEvent.KEYCODE_DPAD_RIGHT) return false;
        // Without a scene the activity's current focus is used, as on screens this class does not
        // build.
        View focus = scene == null ? activity.getCurrentFocus() : scene.findFocus();
        if (drawer != null) {
            // While the drawer is open, a sideways move is consumed unless the next focus target
            // lies inside the drawer, which keeps focus from leaving it.
            View candidate = focus == null ? null : focus.focusSearch(code == KeyEvent.KEYCODE_DPAD_LEFT
                    ? View.FOCUS_LEFT : View.FOCUS_RIGHT);
            return candidate == null || !descendant(candidate, drawer);
        }
        // On TV, the live screen's category list plays the part of the category pane.
        if (!hasCategoryPane() && !section.equals("TV")) return false;
        // The TV section uses the live screen's category list; other sections without the pane are
        // not handled here.
        final ListView categories = section.equals("TV") ? activity.live.categoryList : categoryList;
        if (categories == null) return false;
        boolean onRail = descendant(focus, rail);
        boolean onList = descendant(focus, categories);
        if (code == KeyEvent.KEYCODE_DPAD_RIGHT) {
            // Right from the rail enters the category list and collapses the rail.
            if (onRail) { if (event.getAction() == KeyEvent.ACTION_DOWN) { categories.requestFocus(); expandRail(false); } return true; }
            if (onList) {
                if (event.getAction() == KeyEvent.ACTION_DOWN) { categoryFocus = false;
                    // Right from the list clears categoryFocus so that restoreFocus is allowed to
                    // move focus into the grid or cards; on TV it goes to the live channel list.
                    if (section.equals("TV")) { if (activity.live.channels != null) activity.live.channels.requestFocus(); } else restoreFocus(); }
                return true;
            }
        } else {
            // Left from the category list goes to the section's rail entry; from the
            // catalogue it reaches the category list only from the first column.
            if (onList) {
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    // Films and Séries go back to rail entries 3 and 4; TV goes to entry 2.
                    int rail = section.equals("Films") ? 3 : section.equals("Séries") ? 4 : 2;
                    if (rail < navigation.size()) navigation.get(rail).requestFocus();
                }
                return true;
            }
            if (!onRail) {
                // Inside the grid, the left edge is a position in the first column. With 8
                // columns, 16 is at the edge and 17 is not, and no selection (-1) also counts.
                // Outside the grid, the edge is reached when a left search finds nothing or lands
                // in the list or rail.
                boolean terminal = grid == null || !descendant(focus, grid);
                if (!terminal) {
                    int index = grid.getSelectedItemPosition();
                    int columns = Math.max(1, grid.getNumColumns());
                    terminal = index <= 0 || index % columns == 0;
                } else if (focus != null) {
                    View sameRow = focus.focusSearch(View.FOCUS_LEFT);
                    terminal = sameRow == null || descendant(sameRow, categories) || descendant(sameRow, rail);
                }
                // Not at the edge: default handling moves left within the content.
                if (!terminal) return false;
                // At the edge, focus jumps to the category list, and categoryFocus keeps later
                // restores from taking it back.
                if (event.getAction() == KeyEvent.ACTION_DOWN) { categoryFocus = true; categories.requestFocus(); }
                return true;
            }
        }
        return false;
    }

    /**
     * Returns early if the drawer is already open. It lists the groups of the pinned pool or
     * section in first-seen order after "Toutes". The filter field narrows the list with a
     * French-locale case-insensitive substring test. A choice applies the filter, drops any pinned
     * pool and rebuilds; elevation 30 puts the drawer above the rail.
     */
    void showCategories(){if(drawer!=null)return;cancelDetails();ArrayList<MainActivity.Item>library=browsePool!=null?browsePool:itemsFor(section);java.util.LinkedHashSet<String>set=new java.util.LinkedHashSet<>();set.add("Toutes");for(MainActivity.Item item:library)set.add(item.group);final ArrayList<String>names=new ArrayList<>(set);drawer=new FrameLayout(activity);drawer.setBackgroundColor(activity.tint(0x66000000));LinearLayout panel=column();panel.setPadding(dp(22),dp(22),dp(16),dp(12));panel.setBackgroundColor(activity.tint(0xff060d09));panel.addView(label("Catégories",23,activity.WHITE),new LinearLayout.LayoutParams(MATCH_PARENT,dp(43)));final EditText filterInput=new EditText(activity);filterInput.setSingleLine(true);filterInput.setTextSize(15);filterInput.setTextColor(activity.WHITE);filterInput.setHintTextColor(activity.MUTED);filterInput.setHint("Filtrer les catégories");panel.addView(filterInput,new LinearLayout.LayoutParams(MATCH_PARENT,dp(43)));ListView list=new ListView(activity);list.setSelector(background(activity.RED,6,0));ArrayList<String>visible=new ArrayList<>(names);final ArrayAdapter<String>adapter=new ArrayAdapter<String>(activity,android.R.layout.simple_list_item_1,visible){public View getView(int p,View c,ViewGroup parent){TextView t=(TextView)super.getView(p,c,parent);t.setText(visible.get(p).equals("Toutes")?"Tout":visible.get(p));return t;}};list.setAdapter(adapter);list.setOnItemClickListener((parent,view,p,id)->{filter=visible.get(p);browsePool=null;customTitle="";categoryFocus=false;gridMode=true;query="";gridPosition=0;closeDrawer();showBrowser();});panel.addView(list,new LinearLayout.LayoutParams(MATCH_PARENT,0,1));panel.addView(activity.button("Fermer",()->closeDrawer()));filterInput.addTextChangedListener(new TextWatcher(){public void beforeTextChanged(CharSequence s,int a,int b,int c){}public void onTextChanged(CharSequence s,int a,int b,int c){visible.clear();for(String name:names)if(name.toLowerCase(Locale.FRENCH).contains(s.toString().toLowerCase(Locale.FRENCH)))visible.add(name);adapter.notifyDataSetChanged();}public void afterTextChanged(Editable s){}});FrameLayout.LayoutParams lp=new FrameLayout.LayoutParams(dp(340),MATCH_PARENT,Gravity.LEFT);lp.leftMargin=dp(67);drawer.addView(panel,lp);scene.addView(drawer,new FrameLayout.LayoutParams(MATCH_PARENT,MATCH_PARENT));drawer.setElevation(dp(30));list.requestFocus();}
    /**
     * Focus is restored after removing the drawer because the focused view inside it is gone.
     */
    void closeDrawer(){if(drawer!=null){scene.removeView(drawer);drawer=null;}restoreFocus();}

    /**
     * Recycled grid cell: 141 dp rows for channels, 260 dp otherwise. The art takes the height
     * left after the 28 dp title, and the fallback label is added before the image so it shows
     * until art loads.
     */
    class GridCell extends LinearLayout {
        ImageView image; TextView title, fallback; PosterRating rating; PosterProgress progress;
        GridCell(boolean channel) { super(activity); setOrientation(VERTICAL); setGravity(Gravity.CENTER_HORIZONTAL);
            setPadding(dp(4), dp(4), dp(4), dp(4));
            setLayoutParams(new AbsListView.LayoutParams(MATCH_PARENT, dp(channel ? 141 : 260)));
            ArtworkFrame art = new ArtworkFrame(activity); art.track(this); fallback = label("", 14, activity.tint(0xff75a486)); fallback.setGravity(Gravity.CENTER); fallback.setPadding(dp(8), 0, dp(8), 0); art.addView(fallback, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
            image = new ImageView(activity); art.addView(image, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        rating = new PosterRating(activity); art.addView(rating);
        progress = new PosterProgress(activity); art.addView(progress);
            addView(art, new LinearLayout.LayoutParams(dp(channel ? 162 : 150), 0, 1));
            title = label("", 13, activity.WHITE); title.setMaxLines(1); title.setEllipsize(TextUtils.TruncateAt.END); title.setPadding(dp(3), dp(7), dp(3), 0);
            addView(title, new LinearLayout.LayoutParams(MATCH_PARENT, dp(28))); } }

    // Rank numeral drawn from CartoonDigits paths: shadow, dark outline, then profile-coloured fill.
    static class FilledNumber extends TextView {
        /**
         * Glyph outline and stroke width; both are rebuilt in onSizeChanged.
         */
        final MainActivity activity; final String number; final Path glyph = new Path(); final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG); float edge;
        /**
         * The context must be a MainActivity because of the cast, which is used to read the accent
         * colour.
         */
        FilledNumber(Context context, int value) { super(context); activity = (MainActivity) context; number = String.valueOf(value); setWillNotDraw(false); setFocusable(false); setClickable(false); }
        int profileColor() { return activity.ACCENT; }
        /**
         * Fits the digits path into the view. edge is 1.6% of the width, with a minimum of 1. The
         * scale fits the glyph inside width-8·edge by height-9·edge, then a translation puts its
         * left at 3·edge and its bottom at h-5·edge. glyph.set restarts from the raw path, so
         * repeated size changes do not compound the transforms.
         */
        @Override protected void onSizeChanged(int w, int h, int ow, int oh) { super.onSizeChanged(w, h, ow, oh); if (w <= 0 || h <= 0) return; edge = Math.max(1, w * .016f); glyph.set(CartoonDigits.number(number)); RectF bounds = new RectF(); glyph.computeBounds(bounds, true); float scale = Math.min((w - edge*8)/Math.max(1, bounds.width()), (h - edge*9)/Math.max(1, bounds.height())); Matrix m=new Matrix(); m.setScale(scale,scale); glyph.transform(m); glyph.computeBounds(bounds,true); m.reset(); m.setTranslate(edge*3-bounds.left, h-edge*5-bounds.bottom); glyph.transform(m); }
        /**
         * Everything is drawn at half size around the bottom-right corner: a translucent shadow
         * offset by (2·edge, 3·edge), then a dark round-joined outline 2.2·edge wide, then the
         * accent fill.
         */
        @Override protected void onDraw(Canvas canvas) { canvas.save(); canvas.scale(0.5f,0.5f,getWidth(),getHeight()); paint.setShader(null); paint.setStyle(Paint.Style.FILL); paint.setColor(0xbb000000); canvas.save(); canvas.translate(edge*2,edge*3); canvas.drawPath(glyph,paint); canvas.restore(); paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(edge*2.2f); paint.setStrokeJoin(Paint.Join.ROUND); paint.setColor(0xff171119); canvas.drawPath(glyph,paint); paint.setStyle(Paint.Style.FILL); paint.setColor(profileColor()); canvas.drawPath(glyph,paint); canvas.restore(); }
    }

    class Icon extends View {
        String type; Paint paint=new Paint(Paint.ANTI_ALIAS_FLAG|Paint.FILTER_BITMAP_FLAG);
        /**
         * Rail icon drawn as strokes on a 24×24 grid, scaled to the view on each axis separately.
         */
        Icon(String value){super(activity);type=value;}
        /**
         * Width and height scale separately, so a non-square view stretches the icon.
         */
        @Override protected void onDraw(Canvas c){super.onDraw(c);float s=getWidth()/24f,sy=getHeight()/24f;c.save();c.scale(s,sy);paint.setColor(activity.WHITE);paint.setStrokeWidth(1.7f);paint.setStyle(Paint.Style.STROKE);paint.setStrokeCap(Paint.Cap.ROUND);
            // Each known type draws its own strokes. Any other type draws a rounded square: "film"
            // adds sprocket strips, and anything else adds a clapper bar.
            if(type.equals("profile")){c.drawCircle(12,7,4,paint);c.drawArc(3,13,21,28,180,180,false,paint);}
            else if(type.equals("search")){c.drawCircle(10,10,6,paint);c.drawLine(15,15,21,21,paint);}
            else if(type.equals("home")){Path p=new Path();p.moveTo(3,11);p.lineTo(12,3);p.lineTo(21,11);p.moveTo(6,9);p.lineTo(6,21);p.lineTo(18,21);p.lineTo(18,9);c.drawPath(p,paint);c.drawRect(10,14,14,21,paint);}
            else if(type.equals("tv")){c.drawRoundRect(2,6,22,21,2,2,paint);c.drawLine(8,2,12,6,paint);c.drawLine(16,2,12,6,paint);}
            else if(type.equals("download")){c.drawLine(12,3,12,16,paint);c.drawLine(7,11,12,16,paint);c.drawLine(12,16,17,11,paint);c.drawLine(4,18,4,22,paint);c.drawLine(4,22,20,22,paint);c.drawLine(20,22,20,18,paint);}
            else if(type.equals("history")){c.drawArc(3,3,21,21,-60,310,false,paint);c.drawLine(12,7,12,13,paint);c.drawLine(12,13,16,15,paint);}
            else if(type.equals("star")){Path p=new Path();for(int i=0;i<10;i++){double a=-Math.PI/2+i*Math.PI/5;float r=i%2==0?10:4.5f;float x=12+(float)Math.cos(a)*r,y=12+(float)Math.sin(a)*r;if(i==0)p.moveTo(x,y);else p.lineTo(x,y);}p.close();c.drawPath(p,paint);}
            else if(type.equals("settings")){c.drawCircle(12,12,6,paint);c.drawCircle(12,12,2,paint);for(int i=0;i<8;i++){double a=i*Math.PI/4;c.drawLine(12+(float)Math.cos(a)*6,12+(float)Math.sin(a)*6,12+(float)Math.cos(a)*10,12+(float)Math.sin(a)*10,paint);}}
            else {c.drawRoundRect(3,3,21,21,2,2,paint);if(type.equals("film")){c.drawLine(7,3,7,21,paint);c.drawLine(17,3,17,21,paint);for(int x=7;x<21;x+=5){c.drawLine(3,x,7,x,paint);c.drawLine(17,x,21,x,paint);}}else{c.drawLine(3,8,21,8,paint);c.drawLine(7,3,10,8,paint);c.drawLine(14,3,17,8,paint);}}
            // Restores the canvas scale set at the top of onDraw.
            c.restore();}
    }

    void showDetails(MainActivity.Item item) {
        // rememberPlace must precede prepareScene, which nulls the grid and scroll it saves. The
        // backdrop goes into the hero at once while the cover waits in the deferred queue.
        rememberPlace(); detailItem=item; activity.screen="details"; prepareScene(); heroBackground(); image(heroArt,!item.backdrop.isEmpty()?item.backdrop:item.art,true);
        ScrollView view=new ScrollView(activity); view.setFillViewport(true); view.setVerticalScrollBarEnabled(false); LinearLayout content=column(); content.setPadding(dp(64),dp(24),dp(55),dp(24)); view.addView(content,new FrameLayout.LayoutParams(MATCH_PARENT,WRAP_CONTENT)); scene.addView(view,new FrameLayout.LayoutParams(MATCH_PARENT,MATCH_PARENT));
        // The poster frame clips to its rounded background and carries the same rating and
        // progress overlays as shelf cards.
        LinearLayout top=activity.row(); content.addView(top,new LinearLayout.LayoutParams(MATCH_PARENT,dp(390))); FrameLayout posterFrame=new FrameLayout(activity); posterFrame.setBackground(background(activity.tint(0xff154027),8,0));posterFrame.setClipToOutline(true);ImageView cover=new ImageView(activity);cover.setScaleType(ImageView.ScaleType.CENTER_CROP);posterFrame.addView(cover,new FrameLayout.LayoutParams(MATCH_PARENT,MATCH_PARENT));PosterRating rating=new PosterRating(activity);rating.bind(item);posterFrame.addView(rating);PosterProgress progress=new PosterProgress(activity);progress.bind(item);posterFrame.addView(progress);image(cover,item.art,false); top.addView(posterFrame,new LinearLayout.LayoutParams(dp(205),dp(310)));
        // The plot sits in its own scroll view with weight 1, so a long synopsis scrolls inside
        // the text column.
        LinearLayout text=column(); text.setPadding(dp(32),0,0,0); top.addView(text,new LinearLayout.LayoutParams(0,MATCH_PARENT,1)); text.addView(label("SOOTHESIPTV  /  "+item.kind.toUpperCase(Locale.FRENCH),12,activity.tint(0xff39ff88)));TextView title=label(item.name,33,activity.WHITE);title.setTypeface(null,Typeface.BOLD);title.setMaxLines(2);title.setEllipsize(TextUtils.TruncateAt.END);LinearLayout.LayoutParams tp=new LinearLayout.LayoutParams(MATCH_PARENT,WRAP_CONTENT);tp.topMargin=dp(15);text.addView(title,tp); LinearLayout topDetailBadges=activity.row();populateBadges(item,topDetailBadges);LinearLayout.LayoutParams td=new LinearLayout.LayoutParams(MATCH_PARENT,dp(40));td.topMargin=dp(14);text.addView(topDetailBadges,td); ScrollView plotScroll=new ScrollView(activity);TextView plot=label(item.plot.isEmpty()?"Informations du fournisseur en cours de chargement…":item.plot,16,activity.tint(0xffd7e9dd));plot.setLineSpacing(dp(3),1);plotScroll.addView(plot);text.addView(plotScroll,new LinearLayout.LayoutParams(MATCH_PARENT,0,1));
        // The primary button opens episodes when seriesId is set; otherwise it reads Reprendre if
        // a resume position above 0 is stored, or Lecture. Downloading is offered only for
        // non-series, non-TV titles.
        text.addView(label(item.group,12,activity.MUTED),new LinearLayout.LayoutParams(MATCH_PARENT,dp(30))); String resume=Comfort.progress(activity,item); if(!resume.isEmpty()) text.addView(label(resume,15,activity.ACCENT)); LinearLayout buttons=activity.row(); Button primary=activity.button(item.seriesId.isEmpty()?(activity.profilePrefs().getInt("resume:"+item.id,0)>0?"▶ Reprendre":"▶ Lecture"):"Voir les épisodes",()->activity.select(item)); buttons.addView(primary);if(!item.seriesId.isEmpty())text.addView(activity.button("⚙ Réglages de cette série",()->SeriesPreferences.show(activity,item)));if(item.seriesId.isEmpty()&&!item.kind.equals("TV"))buttons.addView(activity.button("↓ Télécharger",()->Downloads.confirm(activity,item)));buttons.addView(activity.button(activity.favorites.contains(item.id)?"★ Ma liste":"＋ Ma liste",()->activity.toggleFavorite(item))); text.addView(buttons); LinearLayout managed=activity.row();managed.addView(activity.button("‹ Retour",()->activity.home()));managed.addView(activity.button("Historique / Options",()->TitleHistory.menu(activity,item)));text.addView(managed);
        // The toggle button is added only when Family.child returns false. Focus starts on the
        // primary button. The background fetch updates plot, badges, overlays, cast and art only
        // if the scene token matches and the details screen is still showing.
        if(!Family.child(activity))content.addView(activity.button("À télécharger · ajouter / retirer",()->News.toggle(activity,"plan49",item.id)));LinearLayout actors=column();content.addView(actors,new LinearLayout.LayoutParams(MATCH_PARENT,WRAP_CONTENT));showCast(actors,item,false);buttons.getChildAt(0).requestFocus();final int token=viewToken; details.execute(()->{try{activity.fillDetails(item);}catch(Exception ignored){}activity.ui.post(()->{if(token!=viewToken||!activity.screen.equals("details"))return;plot.setText(item.plot.isEmpty()?"Aucun synopsis fourni pour ce titre.":item.plot);populateBadges(item,topDetailBadges);rating.bind(item);progress.bind(item);showCast(actors,item,true);image(cover,item.art,false);if(!item.backdrop.isEmpty())image(heroArt,item.backdrop,true);actorSearch.enrich(item,token,actors);});});
    }

    // Opens the search grid on an actor's titles.
    void openActor(String name, String id) {browsePool=null;customTitle="";section="Recherche";filter="Toutes";query=name;actorId=id;gridMode=true;gridPosition=0;lastFocus="";categoryFocus=false;showBrowser();}

    /**
     * Shows up to 20 actors; the `count++ >= 20` test lets counts 0..19 through. With no cast, the
     * message depends on whether loading has finished. Initials sit under the photo, a photo is
     * requested only when its URL is non-empty, and a click opens the actor's search.
     */
    void showCast(LinearLayout target,MainActivity.Item item,boolean networkFinished){target.removeAllViews();target.setPadding(0,dp(18),0,0);TextView head=label("Acteurs",18,activity.WHITE);head.setTypeface(null,Typeface.BOLD);target.addView(head);if(item.cast.isEmpty()){TextView empty=label(networkFinished||item.detailsLoaded?"Distribution non fournie pour ce titre.":"Chargement de la distribution…",13,activity.MUTED);empty.setPadding(0,dp(10),0,dp(8));target.addView(empty);return;}HorizontalScrollView scroll=new HorizontalScrollView(activity);scroll.setHorizontalScrollBarEnabled(false);scroll.setClipToPadding(false);scroll.setPadding(0,dp(9),0,dp(6));LinearLayout row=activity.row();row.setGravity(Gravity.TOP);scroll.addView(row,new FrameLayout.LayoutParams(WRAP_CONTENT,WRAP_CONTENT));target.addView(scroll,new LinearLayout.LayoutParams(MATCH_PARENT,WRAP_CONTENT));int count=0;for(CastCredits.Actor actor:item.cast){if(count++>=20)break;LinearLayout chip=column();chip.setGravity(Gravity.CENTER_HORIZONTAL);chip.setPadding(dp(5),dp(5),dp(5),dp(5));chip.setFocusable(true);chip.setClickable(true);chip.setOnClickListener(v->openActor(actor.name,actor.id));chip.setContentDescription(actor.name+" · Rechercher ses titres");LinearLayout.LayoutParams cp=new LinearLayout.LayoutParams(dp(112),WRAP_CONTENT);cp.rightMargin=dp(12);row.addView(chip,cp);FrameLayout avatar=new FrameLayout(activity);avatar.setBackground(background(activity.tint(0xff173c29),50,0));avatar.setClipToOutline(true);TextView initials=label(CastCredits.initials(actor.name),26,activity.tint(0xff9ddbb1));initials.setGravity(Gravity.CENTER);avatar.addView(initials,new FrameLayout.LayoutParams(MATCH_PARENT,MATCH_PARENT));ImageView picture=new ImageView(activity);picture.setScaleType(ImageView.ScaleType.CENTER_CROP);avatar.addView(picture,new FrameLayout.LayoutParams(MATCH_PARENT,MATCH_PARENT));chip.addView(avatar,new LinearLayout.LayoutParams(dp(84),dp(84)));if(!actor.photo.isEmpty())image(picture,actor.photo,false);TextView name=label(actor.name,12,activity.WHITE);name.setGravity(Gravity.CENTER);name.setMaxLines(2);name.setEllipsize(TextUtils.TruncateAt.END);name.setPadding(0,dp(7),0,0);chip.addView(name,new LinearLayout.LayoutParams(MATCH_PARENT,dp(39)));chip.setOnFocusChangeListener((v,has)->chip.setBackground(background(has?activity.tint(0x88244832):0,9,has?activity.RED:0)));}}
    void showEpisodes() {
        // The list labels come from activity.episodes in order, so a clicked index plays the
        // matching episode; a resume position above 0 adds a play marker.
        activity.screen="episodes"; prepareScene(); heroBackground(); if(activity.series!=null)image(heroArt,!activity.series.backdrop.isEmpty()?activity.series.backdrop:activity.series.art,true);LinearLayout view=column(); view.setPadding(dp(60),dp(30),dp(60),dp(20)); scene.addView(view,new FrameLayout.LayoutParams(MATCH_PARENT,MATCH_PARENT)); TextView title=label(activity.series==null?"Épisodes":activity.series.name,30,activity.WHITE); title.setTypeface(null,Typeface.BOLD); view.addView(title,new LinearLayout.LayoutParams(MATCH_PARENT,dp(55))); view.addView(label("Choisis un épisode",15,activity.MUTED),new LinearLayout.LayoutParams(MATCH_PARENT,dp(32))); ListView list=new ListView(activity); list.setSelector(background(activity.RED,6,0)); ArrayList<String>names=new ArrayList<>(); for(MainActivity.Item item:activity.episodes) names.add((activity.profilePrefs().getInt("resume:"+item.id,0)>0?"▶  ":"")+item.name); list.setAdapter(new ArrayAdapter<>(activity,android.R.layout.simple_list_item_1,names)); list.setOnItemClickListener((p,v,i,id)->activity.play(activity.episodes.get(i))); view.addView(list,new LinearLayout.LayoutParams(MATCH_PARENT,0,1)); view.addView(activity.button("‹ Retour à la fiche",()->showDetails(activity.series))); list.requestFocus();
    }

    boolean back() {
        // Checks run in priority order: phone home defers to the mobile screen, an open drawer
        // closes, and episodes return to the series details.
        if(activity.phone&&activity.screen.equals("home"))return activity.mobile.back();if(drawer!=null){closeDrawer();return true;}if(activity.screen.equals("episodes")&&activity.series!=null){showDetails(activity.series);return true;}
        // On home: an expanded rail asks before quitting; category focus returns to the content;
        // any non-default browse state goes back to plain home; otherwise focus moves to the home
        // rail entry (index 1). It returns false only when that entry does not exist.
        if(activity.screen.equals("home")) { if(railExpanded)new AlertDialog.Builder(activity).setTitle("Quitter SoothesIPTV ?").setPositiveButton("Quitter",(d,w)->activity.finish()).setNegativeButton("Rester",(d,w)->{expandRail(false);restoreFocus();}).show(); else if(categoryFocus){categoryFocus=false;restoreFocus();} else if(gridMode||browsePool!=null||!section.equals("Accueil")){browsePool=null;customTitle="";navigate("Accueil");} else if(navigation.size()>1)navigation.get(1).requestFocus(); else return false; return true; }
        // Screens not handled above report the key as unhandled.
        return false;
    }
}
