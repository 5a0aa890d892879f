/*
 * Hosts one FeedFragment at a time in feed_container under a row of tabs, and keeps the selected
 * tab, the shown feed and mPage in step. Tab taps go through the listener to setPage, which
 * records the page, selects the matching tab and swaps the child feed. A reselect of the page
 * already shown is passed on to that feed's onPageSelected. The static selectedFeedType carries
 * the user's last choice to later instances, and onFeedLoaded hides the progress and the error
 * text once the feed reports content.
 */
package com.norvenia.photolab.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.google.android.material.tabs.TabLayout;
import com.informe.halloween.R;
import com.norvenia.photolab.fragments.FeedFragment.FeedType;
import com.norvenia.stickers.utils.UtilsCommon;

import unnamed.PageArgs;

/**
 * The community feed: pages best, recent and trending as tabs, one FeedFragment for the current
 * page. The first page is the one the server picks (SERVER) unless one was selected before.
 */
public class CompositionFragment extends ToolbarFragment {

    public static final String TAG = UtilsCommon.getTag(CompositionFragment.class.getSimpleName());
    public static final FeedType DEFAULT_FEED_TYPE = FeedType.BEST;
    public static final FeedType[] PAGES = {FeedType.BEST, FeedType.RECENT, FeedType.TRENDING};
    /**
     * Static, so a page picked here is reused by every later instance in the same process; it is
     * null until the user taps a tab.
     */
    public static FeedType selectedFeedType;

    public FeedType mPage;
    public boolean contentLoaded;
    public TabLayout tabs;
    public View progress;
    public View errorView;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_composition, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        tabs = view.findViewById(R.id.tabs);
        progress = view.findViewById(android.R.id.progress);
        errorView = view.findViewById(R.id.error_text);
        for (FeedType page : PAGES) tabs.addTab(tabs.newTab().setText(page.toString()).setTag(page));
        // Runs before the listener is attached, so its tab selection does not come back through
        // onTabSelected. SERVER has no tab in PAGES, so on a first visit no tab matches and mPage
        // is SERVER.
        setPage(selectedFeedType != null ? selectedFeedType : FeedType.SERVER);
        tabs.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                if (tab.getTag() != mPage) {
                    selectedFeedType = (FeedType) tab.getTag();
                    setPage(selectedFeedType);
                }
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
                // Happens when the selected tab does not match mPage, e.g. while SERVER is shown;
                // tapping that tab then switches to its page instead of refreshing the current
                // feed.
                if (tab.getTag() != mPage) {
                    onTabSelected(tab);
                    return;
                }
                Fragment feed = getChildFragmentManager().findFragmentById(R.id.feed_container);
                if (feed instanceof FeedFragment) ((FeedFragment) feed).onPageSelected();
            }
        });
    }

    public FeedType getCurrentPage() {
        return mPage;
    }

    /** Shows the page: its tab is selected, and its feed replaces another page's. */
    public void setPage(FeedType page) {
        // Set before the tabs are touched, because tab.select() below fires onTabSelected, whose
        // check against mPage then sees the new page and does not call setPage again.
        mPage = page;
        for (int i = 0; i < tabs.getTabCount(); i++) {
            TabLayout.Tab tab = tabs.getTabAt(i);
            if (tab.getTag() == page && !tab.isSelected()) tab.select();
        }
        Fragment current = getChildFragmentManager().findFragmentById(R.id.feed_container);
        // When the same page is already shown, the existing feed and its state stay.
        if (current instanceof FeedFragment && ((FeedFragment) current).feedType == page) return;
        FeedFragment feed = FeedFragment.newInstance(page, null);
        feed.requireArguments().putBoolean(PageArgs.SELECTED, true);
        // commitNow makes the new feed findable by findFragmentById as soon as this returns, which
        // onTabReselected relies on.
        getChildFragmentManager().beginTransaction().replace(R.id.feed_container, feed).commitNow();
    }

    public void setToolbarShown(boolean shown) {
        View toolbar = requireActivity().findViewById(R.id.toolbar);
        if (toolbar != null) toolbar.setVisibility(shown ? View.VISIBLE : View.GONE);
    }

    public void setTabsShown(boolean shown) {
        tabs.setVisibility(shown ? View.VISIBLE : View.GONE);
    }

    /** The first result or failure has come: the page's progress goes. */
    public void updateProgress() {
        progress.setVisibility(View.GONE);
    }

    public void updateErrorState() {
        errorView.setVisibility(contentLoaded ? View.GONE : View.VISIBLE);
    }

    public void onFeedLoaded() {
        // Set first, because updateErrorState hides the error text only when this is true.
        contentLoaded = true;
        updateProgress();
        updateErrorState();
    }
}
