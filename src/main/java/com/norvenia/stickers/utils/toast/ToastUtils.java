package com.norvenia.stickers.utils.toast;

import android.content.Context;
import android.widget.Toast;

public class ToastUtils {
    public static Toast makeToast(Context context, CharSequence text, ToastType type) {
        return Toast.makeText(context, text, type.isShort ? Toast.LENGTH_SHORT : Toast.LENGTH_LONG);
    }
}
