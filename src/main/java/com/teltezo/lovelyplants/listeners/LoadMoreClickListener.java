package com.teltezo.lovelyplants.listeners;

/**
 * Told when a list's load-more footer is tapped.
 */
public interface LoadMoreClickListener {
    void onLoadMoreClick();
}
