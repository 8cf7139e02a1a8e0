/*
 * Wraps a LibVLC player in a black FrameLayout with two stacked SurfaceViews, one for the picture
 * and a translucent overlay for subtitles, behind the same listener and transport methods as the
 * system player. setVideoURI posts open(), which first tears down the previous engine and then
 * either hands off to the ExoPlayer path held by duo or builds LibVLC, media options and an event
 * listener, and arms a 25-second watchdog. Every releaseEngine bumps engineGeneration, and each
 * engine's callbacks check it so that callbacks from an older engine are dropped. A decoder error
 * or a timeout reopens once in software mode, carrying the position through pendingSeek, before an
 * error code is reported.
 */
package fr.meltator.tv;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;

import android.content.Context;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.view.Gravity;
import android.view.SurfaceView;
import android.widget.FrameLayout;

import androidx.media3.exoplayer.ExoPlayer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;

import org.videolan.libvlc.LibVLC;
import org.videolan.libvlc.Media;
import org.videolan.libvlc.MediaPlayer;
import org.videolan.libvlc.interfaces.IVLCVout;

/** Moteur VLC : même interface que le lecteur système. */
class VlcVideo extends FrameLayout {
    interface Ready { void call(VlcVideo player); }
    interface Size { void call(VlcVideo player, int width, int height); }
    /**
     * The shown code passes code 1 for a decoder error already in software mode, 2 for an
     * exception while opening and 3 for the watchdog expiring in software mode; extra is always 0
     * and the returned boolean is ignored.
     */
    interface Error { boolean call(VlcVideo player, int what, int extra); }

    final SurfaceView picture;
    final SurfaceView subtitles;
    Duo duo;
    LibVLC lib;
    MediaPlayer player;
    Ready ready;
    Size resized;
    Error error;
    Uri uri;
    String audioPreference = "fr", subtitlePreference = "auto";
    /**
     * engineGeneration is captured by each engine's callbacks and bumped on every release;
     * requestId is bumped per new URI and by stopPlayback so that an open posted for an older
     * request does nothing.
     */
    int engineGeneration = 0, requestId = 0;
    /**
     * forceSoft seeds software on each new URI; software set means hardware decoding is off; vod
     * selects larger caching and the software decoder tuning.
     */
    boolean forceSoft, prepared = false, released = false, software = false, vod;
    /**
     * -1 means no seek; any other value is a millisecond position applied at the first Playing
     * event.
     */
    long pendingSeek = -1;
    Runnable deadline;
    ParcelFileDescriptor localFile;

    VlcVideo(Context context) {
        super(context);
        setBackgroundColor(0xFF000000);
        picture = new SurfaceView(context);
        subtitles = new SurfaceView(context);
        subtitles.setZOrderMediaOverlay(true);
        subtitles.getHolder().setFormat(PixelFormat.TRANSLUCENT);
        addView(picture, new LayoutParams(MATCH_PARENT, MATCH_PARENT, Gravity.CENTER));
        addView(subtitles, new LayoutParams(MATCH_PARENT, MATCH_PARENT, Gravity.CENTER));
        setFocusable(false);
    }

    /**
     * When this returns non-null, every query and transport method routes to ExoPlayer instead of
     * VLC.
     */
    ExoPlayer ex() { return duo == null ? null : duo.exo; }
    final Rules.Watch watch = new Rules.Watch();

    boolean canSeek() { return ex() != null ? ex().isCurrentMediaItemSeekable() : (player != null && player.isSeekable()); }

    /**
     * Cancels the pending watchdog; called before arming, on the first Playing event, on errors
     * and on every engine release.
     */
    void disarm() { if (deadline != null) removeCallbacks(deadline); deadline = null; }
    /**
     * The watchdog is bound to one generation and does nothing if that engine was replaced,
     * playback was stopped, Playing already arrived or the view is hidden; otherwise it hands
     * failure to duo, or retries once in software, or releases and reports code 3.
     */
    void arm(int generation) {
        disarm();
        deadline = () -> {
            if (generation != engineGeneration || released || prepared || !isShown()) return;
            if (duo != null) { duo.fail(); return; }
            if (!software) { software = true; open(); }
            else { releaseEngine(); if (error != null) error.call(this, 3, 0); }
        };
        postDelayed(deadline, 25000);
    }

    void setOnCompletionListener(Ready listener) { completed = listener; }
    Ready completed;
    void setOnErrorListener(Error listener) { error = listener; }
    void setOnPreparedListener(Ready listener) { ready = listener; }
    void setOnVideoSizeChangedListener(Size listener) { resized = listener; }

