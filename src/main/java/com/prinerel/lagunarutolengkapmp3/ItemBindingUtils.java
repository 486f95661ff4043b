package com.prinerel.lagunarutolengkapmp3;

import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.prinerel.lagunarutolengkapmp3.databinding.ItemBinding;

/**
 * Creates and fills the binding of one dashboard tile.
 */
public interface ItemBindingUtils {
    ItemBinding inflate(LayoutInflater inflater, ViewGroup parent);

    /**
     * Shows the title, and the tile image at imageAspectRatio ("width:height").
     */
    void bind(ItemBinding binding, String title, String imageAspectRatio);
}
