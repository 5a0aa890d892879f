/*
 * Downloads each sticker URI's remote file into its local cache file on a background thread,
 * posting a StickLoadProgressEvent before and after each item. StickerCollectionSource is
 * refreshed once the loop ends, whether it finished, failed or was interrupted. A cached file over
 * 1000 bytes is skipped when the server's ETag header matches its MD5, so unchanged files are not
 * fetched again. The loop stops with an InterruptedException in the result when the cancelled flag
 * is set or the loader is reset, and with NoInternetException when connectivity drops; any other
 * failure also ends the loop and is stored in the result's error.
 */
package com.norvenia.stickers.loaders;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.norvenia.stickers.data.StickerCollectionSource;
import com.norvenia.stickers.events.StickLoadProgressEvent;
import com.norvenia.stickers.utils.ETagHelper;
import com.norvenia.stickers.utils.UriHelper;
import com.norvenia.stickers.utils.UtilsCommon;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;

public class RemoteStickerCollectionLoader extends BasicCoroutineLoader {
    public ArrayList<Uri> uris;
    public Uri selectedUri;


    public Result result;

    /**
     * Set by onCanceled and checked by loadInBackground before and after each item.
     */
    public boolean cancelled = false;

    public RemoteStickerCollectionLoader(Context context, Bundle bundle) {
        super(context);
        if (bundle != null) {
            uris = bundle.getParcelableArrayList("load_uris");
            selectedUri = bundle.getParcelable("selected_uri");
        }
    }

    @Override
    public void onStartLoading() {
        super.onStartLoading();
        if (result != null) {
            deliverResult(result);
        }

        if (takeContentChanged() || result == null) {
            forceLoad();
        }
        // Clears a flag left by an earlier cancellation, so the loop's checks treat the new load
        // as live.
        cancelled = false;
    }

    @Override
    public void onStopLoading() {
        // Attempt to cancel the current load task if possible.
        cancelLoad();
    }

    @Override
    public void deliverResult(Object data) {
        Result result = (Result) data;

        // Unlike PrepareImageLoader, the result is stored even after reset; it is passed on only
        // while the loader is started.
        this.result = result;

        if (isStarted()) {
            super.deliverResult(result);
        }
    }

    @Override
    public void onReset() {
        super.onReset();

        // Ensure the loader is stopped
        cancelLoad();

        result = null;
    }

    @Override
    public Object loadInBackground() {
        Result result = new Result(uris, selectedUri);

        // Checked once before the loop, so an offline device returns at once with no progress
        // events and no refresh, since this return comes before the try.
        if (!UtilsCommon.isOnline(getContext())) {
            result.error = new PrepareImageLoader.NoInternetException();
            return result;
        }

        try {
            for (int i = 0; i < uris.size(); i++) {
                if (cancelled || isReset()) {
                    result.error = new InterruptedException();
                    return result;
                }

                // Posted with the total and the index before the download, then with the index
                // plus one afterwards; for three URIs, item 0 posts 3 and 0, then 3 and 1.
                EventBus.getDefault().post(new StickLoadProgressEvent(uris.size(), i));

                Uri uri = uris.get(i);
                File file = UriHelper.getCacheFile(getContext(), uri);
                // Unsupported URIs are not downloaded but still count as done in the progress
                // events.
                if (UriHelper.isSupported(uri)) {
                    if (!UtilsCommon.isOnline(getContext())) {
                        result.error = new PrepareImageLoader.NoInternetException();
                        return result;
                    }

                    Uri remoteUri = UriHelper.toRemoteUri(uri);

                    // Only a cached file above 1000 bytes is compared; smaller ones are always
                    // downloaded again.
                    if (file.exists() && file.length() > 1000) {
                        String md5 = ETagHelper.getMd5(file);
                        if (md5 != null) {
                            String remoteUriString = remoteUri.toString();
                            HttpURLConnection connection = null;
                            String eTag = null;
                            try {
                                connection = (HttpURLConnection) new URL(remoteUriString).openConnection();
                                eTag = connection.getHeaderField("ETag");
                                // HTTP ETag values arrive quoted, so the quotes are stripped. A
                                // missing header makes replace throw; the throw is caught and
                                // leaves eTag null, so the file is downloaded.
                                eTag = eTag.replace("\"", "");
                            }
                            catch (Throwable e) {
                                e.printStackTrace();
                            }
                            finally {
                                UtilsCommon.disconnectQuietly(connection);
                            }

                            // The comparison ignores case so that hex digests in either case
                            // match. On a match, continue also skips the after-item progress event
                            // and cancel check.
                            if (eTag != null && eTag.equalsIgnoreCase(md5)) {
                                Log.i("StickerGroupLoader", "ETag equals md5 of local file, skipping: " + remoteUri);
                                continue;
                            }
                        }
                    }

                    String remoteUriString = remoteUri.toString();
                    // Failures in this download are not caught per item; they reach the outer
                    // catch and end the loop with the error.
                    HttpURLConnection connection = (HttpURLConnection) new URL(remoteUriString).openConnection();
                    InputStream in = null;
                    try {
                        in = connection.getInputStream();
                        UtilsCommon.copyToFile(new BufferedInputStream(in, 8192), file);
                    }
                    finally {
                        UtilsCommon.closeSilently(in);
                        UtilsCommon.disconnectQuietly(connection);
                    }
                }

                if (cancelled || isReset()) {
                    result.error = new InterruptedException();
                    return result;
                }

                EventBus.getDefault().post(new StickLoadProgressEvent(uris.size(), i + 1));
            }
        }
        catch (Throwable e) {
            Log.e("StickerGroupLoader", "Error: ", e);
            result.error = e;
        }
        finally {
            // Runs after success and after the error and interruption returns alike, because those
            // returns happen inside the try.
            new StickerCollectionSource(getContext()).refresh(true);
        }

        return result;
    }

    @Override
    public void onCanceled(Object data) {
        Result result = (Result) data;
        // Only marks the flag, so a running load stops at its next check.
        cancelled = true;
    }

    /**
     * Value delivered to the caller; error stays null when every item was downloaded, skipped as
     * unchanged or unsupported.
     */
    public static class Result {
        public final Uri uri;
        public Throwable error;

        private Result(ArrayList<Uri> uris, Uri selectedUri) {
            this.uri = selectedUri;
        }
    }


}
