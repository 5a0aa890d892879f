/*
 * Hosts the sign-in fragment, which gets all of the launch extras as its arguments. createIntent
 * packs the reason, the composition id and two flags into those extras.
 */
package com.norvenia.photolab.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.informe.halloween.R;
import com.norvenia.photolab.fragments.CompositionLoginFragment;

/**
 * The sign-in screen. It answers RESULT_OK with its launch extras (From.EXTRA, the doc id,
 * from_menu) once signed in, so the caller replays the action that needed it.
 */
public class CompositionLoginActivity extends ToolbarActivity {

    /** What the sign-in was asked for; parcelled as the ordinal. */
    public enum From implements Parcelable {
        /**
         * The position of each constant is its parcelled form. Reordering or inserting a constant
         * changes what an earlier parcel decodes to.
         */
        Like, Bookmark, Create, Migrate;

        public static final String EXTRA = "login_from";

        public static final Creator<From> CREATOR = new Creator<From>() {
            @Override
            public From createFromParcel(Parcel source) {
                // The stored ordinal indexes values(); for example, 1 reads back as Bookmark. Any
                // int outside 0 to 3 throws ArrayIndexOutOfBoundsException.
                return From.values()[source.readInt()];
            }

            @Override
            public From[] newArray(int size) {
                return new From[size];
            }
        };

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeInt(ordinal());
        }
    }

    /**
     * Same as the five-argument form, with migrate_ig false.
     */
    public static Intent createIntent(Activity activity, From from, long compositionId, boolean fromMenu) {
        return createIntent(activity, from, compositionId, fromMenu, false);
    }

    public static Intent createIntent(Activity activity, From from, long compositionId, boolean fromMenu, boolean migrateIg) {
        // The cast picks the Parcelable overload of putExtra over the Serializable one, which an
        // enum also matches. The value is then written through writeToParcel.
        return new Intent(activity, CompositionLoginActivity.class)
                .putExtra(From.EXTRA, (Parcelable) from)
                .putExtra("composition_id", compositionId)
                .putExtra("from_menu", fromMenu)
                .putExtra("migrate_ig", migrateIg);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // After a configuration change the fragment manager brings the fragment back with its
        // saved arguments, so it is only created here the first time.
        if (savedInstanceState == null) {
            CompositionLoginFragment fragment = new CompositionLoginFragment();
            // Passing the whole extras bundle gives the fragment the reason, the composition id,
            // from_menu and migrate_ig without copying them one by one.
            fragment.setArguments(getIntent().getExtras());
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.content_frame, fragment, CompositionLoginFragment.TAG).commit();
        }
    }
}
