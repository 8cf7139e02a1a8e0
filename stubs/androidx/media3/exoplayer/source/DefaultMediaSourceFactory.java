// Stand-in for Media3's DefaultMediaSourceFactory: carries the HTTP settings to the player.
package androidx.media3.exoplayer.source;

import androidx.media3.datasource.DefaultHttpDataSource;

public class DefaultMediaSourceFactory {
    public final DefaultHttpDataSource.Factory sources;

    public DefaultMediaSourceFactory(DefaultHttpDataSource.Factory sources) { this.sources = sources; }
}
