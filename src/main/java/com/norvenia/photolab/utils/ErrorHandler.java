package com.norvenia.photolab.utils;

import android.content.Context;
import android.util.Log;
import android.view.View;

import com.google.android.material.snackbar.Snackbar;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.informe.halloween.R;
import com.norvenia.stickers.utils.UtilsCommon;
import com.norvenia.stickers.utils.toast.ToastType;
import com.norvenia.stickers.utils.toast.ToastUtils;

import java.lang.ref.WeakReference;

import retrofit2.Response;

/** Shows request and processing errors to the user: a toast, or a snackbar with a retry action. */
public class ErrorHandler {
    public static final String TAG = UtilsCommon.getTag("ErrorHandler");

    private static WeakReference<Snackbar> shown;

    /** No connection when offline, else the error's own message. */
    public static String getErrorMessage(Context context, Throwable t, boolean withDetails) {
        if (!UtilsCommon.isOnline(context)) {
            return context.getString(R.string.no_connection);
        }
        String message = t == null ? null : t.getLocalizedMessage();
        if (UtilsCommon.isEmpty(message) || withDetails) {
            message = context.getString(R.string.error_unknown, t == null ? "" : String.valueOf(t));
        }
        return message;
    }

    /** The "message" (or "error") of a JSON error body, or null. */
    public static String getErrorMessage(Response<?> response) {
        try {
            String body = response.errorBody() == null ? null : response.errorBody().string();
            if (UtilsCommon.isEmpty(body)) return null;
            JsonObject json = JsonParser.parseString(body).getAsJsonObject();
            JsonElement e = json.has("message") ? json.get("message") : json.get("error");
            return e == null || e.isJsonNull() ? null : e.getAsString();
        } catch (Exception e) {
            return null;
        }
    }

    public static void handle(Context context, Throwable t) {
        Log.w(TAG, "handle", t);
        ToastUtils.makeToast(context, getErrorMessage(context, t, false), ToastType.ERROR).show();
    }

    /** Logs under the caller's tag and shows the message. */
    public static void handle(Context context, String tag, Throwable t) {
        Log.e(tag, "error", t);
        ToastUtils.makeToast(context, getErrorMessage(context, t, false), ToastType.ERROR).show();
    }

    public static void handle(Context context, Throwable t, View view) {
        handle(context, t, view, null, false);
    }

    /** A snackbar on the view; with a retry listener it has a retry action and, if asked, stays. */
    public static void handle(Context context, Throwable t, View view, View.OnClickListener retry, boolean indefinite) {
        Log.w(TAG, "handle", t);
        if (view == null) {
            handle(context, t);
            return;
        }
        clear();
        Snackbar snackbar = Snackbar.make(view, getErrorMessage(context, t, false),
                retry != null && indefinite ? Snackbar.LENGTH_INDEFINITE : Snackbar.LENGTH_LONG);
        if (retry != null) snackbar.setAction(R.string.retry, retry);
        snackbar.show();
        shown = new WeakReference<>(snackbar);
    }

    /** True for a successful response; otherwise shows its error and returns false. */
    public static boolean checkResponse(Context context, Response<?> response) {
        if (response.isSuccessful()) return true;
        String message = getErrorMessage(response);
        ToastUtils.makeToast(context, UtilsCommon.isEmpty(message) ? response.code() + " " + response.message() : message,
                ToastType.ERROR).show();
        return false;
    }

    /** Hides the snackbar shown last, if any. */
    public static void clear() {
        Snackbar snackbar = shown == null ? null : shown.get();
        if (snackbar != null) snackbar.dismiss();
        shown = null;
    }
}
