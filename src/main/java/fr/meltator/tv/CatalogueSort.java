/*
 * Lets the user pick how a catalogue scope is sorted, remembers that choice per profile, and
 * reorders item lists to match. The choice is stored in the profile preferences under
 * "catalogueSort:" plus the scope, and "provider" is used when nothing is stored. choose offers
 * only the modes the given cards can support, saves the pick and runs the caller's refresh. apply
 * then reads that mode and hands CatalogueOrder a Data view whose values are computed once per
 * card. metadata fills the sortable fields from provider JSON, and played counts local plays for
 * the "personal" mode.
 */
package fr.meltator.tv;

import android.app.AlertDialog;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

final class CatalogueSort {

    /**
     * Supplies the per-profile preferences and the dialog context for every instance method.
     */
    final MainActivity activity;

    CatalogueSort(MainActivity activity) {
        this.activity = activity;
    }

    String current(String scope) {
        return activity.profilePrefs()
                .getString("catalogueSort:" + scope, "provider");
    }

    /**
     * Any unknown mode, including "provider", falls through to the provider-order label.
     */
    String label(String mode) {
        if (mode.equals("name")) return "Nom A → Z";
        if (mode.equals("name_desc")) return "Nom Z → A";
        if (mode.equals("rating")) return "Note";
        if (mode.equals("views")) return "Vues du fournisseur";
        if (mode.equals("personal")) return "Mes plus regardés";
        if (mode.equals("added")) return "Date d’ajout";
        if (mode.equals("release")) return "Sortie : récent → ancien";
        if (mode.equals("release_old")) return "Sortie : ancien → récent";
        return "Ordre du fournisseur";
    }

    String title(String scope) {
        return "Trier · " + label(current(scope));
    }

    void choose(String scope,
                List<MainActivity.Item> cards,
                Runnable refresh) {
        // These three modes are always offered, because the provider order and the name need no
        // extra data.
        ArrayList<String> modes = new ArrayList<>(Arrays.asList(
                "provider", "name", "name_desc"
        ));
        // Only offer sort modes for which at least one title carries data
        boolean rating = false;
        boolean views = false;
        boolean added = false;
        boolean release = false;
        for (MainActivity.Item card : cards) {
            // CatalogueOrder.rating gives a negative value when a rating cannot be parsed, so one
            // card with a usable value is enough to offer the mode.
            rating |= CatalogueOrder.rating(card.rating) >= 0;
            views |= card.providerViews >= 0;
            added |= card.added > 0;
            release |= card.released >= 0;
        }
        if (rating) modes.add("rating");
        if (views) modes.add("views");
        // "personal" is always offered because it uses local play counts from preferences rather
        // than provider data.
        modes.add("personal");
        if (added) modes.add("added");
        if (release) {
            modes.add("release");
            modes.add("release_old");
        }

        String[] labels = new String[modes.size()];
        for (int index = 0; index < labels.length; index++) {
            labels[index] = label(modes.get(index));
        }
        // modes.indexOf gives -1 when the stored mode is not offered for these cards, and then the
        // dialog opens with no entry checked.
        new AlertDialog.Builder(activity)
                .setTitle("Trier · " + scope)
                .setSingleChoiceItems(
                        labels,
                        modes.indexOf(current(scope)),
                        (dialog, index) -> {
                            // The pick is saved before refresh runs, so the caller's apply reads
                            // the new mode through current.
                            activity.profilePrefs().edit().putString(
                                    "catalogueSort:" + scope,
                                    modes.get(index)
                            ).apply();
                            dialog.dismiss();
                            refresh.run();
                        }
                )
                .setNeutralButton("À propos",
                        (dialog, which) -> activity.message(
                                "Notes, vues et dates sont proposées lorsque le "
                                        + "fournisseur les transmet. Les titres sans "
                                        + "information restent à la fin. « Mes plus "
                                        + "regardés » utilise les lectures de ce "
                                        + "profil sur cet appareil, comptées à partir "
                                        + "de cette version."
                        )
                )
                .setNegativeButton("Fermer", null)
                .show();
    }

