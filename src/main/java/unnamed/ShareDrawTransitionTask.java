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
    public final ShareDrawTransitionActivity activity;
    public final File file;
    public final Intent intent;
    public final AppShareItem shareItem;

    public ShareDrawTransitionTask(ShareDrawTransitionActivity shareDrawTransitionActivity, Intent intent, AppShareItem appShareItem, File file) {
        this.activity = shareDrawTransitionActivity;
        this.intent = intent;
        this.shareItem = appShareItem;
        this.file = file;
    }

    @Override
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
