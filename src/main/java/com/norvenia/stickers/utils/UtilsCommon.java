package com.norvenia.stickers.utils;

import android.os.Build;
import android.os.Environment;
import android.os.Parcel;

import java.io.Closeable;
import java.util.Collection;
import java.util.Map;

// Provisional (helper A): only the members the data layer calls; helper B owns this class.
public final class UtilsCommon {

    public static final String deviceName = (Build.MANUFACTURER + " " + Build.MODEL).replace(' ', '_');

    private UtilsCommon() {
    }

    public static boolean isEqual(Object a, Object b) {
        return java.util.Objects.equals(a, b);
    }

    public static String getTag(String name) {
        return "VM-" + name;
    }

    public static boolean isEmpty(Collection<?> collection) {
        return collection == null || collection.isEmpty();
    }

    public static boolean isEmptyCollection(Collection<?> collection) {
        return isEmpty(collection);
    }

    public static boolean isEmptyMap(Map<?, ?> map) {
        return map == null || map.isEmpty();
    }

    public static void closeSilently(Object closeable) {
        if (closeable instanceof AutoCloseable) {
            try {
                ((AutoCloseable) closeable).close();
            } catch (Throwable ignored) {
            }
        }
    }

    public static boolean isQOrHigher() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q;
    }

    public static boolean readBoolean(Parcel parcel) {
        return isQOrHigher() ? parcel.readBoolean() : parcel.readInt() != 0;
    }

    public static Integer readNullableInt(Parcel parcel) {
        return parcel.readInt() != 0 ? parcel.readInt() : null;
    }

    public static void writeNullableInt(Parcel dest, Integer value) {
        dest.writeInt(value != null ? 1 : 0);
        if (value != null) {
            dest.writeInt(value);
        }
    }

    public static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
