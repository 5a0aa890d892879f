/*
 * Reacts to state changes of a deep-link job on behalf of its activity. PROCESS does nothing. OK
 * starts the produced intents and finishes the activity. ERROR shows a web error dialog only when
 * the error is a DeepLinkWebError. Updates are dropped when the activity is dead, when its mResult
 * is null, or when the StatedData itself is null.
 */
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

public final class DeepLinkStateObserver implements Observer {
    public final DeepLinksActivity activity;

    public DeepLinkStateObserver(DeepLinksActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onChanged(Object value) {
        StatedData statedData = (StatedData) value;
        Objects.requireNonNull(activity);
        if (!UtilsCommon.isDead(activity)) {
            // A null StatedData or a null mResult leaves the activity exactly as it is, with no
            // dialog and no finish.
            if (activity.mResult != null && statedData != null) {
                StatedData.State state = statedData.state;
                if (state != StatedData.State.PROCESS) {
                    // ERROR reads the error. Only a DeepLinkWebError shows a dialog; any other
                    // error does nothing and does not finish.
                    if (state != StatedData.State.OK) {
                        if (state == StatedData.State.ERROR) {
                            Throwable t = statedData.error;
                            if (t instanceof DeepLinkWebError) {
                                // The cancel URL comes from the error's data and is handed to the
                                // dialog unchanged.
                                String cancelUrl = ((DeepLinkWebError) t).getData().cancelUrl;
                                WebErrorAlertDialog.Callback callback = activity.mWebErrorCallback;
                                // Liveness is checked again right before the dialog is built, so
                                // this path never adds a fragment to a dead activity.
                                if (!UtilsCommon.isDead(activity)) {
                                    WebErrorAlertDialog dialog = new WebErrorAlertDialog();
                                    Bundle bundle = new Bundle();
                                    // The URL travels in the dialog arguments under the key
                                    // endpoint_cancel_url, while the callback below is set
                                    // directly on the instance rather than through the Bundle.
                                    bundle.putString("endpoint_cancel_url", cancelUrl);
                                    dialog.setArguments(bundle);
                                    dialog.callback = callback;
                                    // The dialog is shown with WebErrorAlertDialog.TAG through the
                                    // activity's support fragment manager.
                                    Utils.showDialogFragment(activity.getSupportFragmentManager(), dialog, WebErrorAlertDialog.TAG);
                                }
                                return;
                            }
                            return;
                        }
                        return;
                    }
                    // OK carries an Intent array; the activity finishes after starting them.
                    DeepLinkJob.startActivities(activity, (Intent[]) statedData.data);
                    // finish() runs only after startActivities returns, so the new activities are
                    // started from a still-live activity.
                    activity.finish();
                }
            }
        }
    }
}
