// Stand-in for Media3's PlaybackException: a stream that could not be opened or read.
package androidx.media3.common;

public class PlaybackException extends Exception {
    public PlaybackException(String message) { super(message); }
}
