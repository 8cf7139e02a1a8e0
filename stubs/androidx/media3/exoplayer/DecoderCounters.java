// Stand-in for Media3's DecoderCounters: buffers rendered and dropped by one decoder.
package androidx.media3.exoplayer;

public class DecoderCounters {
    public int renderedOutputBufferCount, droppedBufferCount;

    public void ensureUpdated() { }
}
