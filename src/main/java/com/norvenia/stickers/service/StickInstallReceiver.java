package com.norvenia.stickers.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.norvenia.stickers.activity.SticksCollection;

/**
 * Enabled while the sticker screen is open: an installed sticker pack app brings the screen back
 * with its package name in "installed_pkg".
 */
public class StickInstallReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Uri data = intent.getData();
        if (data == null) return;
        context.startActivity(new Intent(context, SticksCollection.class)
                .putExtra("installed_pkg", data.getSchemeSpecificPart())
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP));
    }
}
