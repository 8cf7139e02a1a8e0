// Stand-in for Media3's MediaItem: the URI and container hint of one stream.
package androidx.media3.common;

import android.net.Uri;

public class MediaItem {
    public final Uri uri;
    public final String mimeType;

    MediaItem(Uri uri, String mimeType) { this.uri = uri; this.mimeType = mimeType; }

    public static class Builder {
        Uri uri;
        String mimeType;

        public Builder setUri(Uri uri) { this.uri = uri; return this; }
        public Builder setMimeType(String mimeType) { this.mimeType = mimeType; return this; }
        public MediaItem build() { return new MediaItem(uri, mimeType); }
    }
}
