/*
 * Starts a deep link's chain of activity intents, either directly or by posting the array to
 * LiveData for an observer. startActivities flags the first intent to open a fresh task, hands the
 * last intent to DeepLinksActivity as the target, and launches the whole stack through
 * ContextCompat.
 */
package com.norvenia.photolab.activities.deeplink;

import android.content.Context;
import android.content.Intent;

import androidx.core.content.ContextCompat;
import androidx.lifecycle.MutableLiveData;

import com.norvenia.photolab.livedata.StatedData;
import com.norvenia.stickers.utils.UtilsCommon;

import java.util.ArrayList;

public class DeepLinkJob {
    public static final String TAG;

    static {
        TAG = UtilsCommon.getTag(DeepLinkJob.class.getSimpleName());
    }

    /**
     * With postToLiveData set, the intents are only wrapped in an OK StatedData and posted;
     * postValue may be called from any thread, and no activity is started here.
     */
    public static void launch(Context context, Intent[] intentArr, boolean postToLiveData, MutableLiveData<StatedData<Intent[]>> mutableLiveData) {
        if (postToLiveData) {
            mutableLiveData.postValue(new StatedData<>(StatedData.State.OK, intentArr, null, null, null));
            return;
        }
        startActivities(context, intentArr);
    }

    public static void startActivities(Context context, Intent[] intentArr) {
        intentArr[0].setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        DeepLinksActivity.setTargetIntent(intentArr[intentArr.length - 1]);
        ArrayList<Intent> intents = new ArrayList<>();
        for (Intent intent : intentArr) {
            intents.add(intent);
        }
        if (intents.isEmpty()) {
            throw new IllegalStateException("No intents added to TaskStackBuilder; cannot startActivities");
        }
        Intent[] intentArr2 = intents.toArray(new Intent[0]);
        // The copy keeps the NEW_TASK and CLEAR_TOP flags set above and adds CLEAR_TASK and
        // TASK_ON_HOME, so any existing task is cleared; the last intent in the array becomes the
        // visible top activity.
        intentArr2[0] = new Intent(intentArr2[0]).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_TASK_ON_HOME);
        ContextCompat.startActivities(context, intentArr2, null);
    }
}
