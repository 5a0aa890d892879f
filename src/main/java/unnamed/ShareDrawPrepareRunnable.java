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

    public ShareDrawPrepareRunnable(ShareDrawTransitionActivity shareDrawTransitionActivity, Intent intent, AppShareItem appShareItem) {
        this.activity = shareDrawTransitionActivity;
        this.intent = intent;
        this.shareItem = appShareItem;
    }

    /**
     * The share file is created on the thread running this. Only the follow-up task, which
     * receives that file, is posted to the main looper.
     */
    @Override
    public final void run() {
        ShareDrawTransitionActivity shareDrawTransitionActivity = this.activity;
        Intent intent = this.intent;
        AppShareItem appShareItem = this.shareItem;
        Objects.requireNonNull(shareDrawTransitionActivity);
        new Handler(Looper.getMainLooper()).post(new ShareDrawTransitionTask(shareDrawTransitionActivity, intent, appShareItem, Share.createShareFile(shareDrawTransitionActivity)));
    }
}
