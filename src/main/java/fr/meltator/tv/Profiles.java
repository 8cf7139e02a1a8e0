/*
 * Keeps the app's viewer profiles: an ordered id-to-name map stored as a JSON array in a shared
 * registry, plus the active id and per-profile colour, portrait index and optional imported PNG
 * avatar. Each profile has its own preferences file and intro sound file, and every such name
 * carries cloudPrefix so different cloud namespaces never share data. The constructor loads the
 * registry, guarantees at least one profile and a valid active id, runs the legacy migrations and
 * writes the result back. show() builds the profile screen and records its focusable views in
 * cards, whose index layout key() relies on. activate() stops playback and resets the activity's
 * browsing state before enterProfile() runs.
 */
package fr.meltator.tv;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.text.InputFilter;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Not thread-confined by itself; every method touches views or the activity, so calls are expected
 * on the UI thread that built the screen.
 */
final class Profiles {
    /** Avatars intégrés embarqués dans l'APK. */
    static final String[] PORTRAITS = ProfilePortraits.NAMES;
    final MainActivity activity;
    final ProfilePortraits portraits;
    /**
     * Empty when CloudSync.namespace returns an empty string, otherwise "cloud_<namespace>_"; for
     * a namespace "abc" the registry file becomes "cloud_abc_viewer_registry".
     */
    final String cloudPrefix;
    /**
     * Shared by all profiles; holds "profiles", "active", "color:<id>", "unifiedColor:<id>",
     * "portrait:<id>", "skip_profile_screen", "migrated" and "lightHomeDevice".
     */
    final SharedPreferences registry;
    /**
     * Insertion order is the display order on the profile screen and the order key() uses to index
     * the first names.size() entries of cards.
     */
    final LinkedHashMap<String, String> names = new LinkedHashMap<>();
    /**
     * After the constructor this is always a key of names; activate() and delete() keep it that
     * way.
     */
    String active;
    final ArrayList<Button> choices = new ArrayList<>();
    final ArrayList<Button> editButtons = new ArrayList<>();
    /** Vues focalisables de l'écran des profils, dans l'ordre de navigation. */
    final ArrayList<View> cards = new ArrayList<>();
    /**
     * Bumped by releaseProfileViews(); a focus request posted by show() compares its captured
     * value to this one and does nothing if a newer scene was built.
     */
    int sceneGeneration;
    /**
     * Set by chooseAvatar() and read once by avatarSelected(), which clears it before doing
     * anything else.
     */
    String pendingAvatarId;
    Button addButton;
    CheckBox autoButton;
    boolean choosingAtStartup;
    /**
     * Read at click time by each profile card: true routes the click to edit(), false to choose().
     */
    boolean managing;
    /**
     * Never evicted; delete() clears a profile's contents but its cached instance stays here.
     */
    final Map<String, SharedPreferences> preferenceCache = new HashMap<>();

    Profiles(MainActivity owner) {
        activity = owner;
        portraits = new ProfilePortraits(activity.getAssets());
        String namespace = CloudSync.namespace(activity);
        // Computed once, so a namespace change only takes effect when a new Profiles is built.
        cloudPrefix = namespace.isEmpty() ? "" : "cloud_" + namespace + "_";
        registry = new CompatiblePreferences(activity.getSharedPreferences(
                cloudPrefix + "viewer_registry", Context.MODE_PRIVATE));
        // A JSON error stops reading, but entries put into names before the failing one are kept.
        try {
            JSONArray array = new JSONArray(registry.getString("profiles", "[]"));
            for (int index = 0; index < array.length(); index++) {
                JSONObject object = array.getJSONObject(index);
                names.put(object.getString("id"), object.getString("name"));
            }
        } catch (JSONException ignored) {
            // Repli sur le profil principal ci-dessous.
        }
        // Guarantees at least one profile, so later code can always take
        // names.keySet().iterator().next().
        if (names.isEmpty()) names.put("principal", "Principal");
        active = registry.getString("active", "principal");
        // An active id that no longer exists falls back to the first profile in stored order.
        if (!names.containsKey(active)) active = names.keySet().iterator().next();
        // migrate() runs first so the principal profile's preferences already hold the copied
        // legacy keys before colours are migrated.
        migrate();
        migrateColors();
        // Writes back the repaired list and active id, e.g. the added "principal" entry when the
        // stored array was empty or unreadable.
        persist();
    }

    Bitmap portrait(int index) {
        return portraits.load(index);
    }

    /**
     * Must run before a new screen is built: it detaches focus listeners from the old views,
     * forgets them, invalidates pending focus posts and cancels outstanding portrait loads.
     */
    void releaseProfileViews() {
        sceneGeneration++;
        for (View pane : cards) pane.setOnFocusChangeListener(null);
        cards.clear();
        choices.clear();
        editButtons.clear();
        addButton = null;
        autoButton = null;
        portraits.cancelPending();
    }

    /**
     * Returns false whenever Family.locked(activity) is true, whatever the stored flag says.
     */
    boolean autoLastProfile() {
        return !Family.locked(activity) && registry.getBoolean("skip_profile_screen", false);
    }

    void autoLastProfile(boolean enabled) {
        registry.edit().putBoolean("skip_profile_screen", enabled).apply();
    }

    /**
     * A profile with no stored colour reads the same default that add() stores, passed through
     * AppTheme.normalize.
     */
    int color(String id) {
        return AppTheme.normalize(registry.getInt("color:" + id, AppTheme.SIMPSON));
    }

