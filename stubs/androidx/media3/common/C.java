// Stand-in for Media3's constants (Media3 is not served here): the track types that the code reads.
package androidx.media3.common;

public final class C {
    public static final int TRACK_TYPE_AUDIO = 1, TRACK_TYPE_VIDEO = 2, TRACK_TYPE_TEXT = 3;
}
