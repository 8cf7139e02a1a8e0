/*
 * Holds phone-only helpers built on per-profile preferences. They cover search matching, resume
 * labels, a ten-entry search history, the Mobile Experience menu that leads to other screens, the
 * data-saving toggles and a trailer search. Keys such as resume:, episodeDuration: and
 * mobileSearchHistory are read on every call and never cached here.
 */
package fr.meltator.tv;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;

import java.util.ArrayList;

import org.json.JSONArray;

/** Réglages et préférences propres au téléphone. */
final class MobileExperience {
  /**
   * Matches when the normalized query is a substring of the normalized name, genre, year and cast,
   * joined with spaces.
   */
  static boolean matches(MainActivity.Item item, String query) {
    String needle = normalize(query);
    return normalize(item.name + " " + item.genre + " " + item.year + " " + item.searchCast)
      .contains(needle);
  }

  static String normalize(String value) {
    return MobileSearch.normalize(value);
  }

  /**
   * Returns an empty string when no resume position is saved. Otherwise it returns the episode
   * label followed by the minutes left or the resume time.
   */
  static String progress(MainActivity activity, MainActivity.Item item) {
    String key = WatchProgress.playbackId(activity, item);
    int position = activity.profilePrefs().getInt("resume:" + key, 0);
    int duration = activity.profilePrefs().getInt("episodeDuration:" + key, 0);
    if (position <= 0) return "";
    // Minutes left round down but never show less than 1: a duration of 2,700,000 ms with position
    // 2,650,000 leaves 50,000 ms, shown as 1 min. Without a duration longer than the position, the
    // resume time is shown.
    return activity.profilePrefs().getString("episodeLabel:" + key, "") + " · "
      + (duration > position
        ? Math.max(1, (duration - position) / 60_000) + " min restantes"
        : "Reprise : " + VideoGeometry.time(position));
  }

  /**
   * Keeps queries newest first. The new query, cut to 120 characters, goes first, older copies of
   * it are dropped, and the list is capped at ten entries. A stored value that cannot be parsed
   * leaves the history unchanged.
   */
  static void remember(MainActivity activity, String value) {
    String query = value.trim();
    if (query.isEmpty()) return;
    try {
      JSONArray previous = new JSONArray(activity.profilePrefs()
        .getString("mobileSearchHistory", "[]"));
      JSONArray next = new JSONArray();
      next.put(query.substring(0, Math.min(120, query.length())));
      for (int i = 0; i < previous.length() && next.length() < 10; i++) {
        if (!previous.getString(i).equals(next.getString(0))) next.put(previous.getString(i));
      }
      activity.profilePrefs().edit().putString("mobileSearchHistory", next.toString()).apply();
    } catch (Exception ignored) {
    }
  }

  /**
   * History that cannot be read shows as an empty list.
   */
  static void history(MainActivity activity) {
    ArrayList<String> values = new ArrayList<>();
    try {
      JSONArray array = new JSONArray(activity.profilePrefs()
        .getString("mobileSearchHistory", "[]"));
      for (int i = 0; i < array.length(); i++) values.add(array.getString(i));
    } catch (Exception ignored) {
    }
    new AlertDialog.Builder(activity)
      .setTitle("Recherches récentes")
      .setItems(values.toArray(new String[0]), (dialog, which) -> {
        // Picking an entry runs that search again.
        activity.mobile.go("Recherche");
        activity.mobile.query = values.get(which);
        activity.mobile.filter();
      })
      .setNeutralButton("Effacer", (dialog, which) ->
        activity.profilePrefs().edit().remove("mobileSearchHistory").apply())
      .setNegativeButton("Fermer", null)
      .show();
  }

  static void menu(MainActivity activity) {
    new AlertDialog.Builder(activity)
      .setTitle("Mobile Experience")
      .setItems(new String[]{
        "Reprendre la lecture",
        "Mes favoris",
        "Mes téléchargements",
        "Rechercher partout",
        "Recherches récentes",
        "Compte · synchronisation",
        "Photos et profils",
        "Couleurs et motifs",
        "Économie de données",
        "Diagnostic réseau",
        "Langues et lecture des séries",
        "Enregistrements",
        "Transfert de fichiers Wi-Fi",
        "Paramètres"
      }, (dialog, which) -> {
        // Cases follow the order of the labels above, so inserting a label means renumbering every
        // case after it.
        switch (which) {
          case 0: activity.mobile.go("Reprendre"); break;
          case 1: activity.mobile.go("Favoris"); break;
          case 2: Downloads.show(activity); break;
          case 3: activity.mobile.go("Recherche"); activity.mobile.search(); break;
          case 4: history(activity); break;
          case 5: activity.cloud.show(); break;
          case 6: activity.profiles.show(false); break;
          case 7: AppTheme.colors(activity); break;
          case 8: data(activity); break;
          case 9: MobileDiagnostics.show(activity); break;
          case 10: SeriesPreferences.show(activity, null); break;
          case 11: activity.recorder.menu(); break;
          case 12: activity.exchange.menu(); break;
          case 13: activity.options.show(); break;
        }
      })
      .setNegativeButton("Fermer", null)
      .show();
  }

  /**
   * The first toggle is stored per profile and the second in profiles.registry. Each tap is saved
   * at once.
   */
  static void data(MainActivity activity) {
    new AlertDialog.Builder(activity)
      .setTitle("Données et téléchargements")
      .setMultiChoiceItems(new String[]{
        "Économiser les données des affiches sur réseau payant",
        "Télécharger les vidéos uniquement en Wi-Fi"
      }, new boolean[]{
        activity.profilePrefs().getBoolean("mobileDataSaver", false),
        activity.profiles.registry.getBoolean("downloadWifiOnly", false)
      }, (dialog, which, checked) -> {
        (which == 0
          ? activity.profilePrefs().edit().putBoolean("mobileDataSaver", checked)
          : activity.profiles.registry.edit().putBoolean("downloadWifiOnly", checked))
          .apply();
      })
      .setPositiveButton("Terminer", null)
      .show();
  }

  /**
   * True only on a phone with data saver on and a metered active network. Any lookup failure
   * returns false, which keeps full artwork.
   */
  static boolean limitArtwork(MainActivity activity) {
    if (!activity.phone || !activity.profilePrefs().getBoolean("mobileDataSaver", false)) {
      return false;
    }
    try {
      return ((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE))
        .isActiveNetworkMetered();
    } catch (Exception unavailable) {
      return false;
    }
  }

  /**
   * Opens a YouTube search for the title, the year and a French trailer phrase, URL-encoded. With
   * no app to open it, a message is shown.
   */
  static void trailer(MainActivity activity, MainActivity.Item item) {
    try {
      activity.startActivity(new Intent(Intent.ACTION_VIEW,
        Uri.parse("https://www.youtube.com/results?search_query="
          + Uri.encode(item.name + " " + item.year + " bande annonce officielle"))));
    } catch (Exception error) {
      activity.message("Aucun navigateur disponible.");
    }
  }
}
