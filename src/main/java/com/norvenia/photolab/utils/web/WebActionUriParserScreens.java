package com.norvenia.photolab.utils.web;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.net.UrlQuerySanitizer;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContract;
import androidx.collection.SparseArrayCompat;
import androidx.fragment.app.Fragment;

import com.norvenia.analytics.vmanalytics.EventParams;
import com.norvenia.photo.opeapi.retrofit.Mask;
import com.norvenia.photolab.activities.NewPhotoChooserActivity;
import com.norvenia.photolab.activities.ToolbarActivity;
import com.norvenia.photolab.activities.portrait.EditMaskActivityPortrait;
import com.norvenia.photolab.doll.DollActivity;
import com.norvenia.photolab.fragments.ToolbarFragment;
import com.norvenia.photolab.models.CropNRotateModel;
import com.norvenia.photolab.models.EditableMask;
import com.norvenia.photolab.models.ImageUriPair;
import com.norvenia.photolab.models.config.Settings;
import com.norvenia.photolab.models.neuroport.NeuroPortraitHelper;
import com.norvenia.photolab.utils.Utils;
import com.norvenia.photolab.utils.analytics.AnalyticsEvent;
import com.norvenia.photolab.utils.analytics.AnalyticsWrapper;
import com.norvenia.stickers.utils.UtilsCommon;

import java.util.ArrayList;
import java.util.HashMap;

import static com.norvenia.photolab.utils.web.WebActionUriParser.TAG;

/**
 * The processors of WebActionUriParser that open the photo chooser (step 10) and the doll and
 * mask-editor screens (step 17); out of the build until those screens come in.
 */
public final class WebActionUriParserScreens {
    public static class DollEventProcessor implements WebActionUriParser.ActionProcessor {
        public final ToolbarFragment fragment;
        public final String source;

        public DollEventProcessor(ToolbarFragment fragment, String source) {
            this.fragment = fragment;
            this.source = source;
        }

        @Override
        public boolean process(String authority, Uri uri) {
            // A dead fragment gives false, so another processor in a chain may still take the URL.
            if ("doll".equals(authority) && !UtilsCommon.isDead(fragment)) {
                final Intent intent;
                Context context = fragment.requireContext();
                String key = uri.getQueryParameter("key");
                // An unknown style key leaves the URL unhandled instead of opening a chooser with
                // no styles.
                if (UtilsCommon.isEmpty(Settings.getDollStyles(context, key))) {
                    Log.w(TAG, "DollStyles not found: " + key);
                    return false;
                }
                AnalyticsWrapper.getAnalyticManager(context).sendEvent("upload_photo_button_tapped",
                        EventParams.newBuilder().build(), false);
                intent = NewPhotoChooserActivity.createIntent(context,
                        DollActivity.createTarget(key, source));
                // With these flags, an existing chooser instance in the task is reused rather than
                // stacked again.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                ToolbarActivity.copyLaunchExtras(fragment.getActivity(), intent);
                fragment.startActivity(intent);
                return true;
            }
            return false;
        }
    }

    /**
     * Opens the mask editor with masks taken from indexed query parameters and passes the editor's
     * result to onMaskResult.
     */
    public static abstract class EditMaskEventProcessor implements WebActionUriParser.ActionProcessor {

        public final Fragment fragment;
        public final String eventName;
        public String callbackFunc;
        public ActivityResultLauncher<ArrayList<EditableMask>> launcher;

        public EditMaskEventProcessor(Fragment fragment, String callbackFunc, String eventName) {
            this.fragment = fragment;
            this.eventName = eventName;
            this.callbackFunc = callbackFunc;

            ActivityResultContract<ArrayList<EditableMask>, ArrayList<EditableMask>> contract = new ActivityResultContract<ArrayList<EditableMask>, ArrayList<EditableMask>>() {
                // Builds the intent that opens the mask editor with the given masks
                @Override
                public Intent createIntent(Context var1, ArrayList<EditableMask> input) {
                    AnalyticsEvent.editMaskTapped(fragment.requireContext(), eventName);
                    Intent intent = new Intent(fragment.requireContext(), EditMaskActivityPortrait.class);
                    Bundle bundle = new Bundle();
                    bundle.putParcelableArrayList(EditableMask.EXTRA, input);
                    intent.putExtras(bundle);
                    return intent;
                }

                @Override
                public ArrayList<EditableMask> parseResult(int resultCode, Intent intent) {
                    return intent == null ? null : intent.getParcelableArrayListExtra(EditableMask.EXTRA);
                }
            };
            // AndroidX requires result registration early in the fragment's lifecycle. This
            // processor must be built then, not when a URL arrives.
            launcher = fragment.registerForActivityResult(contract,
                    result -> onMaskResult(result == null ? null : result.toString()));
        }

        public abstract void onMaskResult(String maskResult);

        public abstract void setCallbackFunc(String callbackFunc);

