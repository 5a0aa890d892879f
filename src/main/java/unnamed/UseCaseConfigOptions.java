/*
 * Static helpers that read options from a CameraX UseCaseConfig through its d lookup, each with
 * its own key. The object getters fall back to null when the option is absent, and only
 * getIntOption falls back to its argument.
 */
package unnamed;

import androidx.camera.core.CameraSelector;
import androidx.camera.core.impl.CaptureConfig;
import androidx.camera.core.impl.SessionConfig;
import androidx.camera.core.impl.UseCaseConfig;

public final class UseCaseConfigOptions {
    public static CameraSelector getCameraSelector(UseCaseConfig useCaseConfig, CameraSelector cameraSelector) {
        return useCaseConfig.d(UseCaseConfig.m, null);
    }

    public static CaptureConfig.OptionUnpacker getOptionUnpacker(UseCaseConfig useCaseConfig, CaptureConfig.OptionUnpacker optionUnpacker) {
        return useCaseConfig.d(UseCaseConfig.k, null);
    }

    public static CaptureConfig getCaptureConfig(UseCaseConfig useCaseConfig, CaptureConfig captureConfig) {
        return useCaseConfig.d(UseCaseConfig.i, null);
    }

    public static SessionConfig getSessionConfig(UseCaseConfig useCaseConfig, SessionConfig sessionConfig) {
        return useCaseConfig.d(UseCaseConfig.h, null);
    }

    public static SessionConfig.OptionUnpacker getSessionOptionUnpacker(UseCaseConfig useCaseConfig, SessionConfig.OptionUnpacker optionUnpacker) {
        return useCaseConfig.d(UseCaseConfig.j, null);
    }

    public static int getIntOption(UseCaseConfig useCaseConfig, int i) {
        // Example: with the option absent, getIntOption(config, 0) returns 0. A stored value is
        // unboxed through intValue.
        return useCaseConfig.d(UseCaseConfig.l, i).intValue();
    }
}
