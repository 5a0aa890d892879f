/*
 * Plugs two components into Glide: a transcoder that wraps each decoded Glide GifDrawable in this
 * package's GifDrawable, and an OkHttp-backed loader for GlideUrl models.
 */
package com.norvenia.stickers.gif;

import android.content.Context;

import androidx.annotation.NonNull;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.Registry;
import com.bumptech.glide.integration.okhttp3.OkHttpUrlLoader;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.load.resource.SimpleResource;
import com.norvenia.photolab.utils.network.OkHttpUtils;

import java.io.InputStream;

/**
 * Lets Glide deliver decoded GIFs as GifDrawable and fetch over the app's OkHttp client (named in
 * the manifest's meta-data).
 */
public class GifGlideModule implements com.bumptech.glide.module.GlideModule {

    /**
     * Left empty, so no GlideBuilder option is changed here.
     */
    @Override
    public void applyOptions(@NonNull Context context, @NonNull GlideBuilder builder) {
    }

    @Override
    public void registerComponents(@NonNull Context context, @NonNull Glide glide, @NonNull Registry registry) {
        // The transcoder takes the decoded drawable through resource.get() and returns the wrapper
        // inside a SimpleResource.
        registry.register(com.bumptech.glide.load.resource.gif.GifDrawable.class, GifDrawable.class,
                (resource, options) -> new SimpleResource<>(new GifDrawable(resource.get())));
        // replace rather than append, so GlideUrl streams go only through the app's OkHttp client.
        registry.replace(GlideUrl.class, InputStream.class, new OkHttpUrlLoader.Factory(OkHttpUtils.getClient(context)));
    }
}
