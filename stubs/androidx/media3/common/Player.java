// Stand-in for Media3's Player: the playback states and the listener that the code registers.
package androidx.media3.common;

import androidx.media3.common.text.CueGroup;

public interface Player {
    int STATE_READY = 3, STATE_ENDED = 4;

    interface Listener {
        default void onPlayerError(PlaybackException error) { }
        default void onVideoSizeChanged(VideoSize size) { }
        default void onCues(CueGroup cues) { }
        default void onPlaybackStateChanged(int state) { }
    }
}
