/*
 * Builds a plain-text report on the device and network, shows it, and offers to share it or to
 * time a fetch of the server's root page. measure() cuts the configured server address down to
 * scheme, host and port. It runs the request on a background thread with an 8 s limit and no
 * redirects, reads at most 256 KiB, and posts the timings back to the UI thread added to the same
 * report.
 */
package fr.meltator.tv;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.Uri;

import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Request;
import okhttp3.Response;

/** Diagnostic réseau et mesure facultative de la page racine du serveur, sans identifiant. */
final class MobileDiagnostics {
  static void show(MainActivity activity) {
    String connection = "Indisponible";
    try {
      ConnectivityManager manager =
        (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
      NetworkCapabilities capabilities =
        manager.getNetworkCapabilities(manager.getActiveNetwork());
      // Wi-Fi is checked before cellular. Any failure leaves the text as Indisponible.
      if (capabilities != null) {
        connection = (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
          ? "Wi-Fi"
          : capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)
            ? "Mobile"
            : "Autre")
          + " · VPN : "
          + (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN) ? "oui" : "non")
          + " · réseau payant : "
          + (manager.isActiveNetworkMetered() ? "oui" : "non");
      }
    } catch (Exception ignored) {
    }
    // Memory is the JVM heap in use (total minus free) in whole MiB; for example 50,331,648 bytes
    // gives 48 Mo.
    String report = "SoothesIPTV " + StartupDiagnostic.version(activity) + "\n"
      + "Android " + android.os.Build.VERSION.RELEASE
      + " · " + android.os.Build.MANUFACTURER + " " + android.os.Build.MODEL + "\n"
      + "Réseau : " + connection + "\n"
      + "RAM utilisée : "
      + ((Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory()) / 1_048_576L)
      + " Mo\n"
      + Downloads.availableSpace() + "\n"
      + "Lecteur : VLC · " + (activity.video == null
        ? "au repos"
        : activity.video.software ? "décodage logiciel" : "décodage matériel avec secours logiciel") + "\n"
      + "Tampon réseau configuré : 1 200 ms\n";
    new AlertDialog.Builder(activity)
      .setTitle("Diagnostic réseau")
      .setMessage(report + "\nMesure facultative sur la page du serveur : 256 Ko maximum, sans identifiant. "
        + "Ce test n’est pas une mesure du débit maximal ni des pertes de paquets.")
      .setPositiveButton("Mesurer le serveur", (dialog, which) -> measure(activity, report))
      .setNeutralButton("Partager", (dialog, which) -> share(activity, report))
      .setNegativeButton("Fermer", null)
      .show();
  }

  /**
   * Opens the system share sheet with the report. If no app can handle it, the exception becomes a
   * message.
   */
  static void share(MainActivity activity, String report) {
    try {
      activity.startActivity(Intent.createChooser(new Intent(Intent.ACTION_SEND)
        .setType("text/plain")
        .putExtra(Intent.EXTRA_TEXT, report), "Diagnostic SoothesIPTV"));
    } catch (Exception error) {
      activity.message("Aucune application de partage disponible.");
    }
  }

  /**
   * Only http and https addresses with a host are accepted. Path, query and any user info are
   * dropped, so the request carries no identifier.
   */
  static void measure(MainActivity activity, String report) {
    String root;
    try {
      Uri uri = Uri.parse(activity.server);
      if (uri.getHost() == null
        || !("http".equals(uri.getScheme()) || "https".equals(uri.getScheme()))) {
        throw new Exception();
      }
      String host = uri.getHost() + (uri.getPort() > 0 ? ":" + uri.getPort() : "");
      root = new Uri.Builder()
        .scheme(uri.getScheme())
        .encodedAuthority(host)
        .path("/")
        .build()
        .toString();
    } catch (Exception error) {
      activity.message("Adresse du serveur non valide.");
      return;
    }
    ProgressDialog progress = ProgressDialog.show(
      activity, "Diagnostic", "Mesure en cours…", true, true);
    // A derived client keeps the shared client's settings and adds the timeout and no-redirect
    // rules. The Range header asks for bytes 0-262143, which matches the read limit.
    Call call = activity.network.client.newBuilder()
      .callTimeout(8, TimeUnit.SECONDS)
      .followRedirects(false)
      .build()
      .newCall(new Request.Builder().url(root).header("Range", "bytes=0-262143").build());
    // Cancelling the progress dialog cancels the call, so execute or read then throws.
    progress.setOnCancelListener(ignored -> call.cancel());
    new Thread(() -> {
      String result;
      long started = android.os.SystemClock.elapsedRealtime();
      try (Response response = call.execute()) {
        long firstByte = android.os.SystemClock.elapsedRealtime() - started;
        int bytes = 0;
        byte[] buffer = new byte[8192];
        if (response.body() != null) try (java.io.InputStream input = response.body().byteStream()) {
          int read;
          // Each read is capped at the bytes still allowed, so the total stops at 262,144 even if
          // the server ignores Range.
          while (bytes < 256 * 1024
            && (read = input.read(buffer, 0, Math.min(buffer.length, 256 * 1024 - bytes))) > 0) {
            bytes += read;
          }
        }
        // Clamped to at least 1 ms so the division below never divides by zero.
        long duration = Math.max(1L, android.os.SystemClock.elapsedRealtime() - started);
        // Bits per millisecond divided by 1000 gives Mbit/s: 262,144 bytes in 500 ms gives
        // 2,097,152 / 500 / 1000 ≈ 4.19.
        result = "HTTP " + response.code() + "\n"
          + "Réponse HTTP : " + firstByte + " ms\n"
          + "Échantillon : " + bytes + " octets en " + duration + " ms\n"
          + "Débit observé sur cet échantillon : "
          + String.format(java.util.Locale.FRANCE, "%.2f", (bytes * 8.0 / duration / 1_000.0))
          + " Mbit/s";
      } catch (Exception error) {
        // Every failure that is not a cancellation is reported with the 8 s unreachable message.
        result = call.isCanceled()
          ? "Mesure annulée."
          : "Serveur non joignable dans le délai de 8 s.";
      }
      String complete = report + "\n" + result;
      activity.ui.post(() -> {
        // Nothing is shown once the activity is finishing. A cancelled measurement only closes the
        // progress dialog.
        if (activity.isFinishing() || activity.isDestroyed()) return;
        progress.dismiss();
        if (call.isCanceled()) return;
        new AlertDialog.Builder(activity)
          .setTitle("Résultat du diagnostic")
          .setMessage(complete)
          .setPositiveButton("Partager", (dialog, which) -> share(activity, complete))
          .setNegativeButton("Fermer", null)
          .show();
      });
    }, "mobile-diagnostic").start();
  }
}
