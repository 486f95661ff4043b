/*
 * Binds a Playlist to a RecyclerView. getItemCount and getItem read whatever playlist the field
 * holds, and setPlaylist swaps that playlist before redrawing. onCreateViewHolder inflates the
 * caller's row layout and attaches the tap and context-menu handlers once per holder.
 * onBindViewHolder fills the texts and marks the row activated when its position equals the
 * playlist's current index.
 */
package com.prinerel.lagunarutolengkapmp3;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The rows of a playlist: the title and, when there is one, the description of each track, the
 * current track's row activated. A tap goes to the ItemClickListener, a long press opens the
 * track's context menu through the ContextMenuListener. The row layout holds the TextViews
 * row_title and row_description.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.ViewHolder> {
    public interface ItemClickListener {
        void onItemClick(int position);
    }

    public interface ContextMenuListener {
        void onCreateItemContextMenu(ContextMenu menu, int position);
    }

    /**
     * Looks up the two text views once per inflated row. Either may be null when the supplied
     * layout lacks that id, which is why binding checks both.
     */
    static final class ViewHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView description;

        ViewHolder(View row) {
            super(row);
            title = (TextView) row.findViewById(R.id.row_title);
            description = (TextView) row.findViewById(R.id.row_description);
        }
    }

    private final LayoutInflater inflater;
    private final ItemClickListener clickListener;
    private final ContextMenuListener contextMenuListener;
    /**
     * Any layout works here; an id missing from it leaves the matching holder field null.
     */
    private final int rowLayoutId;
    /**
     * May be null, in which case getItemCount reports 0 and getItem returns null.
     */
    private Playlist playlist;

    public PlaylistAdapter(Context context, ItemClickListener clickListener,
                           ContextMenuListener contextMenuListener, Playlist playlist, int rowLayoutId) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
        this.rowLayoutId = rowLayoutId;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Makes the RecyclerView rebind every row, since the new playlist may differ in both size
        // and content.
        notifyDataSetChanged();
    }

    /** The track at the position, or null. */
    public AudioItem getItem(int position) {
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because the RecyclerView adds the row itself; the parent only
        // supplies layout params.
        final ViewHolder holder = new ViewHolder(inflater.inflate(rowLayoutId, parent, false));
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The position is read at click time, so a holder reused for another row reports
                // the row it shows now.
                clickListener.onItemClick(holder.getAdapterPosition());
            }
        });
        holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
                // Same lookup as the click handler: the menu is built for the row the holder
                // currently shows.
                contextMenuListener.onCreateItemContextMenu(menu, holder.getAdapterPosition());
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        AudioItem item = getItem(position);
        // A missing item or a null description both end up as null here.
        String description = item != null ? item.description : null;
        if (holder.title != null)
            holder.title.setText(item != null ? item.title : "");
        if (holder.description != null) {
            holder.description.setText(description);
            // A null or empty description uses GONE rather than INVISIBLE, so the view takes no
            // space and the title stands alone; for example "" gives GONE.
            holder.description.setVisibility(description != null && description.length() > 0 ? View.VISIBLE : View.GONE);
        }
        // Set on every bind, so a recycled row that was the current track loses its highlight when
        // it shows another track.
        holder.itemView.setActivated(playlist.getCurrentIndex() == position);
    }
}
