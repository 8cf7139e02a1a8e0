/*
 * Picks and drives the video engine for one movie or series item, running either the libVLC path
 * held by VlcVideo or a Media3 ExoPlayer it builds itself, as chosen by a DuoPolicy seeded from
 * the profile's mode setting and a per-item learned engine. tick samples decoder counters, feeds
 * them to the policy and to the frozen-playback watch, and then either stores the engine that
 * played well or calls schedule to reopen with the other one. fail and schedule share the
 * scheduled flag, so only one switch is queued at a time. engineGeneration lets a queued switch
 * notice that the video was reopened meanwhile, and release drops the ExoPlayer and the overlays
 * that open adds.
 */
package fr.meltator.tv;

import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.net.Uri;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.media3.common.C;
import androidx.media3.common.Format;
import androidx.media3.common.MediaItem;
import androidx.media3.common.MimeTypes;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.common.TrackSelectionOverride;
import androidx.media3.common.TrackSelectionParameters;
import androidx.media3.common.Tracks;
import androidx.media3.common.VideoSize;
import androidx.media3.common.text.Cue;
import androidx.media3.common.text.CueGroup;
import androidx.media3.datasource.DefaultHttpDataSource;
import androidx.media3.exoplayer.DecoderCounters;
import androidx.media3.exoplayer.DefaultLoadControl;
import androidx.media3.exoplayer.DefaultRenderersFactory;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory;

import java.util.ArrayList;

import org.videolan.libvlc.interfaces.IMedia;

/** Decoder controller for movies and series: libVLC or Media3, whichever is actually usable. */
final class Duo {
    /**
     * Preference key for the mode, stored as index 0, 1 or 2, which matches DuoPolicy.AUTO, VLC
     * and EXO and the order of the settings dialog choices.
     */
    static final String MODE = "duoPlayer492";

    final MainActivity a;
    final VlcVideo v;
    final SharedPreferences prefs;
    final String key, url;
    final DuoPolicy policy;

    ExoPlayer exo;
    TextView caption;
    ImageView bitmap;
    boolean scheduled, recording, learned;

    Duo(MainActivity a, VlcVideo v, MainActivity.Item item) {
        this.a = a;
        this.v = v;
        prefs = a.profilePrefs();
        // Per-item key for the engine learned in automatic mode, made of the item kind and id
        // after the duoBest: prefix that settings clears.
        key = "duoBest:" + item.kind + ":" + item.id;
        url = item.url;
        // The content label joins the item's codec and name, so a codec hint in either one can
        // steer the first engine choice.
        policy = new DuoPolicy(prefs.getInt(MODE, DuoPolicy.AUTO),
                prefs.getInt(key, DuoPolicy.AUTO),
                item.videoCodec + " " + item.name);
    }

    static void settings(MainActivity a) {
        SharedPreferences p = a.profilePrefs();
        new AlertDialog.Builder(a).setTitle("Lecteur des films et séries")
                .setSingleChoiceItems(new String[]{"Automatique (recommandé)", "VLC", "Media3 / ExoPlayer"},
                        p.getInt(MODE, DuoPolicy.AUTO),
                        (d, choice) -> {
                            // The choice index is stored as the mode itself, so the array order
                            // has to stay AUTO, VLC, EXO.
                            p.edit().putInt(MODE, choice).apply();
                            d.dismiss();
                        })
                .setNegativeButton("Fermer", null)
                .setNeutralButton("Oublier les choix automatiques", (d, x) -> {
                    SharedPreferences.Editor e = p.edit();
                    // Removals go through one editor that is applied once; only the learned
                    // per-item engines are removed, and the mode itself stays.
                    for (String k : p.getAll().keySet())
                        if (k.startsWith("duoBest:")) e.remove(k);
                    e.apply();
                }).show();
    }

    /**
     * Restarts health sampling in both the policy and the frozen-playback watch without changing
     * the engine choice.
     */
    void reset() {
        policy.reset();
        v.watch.reset();
    }

    void release() {
        reset();
        scheduled = false;
        // The field is cleared before release, so the listener's current() check already rejects
        // callbacks from the dying player; a RuntimeException from release is swallowed so the
        // overlay cleanup still runs.
        ExoPlayer player = exo;
        exo = null;
        if (player != null) try { player.release(); } catch (RuntimeException ignored) { }
        // caption and bitmap are created together in open, so checking one covers both.
        if (caption != null) {
            v.removeView(caption);
            v.removeView(bitmap);
            caption = null;
            bitmap = null;
        }
    }

