// Stand-in for libVLC's RendererItem: one cast receiver found by RendererDiscoverer.
package org.videolan.libvlc;

public class RendererItem {
    public final String name, displayName;
    int references = 1;

    RendererItem(String name, String displayName) { this.name = name; this.displayName = displayName; }
    public void retain() { references++; }
    public void release() { references--; }
}