    /**
     * Each profile not yet flagged with "unifiedColor:<id>" gets its colour derived once from its
     * old per-profile "interfaceColor"; the flag stops a second conversion. The old key is removed
     * from the profile preferences whenever present, flagged or not. All registry changes go
     * through one editor applied at the end.
     */
    void migrateColors() {
        SharedPreferences.Editor editor = registry.edit();
        for (String id : names.keySet()) {
            SharedPreferences preferences = preferences(id);
            if (!registry.getBoolean("unifiedColor:" + id, false)) {
                // Reprend l'ancienne couleur d'interface propre au profil.
                int previous = AppTheme.legacyColor(
                        preferences.getString("interfaceColor", ""),
                        registry.getInt("color:" + id, AppTheme.SIMPSON));
                editor.putInt("color:" + id, previous)
                        .putBoolean("unifiedColor:" + id, true);
            }
            if (preferences.contains("interfaceColor")) {
                preferences.edit().remove("interfaceColor").apply();
            }
        }
        editor.apply();
    }

    /**
     * Throws for an unknown id; the value is normalised before storing and the theme is reapplied
     * only when the id is the active profile.
     */
    void setColor(String id, int value) {
        if (!names.containsKey(id)) throw new IllegalArgumentException("Profil introuvable.");
        registry.edit().putInt("color:" + id, AppTheme.normalize(value))
                .putBoolean("unifiedColor:" + id, true).apply();
        if (id.equals(active)) activity.applyTheme();
    }

    File avatarFile(String id) {
        return new File(activity.getFilesDir(), cloudPrefix + "profile-avatar-" + id + ".png");
    }

    /**
     * Default callback rebuilds the profile screen in the same startup mode after a colour is
     * picked.
     */
    void chooseColor(String id) {
        chooseColor(id, () -> show(choosingAtStartup));
    }

    /**
     * The list opens with the current colour preselected; picking an entry saves, closes and then
     * runs onSelected, while "Annuler" changes nothing.
     */
    void chooseColor(String id, Runnable onSelected) {
        new AlertDialog.Builder(activity)
                .setTitle("Couleur de profil")
                .setSingleChoiceItems(AppTheme.NAMES, AppTheme.index(color(id)), (dialog, which) -> {
                    setColor(id, AppTheme.COLORS[which]);
                    dialog.dismiss();
                    onSelected.run();
                })
                .setNegativeButton("Annuler", null)
                .show();
    }

    /**
     * pendingAvatarId records which profile the picked image belongs to; it is cleared again if
     * the document picker cannot be launched, so a stray later result is ignored.
     */
    void chooseAvatar(String id) {
        pendingAvatarId = id;
        try {
            Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
            intent.setType("image/*");
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            activity.startActivityForResult(intent, 43);
        } catch (Exception exception) {
            pendingAvatarId = null;
            activity.message("Impossible d’ouvrir la galerie sur cette Fire TV.");
        }
    }

    /**
     * The pending id is taken and cleared first so one result is used once; it is dropped if the
     * profile was deleted meanwhile or no Uri came back.
     */
    void avatarSelected(Uri uri) {
        String id = pendingAvatarId;
        pendingAvatarId = null;
        if (id == null || !names.containsKey(id) || uri == null) return;
        File target = avatarFile(id);
        File temporary = new File(target.getAbsolutePath() + ".tmp");
        try {
            // First pass decodes only the dimensions, so an oversized image is rejected before any
            // pixels are allocated.
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            bounds.inJustDecodeBounds = true;
            try (InputStream input = activity.getContentResolver().openInputStream(uri)) {
                BitmapFactory.decodeStream(input, null, bounds);
            }
            // Rejects unknown sizes and anything above 80,000,000 pixels; the long casts keep the
            // product from overflowing int.
            if (bounds.outWidth <= 0 || bounds.outHeight <= 0
                    || (long) bounds.outWidth * bounds.outHeight > 80_000_000L) {
                throw new Exception("Image trop grande");
            }
            BitmapFactory.Options decode = new BitmapFactory.Options();
            decode.inSampleSize = 1;
            // Doubles the sample size until the longer side is at most 600. For 4000×3000: 1 gives
            // 4000, 2 gives 2000, 4 gives 1000, 8 gives 500, so it stops at 8 and decodes about
            // 500×375.
            while (Math.max(bounds.outWidth / decode.inSampleSize,
                    bounds.outHeight / decode.inSampleSize) > 600) decode.inSampleSize *= 2;
            Bitmap source;
            try (InputStream input = activity.getContentResolver().openInputStream(uri)) {
                source = BitmapFactory.decodeStream(input, null, decode);
            }
            if (source == null) throw new Exception("Image illisible");
            Bitmap cropped = Bitmap.createBitmap(256, 256, Bitmap.Config.ARGB_8888);
            android.graphics.Canvas canvas = new android.graphics.Canvas(cropped);
            android.graphics.Paint paint = new android.graphics.Paint(
                    android.graphics.Paint.ANTI_ALIAS_FLAG | android.graphics.Paint.FILTER_BITMAP_FLAG);
            // Takes the largest centred square: for 500×375, edge is 375, left is (500−375)/2 = 62
            // and top is 0; that square is scaled into the 256×256 output.
            int edge = Math.min(source.getWidth(), source.getHeight());
            int left = (source.getWidth() - edge) / 2;
            int top = (source.getHeight() - edge) / 2;
            canvas.drawBitmap(source,
                    new android.graphics.Rect(left, top, left + edge, top + edge),
                    new android.graphics.Rect(0, 0, 256, 256), paint);
            // The PNG goes to a ".tmp" file first, so a failed write never replaces the existing
            // avatar.
            try (java.io.FileOutputStream output = new java.io.FileOutputStream(temporary)) {
                if (!cropped.compress(Bitmap.CompressFormat.PNG, 95, output)) {
                    throw new Exception("Enregistrement impossible");
                }
            }
            source.recycle();
            cropped.recycle();
            // The old file is removed before the rename because renameTo may fail when the target
            // exists.
            if (target.exists() && !target.delete()) throw new Exception("Image verrouillée");
            if (!temporary.renameTo(target)) throw new Exception("Impossible de conserver l’image");
            show(choosingAtStartup);
        } catch (Exception exception) {
            // Any failure removes the partial temporary file and reports the exception text to the
            // user.
            temporary.delete();
            activity.message("Image de profil non importée : " + exception.getMessage());
        }
    }