    boolean useExo() {
        return policy.engine == DuoPolicy.EXO;
    }

    void fail() {
        // A failure that arrives while a switch is already queued, or after the video was
        // released, is ignored, so a burst of errors switches only once.
        if (scheduled || v.released) return;
        // true means reopen with the engine the policy has just set; false means tear down and
        // report the error.
        boolean alternate = policy.failure();
        // In automatic mode, a failure invalidates any previously learned
        // engine for this content.
        if (policy.mode == DuoPolicy.AUTO) prefs.edit().remove(key).apply();
        schedule(alternate);
    }

    /** Schedule the alternate backend (or an explicit recording switch). */
    void schedule(boolean alternate) {
        if (scheduled) return;
        scheduled = true;
        // Captured now so the posted task can tell whether the video was reopened before it ran.
        int generation = v.engineGeneration;
        if (v.prepared) {
            // Resume the reopened backend at the current position.
            int currentPosition = v.getCurrentPosition();
            // A position of 0 is not stored, so pendingSeek keeps whatever value it already had.
            if (currentPosition > 0) v.pendingSeek = currentPosition;
        }
        a.playerReady = false;
        // Switch after the current callbacks have returned.
        v.post(() -> {
            // The switch is dropped if another open happened, the video was released or the
            // activity moved on to a different video.
            if (generation != v.engineGeneration || v.released || a.video != v) return;
            // A recording owned by this video is stopped before its engine is replaced.
            if (a.recorder.owner == v) a.recorder.stop();
            if (alternate) {
                // The newly selected backend has not proven itself yet.
                learned = false;
                // Clears the software-decoding flag, which would otherwise keep tick from judging
                // health on the reopened engine.
                v.software = false;
                v.open();
            } else {
                v.releaseEngine();
                // Without an alternate, the engine is torn down and the error callback receives 4
                // and 0.
                if (v.error != null) v.error.call(v, 4, 0);
            }
        });
    }

    void recordWithVlc() {
        // switched stops the policy from alternating away from VLC later, and recording keeps tick
        // from judging health while it is set.
        recording = true;
        policy.engine = DuoPolicy.VLC;
        policy.switched = true;
        schedule(true);
    }

