// Stand-in for Media3's VideoSize.
package androidx.media3.common;

public class VideoSize {
    public final int width, height;
    public final float pixelWidthHeightRatio;

    public VideoSize(int width, int height, float pixelWidthHeightRatio) { this.width = width; this.height = height; this.pixelWidthHeightRatio = pixelWidthHeightRatio; }
}
