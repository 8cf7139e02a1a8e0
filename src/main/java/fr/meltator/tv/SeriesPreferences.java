/*
 * Per-profile series settings for the next-episode announcement delay, countdown length, preferred
 * audio language and subtitles, stored as strings in activity.profilePrefs(). Keys carry the
 * series item id, or a shared default prefix when item is null. get() falls back from the series
 * key to the default key and then to the given fallback. show() displays current values and edits
 * them through nested dialogs, and configure() copies the audio and subtitle choices into a
 * VlcVideo player.
 */
package fr.meltator.tv;

import android.app.AlertDialog;
import android.text.InputType;
import android.widget.EditText;

final class SeriesPreferences {

    /**
     * Example: item id S1 gives keys such as seriesPrefs:S1:audio, and null gives
     * seriesDefault:audio.
     */
    static String prefix(MainActivity.Item item) { return item == null ? "seriesDefault:" : "seriesPrefs:" + item.id + ":"; }

    // La valeur propre à la série l’emporte, sinon la valeur par défaut des séries.
    static String get(MainActivity activity, MainActivity.Item item, String key, String fallback) {
        String specific = activity.profilePrefs().getString(prefix(item) + key, null);
        // A value stored for the series wins even if empty; only a missing key falls through to
        // the default and then to fallback.
        return specific != null ? specific : activity.profilePrefs().getString(prefix(null) + key, fallback);
    }

    static void show(MainActivity activity, MainActivity.Item item) {
        String title = item == null ? "Séries · valeurs par défaut" : "Réglages · " + item.name;
        // Menu positions 0 to 4 are matched by the choice branches below, so reordering the labels
        // needs the same change there.
        new AlertDialog.Builder(activity).setTitle(title).setItems(new String[]{
                "Annonce avant la fin : " + get(activity, item, "delay", "30") + " s (-1 = désactivé)",
                "Durée de l’annonce : " + countdownSeconds(activity, item) + " s",
                "Langue audio : " + get(activity, item, "audio", "fr"),
                "Sous-titres : " + get(activity, item, "subs", "off"),
                "Réinitialiser / hériter des valeurs par défaut" }, (dialog, choice) -> {
            if (choice == 0) {
                // A signed number input is needed because -1 is an allowed value.
                EditText input = new EditText(activity); input.setInputType(InputType.TYPE_CLASS_NUMBER |
                        InputType.TYPE_NUMBER_FLAG_SIGNED); input.setText(get(activity, item, "delay", "30"));
                AlertDialog dialogDelay = new AlertDialog.Builder(activity)
                        .setTitle("Annonce avant la fin du fichier")
                        .setMessage("Sans repère de générique, la proposition apparaît par défaut 30 secondes avant la fin. La durée du compte à rebours se règle séparément dans « Durée de l’annonce ». Oui lance immédiatement ; Non annule pour cet épisode. Réglage de 0 à 120 secondes ; -1 désactive l’enchaînement.")
                        .setView(input).setPositiveButton("Enregistrer", null).setNegativeButton("Annuler", null).create();
                // The positive button's click is replaced once shown, so an invalid value keeps
                // the dialog open with an error instead of closing it.
                dialogDelay.setOnShowListener(unused -> dialogDelay.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
                    try {
                        int parsed = Integer.parseInt(input.getText().toString());
                        // Out-of-range numbers and unparsable text both end in the catch; the text
                        // is not trimmed here.
                        if (parsed < -1 || parsed > 120) throw new Exception();
                        activity.profilePrefs().edit().putString(prefix(item) + "delay", String.valueOf(parsed)).apply();
                        dialogDelay.dismiss();
                    } catch (Exception invalid) { input.setError("Entre -1 et 120"); }
                }));
                dialogDelay.show();
            } else if (choice == 1) {
                showCountdown(activity, item);
            } else if (choice < 4) {
                // labels and values are index-aligned, and the subtitle lists put off first.
                String[] labels = choice == 2 ? new String[]{"Français", "Anglais", "Espagnol", "Allemand", "Italien", "Choix du média"}
                        : new String[]{"Désactivés", "Français", "Anglais", "Espagnol", "Allemand", "Italien", "Choix du média"};
                String[] values = choice == 2 ? new String[]{"fr", "en", "es", "de", "it", "auto"}
                        : new String[]{"off", "fr", "en", "es", "de", "it", "auto"};
                new AlertDialog.Builder(activity).setTitle(choice == 2 ? "Audio préféré" : "Sous-titres préférés")
                        .setItems(labels, (nested, index) -> activity.profilePrefs().edit()
                                .putString(prefix(item) + (choice == 2 ? "audio" : "subs"), values[index]).apply()).show();
            } else {
                // Only keys under this prefix are removed, so a series falls back to the defaults;
                // with a null item the defaults themselves are cleared and get() returns the
                // built-in fallbacks.
                activity.profilePrefs().edit().remove(prefix(item) + "countdown")
                        .remove(prefix(item) + "delay").remove(prefix(item) + "audio").remove(prefix(item) + "subs").apply();
            }
        }).setNegativeButton("Fermer", null).show();
    }


    static int countdownSeconds(MainActivity activity, MainActivity.Item item) {
        try {
            // A stored value that fails to parse or lies outside 1 to 120 reads as 10.
            int value = Integer.parseInt(get(activity, item, "countdown", "10"));
            return value >= 1 && value <= 120 ? value : 10;
        } catch (NumberFormatException invalid) { return 10; }
    }

    static void showCountdown(MainActivity activity, MainActivity.Item item) {
        EditText input = new EditText(activity);
        // Unlike the delay field, this input is unsigned and its text is trimmed before parsing.
        input.setInputType(InputType.TYPE_CLASS_NUMBER);
        input.setText(String.valueOf(countdownSeconds(activity, item))); input.selectAll();
        AlertDialog dialog = new AlertDialog.Builder(activity).setTitle("Durée de l’annonce")
                .setMessage("Nombre de secondes entre l’apparition de l’annonce et le lancement automatique de l’épisode suivant (1 à 120). Par défaut : 10 secondes. Oui lance immédiatement ; Non annule pour cet épisode.")
                .setView(input).setPositiveButton("Enregistrer", null).setNegativeButton("Annuler", null).create();
        dialog.setOnShowListener(unused -> dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
            try {
                int seconds = Integer.parseInt(input.getText().toString().trim());
                if (seconds < 1 || seconds > 120) throw new NumberFormatException();
                activity.profilePrefs().edit().putString(prefix(item) + "countdown", String.valueOf(seconds)).apply();
                dialog.dismiss();
            } catch (NumberFormatException invalid) { input.setError("Entre 1 et 120 secondes"); }
        }));
        dialog.show();
    }

    static MainActivity.Item owner(MainActivity activity, MainActivity.Item item) {
        // An episode maps to the open series only when it is in activity.episodes; otherwise null
        // selects the series defaults.
        return activity.series != null && activity.episodes.contains(item) ? activity.series : null;
    }

    static void configure(MainActivity activity, MainActivity.Item item, VlcVideo player) {
        // Items whose id does not start with ep: leave the player preferences untouched.
        if (!item.id.startsWith("ep:")) return;
        MainActivity.Item series = owner(activity, item);
        player.audioPreference = get(activity, series, "audio", "fr");
        player.subtitlePreference = get(activity, series, "subs", "off");
    }

}
