package com.prinerel.lagunarutolengkapmp3;

import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.bumptech.glide.Glide;
import com.prinerel.lagunarutolengkapmp3.databinding.ItemBinding;

/**
 * Fills a tile: its title, and the placeholder image cropped by Glide to the aspect ratio.
 */
public class ItemBindingHelper implements ItemBindingUtils {
    /** Width in pixels of the decoded image; the view scales it to the tile's width. */
    private static final int IMAGE_WIDTH = 320;

    @Override
    public ItemBinding inflate(LayoutInflater inflater, ViewGroup parent) {
        return ItemBinding.inflate(inflater, parent, false);
    }

    @Override
    public void bind(ItemBinding binding, String title, String imageAspectRatio) {
        binding.itemTitle.setText(title);

        String[] ratio = imageAspectRatio.split(":");
        int height = IMAGE_WIDTH * Integer.parseInt(ratio[1]) / Integer.parseInt(ratio[0]);
        Glide.with(binding.itemImage.getContext())
                .load(R.drawable.dashboard_tile_placeholder)
                .centerCrop()
                .override(IMAGE_WIDTH, height)
                .into(binding.itemImage);
    }
}
