// Stand-in for libVLC (not served by any registry): holds the options and user agent that the
// stand-in player engine in MediaPlayer uses. No decoding or rendering is done.
package org.videolan.libvlc;

import android.content.Context;

import java.util.List;

public class LibVLC {
    final Context context;
    final List<String> options;
    String userAgent = "";

    public LibVLC(Context context, List<String> options) { this.context = context; this.options = options; }
    public void setUserAgent(String name, String http) { userAgent = http; }
    public void release() { }
}
