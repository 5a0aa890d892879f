package com.norvenia.photolab.fragments;

import androidx.fragment.app.Fragment;

/** The main screen's tabs; each page is told when it is selected and asked to reload or scroll. */
public class MainTabsFragment extends Fragment {

    public interface OnPageSelectedListener {
        default void onPageSelected() {
        }

        default void onPageUnselected() {
        }

        default void onShown() {
        }

        default void onUnselected() {
        }

        default void scrollToTop() {
        }

        default void refreshAdapter() {
        }

        default void reloadContent() {
        }
    }
}