    /**
     * An unselected view gets a zero-width stroke, so the ring disappears; as a foreground it
     * draws over the image rather than behind it.
     */
    void ring(View view, boolean selected, int color) {
        GradientDrawable ring = new GradientDrawable();
        ring.setShape(GradientDrawable.OVAL);
        ring.setColor(Color.TRANSPARENT);
        ring.setStroke(activity.dp(selected ? 6 : 0), color);
        view.setForeground(ring);
    }

    /**
     * The oval outline with clipToOutline crops the square portrait to a circle; size is in dp.
     */
    ImageView roundPortrait(int index, int size) {
        ImageView image = new ImageView(activity);
        portraits.into(image, index);
        image.setScaleType(ImageView.ScaleType.CENTER_CROP);
        image.setClipToOutline(true);
        image.setOutlineProvider(new android.view.ViewOutlineProvider() {
            @Override public void getOutline(View view, android.graphics.Outline outline) {
                outline.setOval(0, 0, view.getWidth(), view.getHeight());
            }
        });
        image.setLayoutParams(new LinearLayout.LayoutParams(activity.dp(size), activity.dp(size)));
        return image;
    }

    /**
     * The coloured oval background shows through the 3 dp padding as a ring in the profile's
     * colour around the picture.
     */
    View avatarView(String id, int size) {
        FrameLayout avatar = new FrameLayout(activity);
        GradientDrawable background = new GradientDrawable();
        background.setColor(color(id));
        background.setShape(GradientDrawable.OVAL);
        avatar.setBackground(background);
        int pad = activity.dp(3);
        avatar.setPadding(pad, pad, pad, pad);
        avatar.setClipToOutline(true);
        avatar.setOutlineProvider(new android.view.ViewOutlineProvider() {
            @Override public void getOutline(View view, android.graphics.Outline outline) {
                outline.setOval(0, 0, view.getWidth(), view.getHeight());
            }
        });
        File file = avatarFile(id);
        // A missing "portrait:" key reads as 1, so a profile without that key shows built-in
        // portrait 1 rather than its initial.
        int portraitIndex = registry.getInt("portrait:" + id, 1);
        // The initial letter appears only when there is no imported file and the stored portrait
        // index is negative.
        if (!file.isFile() && portraitIndex < 0) {
            String initial = names.get(id);
            // Shows the first character of the name upper-cased with Locale.ROOT, or "?" for a
            // missing or empty name.
            TextView label = activity.text(initial == null || initial.isEmpty()
                    ? "?" : initial.substring(0, 1).toUpperCase(Locale.ROOT), 29, Color.WHITE);
            label.setGravity(Gravity.CENTER);
            label.setTypeface(null, Typeface.BOLD);
            avatar.addView(label, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        } else {
            ImageView image = new ImageView(activity);
            image.setScaleType(ImageView.ScaleType.CENTER_CROP);
            image.setClipToOutline(true);
            image.setOutlineProvider(new android.view.ViewOutlineProvider() {
                @Override public void getOutline(View view, android.graphics.Outline outline) {
                    outline.setOval(0, 0, view.getWidth(), view.getHeight());
                }
            });
            // An imported file always wins over the built-in portrait index.
            if (file.isFile()) {
                image.setImageBitmap(BitmapFactory.decodeFile(file.getAbsolutePath()));
            } else {
                portraits.into(image, portraitIndex);
            }
            avatar.addView(image, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        }
        avatar.setLayoutParams(new LinearLayout.LayoutParams(activity.dp(size), activity.dp(size)));
        return avatar;
    }

    SharedPreferences preferences() {
        return preferences(active);
    }

    /**
     * Repeated calls for the same id return the same wrapper instance from preferenceCache.
     */
    SharedPreferences preferences(String id) {
        // Une seule instance par profil, réutilisée entre les appels.
        SharedPreferences cached = preferenceCache.get(id);
        if (cached != null) return cached;
        SharedPreferences opened = new CompatiblePreferences(
                activity.getSharedPreferences(cloudPrefix + "viewer_" + id, Context.MODE_PRIVATE));
        preferenceCache.put(id, opened);
        return opened;
    }

    String name() {
        return names.get(active);
    }

    File soundFile() {
        return soundFile(active);
    }

    File soundFile(String id) {
        return new File(activity.getFilesDir(), cloudPrefix + "intro-kat17-final-audio-" + id);
    }

    /**
     * Decides which keys of the legacy "MainActivity" preferences migrate() copies into the
     * principal profile.
     */
    static boolean personalKey(String key) {
        return key.equals("favorites")
                || key.startsWith("watchEpisode:")
                || key.startsWith("episodeDone:")
                || key.startsWith("episodeDuration:")
                || key.startsWith("resume:")
                || key.startsWith("seen:")
                || key.startsWith("hidden:")
                || key.startsWith("order:")
                || key.equals("introSound")
                || key.equals("auto")
                || key.equals("dns")
                || key.equals("ipv4");
    }

    /**
     * Runs only without a cloud namespace and only until "migrated" is stored; each personal key
     * is copied with its own type, and string sets are copied into a new HashSet.
     */
    void migrate() {
        if (!cloudPrefix.isEmpty()) return;
        if (registry.getBoolean("migrated", false)) return;
        SharedPreferences.Editor editor = preferences("principal").edit();
        Map<String, ?> all = activity.getSharedPreferences("MainActivity", Context.MODE_PRIVATE).getAll();
        for (Map.Entry<String, ?> entry : all.entrySet()) {
            String key = entry.getKey();
            Object value = entry.getValue();
            if (!personalKey(key)) continue;
            if (value instanceof String) editor.putString(key, (String) value);
            else if (value instanceof Boolean) editor.putBoolean(key, (Boolean) value);
            else if (value instanceof Integer) editor.putInt(key, (Integer) value);
            else if (value instanceof Long) editor.putLong(key, (Long) value);
            else if (value instanceof Set) {
                editor.putStringSet(key, new HashSet<>((Set<String>) value));
            }
        }
        File legacyAudio = new File(activity.getFilesDir(), "intro-audio");
        // The legacy audio file is moved only when the principal profile has no sound file yet; if
        // that rename fails, the method returns before committing the copied keys or setting
        // "migrated", so the next start tries again.
        if (legacyAudio.isFile() && !soundFile("principal").exists()
                && !legacyAudio.renameTo(soundFile("principal"))) {
            return;
        }
        // commit() is synchronous, and "migrated" is set only when the copy really reached disk.
        if (editor.commit()) registry.edit().putBoolean("migrated", true).commit();
    }

    /**
     * Writes profiles in names order together with the active id, then lets the cloud component
     * watch for changes when one exists.
     */
    void persist() {
        JSONArray array = new JSONArray();
        for (Map.Entry<String, String> entry : names.entrySet()) {
            try {
                JSONObject object = new JSONObject();
                object.put("id", entry.getKey());
                object.put("name", entry.getValue());
                array.put(object);
            } catch (JSONException ignored) {
                // JSONObject.put ne peut échouer ici avec une chaîne non nulle.
            }
        }
        registry.edit().putString("profiles", array.toString()).putString("active", active).apply();
        if (activity.cloud != null) activity.cloud.watch();
    }

    /**
     * Returns null when valid, else a message. The name is trimmed and must have 1 to 24
     * characters; duplicates are compared case-insensitively, ignoring exceptId, so "  théo "
     * clashes with an existing "Théo" unless that is the profile being renamed.
     */
    String validate(String rawName, String exceptId) {
        String clean = rawName.trim();
        if (clean.isEmpty() || clean.length() > 24) return "Choisis un nom de 1 à 24 caractères.";
        for (Map.Entry<String, String> entry : names.entrySet()) {
            if (!entry.getKey().equals(exceptId) && entry.getValue().equalsIgnoreCase(clean)) {
                return "Ce nom est déjà utilisé.";
            }
        }
        return null;
    }

    /**
     * The 12-profile limit is checked before validation; the new id is a random UUID and the
     * trimmed name is stored.
     */
    String add(String rawName) {
        if (names.size() >= 12) throw new IllegalArgumentException("12 profils maximum.");
        String error = validate(rawName, null);
        if (error != null) throw new IllegalArgumentException(error);
        String id = UUID.randomUUID().toString();
        names.put(id, rawName.trim());
        // Stores the default colour with the unified flag already set, so migrateColors() never
        // touches it, and selects built-in portrait 1.
        registry.edit().putInt("color:" + id, AppTheme.SIMPSON)
                .putBoolean("unifiedColor:" + id, true)
                .putInt("portrait:" + id, 1).apply();
        persist();
        return id;
    }

    void rename(String id, String rawName) {
        if (!names.containsKey(id)) throw new IllegalArgumentException("Profil introuvable.");
        String error = validate(rawName, id);
        if (error != null) throw new IllegalArgumentException(error);
        names.put(id, rawName.trim());
        persist();
    }

    /**
     * savePosition() runs before the player fields below are cleared; afterwards video, player
     * state, live session, pending detail work and queued UI callbacks are all reset.
     */
    void stopPlayback() {
        activity.savePosition();
        if (activity.flow != null) activity.flow.reset();
        activity.playerToken++;
        activity.ui.removeCallbacks(activity.hideControls);
        activity.ui.removeCallbacks(activity.progressTick);
        if (activity.video != null) activity.video.stopPlayback();
        activity.video = null;
        activity.playing = null;
        activity.fullVideo = null;
        activity.mediaPlayer = null;
        activity.playerReady = false;
        if (activity.live != null) {
            activity.live.resetSession();
        }
        if (activity.tv != null) {
            activity.tv.cancelDetails();
            if (activity.tv.categoryDelay != null) {
                activity.ui.removeCallbacks(activity.tv.categoryDelay);
            }
        }
    }

    /**
     * Throws for an unknown id. The active id is switched and persisted before applyTheme(), and
     * the favourites of the new profile are copied into a fresh HashSet.
     */
    void activate(String id) {
        if (!names.containsKey(id)) throw new IllegalArgumentException("Profil introuvable.");
        // True when the requested id is already active; the network rebuild at the end runs only
        // when it is false, i.e. when a different profile was activated.
        boolean changed = id.equals(active);
        stopPlayback();
        active = id;
        persist();
        activity.applyTheme();
        // A profile without stored favourites gets an empty set.
        activity.favorites = new HashSet<>(preferences().getStringSet("favorites", Collections.emptySet()));
        activity.series = null;
        activity.episodes.clear();
        activity.favoritesOnly = false;
        activity.query = "";
        activity.category = "Toutes";
        if (activity.tv != null) {
            activity.tv.resetCatalogue();
            activity.tv.categoryFocus = false;
            activity.tv.scrollY = 0;
            activity.tv.detailItem = null;
        }
        if (!changed && activity.network != null) activity.network.rebuild();
    }


    /**
     * Refuses the last remaining profile or an unknown id. When deleting the active profile, the
     * first other profile in names order is activated before removal, so active always stays
     * valid.
     */
    boolean delete(String id) {
        if (names.size() == 1 || !names.containsKey(id)) return false;
        if (active.equals(id)) {
            for (String next : names.keySet()) {
                if (!next.equals(id)) { activate(next); break; }
            }
        }
        names.remove(id);
        persist();
        // The profile's preferences, sound file, avatar file and registry keys are removed only
        // after the list without it has been persisted.
        preferences(id).edit().clear().apply();
        soundFile(id).delete();
        avatarFile(id).delete();
        registry.edit().remove("color:" + id).remove("unifiedColor:" + id)
                .remove("portrait:" + id).apply();
        return true;
    }

    /**
     * Removes viewing history of the active profile only: watch, completion, duration, resume,
     * seen and play-count keys plus "hidden:history:" keys; other "hidden:" keys, favourites and
     * order keys stay.
     */
    void clearHistory() {
        SharedPreferences.Editor editor = preferences().edit();
        // Keys are collected from a snapshot and removed through one editor, applied once at the
        // end.
        for (String key : preferences().getAll().keySet()) {
            if (key.startsWith("watchEpisode:") || key.startsWith("episodeDone:")
                    || key.startsWith("episodeDuration:")
                    || key.startsWith("resume:") || key.startsWith("seen:")
                    || key.startsWith("playCount:")
                    || key.startsWith("hidden:history:")) {
                editor.remove(key);
            }
        }
        editor.apply();
    }


    /**
     * Refused while the activity is loading. Otherwise it stops playback, drops the old scene's
     * views, then rebuilds the whole screen; onStartup is remembered so the dialogs opened from
     * here can rebuild it in the same mode.
     */
    void show(boolean onStartup) {
        if (activity.loading) {
            activity.message("Attends la fin du chargement.");
            return;
        }
        choosingAtStartup = onStartup;
        stopPlayback();
        activity.screen = "profiles";
        releaseProfileViews();
        activity.base("Profils");
        activity.root.setBackgroundColor(activity.tint(0xff020403));
        activity.status.setText("");
        TextView title = activity.text(managing ? "Gérer les profils" : "Qui regarde ?", 34, activity.WHITE);
        title.setGravity(Gravity.CENTER);
        title.setTypeface(null, Typeface.BOLD);
        activity.content.addView(title, new LinearLayout.LayoutParams(MATCH_PARENT, activity.dp(75)));

        HorizontalScrollView scroller = new HorizontalScrollView(activity);
        scroller.setFillViewport(true);
        scroller.setClipChildren(false);
        scroller.setClipToPadding(false);
        scroller.setHorizontalScrollBarEnabled(false);
        LinearLayout row = activity.row();
        row.setClipChildren(false);
        row.setClipToPadding(false);
        row.setGravity(Gravity.CENTER);
        row.setPadding(activity.dp(22), activity.dp(22), activity.dp(22), activity.dp(22));
        scroller.addView(row, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.MATCH_PARENT));
        activity.content.addView(scroller, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1));

        View activeCard = null;
        // Cards are added in names order, so a profile's position in names equals its index in
        // cards, which key() depends on.
        for (String id : names.keySet()) {
            LinearLayout card = new LinearLayout(activity);
            card.setOrientation(LinearLayout.VERTICAL);
            card.setGravity(Gravity.CENTER);
            card.setPadding(activity.dp(9), activity.dp(9), activity.dp(9), activity.dp(9));
            card.setFocusable(true);
            card.setClickable(true);
            card.setContentDescription(names.get(id));
            View avatarImage = avatarView(id, 140);
            card.addView(avatarImage);
            TextView nameText = activity.text(names.get(id), 18, activity.WHITE);
            nameText.setGravity(Gravity.CENTER);
            nameText.setSingleLine(true);
            nameText.setEllipsize(TextUtils.TruncateAt.END);
            card.addView(nameText, new LinearLayout.LayoutParams(MATCH_PARENT, activity.dp(44)));
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(activity.dp(178), activity.dp(210));
            params.setMargins(activity.dp(7), 0, activity.dp(7), 0);
            row.addView(card, params);
            card.setOnClickListener(view -> { if (managing) edit(id); else choose(id); });
            // Each focus change rebuilds the ring and scale; cancelling the running animation
            // first keeps quick focus moves from stacking animations.
            card.setOnFocusChangeListener((view, focused) -> {
                GradientDrawable focusBackground = new GradientDrawable();
                focusBackground.setColor(activity.tint(focused ? 0xff0c2417 : 0xff020403));
                focusBackground.setCornerRadius(activity.dp(16));
                focusBackground.setStroke(activity.dp(focused ? 3 : 0), activity.tint(0xff39ff88));
                card.setBackgroundColor(Color.TRANSPARENT);
                ring(avatarImage, focused, color(id));
                card.animate().cancel();
                card.animate().scaleX(focused ? 1.12f : 1f).scaleY(focused ? 1.12f : 1f)
                .setDuration(PlayerWatch.low(activity) ? 0 : 120).start();
                nameText.setTextColor(focused ? color(id) : activity.WHITE);
                nameText.setTypeface(null, focused ? Typeface.BOLD : Typeface.NORMAL);
            });
            cards.add(card);
            if (id.equals(active)) activeCard = card;
        }

        LinearLayout actions = activity.row();
        actions.setGravity(Gravity.CENTER);
        // Despite its field name, this button toggles manage mode; it sits at cards index
        // names.size(), with the add button right after it.
        addButton = activity.button(managing ? "Terminer" : "Gérer les profils", () -> {
            // The mode switch is gated by Family.ask and then rebuilds the screen with the new
            // title and click behaviour.
            Family.ask(activity, () -> { managing = !managing; show(choosingAtStartup); });
        });
        actions.addView(addButton);
        Button add = activity.button("＋ Ajouter", () -> Family.ask(activity, () -> nameDialog(null)));
        actions.addView(add);
        // The order of these adds fixes the indexes key() uses: profiles, then this button, add,
        // the auto-open box and the light-mode box.
        cards.add(addButton);
        cards.add(add);
        activity.content.addView(actions);

        autoButton = new CheckBox(activity);
        autoButton.setText("Ouvrir directement sur le dernier profil ouvert et passer cette page");
        autoButton.setTextColor(activity.WHITE);
        autoButton.setTextSize(14);
        autoButton.setButtonTintList(android.content.res.ColorStateList.valueOf(activity.tint(0xff39ff88)));
        // Disabled and shown unchecked whenever Family.locked is true, since autoLastProfile()
        // then returns false.
        autoButton.setChecked(autoLastProfile());
        autoButton.setEnabled(!Family.locked(activity));
        autoButton.setFocusable(true);
        autoButton.setPadding(activity.dp(14), activity.dp(8), activity.dp(14), activity.dp(8));
        autoButton.setOnCheckedChangeListener((view, checked) -> autoLastProfile(checked));
        autoButton.setOnFocusChangeListener((view, focused) -> view.setBackground(activity.bg(focused ? activity.RED : activity.PANEL)));
        LinearLayout autoRow = activity.row();
        autoRow.setGravity(Gravity.CENTER);
        autoRow.addView(autoButton);
        activity.content.addView(autoRow);
        cards.add(autoButton);

        // Réglage enregistré dans le registre commun, et non dans le profil.
        CheckBox lightMode = new CheckBox(activity);
        lightMode.setText("Accueil léger");
        lightMode.setTextColor(activity.WHITE);
        lightMode.setTextSize(14);
        // The box state is read through LiteHome.enabled, while changes write "lightHomeDevice" in
        // the shared registry.
        lightMode.setChecked(LiteHome.enabled(activity));
        lightMode.setFocusable(true);
        lightMode.setOnCheckedChangeListener((view, checked) ->
                registry.edit().putBoolean("lightHomeDevice", checked).apply());
        lightMode.setOnFocusChangeListener((view, focused) ->
                view.setBackground(activity.bg(focused ? activity.RED : activity.PANEL)));
        autoRow.addView(lightMode);
        cards.add(lightMode);

        activity.status.setText(Family.locked(activity)
                ? "Menu ☰ · Contrôle parental" : "Menu ☰ · Rapport du dernier arrêt");
        // Focus initial : le profil actif, sinon le bouton de gestion.
        View first = activeCard == null ? addButton : activeCard;
        // The focus request is posted so it runs after layout; it is skipped if another scene was
        // built, the screen changed or the root view was replaced in between.
        int generation = sceneGeneration;
        View expectedRoot = activity.root;
        activity.root.post(() -> {
            if (generation == sceneGeneration && activity.screen.equals("profiles")
                    && activity.root == expectedRoot) {
            first.requestFocus();
        }
        });
    }

