// Stand-in for Media3's TrackSelectionOverride: one chosen track of a group.
package androidx.media3.common;

public class TrackSelectionOverride {
    public final TrackGroup mediaTrackGroup;
    public final int trackIndex;

    public TrackSelectionOverride(TrackGroup mediaTrackGroup, int trackIndex) { this.mediaTrackGroup = mediaTrackGroup; this.trackIndex = trackIndex; }
}
