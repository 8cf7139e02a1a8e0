// Stand-in for libVLC's renderer discovery (a device that can't be had here): one service whose
// start() reports a single local receiver, this machine, as added.
package org.videolan.libvlc;

import android.os.Handler;
import android.os.Looper;

public class RendererDiscoverer {
    public static class Description {
        public final String name, longName;
        Description(String name, String longName) { this.name = name; this.longName = longName; }
    }
    public static class Event {
        public static final int ItemAdded = 1282, ItemDeleted = 1283;
        public final int type;
        final RendererItem item;
        Event(int type, RendererItem item) { this.type = type; this.item = item; }
        public RendererItem getItem() { return item; }
    }
    public interface EventListener { void onEvent(Event event); }

    final String name;
    EventListener listener;
    RendererItem found;

    public static Description[] list(LibVLC lib) { return new Description[]{new Description("local", "Récepteurs locaux")}; }
    public RendererDiscoverer(LibVLC lib, String name) { this.name = name; }
    public void setEventListener(EventListener listener) { this.listener = listener; }

    public boolean start() {
        // Reports this device itself as the only receiver, unlike libVLC, which finds receivers on
        // the network.
        found = new RendererItem(name + ":" + android.os.Build.MODEL, "Récepteur local · " + android.os.Build.MODEL);
        new Handler(Looper.getMainLooper()).post(() -> { if (listener != null) listener.onEvent(new Event(Event.ItemAdded, found)); });
        return true;
    }
    public void stop() { if (found != null && listener != null) listener.onEvent(new Event(Event.ItemDeleted, found)); found = null; }
    public void release() { listener = null; }
}