    /**
     * Handles every key on this screen; returning true consumes the event.
     */
    boolean key(KeyEvent event) {
        int code = event.getKeyCode();
        // Menu acts on key-up but consumes both down and up, so the down press never reaches other
        // handlers.
        if (code == KeyEvent.KEYCODE_MENU) {
            if (event.getAction() == KeyEvent.ACTION_UP) {
                if (Family.locked(activity)) Family.menu(activity);
                else StartupDiagnostic.show(activity);
            }
            return true;
        }
        View focused = activity.getWindow().getDecorView().findFocus();
        // With n profiles the indexes are 0..n−1 for profile cards, n for the manage button, n+1
        // for add, n+2 for the auto-open box and n+3 for the light-mode box; −1 means focus is
        // outside cards.
        int focusedIndex = cards.indexOf(focused);
        int profileCount = names.size();
        boolean directional = code == KeyEvent.KEYCODE_DPAD_LEFT
                || code == KeyEvent.KEYCODE_DPAD_RIGHT || code == KeyEvent.KEYCODE_DPAD_UP
                || code == KeyEvent.KEYCODE_DPAD_DOWN;
        if (code == KeyEvent.KEYCODE_DPAD_CENTER || code == KeyEvent.KEYCODE_ENTER) {
            if (event.getAction() == KeyEvent.ACTION_UP && focused != null) focused.performClick();
            return true;
        }
        if (!directional) return false;
        // Directional keys move focus only on key-down; the matching key-up is consumed without
        // effect.
        if (event.getAction() != KeyEvent.ACTION_DOWN) return true;

        int target = focusedIndex;
        if (focusedIndex < 0) {
            target = 0;
        } else if (focusedIndex < profileCount) {
            // Left and right are clamped to the profile row: with 3 profiles, right on index 2
            // stays on 2, and down from any profile goes to index 3, the manage button.
            if (code == KeyEvent.KEYCODE_DPAD_LEFT) target = Math.max(0, focusedIndex - 1);
            if (code == KeyEvent.KEYCODE_DPAD_RIGHT) target = Math.min(profileCount - 1, focusedIndex + 1);
            if (code == KeyEvent.KEYCODE_DPAD_DOWN) target = profileCount;
        } else if (focusedIndex == profileCount || focusedIndex == profileCount + 1) {
            // Up from either button returns to the active profile's card, or card 0 if it is not
            // found; down goes to the auto-open box.
            if (code == KeyEvent.KEYCODE_DPAD_UP) {
                target = Math.max(0, new ArrayList<>(names.keySet()).indexOf(active));
            }
            if (code == KeyEvent.KEYCODE_DPAD_DOWN) target = profileCount + 2;
            if (code == KeyEvent.KEYCODE_DPAD_LEFT) target = profileCount;
            if (code == KeyEvent.KEYCODE_DPAD_RIGHT) target = profileCount + 1;
        } else if (code == KeyEvent.KEYCODE_DPAD_UP) {
            target = profileCount;
        } else if (code == KeyEvent.KEYCODE_DPAD_RIGHT) {
            target = profileCount + 3;
        } else if (code == KeyEvent.KEYCODE_DPAD_LEFT) {
            target = profileCount + 2;
        }
        // The bounds check guards indexes past the end of cards; requestRectangleOnScreen makes
        // the horizontal scroller reveal a card that is off screen.
        if (target >= 0 && target < cards.size()) {
            View next = cards.get(target);
            next.requestFocus();
            next.requestRectangleOnScreen(new Rect(0, 0, next.getWidth(), next.getHeight()));
        }
        return true;
    }

