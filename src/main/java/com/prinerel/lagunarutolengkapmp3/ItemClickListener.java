package com.prinerel.lagunarutolengkapmp3;

import android.view.View;

/**
 * Told when a dashboard tile is tapped.
 */
public interface ItemClickListener {
    void onItemClick(View view, ItemViewHolder holder);
}
