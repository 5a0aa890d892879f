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
import androidx.fragment.app.FragmentActivity;

import com.norvenia.analytics.vmanalytics.EventParams;
import com.norvenia.analytics.vmanalytics.VMAnalyticManager;
import com.norvenia.photo.opeapi.retrofit.Mask;
import com.norvenia.photolab.activities.BaseActivity;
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
import com.norvenia.photolab.utils.analytics.AnalyticsUtils;
import com.norvenia.photolab.utils.analytics.AnalyticsWrapper;
import com.norvenia.stickers.utils.UtilsCommon;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;

public final class WebActionUriParser {
    public static final String TAG = UtilsCommon.getTag(WebActionUriParser.class.getSimpleName());

    public static boolean processString(String uri, ActionProcessor actionProcessor) {
        if (!isCallbackString(uri)) {
            return false;
        }
        Uri callbackUri = toCallbackUri(uri);
        String authority = callbackUri.getHost();
        if (TextUtils.isEmpty(authority)) {
            return false;
        }
        return actionProcessor.process(authority, callbackUri);
    }

    public static boolean isCallbackString(String url) {
        return isCallbackUri(Utils.parseUri(url));
    }

    /**
     * Same flow as processString, starting from an already parsed Uri.
     */
    public static boolean processUri(Uri uri, ActionProcessor actionProcessor) {
        if (!isCallbackUri(uri)) {
            return false;
        }
        uri.toString();
        Uri callbackUri = toCallbackUri(uri.toString());
        String authority = callbackUri.getHost();
        if (TextUtils.isEmpty(authority)) {
            return false;
        }
        return actionProcessor.process(authority, callbackUri);
    }

    public static boolean isCallbackUri(Uri uri) {
        // The scheme match ignores case, but the rewrite in toCallbackUri does not.
        return !UtilsCommon.isEmpty(uri) && "callback".equalsIgnoreCase(uri.getScheme());
    }

    public static Uri toCallbackUri(String uri) {
        return uri.contains("callback://") ? Uri.parse(uri) : Uri.parse(uri.replace("callback:", "callback://"));
    }

    /**
     * Order of the processors matters: the first one returning true wins, and null entries are
     * skipped.
     */
    public static class MultiActionProcessor implements ActionProcessor {
        public final ActionProcessor[] processors;

        public MultiActionProcessor(ActionProcessor... processors) {
            this.processors = processors;
        }