        @Override
        public boolean process(String authority, Uri uri) {
            if ("editMask".equals(authority) && !UtilsCommon.isDead(fragment)) {
                // Stored in the field before it is checked. A missing func returns false, and no
                // editor opens.
                callbackFunc = uri.getQueryParameter("func");
                if (TextUtils.isEmpty(callbackFunc)) {
                    Log.w(TAG, "missing callback func");
                    return false;
                }
                setCallbackFunc(callbackFunc);
                ArrayList<EditableMask> editableMaskList = new ArrayList<>();
                // group indexed query parameters such as src[0] and mask[0] by their index
                SparseArrayCompat<HashMap<String, String>> paramsByIndex = new SparseArrayCompat<>();
                for (UrlQuerySanitizer.ParameterValuePair pair : new UrlQuerySanitizer(uri.toString())
                        .getParameterList()) {
                    String name = pair.mParameter;
                    if (TextUtils.isEmpty(name)) {
                        continue;
                    }
                    // "src[2]" gives the key "src" and index 2. Names without both brackets, or
                    // with a non-integer index, are skipped.
                    int open = name.indexOf("[");
                    if (open == -1) {
                        continue;
                    }
                    int close = name.indexOf("]");
                    if (close == -1) {
                        continue;
                    }
                    // MIN_VALUE marks a parse failure, so a literal index of -2147483648 is
                    // skipped too.
                    int index = UtilsCommon.parseInt(name.substring(open + 1, close), Integer.MIN_VALUE);
                    if (index == Integer.MIN_VALUE) {
                        continue;
                    }
                    HashMap<String, String> params = paramsByIndex.get(index);
                    if (params == null) {
                        params = new HashMap<>();
                        paramsByIndex.put(index, params);
                    }
                    // If a name repeats at the same index, the later value replaces the earlier
                    // one.
                    params.put(name.substring(0, open), pair.mValue);
                }
                for (int i = 0; i < paramsByIndex.size(); i++) {
                    int index = paramsByIndex.keyAt(i);
                    HashMap<String, String> params = paramsByIndex.get(index);
                    if (params == null) {
                        continue;
                    }
                    // image path of this entry
                    Uri src = Utils.parseUri(params.get("src"));
                    // An entry needs both a src and a mask. An index missing either is dropped.
                    if (UtilsCommon.isEmpty(src)) {
                        continue;
                    }
                    // mask of this entry
                    String mask = params.get("mask");
                    if (TextUtils.isEmpty(mask)) {
                        continue;
                    }
                    CropNRotateModel cropNRotateModel;
                    cropNRotateModel = new CropNRotateModel(new ImageUriPair(src, null,
                            src
                    , null));
                    // Each mask keeps its query index, so gaps such as 0 and 5 stay as they are.
                    editableMaskList.add(new EditableMask(new Mask(index, "body", mask), cropNRotateModel));
                }
                // Launched even when no entry survived, so the editor may open with an empty list.
                launcher.launch(editableMaskList, null);
                return true;
            }
            return false;
        }
    }

    public static class NeuroPortraitActionProcessor implements WebActionUriParser.ActionProcessor {

        public final String variant;
        public final Context context;

        public NeuroPortraitActionProcessor(Context contextUnwrapped, String variant) {
            this.context = contextUnwrapped;
            this.variant = variant;
        }

        @Override
        public boolean process(String authority, Uri uri) {
            // A destroyed context or an invalid neuro-portrait setup leaves every action
            // unhandled.
            if(UtilsCommon.isDead(context) || !Settings.isValidNeuroPortrait(context)) return false;

            switch (authority) {
                case "continue":
                case "neuro_portraits": {
                    // "continue" passes the variant flag to the chooser, while "neuro_portraits"
                    // always passes false. Both return true even when no intent could be built.
                    if(authority.equals("continue")) {
                        launchPhotoChooser();
                    }
                    else if(!isLaunched()) {
                        Intent photoChooserIntent = NeuroPortraitHelper.builtPhotoChooserIntent(context, false);
                        if (photoChooserIntent != null) {
                            // Marked before starting, so a repeated callback cannot open a second
                            // chooser.
                            markLaunched();
                            prepareIntent(photoChooserIntent);
                            context.startActivity(photoChooserIntent);
                        }
                    }
                    return true;
                }
            }
            return false;
        }

        public void launchPhotoChooser() {
            if (isLaunched()) {
                return;
            }
            Intent photoChooseIntent = NeuroPortraitHelper.builtPhotoChooserIntent(context, "ai-drawing__try-another".equals(variant));
            if (photoChooseIntent != null) {
                markLaunched();
                prepareIntent(photoChooseIntent);
                context.startActivity(photoChooseIntent);
            }
        }

        /**
         * Hook for subclasses to adjust the intent before it starts. Callers ignore the return
         * value.
         */
        public Intent prepareIntent(Intent intent) {
            return intent;
        }

        public boolean isLaunched() {
            throw new NullPointerException();
        }

        public void markLaunched() {
            throw new NullPointerException();
        }
    }
}
