/*
 * Shows a dialog of the VLC renderers found on the local network, and sends the player's output to
 * the chosen one or back to the phone. show() builds the dialog, takes a Wi-Fi multicast lock and
 * starts one discoverer for each service VLC lists. Their events fill the parallel items and names
 * lists that back the adapter. close() runs once, on dismissal or on failure, and stops the
 * discoverers and releases the retained items and the lock.
 */
package fr.meltator.tv;

import android.app.AlertDialog;
import android.content.Context;
import android.net.wifi.WifiManager;
import android.widget.ArrayAdapter;
import android.widget.Toast;

import java.util.ArrayList;

import org.videolan.libvlc.RendererDiscoverer;
import org.videolan.libvlc.RendererItem;

/** Découverte VLC des rendus compatibles sur le Wi-Fi local. */
final class MobileCast {
  final MainActivity activity;
  final VlcVideo video;
  final ArrayList<RendererDiscoverer> discoverers = new ArrayList<>();
  /**
   * items and names stay index-aligned: names[i] labels items[i], so every add and remove changes
   * both lists.
   */
  final ArrayList<RendererItem> items = new ArrayList<>();
  final ArrayList<String> names = new ArrayList<>();
  AlertDialog dialog;
  WifiManager.MulticastLock lock;
  boolean closed;

  MobileCast(MainActivity activity, VlcVideo video) {
    this.activity = activity;
    this.video = video;
  }

  void show() {
    if (video.player == null || video.lib == null) {
      activity.message("Attends la lecture avant de rechercher une TV.");
      return;
    }
    ArrayAdapter<String> adapter = new ArrayAdapter<>(
      activity,
      android.R.layout.simple_list_item_1,
      names
    );
    dialog = new AlertDialog.Builder(activity)
      .setTitle("Diffuser · appareils du même réseau")
      .setAdapter(adapter, (ignored, index) -> {
        // Ignores taps after close, or when the list has shrunk since the tapped row was drawn.
        if (closed || video.player == null || index >= items.size()) return;
        if (video.player.setRenderer(items.get(index)) != 0) {
          activity.message("VLC n’a pas pu sélectionner cet appareil.");
        } else {
          Toast.makeText(activity, "Diffusion vers " + names.get(index), Toast.LENGTH_LONG).show();
        }
      })
      .setNeutralButton("Sur ce téléphone", (ignored, which) -> {
        // A null renderer sends output back to this device.
        if (video.player != null) video.player.setRenderer(null);
      })
      .setNegativeButton("Fermer", null)
      .create();
    // Every dismissal, including Close and back, runs the cleanup.
    dialog.setOnDismissListener(ignored -> close());
    dialog.show();
    try {
      WifiManager wifi = (WifiManager) activity.getApplicationContext()
        .getSystemService(Context.WIFI_SERVICE);
      if (wifi != null) {
        lock = wifi.createMulticastLock("soothes-renderers");
        // The lock is not reference-counted, so the single release in close() frees it.
        lock.setReferenceCounted(false);
        lock.acquire();
      }
      RendererDiscoverer.Description[] services =
        RendererDiscoverer.list(video.lib);
      if (services != null) for (RendererDiscoverer.Description service : services) {
        RendererDiscoverer discoverer = new RendererDiscoverer(video.lib, service.name);
        discoverer.setEventListener(event -> {
          if (closed) return;
          RendererItem item = event.getItem();
          // Items are retained while they sit in the list and released when removed or on close.
          // Items already in the list are skipped.
          if (event.type == RendererDiscoverer.Event.ItemAdded && !items.contains(item)) {
            item.retain();
            items.add(item);
            names.add(item.displayName != null ? item.displayName : item.name);
          } else if (event.type == RendererDiscoverer.Event.ItemDeleted) {
            int index = items.indexOf(item);
            if (index >= 0) {
              items.remove(index).release();
              names.remove(index);
            }
          }
          adapter.notifyDataSetChanged();
        });
        discoverers.add(discoverer);
        discoverer.start();
      }
      // If no device has appeared after ten seconds, the title points to Wi-Fi. This is skipped if
      // the dialog is closed or already dismissed.
      activity.ui.postDelayed(() -> {
        if (closed || !dialog.isShowing() || !items.isEmpty()) return;
        dialog.setTitle("Aucun appareil détecté · vérifie le Wi-Fi");
      }, 10_000L);
    } catch (Exception error) {
      activity.message("Découverte VLC indisponible sur cet appareil.");
      close();
    }
  }

  void close() {
    // The closed flag makes cleanup run only once and makes any late listener event a no-op.
    if (closed) return;
    closed = true;
    if (dialog != null) dialog.dismiss();
    for (RendererDiscoverer discoverer : discoverers) {
      discoverer.setEventListener(null);
      discoverer.stop();
      discoverer.release();
    }
    discoverers.clear();
    for (RendererItem item : items) item.release();
    items.clear();
    if (lock != null && lock.isHeld()) lock.release();
  }
}
