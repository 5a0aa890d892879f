package com.norvenia.stickers.adapters;

/**
 * A view holder that drops what it holds (listeners, requests) when its view is recycled.
 * GroupAdapter.onViewRecycled calls it.
 */
public interface RecycledView {
    void onRecycled();
}
