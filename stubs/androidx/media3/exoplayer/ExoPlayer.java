// Stand-in for Media3's ExoPlayer (Media3 is not served here): it hands the stream to the libVLC
// stand-in engine in stubs/, which opens and reads it, and maps that engine's events to Media3's:
// Playing becomes STATE_READY with one selected video and audio track, EndReached STATE_ENDED,
// and a stream that cannot be opened onPlayerError.
package androidx.media3.exoplayer;

import android.content.Context;
import android.view.SurfaceView;

import androidx.media3.common.C;
import androidx.media3.common.Format;
import androidx.media3.common.MediaItem;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.common.TrackGroup;
import androidx.media3.common.TrackSelectionParameters;
import androidx.media3.common.Tracks;
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory;

import java.util.ArrayList;

import org.videolan.libvlc.LibVLC;
import org.videolan.libvlc.Media;
import org.videolan.libvlc.MediaPlayer;

public class ExoPlayer implements Player {
    final LibVLC lib;
    final MediaPlayer engine;
    final ArrayList<Player.Listener> listeners = new ArrayList<>();
    final DecoderCounters video = new DecoderCounters(), audio = new DecoderCounters();
    TrackSelectionParameters parameters = new TrackSelectionParameters();
    Media media;
    boolean ready, wanted;

    ExoPlayer(Context context, String userAgent) {
        lib = new LibVLC(context, new ArrayList<>());
        lib.setUserAgent(userAgent, userAgent);
        engine = new MediaPlayer(lib);
        engine.setEventListener(event -> {
            if (event.type == MediaPlayer.Event.EncounteredError) {
                for (Player.Listener l : new ArrayList<>(listeners)) l.onPlayerError(new PlaybackException("Source error"));
                return;
            }
            int state = event.type == MediaPlayer.Event.Playing ? STATE_READY : STATE_ENDED;
            ready = state == STATE_READY;
            if (ready && !wanted) engine.pause();
            for (Player.Listener l : new ArrayList<>(listeners)) l.onPlaybackStateChanged(state);
        });
    }

    public static class Builder {
        final Context context;
        DefaultMediaSourceFactory sources;

        /**
         * The renderers factory is ignored here; Media3 builds its renderers from it.
         */
        public Builder(Context context, DefaultRenderersFactory renderers) { this.context = context; }
        public Builder setMediaSourceFactory(DefaultMediaSourceFactory sources) { this.sources = sources; return this; }
        public Builder setLoadControl(DefaultLoadControl control) { return this; }
        public ExoPlayer build() { return new ExoPlayer(context, sources == null ? "" : sources.sources.userAgent); }
    }

    public void addListener(Player.Listener listener) { listeners.add(listener); }
    /**
     * Empty here, so nothing is drawn; Media3 renders the video onto the given view.
     */
    public void setVideoSurfaceView(SurfaceView view) { }
    public TrackSelectionParameters getTrackSelectionParameters() { return parameters; }
    public void setTrackSelectionParameters(TrackSelectionParameters parameters) { this.parameters = parameters; }

    public void setMediaItem(MediaItem item, long startMs) {
        media = new Media(lib, item.uri);
        engine.setMedia(media);
        engine.setTime(startMs);
    }

    /**
     * Starts the engine at once, unlike Media3, where prepare only loads; the Playing event pauses
     * it again unless play() was called.
     */
    public void prepare() { engine.play(); }
    public void play() { wanted = true; if (ready) engine.play(); }
    public void pause() { wanted = false; engine.pause(); }
    public boolean isPlaying() { return engine.isPlaying(); }
    public boolean isCurrentMediaItemSeekable() { return engine.isSeekable(); }
    public long getCurrentPosition() { return engine.getTime(); }
    /**
     * Always 0 here, since the engine reports no length; Media3 gives C.TIME_UNSET when the
     * duration is unknown.
     */
    public long getDuration() { return engine.getLength(); }
    public void seekTo(long positionMs) { engine.setTime(positionMs); }
    public void release() { engine.release(); listeners.clear(); }

    public Tracks getCurrentTracks() {
        ArrayList<Tracks.Group> groups = new ArrayList<>();
        if (!ready) return new Tracks(groups);
        groups.add(new Tracks.Group(new TrackGroup(C.TRACK_TYPE_VIDEO, new Format(null, null, "video/mp2t")), new boolean[]{true}));
        boolean muted = parameters.disabledTrackTypes.contains(C.TRACK_TYPE_AUDIO);
        groups.add(new Tracks.Group(new TrackGroup(C.TRACK_TYPE_AUDIO, new Format(null, parameters.preferredAudioLanguage, "audio/mp4a-latm")), new boolean[]{!muted}));
        return new Tracks(groups);
    }

    public DecoderCounters getVideoDecoderCounters() {
        if (media == null) return null;
        // Counts 64 KiB blocks read, not decoded frames as in Media3.
        video.renderedOutputBufferCount = media.getStats().displayedPictures;
        return video;
    }

    public DecoderCounters getAudioDecoderCounters() {
        if (media == null) return null;
        audio.renderedOutputBufferCount = media.getStats().playedAbuffers;
        return audio;
    }
}
