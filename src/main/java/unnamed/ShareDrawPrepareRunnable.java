/*
 * Builds the share file for the share-draw activity on whatever thread runs this Runnable, then
 * posts a ShareDrawTransitionTask with that file to the main thread.
 */
package unnamed;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.norvenia.photolab.draw.ShareDrawTransitionActivity;
import com.norvenia.photolab.models.AppShareItem;
import com.norvenia.photolab.services.Share;

import java.util.Objects;

public final class ShareDrawPrepareRunnable implements Runnable {
    public final ShareDrawTransitionActivity activity;
    public final Intent intent;
    public final AppShareItem shareItem;

    public ShareDrawPrepareRunnable(ShareDrawTransitionActivity activity, Intent intent, AppShareItem shareItem) {
        this.activity = activity;
        this.intent = intent;
        this.shareItem = shareItem;
    }

    @Override
    public final void run() {
        Objects.requireNonNull(activity);
        // createShareFile runs before posting, so the file work stays off the main thread if this
        // Runnable does; only the task that follows runs on the main looper.
        new Handler(Looper.getMainLooper()).post(new ShareDrawTransitionTask(activity, intent, shareItem, Share.createShareFile(activity)));
    }
}
