/*
 * Asks the user to confirm unfollowing someone, showing the person's name and circular profile
 * picture in a Material alert dialog. show packs the name and picture into arguments, stores the
 * caller's listener and adds the fragment through a transaction. onCreateDialog then builds the
 * dialog from those arguments. Only the unfollow button routes through this fragment's onClick to
 * the listener, since the cancel button has no handler. The dialog is dismissed whenever the
 * fragment pauses.
 */
package com.norvenia.photolab.fragments;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewOutlineProvider;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.FragmentTransaction;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.informe.halloween.R;
import com.norvenia.photolab.client.CompositionAPI;
import com.norvenia.photolab.utils.Utils;
import com.norvenia.photolab.utils.glide.CircleTransform;
import com.norvenia.photolab.utils.glide.GlideUtils;
import com.norvenia.stickers.utils.UtilsCommon;

import unnamed.StringHelper;

public class UnFollowDialogFragment extends BaseDialogFragment implements DialogInterface.OnClickListener {

    public static final String TAG = UtilsCommon.getTag(UnFollowDialogFragment.class.getSimpleName());

    /**
     * Kept only as an instance field, not in the arguments, so it is not restored when the system
     * recreates the fragment; onClick then does nothing.
     */
    public DialogInterface.OnClickListener listener;

    /**
     * @param context activity to show the dialog in
     * @param user unfollow user
     * @param listener callback
     * @return true if dialog showed
     */
    public static boolean show(final FragmentActivity context,
                               final CompositionAPI.User user, DialogInterface.OnClickListener listener) {
        final UnFollowDialogFragment dialog = new UnFollowDialogFragment();
        final Bundle args = new Bundle();
        args.putString("username", user.getLongPrintName());
        args.putString("userpic", user.profilePicture);
        // Arguments are attached only when the long name is non-null, and the picture is dropped
        // with them. Without arguments, onCreateDialog returns a dialog with only its buttons.
        if (user.getLongPrintName() != null) dialog.setArguments(args);
        dialog.listener = listener;
        FragmentManager fragmentManager = context.getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.add(dialog, TAG);
        transaction.commit();
        // Returns true in every case; the transaction commits asynchronously, so the dialog
        // appears later.
        return true;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // The unfollow button is the only button here that passes this fragment as its click
        // handler, so which normally carries the positive-button id.
        if (listener != null) {
            listener.onClick(dialog, which);
        }
    }

    @Override
    @SuppressLint("InflateParams")
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Context context = getContext();
        final MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(context,
                R.style.Theme_Photo_Styled_Dialog)
                .setOnKeyListener(new OnAnalyticsBackKeyListener(this))
                .setPositiveButton(R.string.profile_unfollow_button, this)
                .setNegativeButton(R.string.cancel, null);

        final LayoutInflater inflater = LayoutInflater.from(context);
        final View root = inflater.inflate(R.layout.fragment_dialog_unfollow, null, false);

        Bundle args = getArguments();
        // Without arguments the dialog keeps only the buttons set above, and the inflated view is
        // never attached.
        if (args == null) {
            return builder.create();
        }

        String username = args.getString("username");
        String userpic = args.getString("userpic");

        TextView title = root.findViewById(android.R.id.text1);
        // The name is passed to StringHelper.concatThreeStrings between "<b>" and "</b>", and the
        // resulting markup is rendered with Utils.fromHtml inside the profile_unfollow_ask text.
        title.setText(Utils.fromHtml(context.getString(R.string.profile_unfollow_ask, StringHelper.concatThreeStrings("<b>", username, "</b>"))));

        ImageView proileimage = root.findViewById(R.id.profile_picture);
        // The picture is centre-cropped and then made circular, with userpic_default shown until
        // it loads. DiskCacheStrategy.ALL caches both the source data and the transformed result
        // on disk.
        Glide.with(this)
                .asBitmap()
                .load(Utils.parseUri(userpic))
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .transform(new CenterCrop(), new CircleTransform())
                .placeholder(R.drawable.userpic_default)
                .into(proileimage);

        builder.setView(root);
        proileimage.setOutlineProvider((ViewOutlineProvider) GlideUtils.OvalOutlineOnLoadSetter.INSTANCE);

        return builder.create();
    }

    @Override
    public void onPause() {
        // dismissAllowingStateLoss is used because a plain dismiss can throw once the fragment's
        // state has been saved; this also closes the dialog every time the screen is left.
        dismissAllowingStateLoss();
        super.onPause();
    }
}
