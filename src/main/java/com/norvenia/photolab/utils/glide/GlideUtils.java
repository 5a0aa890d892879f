package com.norvenia.photolab.utils.glide;

import android.content.ContentResolver;
import android.graphics.Outline;
import android.net.Uri;
import android.view.View;
import android.view.ViewOutlineProvider;
import android.widget.ImageView;

import com.bumptech.glide.Priority;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.ImageViewTarget;
import com.bumptech.glide.request.target.Target;

import java.util.Random;

public class GlideUtils {
    private static ImageView imageView(Target<?> target) {
        return target instanceof ImageViewTarget ? ((ImageViewTarget<?>) target).getView() : null;
    }

    /** A loaded image fills its view (centerCrop); the error drawable is shown whole in the middle. */
    @SuppressWarnings("rawtypes")
    public static class ScaleTypeRequestListener implements RequestListener {
        public static final ScaleTypeRequestListener INSTANCE = new ScaleTypeRequestListener();

        @Override
        public boolean onLoadFailed(GlideException e, Object model, Target target, boolean isFirstResource) {
            ImageView view = imageView(target);
            if (view != null) view.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            return false;
        }

        @Override
        public boolean onResourceReady(Object resource, Object model, Target target, DataSource dataSource, boolean isFirstResource) {
            ImageView view = imageView(target);
            if (view != null) view.setScaleType(ImageView.ScaleType.CENTER_CROP);
            return false;
        }
    }

    /** Like ScaleTypeRequestListener, but an android.resource image (an icon) is shown whole. */
    public static class AndroidResRequestListener extends ScaleTypeRequestListener {
        @Override
        @SuppressWarnings("rawtypes")
        public boolean onResourceReady(Object resource, Object model, Target target, DataSource dataSource, boolean isFirstResource) {
            super.onResourceReady(resource, model, target, dataSource, isFirstResource);
            ImageView view = imageView(target);
            if (view != null && model instanceof Uri
                    && ContentResolver.SCHEME_ANDROID_RESOURCE.equals(((Uri) model).getScheme())) {
                view.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            }
            return false;
        }
    }

    /** Clips the view to an oval; as a listener, sets itself on the view once the image is loaded. */
    public static class OvalOutlineOnLoadSetter<T> extends ViewOutlineProvider implements RequestListener<T> {
        @SuppressWarnings("rawtypes")
        public static final OvalOutlineOnLoadSetter INSTANCE = new OvalOutlineOnLoadSetter();

        @Override
        public void getOutline(View view, Outline outline) {
            outline.setOval(0, 0, view.getWidth(), view.getHeight());
        }

        @Override
        public boolean onLoadFailed(GlideException e, Object model, Target<T> target, boolean isFirstResource) {
            return false;
        }

        @Override
        public boolean onResourceReady(T resource, Object model, Target<T> target, DataSource dataSource, boolean isFirstResource) {
            ImageView view = imageView(target);
            if (view != null) {
                view.setOutlineProvider(this);
                view.setClipToOutline(true);
            }
            return false;
        }
    }

    /**
     * Load priorities for a grid: the first `size` positions (on screen first) load HIGH, the rest
     * get NORMAL or LOW at random, so that far items don't all queue in order.
     */
    public static class PriorityRandomizer {
        private final int size;
        private final Random random = new Random();

        public PriorityRandomizer(int size) {
            this.size = size;
        }

        public Priority getPriority(int position) {
            if (position < size) return Priority.HIGH;
            return random.nextBoolean() ? Priority.NORMAL : Priority.LOW;
        }
    }
}