    /**
     * Wraps the portrait grid so it scrolls vertically when it is taller than the dialog.
     */
    ScrollView scrollPortraits(View panel) { ScrollView scroll = new ScrollView(activity); scroll.addView(panel); return scroll; }

    /**
     * The dialog is created before the cards so their click listeners can dismiss it.
     */
    void portraitPicker(String id) {
        LinearLayout panel = new LinearLayout(activity); panel.setOrientation(LinearLayout.VERTICAL); panel.setClipChildren(false); panel.setClipToPadding(false);
        panel.setPadding(activity.dp(16), activity.dp(8), activity.dp(16), activity.dp(8));
        AlertDialog dialog = new AlertDialog.Builder(activity).setTitle("Image du profil · " + names.get(id)).setView(scrollPortraits(panel)).setNegativeButton("Retour", null).create();
        // Two columns when the screen is narrower than 600 dp, otherwise four.
        View first = null; int columns = activity.getResources().getConfiguration().screenWidthDp < 600 ? 2 : 4;
        // The row count rounds up: 10 portraits in 4 columns gives (10+3)/4 = 3 rows, the last
        // holding indexes 8 and 9.
        for (int rowStart = 0; rowStart < (PORTRAITS.length + columns - 1) / columns; rowStart++) {
            LinearLayout row = activity.row(); row.setClipChildren(false); row.setClipToPadding(false); row.setGravity(Gravity.CENTER); panel.addView(row);
            for (int index = rowStart * columns; index < Math.min(PORTRAITS.length, rowStart * columns + columns); index++) {
                final int portraitIndex = index; LinearLayout card = new LinearLayout(activity); card.setOrientation(LinearLayout.VERTICAL); card.setGravity(Gravity.CENTER); card.setPadding(activity.dp(8), activity.dp(6), activity.dp(8), activity.dp(6)); card.setFocusable(true); card.setClickable(true);
                ImageView image = roundPortrait(portraitIndex, 100); card.addView(image); TextView label = activity.text(PORTRAITS[portraitIndex], 13, activity.WHITE); label.setGravity(Gravity.CENTER); card.addView(label); row.addView(card, new LinearLayout.LayoutParams(activity.dp(132), activity.dp(142)));
                card.setOnFocusChangeListener((view, focus) -> { ring(image, focus, color(id)); card.animate().cancel(); card.animate().scaleX(focus ? 1.08f : 1f).scaleY(focus ? 1.08f : 1f).setDuration(PlayerWatch.low(activity) ? 0 : 120).start(); label.setTextColor(focus ? color(id) : activity.WHITE); label.setTypeface(null, focus ? Typeface.BOLD : Typeface.NORMAL); });
                // Deleting the imported file is needed because avatarView() shows that file before
                // any portrait index.
                card.setOnClickListener(view -> { registry.edit().putInt("portrait:" + id, portraitIndex).apply(); avatarFile(id).delete(); dialog.dismiss(); show(choosingAtStartup); });
                if (first == null) first = card;
            }
        }
        Button gallery = activity.button("Importer ma photo", () -> { dialog.dismiss(); chooseAvatar(id); });
        LinearLayout.LayoutParams galleryParams = new LinearLayout.LayoutParams(MATCH_PARENT, activity.dp(48)); galleryParams.topMargin = activity.dp(10); panel.addView(gallery, galleryParams);
        // Focus is requested only after show(), once the dialog's views are attached.
        dialog.show(); if (first != null) first.requestFocus();
    }

