/*
 * Cuts square 256×256 profile icons out of JPEG sheets in the app assets, keeps them in a
 * byte-bounded memory cache and shows them in ImageViews. into() serves a cached icon at once; on
 * a miss it queues a task on a single worker thread, which calls load() and posts the result back
 * through the main-thread Handler. load() finds the sheet and region for an index, crops a centred
 * square, downsamples, scales and caches it, falling back to index 1 on failure. The volatile
 * closed flag is read by both threads so that no decode, cache fill or view update happens after
 * close().
 */
package fr.meltator.tv;

import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapRegionDecoder;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;
import android.widget.ImageView;

import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/** Cached icons over multiple cast portrait sheets. */
final class ProfilePortraits {
    /**
     * One selectable portrait: asset names the sheet file and region the pixel box in it. A null
     * asset means load() computes the box from a grid on a shared sheet, so the zero coordinates
     * here are never read.
     */
    static final class Entry {
        final String name;
        final String asset;
        final Rect region;
        Entry(String name, String asset, int left, int top, int right, int bottom) {
            this.name = name;
            this.asset = asset;
            this.region = new Rect(left, top, right, bottom);
        }
    }

    /**
     * The array index is the identifier passed to into() and load() and used as the cache key, so
     * reordering changes which icon a stored choice shows. The six entries without an asset must
     * stay first, because load() maps indices 0 to 5 onto a 3×2 grid.
     */
    static final Entry[] ENTRIES = new Entry[] {
        new Entry("Petit Papa Noël", null, 0, 0, 0, 0),
        new Entry("Homer", null, 0, 0, 0, 0),
        new Entry("Marge", null, 0, 0, 0, 0),
        new Entry("Bart", null, 0, 0, 0, 0),
        new Entry("Lisa", null, 0, 0, 0, 0),
        new Entry("Maggie", null, 0, 0, 0, 0),

        new Entry("The Chaos Crew", "chaos-crew.jpg", 40, 150, 832, 942),
        new Entry("Rachel", "avatars-487-friends-a.jpg", 38, 397, 343, 702),
        new Entry("Monica", "avatars-487-friends-a.jpg", 366, 397, 671, 702),
        new Entry("Phoebe", "avatars-487-friends-a.jpg", 38, 787, 343, 1092),
        new Entry("Joey", "avatars-487-friends-a.jpg", 366, 787, 671, 1092),
        new Entry("Chandler", "avatars-487-friends-b.jpg", 38, 476, 343, 781),
        new Entry("Ross", "avatars-487-friends-b.jpg", 366, 476, 671, 781),
        new Entry("Marie", "avatars-487-marie.jpg", 115, 344, 594, 823),
        new Entry("Marie · classique", "avatars-487-aristocats.jpg", 38, 333, 343, 638),
        new Entry("Duchesse", "avatars-487-aristocats.jpg", 366, 333, 671, 638),
        new Entry("Toulouse", "avatars-487-aristocats.jpg", 140, 724, 342, 926),
        new Entry("Berlioz", "avatars-487-aristocats.jpg", 370, 727, 666, 1023),
        new Entry("Thomas O’Malley", "avatars-487-omalley.jpg", 38, 344, 671, 977),
        new Entry("Joie", "avatars-487-emotions-a.jpg", 38, 197, 343, 502),
        new Entry("Tristesse", "avatars-487-emotions-a.jpg", 366, 197, 671, 502),
        new Entry("Colère", "avatars-487-emotions-a.jpg", 38, 583, 343, 888),
        new Entry("Dégoût", "avatars-487-emotions-a.jpg", 366, 583, 671, 888),
        new Entry("Peur", "avatars-487-emotions-b.jpg", 72, 605, 317, 850),
        new Entry("Anxiété", "avatars-487-emotions-b.jpg", 382, 613, 655, 886),
        new Entry("Grogu", "avatars-487-disney-a.jpg", 174, 492, 682, 1000),
        new Entry("Le Mandalorien", "avatars-487-disney-a.jpg", 722, 492, 1230, 1000),
        new Entry("Elsa", "avatars-487-disney-a.jpg", 1270, 492, 1778, 1000),
        new Entry("Dark Vador", "avatars-487-disney-a.jpg", 1818, 492, 2326, 1000),
        new Entry("Neytiri", "avatars-487-disney-a.jpg", 2366, 492, 2874, 1000),
        new Entry("Buzz l’Éclair", "avatars-487-disney-a.jpg", 2914, 492, 3422, 1000),
        new Entry("Mickey", "avatars-487-disney-a.jpg", 174, 1148, 682, 1656),
        new Entry("Simba", "avatars-487-disney-a.jpg", 722, 1148, 1230, 1656),
        new Entry("Mal", "avatars-487-disney-a.jpg", 1270, 1148, 1778, 1656),
        new Entry("Jack Skellington", "avatars-487-disney-a.jpg", 2366, 1148, 2874, 1656),
        new Entry("Olaf", "avatars-487-disney-a.jpg", 2914, 1148, 3422, 1656),
        new Entry("She-Hulk", "avatars-487-disney-b.jpg", 75, 12, 305, 242),
        new Entry("Hulk", "avatars-487-disney-b.jpg", 320, 12, 550, 242),
        new Entry("Doctor Strange", "avatars-487-disney-b.jpg", 565, 12, 795, 242),
        new Entry("Ms. Marvel", "avatars-487-disney-b.jpg", 810, 12, 1040, 242),
        new Entry("Obi-Wan Kenobi", "avatars-487-disney-b.jpg", 1055, 12, 1285, 242),
        new Entry("Reva", "avatars-487-disney-b.jpg", 1316, 34, 1514, 232),
        new Entry("Minnie", "avatars-487-disney-b.jpg", 75, 307, 305, 537),
        new Entry("Raya", "avatars-487-disney-b.jpg", 320, 307, 550, 537),
        new Entry("Tiana", "avatars-487-disney-b.jpg", 565, 307, 795, 537),
        new Entry("Baymax", "avatars-487-disney-b.jpg", 810, 307, 1040, 537),
        new Entry("Anna", "avatars-487-disney-b.jpg", 1055, 307, 1285, 537),
        new Entry("Mei · panda roux", "avatars-487-disney-b.jpg", 327, 602, 543, 818),
        new Entry("Luca", "avatars-487-disney-b.jpg", 572, 602, 788, 818),
        new Entry("Alberto", "avatars-487-disney-b.jpg", 817, 602, 1033, 818),
        new Entry("Giulia", "avatars-487-disney-b.jpg", 1062, 602, 1278, 818),
        new Entry("Joe Gardner", "avatars-487-disney-b.jpg", 1307, 602, 1523, 818)
    };
    /**
     * Labels in the same order as ENTRIES, so NAMES[i] describes the icon for choice i.
     */
    static final String[] NAMES = new String[ENTRIES.length];
    static {
        for (int i = 0; i < ENTRIES.length; i++) NAMES[i] = ENTRIES[i].name;
    }

