// Stand-in for libVLC's video output: remembers the views and size; the stand-in draws nothing.
package org.videolan.libvlc.interfaces;

import android.view.SurfaceView;

public class IVLCVout {
    public interface OnNewVideoLayoutListener {
        void onNewVideoLayout(IVLCVout vout, int width, int height, int visibleWidth, int visibleHeight, int sarNum, int sarDen);
    }
    SurfaceView video, subtitles;
    OnNewVideoLayoutListener layout;
    int width, height;

    public void setVideoView(SurfaceView view) { video = view; }
    public void setSubtitlesView(SurfaceView view) { subtitles = view; }
    /**
     * Stored, never called; libVLC calls it with each new video size.
     */
    public void attachViews(OnNewVideoLayoutListener listener) { layout = listener; }
    public void detachViews() { layout = null; }
    public void setWindowSize(int width, int height) { this.width = width; this.height = height; }
}
