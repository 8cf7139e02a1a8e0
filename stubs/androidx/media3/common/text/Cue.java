// Stand-in for Media3's Cue: one subtitle text or picture.
package androidx.media3.common.text;

import android.graphics.Bitmap;

public class Cue {
    public final CharSequence text;
    public final Bitmap bitmap;

    public Cue(CharSequence text, Bitmap bitmap) { this.text = text; this.bitmap = bitmap; }
}