    private final AssetManager assets;
    /**
     * The limit is in bytes because sizeOf returns getByteCount(): the smaller of 8 MiB and a
     * twelfth of the heap. An RGB_565 256×256 bitmap takes 131072 bytes, so 8 MiB holds 64 such
     * icons.
     */
    private final LruCache<Integer, Bitmap> cache = new LruCache<Integer, Bitmap>(
            (int) Math.min(8 * 1024 * 1024L, Runtime.getRuntime().maxMemory() / 12)) {
        @Override protected int sizeOf(Integer key, Bitmap value) {
            return value.getByteCount();
        }
    };
    final Handler main = new Handler(Looper.getMainLooper());
    /**
     * One thread and a queue of 80 tasks; AbortPolicy makes execute() throw
     * RejectedExecutionException when the queue is full or after shutdown, and into() drops that
     * request.
     */
    final ThreadPoolExecutor worker = new ThreadPoolExecutor(1, 1, 20, TimeUnit.SECONDS,
            new ArrayBlockingQueue<Runnable>(80), new ThreadPoolExecutor.AbortPolicy());
    volatile boolean closed;

    ProfilePortraits(AssetManager assets) {
        this.assets = assets;
    }

    /**
     * Only empties the cache; views already showing a bitmap keep their reference to it.
     */
    void clear() {
        cache.evictAll();
    }

    /**
     * Drops queued tasks that have not started; a running task still finishes and may post its
     * result, and the views of dropped tasks stay blank.
     */
    void cancelPending() {
        worker.getQueue().clear();
    }

    /**
     * The flag is set first so that a task already decoding skips caching and posting. After
     * shutdownNow() any further cache miss in into() is rejected, so the object cannot be reused.
     */
    void close() {
        closed = true;
        worker.shutdownNow();
        main.removeCallbacksAndMessages(null);
        clear();
    }

