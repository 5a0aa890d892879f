/*
 * Keeps a per-source record of a chosen photo's local copy and of its uploaded URL, filling both
 * on one single-thread executor. startCaching clears a source's old entries and queues a task that
 * copies the photo, stores it in cached and in the recent table, and uploads it unless cacheOnly
 * is set. awaitAll waits for the queued tasks under one deadline. Readers then look in cached and
 * uploaded, or call cache and upload themselves for whatever is missing.
 */
package com.norvenia.photolab.services;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.Size;

import com.norvenia.photolab.db.RecentImageSource;
import com.norvenia.photolab.models.AnalyticsInfo;
import com.norvenia.photolab.models.ImageUriPair;
import com.norvenia.photolab.models.SizedImageUri;
import com.norvenia.photolab.utils.analytics.AnalyticsEvent;
import com.norvenia.photolab.utils.network.OkHttpUtils;
import com.norvenia.stickers.utils.UtilsCommon;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Caches chosen photos (a local copy with its size) and uploads them to the processing host,
 * whose answer is the uploaded copy's URL. One background queue for the app.
 */
public class CacheAndUpload {

    public static final String UPLOAD_URL = "https://processing.example/upload";

    public static CacheAndUpload instance;
    /**
     * It is only formatted inside tasks on the single-thread executor, so its calls never overlap;
     * UTC keeps stored dates independent of the device's time zone.
     */
    private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US);

    static {
        DATE_FORMAT.setTimeZone(TimeZone.getTimeZone("UTC"));
    }

    public final Context context;
    public final ExecutorService executor = Executors.newSingleThreadExecutor();
    public final Map<Uri, SizedImageUri> cached = new ConcurrentHashMap<>();
    public final Map<Uri, Uri> uploaded = new ConcurrentHashMap<>();
    /**
     * Futures of queued tasks that awaitAll has not yet seen finish; startCaching and awaitAll
     * touch it only while holding this instance's lock.
     */
    public final List<Future<?>> pending = new ArrayList<>();

    private CacheAndUpload(Context context) {
        // Keeps the application context, so the app-wide instance holds no activity.
        this.context = context.getApplicationContext();
    }

    public static synchronized CacheAndUpload getInstance(Context context) {
        if (instance == null) {
            instance = new CacheAndUpload(context);
        }
        return instance;
    }

    public static void enqueue(Context context, double sessionId, ImageUriPair pair, boolean cacheOnly,
                               AnalyticsInfo info, AnalyticsEvent.ProcessingStage stage) {
        getInstance(context).startCaching(sessionId, pair, cacheOnly, info, stage);
    }

    public synchronized void startCaching(double id, ImageUriPair pair, boolean cacheOnly, AnalyticsInfo info,
                                          AnalyticsEvent.ProcessingStage stage) {
        final Uri source = pair.source.uri;
        // Dropping the old entries first means a reader never takes a previous run's copy or URL
        // for this source while the new task is pending.
        cached.remove(source);
        uploaded.remove(source);
        pending.add(executor.submit(() -> {
            SizedImageUri local = cache(source);
            cached.put(source, local);
            ContentValues values = new ContentValues();
            values.put("_id", source.toString());
            values.put("date", DATE_FORMAT.format(new Date()));
            values.put("sized_uri", local.uri.toString());
            values.put("width", local.size == null ? 0 : local.size.getWidth());
            values.put("height", local.size == null ? 0 : local.size.getHeight());
            // One row per source: CONFLICT_REPLACE overwrites the row keyed by the source string,
            // and a copy whose size is unknown is stored as 0 by 0.
            RecentImageSource.Companion.getInstance(context).getDbHelper().getWritableDatabase()
                    .insertWithOnConflict("recent", null, values, SQLiteDatabase.CONFLICT_REPLACE);
            // An exception in any step ends the task inside its future, so uploaded then lacks
            // this source.
            if (!cacheOnly) {
                uploaded.put(source, upload(local.uri));
            }
            return null;
        }));
    }

    /** Waits for the queued work; null when it takes longer than timeoutMillis. */
    public Map<Uri, SizedImageUri> awaitCachedImages(long timeoutMillis) {
        return awaitAll(timeoutMillis) ? cached : null;
    }

    /**
     * The deadline is shared across all tasks. With a 5000 ms timeout and a first task taking 3000
     * ms, the later tasks get about 2000 ms in total. Once the deadline passes, get(0) on an
     * unfinished task throws TimeoutException and the result is false. A failed task only prints
     * its error and still counts as finished.
     */
    public boolean awaitAll(long timeoutMillis) {
        List<Future<?>> futures;
        synchronized (this) {
            // Waits on a copy taken under the lock, so startCaching can queue new work meanwhile;
            // tasks queued after this copy is taken are not waited for.
            futures = new ArrayList<>(pending);
        }
        long end = System.currentTimeMillis() + timeoutMillis;
        try {
            for (Future<?> future : futures) {
                try {
                    future.get(Math.max(0, end - System.currentTimeMillis()), TimeUnit.MILLISECONDS);
                } catch (ExecutionException e) {
                    e.printStackTrace();
                }
            }
            return true;
        } catch (InterruptedException | TimeoutException e) {
            e.printStackTrace();
            return false;
        } finally {
            synchronized (this) {
                // Only finished futures leave the list, so one that timed out is waited for again
                // on the next call.
                for (Future<?> future : futures) {
                    if (future.isDone()) pending.remove(future);
                }
            }
        }
    }

    public SizedImageUri cache(Uri source) throws IOException {
        File dir = new File(context.getCacheDir(), "cache");
        dir.mkdirs();
        // The name comes from the source string's hash, so the same source overwrites the same
        // file; a hash of -1 gives ffffffff.jpg.
        File file = new File(dir, Integer.toHexString(source.toString().hashCode()) + ".jpg");
        try (InputStream in = UtilsCommon.isWebUri(source)
                ? openWeb(source)
                : context.getContentResolver().openInputStream(source);
             OutputStream out = new FileOutputStream(file)) {
            if (in == null) {
                throw new IOException("Can't read " + source);
            }
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        // A bounds-only decode reads just the header. A file that isn't a decodable image leaves
        // outWidth not positive, so the size is null.
        BitmapFactory.decodeFile(file.getPath(), options);
        return new SizedImageUri(Uri.fromFile(file),
                options.outWidth > 0 ? new Size(options.outWidth, options.outHeight) : null);
    }

    private InputStream openWeb(Uri source) throws IOException {
        Response response = OkHttpUtils.getClient(context).newCall(new Request.Builder().url(source.toString()).build()).execute();
        if (!response.isSuccessful()) {
            response.close();
            throw new IOException("Can't read " + source + ": " + response.code());
        }
        // The open response is owned by the returned stream and is released when cache closes that
        // stream.
        return response.body().byteStream();
    }

    public Uri upload(Uri local) throws IOException {
        Request request = new Request.Builder().url(UPLOAD_URL)
                .post(RequestBody.create(new File(local.getPath()), MediaType.get("image/jpeg"))).build();
        try (Response response = OkHttpUtils.getClient(context).newCall(request).execute()) {
            if (!response.isSuccessful()) {
                throw new IOException("Upload failed: " + response.code());
            }
            // The whole response body, trimmed, is taken as the uploaded copy's URL.
            return Uri.parse(response.body().string().trim());
        }
    }
}
