package unnamed;

import android.content.Intent;
import android.os.Bundle;

import androidx.lifecycle.Observer;

import com.norvenia.photolab.activities.deeplink.DeepLinkJob;
import com.norvenia.photolab.activities.deeplink.DeepLinkWebError;
import com.norvenia.photolab.activities.deeplink.DeepLinksActivity;
import com.norvenia.photolab.fragments.WebErrorAlertDialog;
import com.norvenia.photolab.livedata.StatedData;
import com.norvenia.photolab.utils.Utils;
import com.norvenia.stickers.utils.UtilsCommon;

import java.util.Objects;

/**
 * Routes the deep link job's state: starts resolved intents, shows a web error dialog, or waits.
 */
public final class DeepLinkStateObserver implements Observer {
    public final DeepLinksActivity activity;

    public DeepLinkStateObserver(DeepLinksActivity deepLinksActivity) {
        this.activity = deepLinksActivity;
    }

    @Override
    public final void onChanged(Object obj) {
        DeepLinksActivity deepLinksActivity = this.activity;
        StatedData statedData = (StatedData) obj;
        Objects.requireNonNull(deepLinksActivity);
        if (!UtilsCommon.isDead(deepLinksActivity)) {
            // Updates are ignored while mResult is null or the value is null. PROCESS is skipped,
            // so the activity stays open.
            if (deepLinksActivity.mResult != null && statedData != null) {
                StatedData.State state = statedData.state;
                if (state != StatedData.State.PROCESS) {
                    int ordinal = state.ordinal();
                    // Ordinal 2 reads the error. Only a DeepLinkWebError shows a dialog; any other
                    // error does nothing and does not finish.
                    if (state != StatedData.State.OK) {
                        if (ordinal == 2) {
                            Throwable t = statedData.error;
                            if (t instanceof DeepLinkWebError) {
                                String cancelUrl = ((DeepLinkWebError) t).getData().cancelUrl;
                                WebErrorAlertDialog.Callback callback = deepLinksActivity.mWebErrorCallback;
                                // Liveness is checked again right before the dialog is built.
                                if (!UtilsCommon.isDead(deepLinksActivity)) {
                                    WebErrorAlertDialog dialog = new WebErrorAlertDialog();
                                    Bundle bundle = new Bundle();
                                    bundle.putString("endpoint_cancel_url", cancelUrl);
                                    dialog.setArguments(bundle);
                                    dialog.callback = callback;
                                    Utils.showDialogFragment(deepLinksActivity.getSupportFragmentManager(), dialog, WebErrorAlertDialog.TAG);
                                }
                                return;
                            }
                            return;
                        }
                        return;
                    }
                    // OK carries an Intent array; the activity finishes after starting them.
                    DeepLinkJob.startActivities(deepLinksActivity, (Intent[]) statedData.data);
                    deepLinksActivity.finish();
                }
            }
        }
    }
}
