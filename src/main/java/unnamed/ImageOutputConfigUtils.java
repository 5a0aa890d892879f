/*
 * Static helpers that each read one ImageOutputConfig option through the config's own d, a or b
 * methods, returning the value as a Size, List, int or boolean.
 */
package unnamed;

import android.util.Size;

import androidx.camera.core.impl.ImageOutputConfig;

import java.util.List;

public final class ImageOutputConfigUtils {
    public static Size getTargetResolution(ImageOutputConfig config, Size size) {
        return config.d(ImageOutputConfig.e, null);
    }
    public static Size getMaxResolution(ImageOutputConfig config, Size size) {
        return config.d(ImageOutputConfig.f, null);
    }
    public static List getSupportedResolutions(ImageOutputConfig config, List list) {
        return config.d(ImageOutputConfig.g, null);
    }
    public static int getTargetRotation(ImageOutputConfig config) {
        return config.a(ImageOutputConfig.b).intValue();
    }
    public static Size getDefaultResolution(ImageOutputConfig config, Size size) {
        // Reads option d with a null default, as the three Size and List getters above do.
        return config.d(ImageOutputConfig.d, null);
    }
    public static int getTargetRotationOr(ImageOutputConfig config, int defaultValue) {
        return config.d(ImageOutputConfig.c, defaultValue).intValue();
    }
    /**
     * Reads option b through b(), the same key that getTargetRotation passes to a().
     */
    public static boolean hasTargetRotation(ImageOutputConfig config) {
        return config.b(ImageOutputConfig.b);
    }
}
