// Stand-in for Media3's TrackGroup: the formats of one group of tracks.
package androidx.media3.common;

public class TrackGroup {
    public final int type;
    public final Format[] formats;

    public TrackGroup(int type, Format... formats) { this.type = type; this.formats = formats; }
}
