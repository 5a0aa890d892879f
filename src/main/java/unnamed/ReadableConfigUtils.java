/*
 * Static helpers that forward each ReadableConfig query to the object returned by config.h().
 * Every call re-reads h() and uses whatever it returns at that moment.
 */
package unnamed;

import androidx.camera.core.impl.Config;
import androidx.camera.core.impl.ReadableConfig;

import java.util.Set;

public final class ReadableConfigUtils {
    /**
     * id and matcher are passed through unchanged to k, in that order.
     */
    public static void forEachOptionMatching(ReadableConfig config, String id, Config.OptionMatcher matcher) {
        config.h().k(id, matcher);
    }
    public static Object retrieveOption(ReadableConfig config, Config.Option option) {
        return config.h().a(option);
    }
    /**
     * defaultValue is handed to d as is; this method adds no fallback of its own.
     */
    public static Object retrieveOptionWithDefault(ReadableConfig config, Config.Option option, Object defaultValue) {
        return config.h().d(option, defaultValue);
    }
    public static Object retrieveOptionWithPriority(ReadableConfig config, Config.Option option, Config.OptionPriority priority) {
        return config.h().l(option, priority);
    }
    public static Set getOptionNames(ReadableConfig config) {
        return config.h().c();
    }
    public static Set getPriorityValues(ReadableConfig config, Config.Option option) {
        return config.h().r(option);
    }
    public static Config.OptionPriority getOptionPriority(ReadableConfig config, Config.Option option) {
        return config.h().e(option);
    }
    public static boolean containsOption(ReadableConfig config, Config.Option option) {
        return config.h().b(option);
    }
}
