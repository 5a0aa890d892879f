/*
 * Resolves the pixel size of each image URI on a background thread and warms Glide's cache,
 * building one ReplacePicture per URI in input order. Asset and Android resource URIs are measured
 * locally. Other supported URIs, only when Utils.isPro returns true, are downloaded to a cache
 * file if that file is missing or under 1000 bytes, then measured from disk. Failures go into each
 * picture's error field rather than being thrown, and an unsupported URI or a lack of connectivity
 * ends the loop early, returning the pictures built so far. The result is cached in pictures and
 * delivered again on restart until reset.
 */
package com.norvenia.stickers.loaders;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.request.target.PreloadTarget;
import com.bumptech.glide.util.Executors;
import com.norvenia.stickers.utils.Utils;
import com.norvenia.stickers.models.Retake;
import com.norvenia.stickers.models.Size;
import com.norvenia.stickers.utils.BitmapUtils;
import com.norvenia.stickers.utils.UriHelper;
import com.norvenia.stickers.utils.UtilsCommon;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;

import unnamed.FileRemover;

public class PrepareImageLoader extends BasicCoroutineLoader {

    /**
     * Last delivered result; null means no load has finished since creation or the last reset, and
     * onStartLoading takes that as the cue to load.
     */
    public ArrayList<ReplacePicture> pictures;
    public ArrayList<Uri> uris;
    public Retake.TargetType targetType;
    public Retake.ActionType actionType;


    public static class ReplacePicture {
        public final Uri uri;
        public Size size;
        public Throwable error;

        private ReplacePicture(Uri uri,
                               Retake.ActionType actionType,
                               Retake.TargetType targetType) {
            this.uri = uri;
        }

    }

    public static class NoInternetException extends Exception {
    }

    public PrepareImageLoader(Context context, Bundle bundle) {
        super(context);
        if (bundle != null) {
            targetType = Retake.TargetType.fromInt(bundle.getInt("EXTRA_TARGET_TYPE"));
            actionType = Retake.ActionType.fromInt(bundle.getInt("EXTRA_ACTION_TYPE"));
            // loadInBackground iterates uris directly, so the bundle must carry this list.
            uris = bundle.getParcelableArrayList("load_uri");
        }
    }

    @Override
    public void onStartLoading() {
        if (pictures != null && !isReset()) {
            deliverResult(pictures);
        }

        if (takeContentChanged() || pictures == null) {
            forceLoad();
        }
    }

    /**
     * Stopping leaves any running load alone.
     */
    @Override
    public void onStopLoading() {
    }

    @Override
    public void deliverResult(Object data) {
        ArrayList<ReplacePicture> pictures = (ArrayList<ReplacePicture>) data;

        // Results arriving after reset are dropped; otherwise they are cached even while stopped
        // and passed on only if the loader is started.
        if (isReset()) {
            return;
        }

        this.pictures = pictures;

        if (isStarted()) {
            super.deliverResult(pictures);
        }
    }

    @Override
    public Object loadInBackground() {
        ArrayList<ReplacePicture> pictures = new ArrayList<>(uris.size());

        for (Uri uri : uris) {
            ReplacePicture replacePicture = new ReplacePicture(uri, actionType, targetType);
            pictures.add(replacePicture);
            if (UriHelper.isSupported(uri)) {
                if (UriHelper.isAsset(uri)) {
                    InputStream in = null;
                    Size size = null;
                    try {
                        Context context = getContext();
                        String path = UriHelper.toAssetUri(uri).toString().replace("file:///android_asset/", "");
                        in = context.getAssets().open(path);
                        BitmapFactory.Options options = new BitmapFactory.Options();
                        // Decoding bounds only fills outWidth and outHeight without allocating
                        // pixels; an IOException leaves size null and sets no error.
                        options.inJustDecodeBounds = true;
                        BitmapFactory.decodeStream(in, null, options);
                        size = new Size(options.outWidth, options.outHeight);
                    } catch (IOException e) {
                        e.printStackTrace();
                    } finally {
                        UtilsCommon.closeSilently(in);
                    }
                    replacePicture.size = size;
                    preloadImage(uri);
                    continue;
                }
                Uri imageUri = UriHelper.toImageUri(getContext(), uri);
                // Resource URIs are measured through BitmapUtils; a failure leaves size null
                // without setting error.
                if (ContentResolver.SCHEME_ANDROID_RESOURCE.equals(imageUri.getScheme())) {
                    try {
                        replacePicture.size = BitmapUtils.getResourceSize(getContext(), imageUri);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    preloadImage(uri);
                    continue;
                }

                if (Utils.isPro(getContext())) {
                    File file = UriHelper.getCacheFile(getContext(), uri);
                    try {
                        // A cache file smaller than 1000 bytes is treated as absent or incomplete
                        // and fetched again.
                        if (!file.exists() || file.length() < 1000) {
                            if (!UtilsCommon.isOnline(getContext())) {
                                replacePicture.error = new NoInternetException();
                                // Being offline ends the whole load at this picture, so later URIs
                                // get no entry at all.
                                return pictures;
                            }
                            String urlS = UriHelper.toRemoteUri(uri).toString();
                            URL url = new URL(urlS);
                            InputStream in = url.openStream();
                            UtilsCommon.copyToFile(new BufferedInputStream(in, 8192), file);
                            preloadImage(uri);
                        }
                        replacePicture.size = BitmapUtils.decodeBitmapSize(file.getAbsolutePath());
                        // A height of zero or less counts as a failed decode and goes to the catch
                        // block.
                        if (replacePicture.size.height <= 0) {
                            throw new Exception("DecodeBitmapSize is negative");

                        }
                    } catch (Throwable e) {
                        // Any failure deletes the cache file on a separate thread, so a later load
                        // finds it missing and downloads it again; the error is kept on the
                        // picture.
                        new Thread(new FileRemover(new File[]{file}), "VM-Storage.remv").start();
                        replacePicture.error = e;
                    }
                    continue;
                }
                // A supported URI that is not an asset or resource, when the pro path is not
                // taken, gets an error but the loop continues, unlike the unsupported case below,
                // which stops.
                replacePicture.error = new IOException("Unknown uri");
            } else {
                replacePicture.error = new IOException("Unknown uri");
                return pictures;
            }
        }



        return pictures;
    }

    @Override
    public void onReset() {
        super.onReset();

        pictures = null;
    }

    public final void preloadImage(Uri uri) {
        Uri imageUri = UriHelper.toImageUri(getContext(), uri);
        try {
            RequestBuilder builder = Glide.with(getContext())
                    .load(imageUri);
            // Integer.MIN_VALUE is Glide's original-size value, so the image is preloaded at full
            // size; errors here are only printed and never change the picture's result.
            builder.preload(Integer.MIN_VALUE, Integer.MIN_VALUE);
        }
        catch (Throwable t) {
            t.printStackTrace();
        }
    }
}
