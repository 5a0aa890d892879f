package com.norvenia.stickers.utils.toast;

import android.content.Context;
import android.widget.TextView;
import android.widget.Toast;

public class ToastUtils {
    /** A toast of the text in a plain view of its own, which callers may post on. */
    public static Toast makeToast(Context context, CharSequence text, ToastType type) {
        Toast toast = Toast.makeText(context, text, type.isShort ? Toast.LENGTH_SHORT : Toast.LENGTH_LONG);
        TextView view = new TextView(context);
        view.setText(text);
        toast.setView(view);
        return toast;
    }
}