    void open() {
        DefaultHttpDataSource.Factory sources = new DefaultHttpDataSource.Factory()
                .setUserAgent("Meltator-TV/0.1")
                // Follow redirects between http and https.
                .setAllowCrossProtocolRedirects(true);
        // Buffers at least 6 s and at most 24 s ahead, starts playback after 1.2 s, resumes after
        // a rebuffer at 3 s, and targets 24 MiB.
        DefaultLoadControl loadControl = new DefaultLoadControl.Builder()
                .setBufferDurationsMs(6_000, 24_000, 1_200, 3_000)
                .setTargetBufferBytes(24 * 1024 * 1024)
                .build();
        // Let the renderer fall back to another decoder when one fails to initialise.
        ExoPlayer.Builder builder = new ExoPlayer.Builder(a,
                new DefaultRenderersFactory(a).setEnableDecoderFallback(true));
        ExoPlayer player = exo = builder.setMediaSourceFactory(new DefaultMediaSourceFactory(sources))
                .setLoadControl(loadControl)
                .build();

        caption = new TextView(a);
        caption.setGravity(Gravity.CENTER);
        caption.setTextColor(0xFFFFFFFF);
        caption.setTextSize(21);
        caption.setShadowLayer(5, 2, 2, 0xFF000000);
        bitmap = new ImageView(a);
        bitmap.setScaleType(ImageView.ScaleType.FIT_CENTER);
        // The caption is added after the bitmap so that text is drawn above image subtitles.
        v.addView(bitmap);
        v.addView(caption);
        player.setVideoSurfaceView(v.picture);
        // Apply the profile's audio and subtitle language preferences.
        TrackSelectionParameters.Builder pref = player.getTrackSelectionParameters().buildUpon();
        // auto keeps Media3's default choice, off disables text tracks, and any other value is
        // passed on as a language code.
        if (!"auto".equals(v.audioPreference))
            pref.setPreferredAudioLanguage(v.audioPreference);
        if ("off".equals(v.subtitlePreference))
            pref.setTrackTypeDisabled(C.TRACK_TYPE_TEXT, true);
        else if (!"auto".equals(v.subtitlePreference))
            pref.setPreferredTextLanguage(v.subtitlePreference);
        player.setTrackSelectionParameters(pref.build());
        player.addListener(new Player.Listener() {
            boolean current() {
                // Callbacks from a player that was replaced or released, or that arrive once a
                // switch is queued, are ignored.
                return exo == player && !scheduled && !v.released;
            }

            @Override public void onPlayerError(PlaybackException error) {
                if (current()) fail();
            }

            @Override public void onVideoSizeChanged(VideoSize size) {
                if (!current() || size.width <= 0 || size.height <= 0) return;
                // Stores the display width, e.g. 720x576 with a pixel ratio of 16/11 gives
                // 1047x576.
                v.vw = Math.round(size.width * size.pixelWidthHeightRatio);
                v.vh = size.height;
                if (v.resized != null) v.resized.call(v, v.vw, v.vh);
                v.requestLayout();
            }

            @Override public void onCues(CueGroup cues) {
                if (!current()) return;
                StringBuilder text = new StringBuilder();
                // The previous image is cleared first; if several cues carry bitmaps the last one
                // is shown, while texts are joined one per line.
                bitmap.setImageBitmap(null);
                for (Cue cue : cues.cues) {
                    if (cue.text != null) {
                        if (text.length() > 0) text.append("\n");
                        text.append(cue.text);
                    }
                    if (cue.bitmap != null) bitmap.setImageBitmap(cue.bitmap);
                }
                // An empty text clears the previous cue.
                caption.setText(text);
            }

            @Override public void onPlaybackStateChanged(int state) {
                if (!current()) return;
                // Only the first READY runs these checks; READY after later buffering skips them
                // because prepared is already set.
                if (state == Player.STATE_READY && !v.prepared) {
                    Tracks tracks = player.getCurrentTracks();
                    boolean video = tracks.isTypeSelected(C.TRACK_TYPE_VIDEO);
                    // Audio passes when the stream has none, so an unselected video track, or
                    // audio that is present but unselected, counts as an engine failure.
                    boolean audio = !tracks.containsType(C.TRACK_TYPE_AUDIO)
                            || tracks.isTypeSelected(C.TRACK_TYPE_AUDIO);
                    if (!video || !audio) { fail(); return; }
                    v.disarm();
                    v.prepared = true;
                    if (v.ready != null) v.ready.call(v);
                    v.pendingSeek = -1; // open() already passed it to setMediaItem
                } else if (state == Player.STATE_ENDED) {
                    // Ending before ever becoming ready counts as a failure, not as completion.
                    if (!v.prepared) fail();
                    else if (v.completed != null) v.completed.call(v);
                }
            }
        });

        MediaItem.Builder item = new MediaItem.Builder().setUri(v.uri);
        // The container hint comes from the item url's path while the played URI is v.uri; a path
        // ending in .m3u8 is marked HLS, one ending in .mpd is marked DASH, and any other is left
        // to Media3's own detection.
        String path = Uri.parse(url).getPath();
        if (path != null && path.endsWith(".m3u8")) item.setMimeType(MimeTypes.APPLICATION_M3U8);
        if (path != null && path.endsWith(".mpd")) item.setMimeType(MimeTypes.APPLICATION_MPD);
        // pendingSeek is -1 when no seek is pending, which the clamp turns into a start at 0.
        player.setMediaItem(item.build(), Math.max(0, v.pendingSeek));
        player.prepare();
        player.play();
        // Passes the current generation to v.arm; the first READY calls v.disarm.
        v.arm(v.engineGeneration);
    }

    void layout(int width, int height) {
        if (caption == null) return;
        // Captions sit in a band from two thirds to 95% of the height, e.g. 720 to 1026 px on a
        // 1080 px view, while bitmap subtitles span the whole view.
        caption.layout(0, height * 2 / 3, width, height * 95 / 100);
        bitmap.layout(0, 0, width, height);
    }

