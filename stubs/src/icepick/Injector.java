/*
 * Stand-in for icepick's runtime (not served by any registry): the base of the "$$Icepick" classes
 * that save and restore a class's @State fields, and the Helper they write and read keys with.
 */
package icepick;

import android.os.Bundle;
import android.os.Parcelable;

import java.io.Serializable;
import java.util.Map;

/**
 * Generated "$$Icepick" classes extend Object and override its empty save and restore, and Helper
 * prefixes every key with baseKey, so a field "count" of com.x.Foo is stored as
 * "com.x.Foo$$Icepick.count". Icepick's reflective fallback uses the package-private put and get:
 * put picks the Bundle slot by the value's runtime type, and stores null as a null String.
 */
public class Injector {

    public static class Object<T> extends Injector {
        public void restore(T target, Bundle state) {
        }

        public void save(T target, Bundle state) {
        }
    }

    public static class Helper {
        private final String baseKey;
        private final Map<String, Bundler<?>> bundlers;

        public Helper(String baseKey, Map<String, Bundler<?>> bundlers) {
            this.baseKey = baseKey;
            this.bundlers = bundlers;
        }

        public boolean getBoolean(Bundle state, String key) {
            return state.getBoolean(baseKey + key);
        }

        public void putBoolean(Bundle state, String key, boolean value) {
            state.putBoolean(baseKey + key, value);
        }

        public double getDouble(Bundle state, String key) {
            return state.getDouble(baseKey + key);
        }

        public void putDouble(Bundle state, String key, double value) {
            state.putDouble(baseKey + key, value);
        }

        public String getString(Bundle state, String key) {
            return state.getString(baseKey + key);
        }

        public void putString(Bundle state, String key, String value) {
            state.putString(baseKey + key, value);
        }

        public Bundle getBundle(Bundle state, String key) {
            return state.getBundle(baseKey + key);
        }

        public void putBundle(Bundle state, String key, Bundle value) {
            state.putBundle(baseKey + key, value);
        }

        @SuppressWarnings("unchecked")
        public <P extends Parcelable> P getParcelable(Bundle state, String key) {
            return (P) state.getParcelable(baseKey + key);
        }

        public void putParcelable(Bundle state, String key, Parcelable value) {
            state.putParcelable(baseKey + key, value);
        }

        /** Any @State value: the type decides which Bundle slot holds it. */
        java.lang.Object get(Bundle state, String key) {
            return state.get(baseKey + key);
        }

        void put(Bundle state, String key, java.lang.Object value) {
            String k = baseKey + key;
            if (value == null) state.putString(k, null);
            else if (value instanceof Boolean) state.putBoolean(k, (Boolean) value);
            else if (value instanceof Integer) state.putInt(k, (Integer) value);
            else if (value instanceof Long) state.putLong(k, (Long) value);
            else if (value instanceof Float) state.putFloat(k, (Float) value);
            else if (value instanceof Double) state.putDouble(k, (Double) value);
            else if (value instanceof String) state.putString(k, (String) value);
            else if (value instanceof Bundle) state.putBundle(k, (Bundle) value);
            else if (value instanceof Parcelable) state.putParcelable(k, (Parcelable) value);
            else if (value instanceof Serializable) state.putSerializable(k, (Serializable) value);
            else throw new IllegalArgumentException("@State field " + key + " can't be saved: " + value.getClass());
        }
    }
}