    void apply(List<MainActivity.Item> cards, String scope) {
        // Keyed by identity so two cards that compare equal still get their own Values, and each
        // card's preferences are read once rather than on every comparison.
        Map<MainActivity.Item, Values> values = new IdentityHashMap<>();
        SharedPreferences preferences = activity.profilePrefs();
        String mode = current(scope);
        // Provider order means the list is left exactly as received, so nothing is computed.
        if (mode.equals("provider")) return;
        for (MainActivity.Item card : cards) {
            values.put(card, new Values(card, preferences));
        }
        CatalogueOrder.sort(cards, mode,
                new CatalogueOrder.Data<MainActivity.Item>() {
                    @Override
                    public String name(MainActivity.Item source) {
                        return source.name;
                    }

                    @Override
                    public double rating(MainActivity.Item source) {
                        return values.get(source).rating;
                    }

                    @Override
                    public long views(MainActivity.Item source) {
                        return values.get(source).views;
                    }

                    @Override
                    public long personal(MainActivity.Item source) {
                        return values.get(source).personal;
                    }

                    @Override
                    public long added(MainActivity.Item source) {
                        return values.get(source).added;
                    }

                    @Override
                    public long release(MainActivity.Item source) {
                        return values.get(source).release;
                    }
                });
    }

    /**
     * Tries each key in order and returns the first trimmed value that is neither blank nor the
     * text "null" in any letter case, or "" when none qualifies.
     */
    static String first(JSONObject item, String... names) {
        for (String name : names) {
            String value = item.optString(name, "").trim();
            if (!value.isEmpty() && !value.equalsIgnoreCase("null")) return value;
        }
        return "";
    }

    /**
     * Each group of keys is tried in priority order, and only the first key that yields a usable
     * value is copied onto the card. Fields with no usable key keep whatever the card already
     * held.
     */
    static void metadata(MainActivity.Item card, JSONObject item) {
        String[] ratingKeys = {"rating", "rating_10based", "rating_5based"};
        for (String key : ratingKeys) {
            String text = first(item, key);
            // A five-based rating is parsed as a fraction of 5
            double value = CatalogueOrder.rating(
                    key.equals("rating_5based") ? text + "/5" : text
            );
            if (value >= 0) {
                card.rating = key.equals("rating_5based") ? String.valueOf(value) : text;
                break;
            }
        }

        String[] releaseKeys = {
                "releaseDate", "release_date", "releasedate",
                "release_year", "year"
        };
        for (String key : releaseKeys) {
            String text = first(item, key);
            long value = CatalogueOrder.releaseDate(text);
            if (value >= 0) {
                card.releaseDate = text;
                card.released = value;
                // The year is the value divided by 10000, so a release value of 20240315 gives
                // "2024".
                card.year = String.valueOf(value / 10000);
                break;
            }
        }

        String[] addedKeys = {
                "added", "date_added", "created_at", "last_modified"
        };
        for (String key : addedKeys) {
            long value = CatalogueOrder.addedTime(first(item, key));
            // Unlike the other groups, added requires a strictly positive time, so zero counts as
            // missing.
            if (value > 0) {
                card.added = value;
                break;
            }
        }

        long views = CatalogueOrder.count(first(item,
                "views", "view_count", "views_count", "num_views"));
        // A negative count means no key parsed, and then any earlier providerViews is left
        // unchanged.
        if (views >= 0) card.providerViews = views;
    }

    /**
     * Adds one to this profile's play count for the item, which Values later reads as the
     * "personal" sort key.
     */
    void played(MainActivity.Item item) {
        SharedPreferences preferences = activity.profilePrefs();
        long count = preferences.getLong("playCount:" + item.id, 0L);
        preferences.edit().putLong(
                "playCount:" + item.id,
                count == Long.MAX_VALUE ? count : count + 1L
        ).apply();
    }

    /**
     * A snapshot of one card's sort keys, taken once per apply call.
     */
    static final class Values {
        final double rating;
        final long views;
        final long personal;
        final long added;
        final long release;

        Values(MainActivity.Item item, SharedPreferences preferences) {
            rating = CatalogueOrder.rating(item.rating);
            views = item.providerViews;
            personal = preferences.getLong("playCount:" + item.id, 0L);
            // Added times of zero or below become -1, which is the same missing marker the other
            // fields use when they have no data.
            added = item.added > 0 ? item.added : -1L;
            release = item.released;
        }
    }
}