    /**
     * Posting collapses rapid calls: after two calls with ids 5 and 6, the first runnable sees
     * requestId 6 and returns, so only the last URI opens.
     */
    void setVideoURI(Uri value) {
        uri = value; released = false; software = forceSoft; pendingSeek = -1;
        int id = ++requestId;
        post(() -> { if (!released && id == requestId) open(); });
    }

    void open() {
        releaseEngine();
        // Read after releaseEngine has bumped the counter, so this value identifies the engine
        // about to be built.
        int generation = engineGeneration;
        prepared = false;
        try {
            // The ExoPlayer path returns early, so no VLC objects are created and no watchdog is
            // armed here.
            if (duo != null && duo.useExo()) { duo.open(); return; }
            ArrayList<String> vlcOptions = new ArrayList<>(Arrays.asList("--aout=android_audiotrack", "--no-audio-time-stretch", "--network-caching=1200", "--no-video-title-show", "--audio-language=fr,fre,fra", "--avcodec-threads=2"));
            // Software VOD decoding clamps the thread count to 2..4 from the CPU count, e.g. 8
            // cores give 4 and 1 core gives 2, and turns off hardware decoding for the whole
            // LibVLC instance.
            if (vod && software) { vlcOptions.remove("--avcodec-threads=2"); vlcOptions.add("--avcodec-threads=" + Math.min(4, Math.max(2, Runtime.getRuntime().availableProcessors()))); vlcOptions.add("--avcodec-hw=none"); }
            lib = new LibVLC(getContext(), vlcOptions);
            lib.setUserAgent("Meltator-TV/0.1", "Meltator-TV/0.1");
            player = new MediaPlayer(lib);
            player.setAudioDigitalOutputEnabled(false);
            player.setVolume(100);
            IVLCVout surfaces = player.getVLCVout();
            surfaces.setVideoView(picture);
            surfaces.setSubtitlesView(subtitles);
            // Prefers the visible size and falls back to the source size, then scales the width by
            // the sample aspect ratio: 720×576 with SAR 16:15 gives vw 768 and vh 576; the long
            // product avoids int overflow.
            surfaces.attachViews((vout, sourceWidth, sourceHeight, visibleWidth, visibleHeight, sarNum, sarDen) -> {
                if (released || generation != engineGeneration) return;
                vw = visibleWidth > 0 ? visibleWidth : sourceWidth;
                vh = visibleHeight > 0 ? visibleHeight : sourceHeight;
                if (sarDen > 0 && sarNum > 0) vw = (int) ((long) vw * sarNum / sarDen);
                if (resized != null) resized.call(this, vw, vh);
                requestLayout();
            });
            // The view may not be laid out yet, so a minimum of 1 is used; onSizeChanged pushes
            // the real size later.
            surfaces.setWindowSize(Math.max(1, getWidth()), Math.max(1, getHeight()));
            player.setEventListener(event -> {
                if (released || player == null || generation != engineGeneration) return;
                // Events are ignored while duo.scheduled is set.
                if (duo != null && duo.scheduled) return;
                // Volume is reset on every Playing event; only the first marks prepared, cancels
                // the watchdog and notifies ready.
                if (event.type == MediaPlayer.Event.Playing) {
                    player.setVolume(100);
                    if (!prepared) {
                        prepared = true;
                        disarm();
                        if (ready != null) ready.call(this);
                    }
                    // A stored 0 is only cleared, since playback already starts there; a positive
                    // value is applied only if the media is seekable.
                    if (pendingSeek >= 0) {
                        if (pendingSeek > 0 && player.isSeekable()) player.setTime(pendingSeek);
                        pendingSeek = -1;
                    }
                } else if (event.type == MediaPlayer.Event.EndReached) {
                    if (completed != null) completed.call(this);
                } else if (event.type == MediaPlayer.Event.EncounteredError) {
                    disarm();
                    if (duo != null) { duo.fail(); return; }
                    if (!software) {
                        if (prepared && player.isSeekable()) pendingSeek = getCurrentPosition();
                        software = true;
                        post(() -> { if (!released && generation == engineGeneration) open(); });
                    } else if (error != null) {
                        error.call(this, 1, 0);
                    }
                }
            });

            Media media;
            // Content URIs are opened as a read-only descriptor kept in localFile until
            // releaseEngine closes it; a null descriptor becomes an IOException and so code 2.
            if ("content".equalsIgnoreCase(uri.getScheme())) {
                localFile = getContext().getContentResolver().openFileDescriptor(uri, "r");
                if (localFile == null) throw new java.io.IOException("Fichier local absent");
                media = new Media(lib, localFile.getFileDescriptor());
            } else {
                media = new Media(lib, uri);
            }
            // The per-media 3000 ms caching for VOD replaces the global 1200 ms value.
            if (vod) media.addOption(":network-caching=3000");
            if (vod && software) media.addOption(":codec=avcodec,all");
            else media.setHWDecoderEnabled(!software, false);
            // "auto" leaves VLC's own choice; subtitles "off" disables the track and any other
            // value is passed as a language.
            if (!audioPreference.equals("auto")) media.addOption(":audio-language=" + audioPreference);
            if (subtitlePreference.equals("off")) media.addOption(":sub-track=-1");
            else if (!subtitlePreference.equals("auto")) media.addOption(":sub-language=" + subtitlePreference);
            media.addOption(":http-user-agent=Meltator-TV/0.1");
            player.setMedia(media);
            media.release();
            player.play();
            arm(generation);
        } catch (Throwable error) {
            if (duo != null) { duo.fail(); return; }
            releaseEngine();
            if (this.error != null) this.error.call(this, 2, 0);
        }
    }


