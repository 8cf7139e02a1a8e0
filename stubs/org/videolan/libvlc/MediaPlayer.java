// Stand-in for libVLC's MediaPlayer, a player engine without decoding: play() opens the media
// (http(s), file or content descriptor) on a thread and reads it; the first bytes report Playing,
// the end of the data EndReached, and a source that cannot be opened EncounteredError. The time
// runs with the clock while playing; record(dir) copies the bytes read into dir/record.ts.
package org.videolan.libvlc;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.videolan.libvlc.interfaces.IMedia;
import org.videolan.libvlc.interfaces.IVLCVout;

public class MediaPlayer {
    public static class Event {
        public static final int Playing = 260, EndReached = 265, EncounteredError = 266;
        public final int type;
        Event(int type) { this.type = type; }
    }
    public interface EventListener { void onEvent(Event event); }

    final LibVLC lib;
    final IVLCVout vout = new IVLCVout();
    final Handler main = new Handler(Looper.getMainLooper());
    volatile EventListener listener;
    Media media;
    Thread reader;
    volatile boolean playing, ended;
    volatile long started, offset, seekTo = -1;
    volatile OutputStream recording;
    RendererItem renderer;

    public MediaPlayer(LibVLC lib) { this.lib = lib; }
    public IVLCVout getVLCVout() { return vout; }
    public void setEventListener(EventListener listener) { this.listener = listener; }
    /**
     * Both setters are ignored here; libVLC applies the passthrough and volume settings.
     */
    public void setAudioDigitalOutputEnabled(boolean enabled) { }
    public void setVolume(int volume) { }
    public void setMedia(Media media) { this.media = media; }
    public IMedia getMedia() { return media; }

    public void play() {
        if (media == null) return;
        if (reader != null) { resume(); return; }
        final Media current = media;
        reader = new Thread(() -> read(current), "vlc-stand-in");
        reader.setDaemon(true);
        reader.start();
    }

    void read(Media current) {
        InputStream in = null;
        try {
            if (current.descriptor != null) in = new FileInputStream(current.descriptor);
            else if ("file".equals(current.uri.getScheme()) || current.uri.getScheme() == null) in = new FileInputStream(current.uri.getPath());
            else {
                HttpURLConnection connection = (HttpURLConnection) new URL(current.uri.toString()).openConnection();
                connection.setRequestProperty("User-Agent", lib.userAgent);
                if (connection.getResponseCode() >= 400) throw new java.io.IOException("HTTP " + connection.getResponseCode());
                in = connection.getInputStream();
            }
            byte[] block = new byte[65536];
            int count;
            while (reader == Thread.currentThread() && (count = in.read(block)) > 0) {
                current.stats.readBytes += count; current.stats.displayedPictures++; current.stats.playedAbuffers++;
                OutputStream out = recording;
                if (out != null) out.write(block, 0, count);
                if (!playing && current.stats.readBytes == count) { resume(); post(Event.Playing); }
                while (reader == Thread.currentThread() && !playing) Thread.sleep(50);
            }
            if (reader == Thread.currentThread()) { ended = true; pause(); post(Event.EndReached); }
        } catch (Exception error) {
            if (reader == Thread.currentThread()) post(Event.EncounteredError);
        } finally {
            try { if (in != null) in.close(); } catch (Exception ignored) { }
        }
    }

    void post(int type) { main.post(() -> { EventListener l = listener; if (l != null) l.onEvent(new Event(type)); }); }
    void resume() { if (!playing) { started = SystemClock.elapsedRealtime(); playing = true; } }

    public void pause() { if (playing) { offset = getTime(); playing = false; } }
    public void stop() { pause(); reader = null; record(null); }
    public void release() { stop(); listener = null; }
    public boolean isPlaying() { return playing; }
    public boolean isSeekable() { return media != null && media.uri != null && !"http".equals(media.uri.getScheme()) || getLength() > 0; }
    /**
     * Wall-clock time since resume plus offset, not the decoded position as in libVLC.
     */
    public long getTime() { return playing ? offset + SystemClock.elapsedRealtime() - started : offset; }
    public void setTime(long time) { offset = time; started = SystemClock.elapsedRealtime(); }
    /**
     * Always 0, so isSeekable falls back on the scheme; libVLC reports the media's length in
     * milliseconds.
     */
    public long getLength() { return 0; }
    public int getVideoTrack() { return 0; }
    public int getAudioTrack() { return 0; }
    /**
     * Always null, unlike libVLC, which describes the playing video track.
     */
    public IMedia.VideoTrack getCurrentVideoTrack() { return null; }
    /**
     * Only stored; libVLC sends the output to the chosen receiver.
     */
    public int setRenderer(RendererItem item) { renderer = item; return 0; }

    public boolean record(String directory) {
        try {
            OutputStream old = recording;
            recording = directory == null ? null : new FileOutputStream(new File(directory, "record.ts"));
            if (old != null) old.close();
            return directory == null || playing;
        } catch (Exception error) {
            return false;
        }
    }
}
