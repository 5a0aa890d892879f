/*
 * Holds the arguments of a share so it can run later. When run, it passes the stored intent, share
 * item and file to the activity's startShare, but only while the activity is alive.
 */
package unnamed;

import android.content.Intent;

import com.norvenia.photolab.draw.ShareDrawTransitionActivity;
import com.norvenia.photolab.models.AppShareItem;
import com.norvenia.stickers.utils.UtilsCommon;

import java.io.File;
import java.util.Objects;

public final class ShareDrawTransitionTask implements Runnable {
    public final ShareDrawTransitionActivity activity;
    /**
     * The file is passed on unchanged; this task neither reads nor deletes it.
     */
    public final File file;
    public final Intent intent;
    public final AppShareItem shareItem;

    public ShareDrawTransitionTask(ShareDrawTransitionActivity activity, Intent intent, AppShareItem shareItem, File file) {
        this.activity = activity;
        this.intent = intent;
        this.shareItem = shareItem;
        this.file = file;
    }

    @Override
    public final void run() {
        Objects.requireNonNull(activity);
        // A dead activity drops the share silently, and this task does not retry it.
        if (!UtilsCommon.isDead(activity)) {
            activity.startShare(intent, shareItem, file);
        }
    }
}
