// Stand-in for Media3's MimeTypes: the container hints that the code sets.
package androidx.media3.common;

public final class MimeTypes {
    public static final String APPLICATION_M3U8 = "application/x-mpegURL", APPLICATION_MPD = "application/dash+xml";
}
