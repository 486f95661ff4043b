/*
 * Supplies a RecyclerView with one tile per string in R.array.activity_000_titles, creating and
 * filling each tile's binding through the activity's ItemBindingUtils. The constructor needs an
 * activity that is both a DashboardActivity and an ItemBindingProvider. It reads the titles once,
 * so the item count and ids stay fixed for the adapter's life. Each holder gets a single click
 * listener when it is created, which hands the tapped view and the holder to the
 * ItemClickListener.
 */
package com.prinerel.lagunarutolengkapmp3;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.prinerel.lagunarutolengkapmp3.databinding.ItemBinding;

/**
 * The dashboard's tiles, one per entry of R.array.activity_000_titles.
 */
public class DashboardAdapter extends RecyclerView.Adapter<ItemViewHolder> {
    private final String[] titles;
    private final ItemBindingUtils bindingUtils;
    private final ItemClickListener listener;
    private final String imageAspectRatio;

    public <A extends DashboardActivity & ItemBindingProvider> DashboardAdapter(A activity,
            ItemClickListener listener, String imageAspectRatio) {
        this.titles = activity.getResources().getStringArray(R.array.activity_000_titles);
        this.bindingUtils = activity.getItemBindingUtils();
        this.listener = listener;
        this.imageAspectRatio = imageAspectRatio;
        // The position is the item id, which the dashboard uses in transition names.
        setHasStableIds(true);
    }

    @Override
    public ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final ItemViewHolder holder = new ItemViewHolder(
                bindingUtils.inflate(LayoutInflater.from(parent.getContext()), parent));
        // The click listener is set once per holder rather than on each bind. The holder itself is
        // passed on, not a position, because one holder is reused for different positions.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.onItemClick(view, holder);
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(ItemViewHolder holder, int position) {
        // Every tile gets the same imageAspectRatio, in the "width:height" form. The cast relies
        // on each holder having been built from bindingUtils.inflate in onCreateViewHolder.
        bindingUtils.bind((ItemBinding) holder.binding, titles[position], imageAspectRatio);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getItemCount() {
        return titles.length;
    }
}