    void tracks(boolean audio) {
        // Reads exo, so the list comes from the Media3 engine's current tracks.
        ExoPlayer player = exo;
        int type = audio ? C.TRACK_TYPE_AUDIO : C.TRACK_TYPE_TEXT;
        ArrayList<String> names = new ArrayList<>();
        ArrayList<TrackSelectionOverride> values = new ArrayList<>();
        int selected = -1;
        // Subtitles get a leading disabled entry with a null override, which stays selected unless
        // a selected track is found.
        if (!audio) {
            names.add("Désactivés");
            values.add(null);
            selected = 0;
        }
        for (Tracks.Group group : player.getCurrentTracks().getGroups()) {
            if (group.getType() != type) continue;
            for (int i = 0; i < group.length; ++i) {
                if (!group.isTrackSupported(i)) continue;
                Format f = group.getTrackFormat(i);
                // The index of the entry about to be added, so that names and values stay
                // parallel.
                if (group.isTrackSelected(i)) selected = names.size();
                // The label falls back to the language and then to the track number, e.g. a second
                // track with neither becomes Piste 2 followed by its MIME type.
                names.add((f.label != null ? f.label : f.language != null ? f.language : "Piste " + (i + 1))
                        + " · " + f.sampleMimeType);
                values.add(new TrackSelectionOverride(group.getMediaTrackGroup(), i));
            }
        }
        // Finding only the disabled entry for subtitles, or nothing for audio, means no supported
        // track exists.
        if (values.size() == (audio ? 0 : 1)) {
            a.message("Aucune piste compatible disponible.");
            return;
        }
        new AlertDialog.Builder(a).setTitle(audio ? "Langue audio" : "Sous-titres")
                .setSingleChoiceItems(names.toArray(new String[0]), selected, (dialog, which) -> {
                    dialog.dismiss();
                    // The choice is ignored if the engine was replaced while the dialog was open.
                    if (exo != player) return;
                    TrackSelectionOverride override = values.get(which);
                    // Choosing no track disables the type; any other choice
                    // replaces the earlier overrides of that type.
                    TrackSelectionParameters.Builder parameters = player.getTrackSelectionParameters()
                            .buildUpon()
                            .clearOverridesOfType(type)
                            .setTrackTypeDisabled(type, override == null);
                    if (override != null) parameters.setOverrideForType(override);
                    player.setTrackSelectionParameters(parameters.build());
                    a.showControls(false);
                })
                .setNegativeButton("Fermer", null).show();
    }

    void tick() {
        // No health judgement is made while a switch is queued, while recording, while software
        // decoding, or outside normal playback.
        if (scheduled || recording || a.recorder.writing || v.software || !a.playerReady || a.playerEnded) return;
        // Seeking, pausing or a hidden view restarts sampling, so no window spans the
        // interruption.
        if (a.seeking || !v.isPlaying() || !v.isShown()) { reset(); return; }

        int rendered, dropped, audio;
        if (exo != null) {
            DecoderCounters video = exo.getVideoDecoderCounters();
            DecoderCounters au = exo.getAudioDecoderCounters();
            // Without a video decoder there is nothing to judge on this tick.
            if (video == null) return;
            // Make the counters current before reading them.
            video.ensureUpdated();
            rendered = video.renderedOutputBufferCount;
            dropped = video.droppedBufferCount;
            audio = au == null ? 0 : au.renderedOutputBufferCount;
        } else {
            if (v.player == null) return;
            // The codec probe runs only in automatic mode, before any switch, and when no engine
            // was learned for this item.
            if (!policy.probed && !policy.switched && policy.known == DuoPolicy.AUTO
                    && policy.mode == DuoPolicy.AUTO) {
                // Check the codec of the current video track once.
                IMedia.VideoTrack videoTrack = v.player.getCurrentVideoTrack();
                if (videoTrack != null) {
                    if (policy.codec(videoTrack.codec)) { schedule(true); return; }
                    // probed is set only once VLC reports a non-empty codec, so the probe repeats
                    // on later ticks until it does.
                    if (videoTrack.codec != null && !videoTrack.codec.isEmpty()) policy.probed = true;
                }
            }
            // VLC statistics are mapped to the same three counters: displayed pictures, lost
            // pictures and played audio buffers.
            IMedia.Stats stats = PlayerWatch.stats(v);
            if (stats == null) return;
            rendered = stats.displayedPictures;
            dropped = stats.lostPictures;
            audio = stats.playedAbuffers;
        }
        int position = v.getCurrentPosition();
        int verdict = policy.sample(position, rendered, dropped);
        // Two bad windows from the policy, or the watch reporting playback frozen for this
        // position, frame count and audio count, both count as failure.
        if (verdict < 0 || v.watch.frozen(position, rendered, audio)) {
            // Forget the learned engine in automatic mode.
            if (policy.mode == DuoPolicy.AUTO) {
                prefs.edit().remove(key).apply();
                learned = false;
            }
            // Try the other engine if the policy allows it.
            if (policy.failure()) schedule(true);
            // Sampling restarts whether or not a switch was queued.
            reset();
        } else if (verdict > 0 && !learned && policy.mode == DuoPolicy.AUTO) {
            // Required proof: four healthy five-second windows.
            prefs.edit().putInt(key, policy.engine).apply();
            // learned keeps the key from being rewritten on every tick; it is cleared on failure
            // and when an alternate engine opens.
            learned = true;
        }
    }
}
