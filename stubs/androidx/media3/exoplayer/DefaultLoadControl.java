// Stand-in for Media3's DefaultLoadControl: buffer sizes, kept as given (the stand-in engine reads
// the stream as it plays).
package androidx.media3.exoplayer;

public class DefaultLoadControl {
    public final int[] durationsMs;
    public final int targetBytes;

    DefaultLoadControl(int[] durationsMs, int targetBytes) { this.durationsMs = durationsMs; this.targetBytes = targetBytes; }

    public static class Builder {
        int[] durations = new int[4];
        int bytes = -1;

        public Builder setBufferDurationsMs(int min, int max, int playback, int rebuffer) { durations = new int[]{min, max, playback, rebuffer}; return this; }
        public Builder setTargetBufferBytes(int bytes) { this.bytes = bytes; return this; }
        public DefaultLoadControl build() { return new DefaultLoadControl(durations, bytes); }
    }
}
