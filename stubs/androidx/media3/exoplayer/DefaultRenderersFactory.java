// Stand-in for Media3's DefaultRenderersFactory (no decoding is done by the stand-in engine).
package androidx.media3.exoplayer;

import android.content.Context;

public class DefaultRenderersFactory {
    public final Context context;
    public boolean decoderFallback;

    public DefaultRenderersFactory(Context context) { this.context = context; }
    public DefaultRenderersFactory setEnableDecoderFallback(boolean enabled) { decoderFallback = enabled; return this; }
}