        @Override
        public boolean process(String authority, Uri uri) {
            for (ActionProcessor processor : processors) {
                if (processor != null && processor.process(authority, uri)) {
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * Implementations return true when they consumed the action and false to let another processor
     * try.
     */
    public interface ActionProcessor {
        boolean process(String authority, Uri uri);
    }

    public static class DollEventProcessor implements WebActionUriParser.ActionProcessor {
        public final ToolbarFragment fragment;
        public final String source;

        public DollEventProcessor(ToolbarFragment fragment, String source) {
            this.fragment = fragment;
            this.source = source;
        }

        /**
         * Handles host doll. It returns false when no doll styles exist for the key, so other
         * processors can still try. Otherwise it logs the upload tap and opens the photo chooser
         * targeting the doll screen for that key and source.
         */
        @Override
        public boolean process(String authority, Uri uri) {
            // The isDead check comes before requireContext, which throws when the fragment is
            // detached.
            if ("doll".equals(authority) && !UtilsCommon.isDead(fragment)) {
                final Intent intent;
                Context context = fragment.requireContext();
                String key = uri.getQueryParameter("key");
                if (UtilsCommon.isEmpty(Settings.getDollStyles(context, key))) {
                    Log.w(TAG, "DollStyles not found: " + key);
                    return false;
                }
                AnalyticsWrapper.getAnalyticManager(context).sendEvent("upload_photo_button_tapped",
                        EventParams.newBuilder().build(), false);
                intent = NewPhotoChooserActivity.createIntent(context,
                        DollActivity.createTarget(key, source));
                // CLEAR_TOP with SINGLE_TOP brings an existing chooser in the task forward instead
                // of stacking another one.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                ToolbarActivity.copyLaunchExtras(fragment.getActivity(), intent);
                fragment.startActivity(intent);
                return true;
            }
            return false;
        }
    }

    public static class CelebChallengeEventProcessor implements WebActionUriParser.ActionProcessor {
        public final ToolbarFragment fragment;

        public CelebChallengeEventProcessor(ToolbarFragment fragment, String source) {
            this.fragment = fragment;
        }

        @Override
        public boolean process(String authority, Uri uri) {
            // Handles host celebchallenge by relaunching the app's own launch intent after the
            // fragment prepares it.
            if ("celebchallenge".equals(authority) && !UtilsCommon.isDead(fragment)) {
                String tag = uri.getQueryParameter("tag");
                uri.getQueryParameter("query");
                if (TextUtils.isEmpty(tag)) {
                    Log.e(TAG, "Empty tag, uri: " + uri);
                    // Returns true so a malformed action is consumed here rather than passed on.
                    return true;
                }
                Context context = fragment.getContext();
                Intent intent = context.getPackageManager()
                        .getLaunchIntentForPackage(context.getPackageName());
                fragment.prepareIntent(intent);
                fragment.startActivity(intent);
                return true;
            }
            return false;
        }
    }

    public static class NativeAnalyticsEventProcessor implements WebActionUriParser.ActionProcessor {
        public final Context context;
        public final String pageName;

        public NativeAnalyticsEventProcessor(Context context, String pageName) {
            this.context = context;
            this.pageName = pageName;
        }

        /**
         * Turns host nativeAnalyticsEvent into one analytics event. The event query value goes
         * into e_value and value1 to value6 are forwarded as read, null when absent. A missing
         * event is logged and still consumed.
         */
        @Override
        public boolean process(String authority, Uri uri) {
            if (!"nativeAnalyticsEvent".equals(authority)) {
                return false;
            }
            String event = uri.getQueryParameter("event");
            if (TextUtils.isEmpty(event)) {
                Log.e(TAG, "Empty event, uri: " + uri);
                return true;
            }
            String value1 = uri.getQueryParameter("value1");
            String value2 = uri.getQueryParameter("value2");
            String value3 = uri.getQueryParameter("value3");
            String value4 = uri.getQueryParameter("value4");
            String value5 = uri.getQueryParameter("value5");
            String value6 = uri.getQueryParameter("value6");
            VMAnalyticManager manager = AnalyticsWrapper.getAnalyticManager(context);
            // pageName must be non-null. The event name is web_event_ followed by the normalized
            // lower-case page name.
            String eventName = "web_event_" + AnalyticsEvent.normalizeName(pageName.toLowerCase());
            EventParams.Builder builder = EventParams.newBuilder();
            builder.putString("e_value", event);
            builder.putString("value1", value1);
            builder.putString("value2", value2);
            builder.putString("value3", value3);
            builder.putString("value4", value4);
            builder.putString("value5", value5);
            builder.putString("value6", value6);
            manager.sendEvent(eventName, builder.build(), false);
            return true;
        }
    }

    /**
     * Maps hosts pro, buy_pro, restore and inapp onto the four abstract operations and claims them
     * whatever the operation returns; other hosts return false.
     */
    public static abstract class SubscriptionAndPurchaseActionProcessor implements ActionProcessor {
        @Override
        public boolean process(String authority, Uri uri) {
            // A switch on a null String throws, so authority must be non-null, which processString
            // and processUri ensure.
            switch (authority) {
                case "pro":
                    subscribe(uri.getQueryParameter("id"));
                    return true;
                case "buy_pro":
                    buyPro();
                    return true;
                case "restore":
                    restore(uri.getQueryParameter("id"));
                    return true;
                case "inapp":
                    String inappId = uri.getQueryParameter("id");
                    // An inapp action without id is consumed with only a log entry.
                    if(TextUtils.isEmpty(inappId)) {
                        Log.e(TAG, "Empty id");
                        return true;
                    }
                    purchaseInApp(inappId);
                    return true;
                default:
                    return false;
            }
        }

        public abstract boolean restore(String purchasePrefix);
        public abstract boolean buyPro();
        public abstract boolean purchaseInApp(String purchasePrefix);
        public abstract boolean subscribe(String purchasePrefix);
    }

    /**
     * Runs each purchase operation on the BaseActivity from resolveActivity and returns false when
     * there is none. purchaseInApp forwards the id from the page. restore and subscribe ignore it:
     * restore calls restorePurchases, and subscribe uses the configured SKUs.
     */
    public static abstract class ActivitySubscriptionAndPurchaseActionProcessor extends SubscriptionAndPurchaseActionProcessor {
        public final String subscriptionSku;
        public final String purchaseSku;

        public ActivitySubscriptionAndPurchaseActionProcessor(String subscriptionSku, String purchaseSku) {
            this.subscriptionSku = subscriptionSku;
            this.purchaseSku = purchaseSku;
        }

        public abstract BaseActivity resolveActivity();
        /**
         * Subscription SKU passed to purchases; a subclass can override it to supply another
         * value.
         */
        public String getSubscriptionSku() {
            return subscriptionSku;
        }

        @Override
        public boolean restore(String inAppSku) {
            BaseActivity activity = resolveActivity();
            if (activity == null) {
                return false;
            }
            activity.restorePurchases();
            return true;
        }

        @Override
        public boolean buyPro() {
            BaseActivity activity = resolveActivity();
            if (activity == null) {
                return false;
            }
            activity.buyPro(purchaseSku);
            return true;
        }

        @Override
        public boolean purchaseInApp(String inAppSku) {
            BaseActivity activity = resolveActivity();
            if (activity == null) {
                return false;
            }
            activity.purchaseInApp(inAppSku, getSubscriptionSku(), purchaseSku);
            return true;
        }

        @Override
        public boolean subscribe(String inAppSku) {
            BaseActivity activity = resolveActivity();
            if (activity == null) {
                return false;
            }
            activity.subscribe(getSubscriptionSku(), purchaseSku);
            return true;
        }
    }

    @SuppressWarnings("unused")
    public static class FragmentSubscriptionAndPurchaseActionProcessor extends ActivitySubscriptionAndPurchaseActionProcessor {
        public final Fragment fragment;

        public FragmentSubscriptionAndPurchaseActionProcessor(Fragment fragment, String subscriptionSku, String purchaseSku) {
            super(subscriptionSku, purchaseSku);
            this.fragment = fragment;
        }

        @Override
        public BaseActivity resolveActivity() {
            if (UtilsCommon.isDead(fragment)) {
                return null;
            }
            FragmentActivity activity = fragment.getActivity();
            return activity instanceof BaseActivity ? (BaseActivity) activity : null;
        }
    }

    public static class OpenUrlEventProcessor implements WebActionUriParser.ActionProcessor {
        public final Context context;
        public final ActionCallBack callback;

        public OpenUrlEventProcessor(Context context, ActionCallBack callback) {
            this.context = context;
            this.callback = callback;
        }

        /**
         * Handles host openblank. It decodes the url parameter, logs a web_tab_openblank event
         * with the decoded url or null, and opens the url in an external viewer. An empty or
         * undecodable url goes to callback.onFailure. Any failure while opening is swallowed, and
         * the action is consumed either way.
         */
        @Override
        public boolean process(String authority, Uri uri) {
            if (!"openblank".equals(authority)) {
                return false;
            }
            // The raw parameter is read and decoded exactly once. For example, url=a%3Fb%3D1
            // yields a?b=1. A nested query left unencoded, such as url=x?a=1&b=2, is cut at the
            // first & and gives x?a=1.
            String url = getEncodedQueryParameter(uri, "url");
            if (!TextUtils.isEmpty(url)) {
                try {
                    // URLDecoder also turns + into a space and throws on a malformed escape such
                    // as %zz, which leads to the failure callback.
                    url = URLDecoder.decode(url, "utf-8");
                } catch (Throwable ex) {
                    ex.printStackTrace();
                    AnalyticsUtils.logException(ex, null);
                    url = null;
                }
            } else {
                url = null;
            }
            EventParams.Builder builder = EventParams.newBuilder();
            builder.putString("url", url);
            AnalyticsWrapper.getAnalyticManager(context).sendEvent("web_tab_openblank", builder.build(), false);
            if (TextUtils.isEmpty(url)) {
                callback.onFailure(uri, null, "Invalid url", null);
                return true;
            }
            try {
                Uri urlUri = Uri.parse(url);
                Intent intent = new Intent(Intent.ACTION_VIEW, urlUri);
                // NEW_TASK is needed because context may not be an Activity.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                if ("play.google.com".equals(urlUri.getHost())) {
                    // Play Store links are pinned to the store app when it is installed.
                    Utils.setPackageIfInstalled(context, intent, "com.android.vending");
                }
                context.startActivity(intent);
            } catch (Throwable ex) {
                ex.printStackTrace();
            }
            return true;
        }
    }

    /**
     * Scans the still-encoded query and returns the value of the first pair named key. A bare key
     * without = gives an empty string, and a missing key or query gives null.
     */
    private static String getEncodedQueryParameter(Uri uri, String key) {
        String query = uri.getEncodedQuery();
        if (query == null) {
            return null;
        }
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            String name = eq == -1 ? pair : pair.substring(0, eq);
            if (key.equals(name)) {
                return eq == -1 ? "" : pair.substring(eq + 1);
            }
        }
        return null;
    }

    /**
     * Handles hosts continue and neuro_portraits by opening the portrait photo chooser at most
     * once, as tracked by isLaunched and markLaunched. Both of those throw in this class, so a
     * subclass must override them before either host can reach them.
     */
    public static class NeuroPortraitActionProcessor implements WebActionUriParser.ActionProcessor {

        public final String variant;
        public final Context context;

        public NeuroPortraitActionProcessor(Context contextUnwrapped, String variant) {
            this.context = contextUnwrapped;
            this.variant = variant;
        }

        @Override
        public boolean process(String authority, Uri uri) {
            // Returns false when the context is dead or the feature settings are invalid, leaving
            // the action to other processors.
            if(UtilsCommon.isDead(context) || !Settings.isValidNeuroPortrait(context)) return false;

            switch (authority) {
                case "continue":
                case "neuro_portraits": {
                    // Only continue passes the try-another flag derived from variant;
                    // neuro_portraits always passes false. Both return true even when no intent
                    // could be built.
                    if(authority.equals("continue")) {
                        launchPhotoChooser();
                    }
                    else if(!isLaunched()) {
                        Intent photoChooserIntent = NeuroPortraitHelper.builtPhotoChooserIntent(context, false);
                        if (photoChooserIntent != null) {
                            // Marking before startActivity means a repeated action does not open a
                            // second chooser.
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
            // The flag is true only when variant equals the try-another value.
            Intent photoChooseIntent = NeuroPortraitHelper.builtPhotoChooserIntent(context, "ai-drawing__try-another".equals(variant));
            if (photoChooseIntent != null) {
                markLaunched();
                prepareIntent(photoChooseIntent);
                context.startActivity(photoChooseIntent);
            }
        }

        /**
         * Hook for subclasses. Callers here ignore the returned intent, so changes must be made on
         * the passed instance.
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

    /**
     * Opens the mask editor with masks taken from indexed query parameters and passes the page's
     * call func(result), with the editor's result, to onMaskResult.
     */
    public static abstract class EditMaskEventProcessor implements WebActionUriParser.ActionProcessor {

        public final Fragment fragment;
        public final String eventName;
        /**
         * Overwritten by each editMask action and read when the editor result arrives, so a result
         * is reported to the most recent func.
         */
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
                    // Uses the fragment's context rather than the supplied one and logs the tap on
                    // every launch.
                    AnalyticsEvent.editMaskTapped(fragment.requireContext(), eventName);
                    Intent intent = new Intent(fragment.requireContext(), EditMaskActivityPortrait.class);
                    Bundle bundle = new Bundle();
                    bundle.putParcelableArrayList(EditableMask.EXTRA, input);
                    intent.putExtras(bundle);
                    return intent;
                }

                @Override
                public ArrayList<EditableMask> parseResult(int resultCode, Intent intent) {
                    // The result code is ignored. A finished editor with no intent, or with no
                    // mask list in it, yields null.
                    return intent == null ? null : intent.getParcelableArrayListExtra(EditableMask.EXTRA);
                }
            };
            // AndroidX requires this registration before the fragment is created, so the processor
            // has to be constructed early. A non-null result is formatted with the list's
            // toString; for example, func onMasks and a two-item list give onMasks([first,
            // second]). A null result passes null.
            launcher = fragment.registerForActivityResult(contract,
                    result -> onMaskResult(result == null ? null : this.callbackFunc + "(" + result + ")"));
        }

        public abstract void onMaskResult(String maskResult);

        public abstract void setCallbackFunc(String callbackFunc);

        @Override
        public boolean process(String authority, Uri uri) {
            if ("editMask".equals(authority) && !UtilsCommon.isDead(fragment)) {
                // The field is set even when the value is empty, and that case then returns false
                // without calling setCallbackFunc.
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
                    // Example: src[0]=a, mask[0]=m, src[2]=b, mask[2]=n gives index 0 mapped to
                    // {src a, mask m} and index 2 to {src b, mask n}. Names without brackets are
                    // skipped. The key is the text before the opening bracket, and a repeated name
                    // and index keeps the later value.
                    int open = name.indexOf("[");
                    if (open == -1) {
                        continue;
                    }
                    int close = name.indexOf("]");
                    if (close == -1) {
                        continue;
                    }
                    // An index equal to Integer.MIN_VALUE, the fallback passed here, is treated as
                    // unparsable and skipped.
                    int index = UtilsCommon.parseInt(name.substring(open + 1, close), Integer.MIN_VALUE);
                    if (index == Integer.MIN_VALUE) {
                        continue;
                    }
                    HashMap<String, String> params = paramsByIndex.get(index);
                    if (params == null) {
                        params = new HashMap<>();
                        paramsByIndex.put(index, params);
                    }
                    params.put(name.substring(0, open), pair.mValue);
                }
                // SparseArrayCompat keeps keys sorted ascending, so masks come out in index order
                // whatever the query order.
                for (int i = 0; i < paramsByIndex.size(); i++) {
                    int index = paramsByIndex.keyAt(i);
                    HashMap<String, String> params = paramsByIndex.get(index);
                    if (params == null) {
                        continue;
                    }
                    // image path of this entry
                    Uri src = Utils.parseUri(params.get("src"));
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
                    // Each Mask gets the parsed index, the type body and the mask text; entries
                    // lacking src or mask were already dropped.
                    editableMaskList.add(new EditableMask(new Mask(index, "body", mask), cropNRotateModel));
                }
                // Launches even when no valid entry remained, passing an empty list.
                launcher.launch(editableMaskList, null);
                return true;
            }
            return false;
        }
    }

    /**
     * Failure report used by OpenUrlEventProcessor, which passes null errMsg, the text Invalid url
     * and no throwable.
     */
    public interface ActionCallBack {
        void onFailure(Uri uri, String errMsg, String msg, Throwable t);
    }
}
