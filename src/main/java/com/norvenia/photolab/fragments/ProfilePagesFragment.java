/*
 * Hosts a two-page ViewPager linked to a TabLayout. Each page gets its own copy of this fragment's
 * arguments, and page 1 also gets a UserEffectsFragment type derived from the feed type.
 * onFeedChanged and onTemplatesCountChanged store sizes in counts and make the adapter rebuild the
 * tab titles.
 */
package com.norvenia.photolab.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.informe.halloween.R;
import com.norvenia.stickers.utils.UtilsCommon;

/**
 * A profile's pages: the user's posts (FeedFragment) and the user's effects (UserEffectsFragment)
 * under tabs whose titles show the counts the pages report. Arguments as a FeedFragment's: feed
 * type ME or USER, UID.
 */
public class ProfilePagesFragment extends Fragment implements FeedFragment.FeedChangedListener,
        UserEffectsFragment.UserEffectsChangedListener {

    public static final String TAG = UtilsCommon.getTag(ProfilePagesFragment.class.getSimpleName());

    /**
     * Index 0 holds the posts count and index 1 the effects count. Both start at 0, so the titles
     * show zero until a count is set.
     */
    public final int[] counts = new int[2];
    public ViewPager pager;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_profile_pages, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        pager = view.findViewById(R.id.profile_pager);
        pager.setAdapter(new FragmentPagerAdapter(getChildFragmentManager()) {
            @Override
            public int getCount() {
                return 2;
            }

            @NonNull
            @Override
            public Fragment getItem(int position) {
                // Copying the arguments keeps page 1's change out of this fragment's arguments and
                // out of page 0's.
                Bundle args = new Bundle(requireArguments());
                Fragment page = position == 0 ? new FeedFragment() : new UserEffectsFragment();
                // Feed type USER maps to effects type USER. Any other feed type, ME included, maps
                // to ME.
                if (position == 1) {
                    (FeedFragment.FeedType.restoreState(args) == FeedFragment.FeedType.USER
                            ? UserEffectsFragment.Type.USER : UserEffectsFragment.Type.ME).saveState(args);
                }
                page.setArguments(args);
                return page;
            }

            @Override
            public CharSequence getPageTitle(int position) {
                // Example: with counts[1] = 3, page 1's title is profile_effects_count formatted
                // with 3.
                return getString(position == 0 ? R.string.profile_posts_count : R.string.profile_effects_count, counts[position]);
            }
        });
        ((TabLayout) view.findViewById(R.id.tabs)).setupWithViewPager(pager);
    }

    @Override
    public void onFeedChanged(FeedFragment.FeedType feedType, int size) {
        setCount(0, size);
    }

    @Override
    public void onTemplatesCountChanged(@NonNull UserEffectsFragment.Type type, int count) {
        setCount(1, count);
    }

    /** The page's tab title shows the count. */
    public void setCount(int page, int count) {
        counts[page] = count;
        // notifyDataSetChanged makes the tabs set up by setupWithViewPager re-read the titles.
        // Before the view exists only the array changes, and the first title read picks the value
        // up.
        if (pager != null && pager.getAdapter() != null) pager.getAdapter().notifyDataSetChanged();
    }
}
