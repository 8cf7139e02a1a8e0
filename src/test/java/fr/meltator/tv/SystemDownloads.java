/*
 * Stands in, for tests, for the system download service that Robolectric's DownloadManager only
 * records: complete() fetches every pending request with its headers into its destination and
 * marks it successful, and as the "downloads" provider it opens those files by id, like the
 * content://downloads/all_downloads/ID addresses the DownloadManager hands out.
 */
package fr.meltator.tv;

import android.app.DownloadManager;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.util.Pair;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDownloadManager;

public class SystemDownloads extends ContentProvider {
    static ShadowDownloadManager manager(Context context) {
        return Shadows.shadowOf(context.getSystemService(DownloadManager.class));
    }

    static File file(Context context, long id) {
        return new File(Shadows.shadowOf(manager(context).getRequest(id)).getDestination().getPath());
    }

    static void complete(Context context) throws Exception {
        Robolectric.setupContentProvider(SystemDownloads.class, "downloads");
        for (long id = 0; manager(context).getRequest(id) != null; id++) {
            ShadowDownloadManager.ShadowRequest request = Shadows.shadowOf(manager(context).getRequest(id));
            if (request.getStatus() == DownloadManager.STATUS_SUCCESSFUL) continue;
            HttpURLConnection connection = (HttpURLConnection) new URL(request.getUri().toString()).openConnection();
            for (Pair<String, String> header : request.getRequestHeaders()) connection.setRequestProperty(header.first, header.second);
            File target = file(context, id);
            target.getParentFile().mkdirs();
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(target)) { in.transferTo(out); }
            request.setTotalSize(target.length()); request.setBytesSoFar(target.length());
            request.setStatus(DownloadManager.STATUS_SUCCESSFUL);
        }
    }

    @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws java.io.FileNotFoundException {
        return ParcelFileDescriptor.open(file(getContext(), ContentUris.parseId(uri)), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override public Cursor query(Uri uri, String[] projection, String selection, String[] arguments, String order) {
        MatrixCursor cursor = new MatrixCursor(new String[] {android.provider.OpenableColumns.DISPLAY_NAME});
        cursor.addRow(new Object[] {file(getContext(), ContentUris.parseId(uri)).getName()});
        return cursor;
    }

    @Override public boolean onCreate() { return true; }
    @Override public String getType(Uri uri) { return "video/mp4"; }
    @Override public Uri insert(Uri uri, ContentValues values) { return null; }
    @Override public int delete(Uri uri, String selection, String[] arguments) { return 0; }
    @Override public int update(Uri uri, ContentValues values, String selection, String[] arguments) { return 0; }
}
