package unnamed;

import android.content.Intent;

import com.norvenia.photolab.draw.ShareDrawTransitionActivity;
import com.norvenia.photolab.models.AppShareItem;
import com.norvenia.stickers.utils.UtilsCommon;

import java.io.File;
import java.util.Objects;

/**
 * Starts a share for a drawn transition file.
 */
public final class ShareDrawTransitionTask implements Runnable {
    public final /* synthetic */ ShareDrawTransitionActivity activity;
    public final /* synthetic */ File file;
    public final /* synthetic */ Intent intent;
    public final /* synthetic */ AppShareItem shareItem;

    public /* synthetic */ ShareDrawTransitionTask(ShareDrawTransitionActivity shareDrawTransitionActivity, Intent intent, AppShareItem appShareItem, File file) {
        this.activity = shareDrawTransitionActivity;
        this.intent = intent;
        this.shareItem = appShareItem;
        this.file = file;
    }

    @Override // java.lang.Runnable
    public final void run() {
        ShareDrawTransitionActivity activity = this.activity;
        Intent intent = this.intent;
        AppShareItem appShareItem = this.shareItem;
        File file = this.file;
        Objects.requireNonNull(activity);
        // The activity may have finished or been destroyed before this runs; the share is then
        // dropped with no callback or error.
        if (!UtilsCommon.isDead(activity)) {
            activity.startShare(intent, appShareItem, file);
        }
    }
}
