/*
 * Builds the phone version of the catalog inside MainActivity's shared content area, and rebuilds
 * the screen on every call to show. The section, category and query fields hold the current browse
 * state. Buttons, dialogs and back change these fields and then call show again. The Accueil
 * section draws carousels through landing. Every other section draws tool buttons, a search box
 * and a list whose adapter reads from shown. filter refills shown from activity.all through
 * accepts, the category and the query, then sorts it and refreshes the adapter, so show must have
 * created that adapter first.
 */
package fr.meltator.tv;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.AlertDialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.Locale;

final class MobileUi {
    final MainActivity activity;
    String section = "Accueil";
    String category = "Toutes";
    String query = "";
    /**
     * Backing list for the adapter, filled only by filter; getView and both click listeners index
     * into it by list position.
     */
    final ArrayList<MainActivity.Item> shown = new ArrayList<>();
    /**
     * Replaced each time show builds a list section; filter calls it directly for every section
     * except Accueil.
     */
    BaseAdapter adapter;

    MobileUi(MainActivity activity) {
        this.activity = activity;
    }

    /**
     * Each call adds a fresh set of views for the current state, so changing section, category or
     * sort takes effect by calling show again rather than by patching existing views.
     */
    void show() {
        activity.screen = "home";
        if (activity.live != null) activity.live.stop();
        activity.base("Mobile");
        LinearLayout navigation = activity.row();
        navigation.addView(activity.button("Profils", () -> activity.profiles.show(false)));
        navigation.addView(activity.button("Paramètres", () -> activity.accountMenu()));
        activity.content.addView(navigation);
        HorizontalScrollView sectionHorizontalScroll = new HorizontalScrollView(activity);
        sectionHorizontalScroll.setHorizontalScrollBarEnabled(false);
        LinearLayout sections = activity.row();
        // Picking a section resets category and query, so a filter chosen in one section never
        // carries over into another.
        for (String value : new String[]{"Accueil", "TV", "Films", "Séries", "Favoris", "Reprendre"}) {
            Button button = activity.button(value, () -> {
                section = value;
                category = "Toutes";
                query = "";
                show();
            });
            if (value.equals(section)) button.setBackground(activity.bg(activity.RED));
            sections.addView(button);
        }
        sectionHorizontalScroll.addView(sections);
        activity.content.addView(sectionHorizontalScroll);
        // The home page has no list or adapter, so it returns here before any of the list setup.
        if (section.equals("Accueil")) {
            landing();
            return;
        }
        HorizontalScrollView horizontalScroll = new HorizontalScrollView(activity);
        horizontalScroll.setHorizontalScrollBarEnabled(false);
        LinearLayout tools = activity.row();
        horizontalScroll.addView(tools);
        activity.content.addView(horizontalScroll);
        tools.addView(activity.button("Catégorie · " + (category.equals("Toutes") ? "Tout" : category), this::categories));
        // The candidates are gathered with accepts only, ignoring category and query, so the sort
        // chooser sees the whole section; its callback rebuilds the screen with show.
        tools.addView(activity.button(activity.catalogSort.title(section), () -> {
            ArrayList<MainActivity.Item> candidates = new ArrayList<>();
            for (MainActivity.Item item : activity.all) if (accepts(item)) candidates.add(item);
            activity.catalogSort.choose(section, candidates, this::show);
        }));
        EditText search = new EditText(activity);
        search.setSingleLine(true);
        search.setTextColor(activity.WHITE);
        search.setHintTextColor(activity.MUTED);
        search.setHint("Rechercher dans " + section);
        // The saved query is restored before the text watcher is attached below, so restoring it
        // does not trigger an extra filter.
        search.setText(query);
        activity.content.addView(search, new LinearLayout.LayoutParams(MATCH_PARENT, activity.dp(52)));
        ListView list = new ListView(activity);
        list.setSelector(new ColorDrawable(Color.TRANSPARENT));
        // Blocking descendant focus keeps taps on the list's item listeners rather than on the
        // row's child views.
        list.setDescendantFocusability(ListView.FOCUS_BLOCK_DESCENDANTS);
        list.setDividerHeight(activity.dp(4));
        adapter = new BaseAdapter() {
            public int getCount() {
                return shown.size();
            }

            public Object getItem(int position) {
                return shown.get(position);
            }

            public long getItemId(int position) {
                return position;
            }

            // The recycled view is ignored and a new row is built each time. TV items get an 88x72
            // dp frame with FIT_CENTER; other kinds get a narrower 54x72 dp frame with
            // CENTER_CROP.
            public View getView(int position, View old, ViewGroup parent) {
                MainActivity.Item item = shown.get(position);
                LinearLayout row = activity.row();
                row.setPadding(activity.dp(8), activity.dp(8), activity.dp(8), activity.dp(8));
                row.setBackground(activity.bg(activity.PANEL));
                ImageView artwork = new ImageView(activity);
                artwork.setScaleType(item.kind.equals("TV") ? ImageView.ScaleType.FIT_CENTER : ImageView.ScaleType.CENTER_CROP);
                ArtworkFrame artworkFrame = new ArtworkFrame(activity);
                artworkFrame.track(row);
                artworkFrame.addView(artwork, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
                row.addView(artworkFrame, new LinearLayout.LayoutParams(
                        activity.dp(item.kind.equals("TV") ? 88 : 54), activity.dp(72)));
                activity.tv.image(artwork, item.art, false);
                LinearLayout text = new LinearLayout(activity);
                text.setOrientation(LinearLayout.VERTICAL);
                text.setPadding(activity.dp(12), 0, 0, 0);
                TextView title = activity.text(item.name, 17, activity.WHITE);
                title.setMaxLines(2);
                text.addView(title);
                text.addView(activity.text(item.group, 12, activity.MUTED));
                String resume = MobileExperience.progress(activity, item);
                if (!resume.isEmpty()) text.addView(activity.text(resume, 12, activity.ACCENT));
                row.addView(text, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
                return row;
            }
        };
        list.setAdapter(adapter);
        list.setOnItemClickListener((parent, view, position, id) -> open(shown.get(position)));
        // Toggling a favourite refilters at once, so in the Favoris section a removed item leaves
        // the list immediately; returning true consumes the long press so no click follows.
        list.setOnItemLongClickListener((parent, view, position, id) -> {
            activity.toggleFavorite(shown.get(position));
            filter();
            return true;
        });
        activity.content.addView(list, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1));
        // Every text change stores the query and refilters the existing list without rebuilding
        // the screen.
        search.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            public void onTextChanged(CharSequence s, int start, int before, int count) {
                query = s.toString();
                filter();
            }

            public void afterTextChanged(Editable s) {}
        });
        // Fills the list for the first time with the restored section, category and query.
        filter();
    }

    /**
     * Draws four carousels. Reprendre holds items with a saved resume position above zero in the
     * profile prefs, and the other rows match item.kind. Items hidden by options are skipped. Each
     * row stops after 20 cards because count rises after each card is added, and an empty row
     * shows a placeholder instead.
     */
    void landing() {
        ScrollView scroll = new ScrollView(activity);
        LinearLayout page = new LinearLayout(activity);
        page.setOrientation(LinearLayout.VERTICAL);
        scroll.addView(page);
        activity.content.addView(scroll, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1));
        page.addView(activity.text("Bienvenue sur SoothesIPTV", 25, activity.ACCENT));
        for (String kind : new String[]{"Reprendre", "Films", "Séries", "TV"}) {
            page.addView(activity.text(kind, 21, activity.WHITE));
            HorizontalScrollView rowScroll = new HorizontalScrollView(activity);
            LinearLayout carousel = activity.row();
            rowScroll.addView(carousel);
            page.addView(rowScroll);
            int count = 0;
            for (MainActivity.Item item : activity.all) {
                if (!activity.options.visible(item)) continue;
                boolean matches = kind.equals("Reprendre")
                        ? activity.profilePrefs().getInt("resume:" + item.id, 0) > 0
                        : item.kind.equals(kind);
                if (!matches) continue;
                LinearLayout card = new LinearLayout(activity);
                card.setOrientation(LinearLayout.VERTICAL);
                card.setPadding(activity.dp(7), activity.dp(7), activity.dp(7), activity.dp(7));
                card.setBackgroundColor(android.graphics.Color.TRANSPARENT);
                card.setFocusable(true);
                ImageView artwork = new ImageView(activity);
                artwork.setScaleType(ImageView.ScaleType.CENTER_CROP);
                ArtworkFrame artworkFrame = new ArtworkFrame(activity);
                artworkFrame.track(card);
                artworkFrame.addView(artwork, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
                card.addView(artworkFrame, new LinearLayout.LayoutParams(
                        activity.dp(128), activity.dp(kind.equals("TV") ? 86 : 172)));
                activity.tv.image(artwork, item.art, false);
                TextView title = activity.text(item.name, 14, activity.WHITE);
                title.setMaxLines(2);
                card.addView(title);
                card.setOnClickListener(v -> open(item));
                LinearLayout.LayoutParams cardParams = new LinearLayout.LayoutParams(activity.dp(144), WRAP_CONTENT);
                cardParams.setMargins(activity.dp(4), 0, activity.dp(4), activity.dp(12));
                carousel.addView(card, cardParams);
                if (++count >= 20) break;
            }
            if (count == 0) carousel.addView(activity.text("Aucun élément", 14, activity.MUTED));
        }
        activity.status.setText("Accueil · Films, séries et direct");
    }

    /**
     * Visibility is checked first. Then Favoris tests the favourites set by id, Reprendre tests
     * for a stored resume position greater than zero, and any other section must equal item.kind
     * exactly, so section Films accepts kind Films.
     */
    boolean accepts(MainActivity.Item item) {
        return activity.options.visible(item) && (section.equals("Favoris")
                ? activity.favorites.contains(item.id)
                : section.equals("Reprendre")
                ? activity.profilePrefs().getInt("resume:" + item.id, 0) > 0
                : section.equals("Recherche") || section.equals(item.kind));
    }

    /**
     * Accueil has no list to refresh, so a refilter requested there, such as after a favourite
     * toggle from open, rebuilds the page through show instead.
     */
    void filter() {
        if (section.equals("Accueil")) {
            show();
            return;
        }
        shown.clear();
        // Matching is a case-insensitive substring test with the French locale; an empty query
        // matches every name.
        String needle = query.toLowerCase(Locale.FRENCH);
        for (MainActivity.Item item : activity.all) {
            if (accepts(item) && (category.equals("Toutes") || category.equals(item.group))
                    && (section.equals("Recherche") ? MobileExperience.matches(item, query) : item.name.toLowerCase(Locale.FRENCH).contains(needle))) shown.add(item);
        }
        activity.catalogSort.apply(shown, section);
        adapter.notifyDataSetChanged();
        activity.status.setText(shown.size() + " éléments · Appui long : favori");
    }

    /** Opens a section with no category or query, as its button does. */
    void go(String value) {
        section = value;
        category = "Toutes";
        query = "";
        show();
    }

    /** Asks for words to find in every kind, keeps them in the history and lists the matches. */
    void search() {
        EditText field = new EditText(activity);
        field.setSingleLine(true);
        new AlertDialog.Builder(activity).setTitle("Rechercher partout").setView(field)
                .setPositiveButton("Rechercher", (dialog, which) -> {
                    MobileExperience.remember(activity, field.getText().toString());
                    query = field.getText().toString().trim();
                    show();
                }).setNegativeButton("Annuler", null).show();
    }

    /** Lists the series' episodes with where each one stands; the chosen one plays and resumes. */
    void episodes() {
        String[] labels = new String[activity.episodes.size()];
        for (int i = 0; i < labels.length; i++) {
            String state = EpisodeProgress.label(activity, activity.episodes.get(i));
            labels[i] = activity.episodes.get(i).name + (state.isEmpty() ? "" : "\n" + state);
        }
        new AlertDialog.Builder(activity).setTitle(activity.series.name)
                .setItems(labels, (dialog, which) -> activity.play(activity.episodes.get(which)))
                .setNegativeButton("Fermer", null).show();
    }

    void categories() {
        // The LinkedHashSet keeps Toutes first, lists groups in first-seen order and drops
        // duplicates. labels is a copy, so the first entry displays Tout while values still holds
        // Toutes, which filter treats as no category filter.
        LinkedHashSet<String> set = new LinkedHashSet<>();
        set.add("Toutes");
        for (MainActivity.Item item : activity.all) if (accepts(item)) set.add(item.group);
        String[] values = set.toArray(new String[0]);
        String[] labels = values.clone();
        labels[0] = "Tout";
        new AlertDialog.Builder(activity).setTitle("Catégories").setItems(labels, (dialog, which) -> {
            category = values[which];
            show();
        }).setNegativeButton("Fermer", null).show();
    }

    /**
     * Builds one of two dialogs. TV items offer live, guide and recording. Other items are treated
     * as series when seriesId is non-empty, which changes the first two actions. The favourite
     * label reflects the state when the dialog opens.
     */
    void open(MainActivity.Item item) {
        AlertDialog.Builder builder;
        if (item.kind.equals("TV")) {
            builder = new AlertDialog.Builder(activity).setTitle(item.name)
                    .setItems(new String[]{"Regarder le direct", "Guide TV · Replay",
                            "Programmer un enregistrement"}, (dialog, which) -> {
                        if (which == 0) activity.select(item);
                        else if (which == 1) ReplayGuide.show(activity, item);
                        else activity.recorder.schedule(item);
                    });
        } else {
            boolean series = !item.seriesId.isEmpty();
            builder = new AlertDialog.Builder(activity).setTitle(item.name)
                    .setItems(new String[]{series ? "Voir les épisodes" : "Lire / reprendre",
                            series ? "Réglages de la série" : "Télécharger",
                            activity.favorites.contains(item.id) ? "Retirer des favoris" : "Ajouter aux favoris"},
                            (dialog, which) -> {
                        if (which == 0) activity.select(item);
                        if (which == 1) {
                            if (series) SeriesPreferences.show(activity, item);
                            else Downloads.confirm(activity, item);
                        }
                        if (which == 2) {
                            activity.toggleFavorite(item);
                            filter();
                        }
                    }).setNeutralButton("Bande-annonce", (dialog, which) -> MobileExperience.trailer(activity, item));
        }
        builder.setNegativeButton("Fermer", null).show();
    }

    /**
     * Always returns true, so back is always consumed. From any list section it returns to
     * Accueil; on Accueil it asks before finishing the activity.
     */
    boolean back() {
        if (!section.equals("Accueil")) {
            section = "Accueil";
            show();
            return true;
        }
        new AlertDialog.Builder(activity).setTitle("Quitter SoothesIPTV ?")
                .setPositiveButton("Quitter", (dialog, which) -> activity.finish())
                .setNegativeButton("Rester", null).show();
        return true;
    }
}