    void choose(String id) {
        // Enters directly when Family.child returns true for this id, otherwise only through the
        // Family.ask callback.
        if (Family.child(activity, id)) { enter(id); }
        else Family.ask(activity, () -> enter(id));
    }

    /**
     * Clears manage mode and the startup flag before activation; a RuntimeException from
     * activation or entry shows RecoveryScreen and skips the intro message.
     */
    void enter(String id) {
        managing = false;
        boolean fromStart = choosingAtStartup;
        choosingAtStartup = false;
        try {
            activate(id);
            activity.enterProfile();
        } catch (RuntimeException failure) {
            RecoveryScreen.show(activity, failure);
            return;
        }
        // The stored intro error is shown only when the profile was picked from the startup
        // screen, and it is cleared so it appears once.
        if (fromStart && activity.introError != null) {
            String message = activity.introError;
            activity.introError = null;
            activity.message(message);
        }
    }

    /**
     * Re-enters the current profile through the same gate as choosing it on screen.
     */
    void back() {
        choose(active);
    }

    void edit(String id) {
        new AlertDialog.Builder(activity)
                .setTitle(names.get(id))
                .setItems(new String[]{
                        "Renommer",
                        "Couleur de profil",
                        "Choisir une photo",
                        "Supprimer la photo",
                        "Supprimer le profil"
                }, (dialog, which) -> {
                    // Item indexes follow the array above: 0 rename, 1 colour, 2 portrait, 3
                    // remove photo, any other deletes.
                    if (which == 0) {
                        nameDialog(id);
                    } else if (which == 1) {
                        chooseColor(id);
                    } else if (which == 2) {
                        portraitPicker(id);
                    } else if (which == 3) {
                        // Removing the key makes avatarView() read portrait 1 again, and the
                        // imported file is deleted as well.
                        registry.edit().remove("portrait:" + id).apply();
                        avatarFile(id).delete();
                        show(choosingAtStartup);
                    } else if (names.size() == 1) {
                        activity.message("Conserve au moins un profil.");
                    } else {
                        new AlertDialog.Builder(activity)
                                .setTitle("Supprimer « " + names.get(id) + " » ?")
                                .setMessage("Ses favoris, son historique et ses réglages seront effacés de cette Fire TV. L’abonnement et les autres profils seront conservés.")
                                .setPositiveButton("Supprimer", (confirm, ignored) -> { delete(id); show(choosingAtStartup);})
                                .setNegativeButton("Annuler", null)
                                .show();
                    }
                })
                .setNegativeButton("Retour", null)
                .show();
    }

