package unnamed;

import com.norvenia.photolab.activities.WebShareActivity;
import com.norvenia.stickers.utils.UtilsCommon;

/** The web share screen's auto-save, a second after it opens. */
public final class WebShareAutoSaveRunnable implements Runnable {
    public final WebShareActivity activity;

    public WebShareAutoSaveRunnable(WebShareActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        if (!UtilsCommon.isDead(activity)) activity.shareProcessor.save();
    }
}