    /**
     * VLC times are long values, so they are clamped to 0..Integer.MAX_VALUE before the int cast.
     */
    int getCurrentPosition() { return ex() != null ? (int) Math.max(0, ex().getCurrentPosition()) : (player == null ? 0 : (int) Math.min(Integer.MAX_VALUE, Math.max(0, player.getTime()))); }
    int getDuration() { return ex() != null ? (int) Math.max(0, ex().getDuration()) : (player == null ? 0 : (int) Math.min(Integer.MAX_VALUE, Math.max(0, player.getLength()))); }
    int getVideoHeight() { return vh; }
    int getVideoWidth() { return vw; }
    boolean isPlaying() { return ex() != null ? ex().isPlaying() : (player != null && player.isPlaying()); }
    void pause() { watch.reset(); if (duo != null) duo.reset(); if (ex() != null) ex().pause(); else if (player != null) player.pause(); }
    /**
     * Before VLC reports Playing the target is stored in pendingSeek instead of sent to the
     * player.
     */
    void seekTo(int value) { watch.reset(); if (duo != null) duo.reset(); if (ex() != null) ex().seekTo(value); else if (player != null && prepared) player.setTime(value); else pendingSeek = value; }
    void start() { if (ex() != null) ex().play(); else if (player != null) player.play(); }

    /**
     * The generation bump makes already-posted callbacks and watchdogs from this engine return;
     * the listener is cleared before stop so the stopping player delivers nothing further here.
     */
    void releaseEngine() {
        disarm(); watch.reset(); engineGeneration++;
        if (duo != null) duo.release();
        if (player != null) {
            player.setEventListener(null);
            player.stop();
            player.getVLCVout().detachViews();
            player.release();
            player = null;
        }
        if (lib != null) { lib.release(); lib = null; }
        if (localFile != null) { try { localFile.close(); } catch (java.io.IOException ignored) {} localFile = null; }
    }

    /**
     * released stays set until the next setVideoURI, blocking posted opens, watchdogs and layout
     * callbacks.
     */
    void stopPlayback() {
        requestId++;
        released = true;
        releaseEngine();
    }
    void retrySoftware() {
        software = true;
        // The position is read before open() releases the current player, since afterwards it
        // would be 0.
        pendingSeek = player != null && player.isSeekable() ? getCurrentPosition() : -1;
        open();
    }

    /**
     * 16:9 is the assumed ratio until VLC reports a size; zoom is passed to the measurement.
     */
    int vw = 16, vh = 9; boolean zoom = false;
    @Override protected void onSizeChanged(int w, int h, int oldW, int oldH) { super.onSizeChanged(w, h, oldW, oldH); if (player != null) player.getVLCVout().setWindowSize(Math.max(1, w), Math.max(1, h)); }
    /**
     * The picture is centred in the measured size, e.g. 1440×1080 inside 1920×1080 gives left 240
     * and top 0, while subtitles always cover the whole view.
     */
    @Override protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int width = r - l, height = b - t;
        int[] size = VideoGeometry.measure(width, height, vw, vh, zoom);
        int left = (width - size[0]) / 2, top = (height - size[1]) / 2;
        picture.layout(left, top, left + size[0], top + size[1]);
        subtitles.layout(0, 0, width, height);
        if (duo != null) duo.layout(width, height);
    }
}