    /**
     * A null id creates a new profile, a non-null id renames that profile.
     */
    void nameDialog(String id) {
        EditText input = new EditText(activity);
        input.setSingleLine(true);
        // Matches the 24-character limit of validate(), which counts after trimming.
        input.setFilters(new InputFilter[]{new InputFilter.LengthFilter(24)});
        input.setHint("Ex. Théo, Salon, Invités");
        if (id != null) {
            input.setText(names.get(id));
            input.selectAll();
        }
        LinearLayout container = new LinearLayout(activity);
        container.setPadding(activity.dp(24), activity.dp(12), activity.dp(24), activity.dp(12));
        container.addView(input, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setTitle(id == null ? "Nouveau profil" : "Renommer le profil")
                .setView(container)
                .setPositiveButton("Enregistrer", null)
                .setNegativeButton("Annuler", null)
                .create();
        // The positive button's listener is replaced after showing so a validation error keeps the
        // dialog open with the message on the field, instead of the default close on click.
        dialog.setOnShowListener(ignored -> dialog.getButton(AlertDialog.BUTTON_POSITIVE)
                .setOnClickListener(view -> {
                    String value = input.getText().toString();
                    String error = validate(value, id);
                    // The 12-profile limit is checked here too, so add() is never reached with a
                    // full list and never throws from this dialog.
                    if (id == null && names.size() >= 12) error = "12 profils maximum.";
                    if (error != null) {
                        input.setError(error);
                        return;
                    }
                    if (id == null) add(value);
                    else rename(id, value);
                    activity.hideKeyboard();
                    dialog.dismiss();
                    show(choosingAtStartup);
                }));
        dialog.show();
    }
}
