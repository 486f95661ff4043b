/*
 * Holds a tile's data binding next to its root view; the adapter casts the binding to ItemBinding
 * before filling it.
 */
package com.prinerel.lagunarutolengkapmp3;

import android.databinding.ViewDataBinding;
import android.support.v7.widget.RecyclerView;

/**
 * One dashboard tile and its binding.
 */
public class ItemViewHolder extends RecyclerView.ViewHolder {
    public final ViewDataBinding binding;

    public ItemViewHolder(ViewDataBinding binding) {
        super(binding.getRoot());
        this.binding = binding;
    }
}