    void into(ImageView view, int choice) {
        // Same fallback to index 1 as load(), so the tag and the cache key agree.
        if (choice < 0 || choice >= ENTRIES.length) choice = 1;
        final int key = choice;
        // The tag holds the latest request for this view. If a view asks for 7 and then 12, the
        // result for 7 arrives with tag 12 and is dropped.
        view.setTag(key);
        Bitmap bitmap = cache.get(key);
        if (bitmap != null) {
            view.setImageBitmap(bitmap);
            return;
        }
        view.setImageDrawable(null);
        // Weak, so a task waiting in the queue does not keep a discarded view alive.
        final WeakReference<ImageView> reference = new WeakReference<>(view);
        try {
            worker.execute(() -> {
                if (closed) return;
                final Bitmap loaded = load(key);
                // Checked again because close() may have run during the decode.
                if (closed) return;
                main.post(() -> {
                    ImageView target = reference.get();
                    // loaded can be null when every attempt failed, which leaves the view blank.
                    if (!closed && target != null && Integer.valueOf(key).equals(target.getTag())) {
                        target.setImageBitmap(loaded);
                    }
                });
            });
        } catch (RejectedExecutionException ignored) {
            // File pleine ou fermée : l'icône est simplement abandonnée.
        }
    }

    /**
     * Synchronized so decodes run one at a time and the cache is checked again under the lock, as
     * a caller's earlier miss may since have been filled.
     */
    synchronized Bitmap load(int requested) {
        int key = requested < 0 || requested >= ENTRIES.length ? 1 : requested;
        Bitmap cached = cache.get(key);
        if (cached != null) return cached;
        if (closed) return null;
        Entry entry = ENTRIES[key];
        String source = entry.asset == null ? "profile-portraits.jpg" : entry.asset;
        Bitmap region = null, output = null;
        BitmapRegionDecoder decoder = null;
        try (InputStream input = assets.open(source)) {
            decoder = BitmapRegionDecoder.newInstance(input, false);
            int width = decoder.getWidth(), height = decoder.getHeight();
            // Grid sheet of 3 columns by 2 rows. For key 4 on a 900×600 sheet: column 1, row 1,
            // giving (300, 300, 600, 600). A preset region is copied so the squaring below does
            // not alter the shared ENTRIES rectangle.
            Rect rect = entry.asset == null
                    ? new Rect(key % 3 * width / 3, key / 3 * height / 2,
                    (key % 3 + 1) * width / 3, (key / 3 + 1) * height / 2)
                    : new Rect(entry.region);
            // A region outside the sheet throws and so goes through the fallback to index 1.
            if (rect.left < 0 || rect.top < 0 || rect.right > width
                    || rect.bottom > height || rect.isEmpty()) {
                throw new IllegalArgumentException("Invalid avatar region: " + key);
            }
            // Crops the centred square of the shorter side: a 400×300 box becomes 300×300 with
            // left moved by 50.
            int side = Math.min(rect.width(), rect.height());
            rect.left += (rect.width() - side) / 2;
            rect.top += (rect.height() - side) / 2;
            rect.right = rect.left + side;
            rect.bottom = rect.top + side;

            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inPreferredConfig = Bitmap.Config.RGB_565;
            // The sample size doubles while halving still leaves at least 256 pixels. A side of
            // 792 gives 2, decoding about 396 pixels; a side of 508 stays at 1, since 254 is under
            // 256.
            options.inSampleSize = 1;
            while (side / (options.inSampleSize * 2) >= 256) options.inSampleSize *= 2;
            region = decoder.decodeRegion(rect, options);
            if (region == null) return null;
            output = Bitmap.createScaledBitmap(region, 256, 256, true);
            // createScaledBitmap can return its input when the size already matches; clearing
            // region stops the finally block from recycling the bitmap that is returned and
            // cached.
            if (region == output) region = null;
            // Not cached after close(), so a cleared cache is not filled again.
            if (!closed) cache.put(key, output);
            return output;
        } catch (Exception ignored) {
            // Falls back to index 1 by recursion; if index 1 itself fails it returns null, which
            // ends the recursion.
            if (key == 1) return null;
            return load(1);
        } catch (OutOfMemoryError ignored) {
            // Out of memory returns null at once, with no fallback decode.
            return null;
        } finally {
            // Runs on every path, freeing the unscaled region and the decoder; the returned bitmap
            // is never recycled here.
            if (region != null) region.recycle();
            if (decoder != null) decoder.recycle();
        }
    }
}
