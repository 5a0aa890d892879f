/*
 * Receives the result of a check on whether a banner is active and starts the banner screen for it
 * only when the banner is active and the activity is still alive, building the intent with the
 * context given at construction.
 */
package unnamed;

import android.content.Context;

import com.norvenia.photolab.activities.BaseActivity;
import com.norvenia.photolab.activities.WebBannerActivity;
import com.norvenia.photolab.models.Banner;
import com.norvenia.photolab.utils.KtUtils;

/**
 * Opens the post-download go-pro banner once its placement is known to be active
 * (ShareActivityHelper's Banner.isActiveToShow check).
 */
public final class BannerShowCallback implements KtUtils.OnPostExecute<Boolean> {
    public final BaseActivity activity;
    public final Context context;
    public final Banner banner;

    public BannerShowCallback(BaseActivity activity, Context context, Banner banner) {
        this.activity = activity;
        this.context = context;
        this.banner = banner;
    }

    @Override
    public void onPostExecute(Boolean active) {
        // The result is unboxed for the test, so it must not be null.
        if (active && !activity.isFinishingOrDestroyed()) {
            activity.startActivity(WebBannerActivity.createIntent(context, banner, false));
        }
    }
}
