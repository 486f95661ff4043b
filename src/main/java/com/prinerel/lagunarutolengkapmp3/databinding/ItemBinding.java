/*
 * Holds typed references to the root, image and title of one dashboard tile, found by id once.
 * inflate builds it: the layout is inflated unattached and added to the parent only when asked.
 */
package com.prinerel.lagunarutolengkapmp3.databinding;

import android.databinding.ViewDataBinding;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.prinerel.lagunarutolengkapmp3.AspectRatioImageView;
import com.prinerel.lagunarutolengkapmp3.R;

/**
 * Binding of res/layout/item.xml, one dashboard tile.
 */
public class ItemBinding extends ViewDataBinding {
    public final LinearLayout itemRoot;
    public final AspectRatioImageView itemImage;
    public final TextView itemTitle;

    private ItemBinding(View root) {
        super(root);
        itemRoot = (LinearLayout) root.findViewById(R.id.item_root);
        itemImage = (AspectRatioImageView) root.findViewById(R.id.item_image);
        itemTitle = (TextView) root.findViewById(R.id.item_title);
    }

    public static ItemBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(R.layout.item, parent, false);
        // Adding the view by hand keeps root the tile itself, not the parent; parent must be
        // non-null when attachToParent is true.
        if (attachToParent) parent.addView(root);
        return new ItemBinding(root);
    }
}
