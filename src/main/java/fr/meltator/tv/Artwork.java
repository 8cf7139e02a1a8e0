/*
 * Loads poster and logo art for TvUi, LivePanel and MobileUi. A bitmap comes from TvUi's memory
 * cache when it holds one, otherwise from the network on TvUi's image threads. A URL that failed
 * once is not asked again, and the letter tile behind the image stays until art arrives.
 */
package fr.meltator.tv;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.ImageView;

import java.io.InputStream;
import java.util.Map;
import java.util.WeakHashMap;

final class Artwork {
    final MainActivity activity;
    /** Latest URL asked for each view, so a recycled view only takes its newest art. */
    final Map<ImageView, String> wanted = new WeakHashMap<>();
    volatile boolean closed;

    Artwork(MainActivity activity) { this.activity = activity; }

    /** Hero art (immediate) is decoded at full size; cards are halved when data saving applies. */
    void load(ImageView view, String url, boolean immediate) {
        TvUi tv = activity.tv;
        wanted.put(view, url);
        Bitmap cached = url == null || url.isEmpty() ? null : tv.cache.get(url);
        if (cached != null || url == null || url.isEmpty() || tv.failed.contains(url)) {
            view.setImageBitmap(cached); tv.artPlaceholder(view, cached == null); return;
        }
        int sample = !immediate && MobileExperience.limitArtwork(activity) ? 2 : 1;
        tv.images.execute(() -> {
            if (closed) return;
            Bitmap bitmap = null;
            try (InputStream in = activity.network.open(url)) {
                BitmapFactory.Options options = new BitmapFactory.Options(); options.inSampleSize = sample;
                bitmap = BitmapFactory.decodeStream(in, null, options);
            } catch (Exception ignored) { }
            Bitmap done = bitmap;
            if (done == null) tv.failed.add(url); else tv.cache.put(url, done);
            activity.ui.post(() -> {
                if (closed || !url.equals(wanted.get(view))) return;
                view.setImageBitmap(done); tv.artPlaceholder(view, done == null);
            });
        });
    }

    /** Empties the memory cache and forgets failed URLs, so every poster is fetched again. */
    void clear() { activity.tv.cache.evictAll(); activity.tv.failed.clear(); }

    void close() { closed = true; wanted.clear(); }
}
