/*
 * Stands in, for tests, for the system download service that Robolectric's DownloadManager only
 * records: complete() fetches every pending request with its headers into its destination and
 * marks it successful, and as the "downloads" provider it opens those files by id, like the
 * content://downloads/all_downloads/ID addresses the DownloadManager hands out. Device runs it
 * at every step, in the start as in the tests, and robolectric.properties sets its Queue, under
 * which an enqueued request is pending, as on a device.
 */
package fr.meltator.tv;

import android.app.DownloadManager;
import android.content.ContentUris;
import android.content.Context;
import android.net.Uri;
import android.util.Pair;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.robolectric.Shadows;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDownloadManager;

public class SystemDownloads extends Device.Documents {
    static ShadowDownloadManager manager(Context context) {
        return Shadows.shadowOf(context.getSystemService(DownloadManager.class));
    }

    static File file(Context context, long id) {
        return new File(Shadows.shadowOf(manager(context).getRequest(id)).getDestination().getPath());
    }

    /** Fetches each request that is neither done nor failed; one that cannot be fetched fails. */
    static void complete(Context context) throws Exception {
        for (long id = 0, left = manager(context).getRequestCount(); left > 0; id++) {
            if (manager(context).getRequest(id) == null) continue;
            left--;
            ShadowDownloadManager.ShadowRequest request = Shadows.shadowOf(manager(context).getRequest(id));
            if (request.getStatus() == DownloadManager.STATUS_SUCCESSFUL || request.getStatus() == DownloadManager.STATUS_FAILED) continue;
            HttpURLConnection connection = (HttpURLConnection) new URL(request.getUri().toString()).openConnection();
            for (Pair<String, String> header : request.getRequestHeaders()) connection.setRequestProperty(header.first, header.second);
            File target = file(context, id);
            target.getParentFile().mkdirs();
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(target)) { in.transferTo(out); }
            catch (IOException error) { request.setStatus(DownloadManager.STATUS_FAILED); continue; }
            request.setTotalSize(target.length()); request.setBytesSoFar(target.length());
            request.setStatus(DownloadManager.STATUS_SUCCESSFUL);
        }
    }

    /** Like the system's, a request waits its turn from the moment it is enqueued. */
    @Implements(DownloadManager.class)
    public static class Queue extends ShadowDownloadManager {
        @Implementation @Override protected long enqueue(DownloadManager.Request request) {
            long id = super.enqueue(request);
            Shadows.shadowOf(request).setStatus(DownloadManager.STATUS_PENDING);
            return id;
        }
    }

    @Override File file(Uri uri) { return file(getContext(), ContentUris.parseId(uri)); }
    @Override public String getType(Uri uri) { return "video/mp4"; }
}
