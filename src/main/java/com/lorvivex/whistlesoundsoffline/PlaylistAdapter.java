/*
 * Binds a Playlist to RecyclerView rows: each row shows its item's title, and a marker is visible
 * only on the playlist's current index. Taps and long-press menus reach the two listeners given at
 * construction as row positions, so callers look the item up again through getItem. setPlaylist
 * swaps the list and redraws every row.
 */
package com.lorvivex.whistlesoundsoffline;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * One row per playlist item, in the page's row layout: the title, and a marker on the current
 * item. A tap goes to the ItemClickListener, a long press opens the context menu that the
 * ContextMenuListener builds.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {

    public interface ItemClickListener {
        void onItemClick(int position);
    }

    public interface ContextMenuListener {
        void onCreateItemMenu(ContextMenu menu, int position);
    }

    private final Context context;
    private final ItemClickListener clickListener;
    private final ContextMenuListener menuListener;
    private final int rowLayout;
    private Playlist playlist;

    public PlaylistAdapter(Context context, ItemClickListener clickListener,
            ContextMenuListener menuListener, Playlist playlist, int rowLayout) {
        this.context = context;
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
        this.rowLayout = rowLayout;
    }

    /** The item at this position, or null out of range. */
    public AudioItem getItem(int position) {
        // A null playlist or a position outside 0..size-1 gives null, so a caller holding an
        // out-of-date position gets null rather than an exception.
        return playlist != null && playlist.isValidIndex(position) ? playlist.getItem(position) : null;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Rebinds all rows, so the markers follow the new list's current index.
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        // A null playlist gives no rows, so onBindViewHolder is not reached while the playlist is
        // null.
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new RowHolder(LayoutInflater.from(context).inflate(rowLayout, parent, false));
    }

    @Override
    public void onBindViewHolder(RowHolder holder, final int position) {
        AudioItem item = getItem(position);
        holder.title.setText(item != null ? item.title : "");
        // INVISIBLE rather than GONE keeps the marker's space, so the row layout does not shift
        // when the current track changes.
        holder.marker.setVisibility(playlist.isCurrentIndex(position) ? View.VISIBLE : View.INVISIBLE);
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clickListener.onItemClick(position);
            }
        });
        holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo info) {
                menuListener.onCreateItemMenu(menu, position);
            }
        });
    }

    static class RowHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final View marker;

        RowHolder(View itemView) {
            super(itemView);
            // Any row layout passed in must contain a TextView with id row_title and a view with
            // id row_marker.
            title = (TextView) itemView.findViewById(R.id.row_title);
            marker = itemView.findViewById(R.id.row_marker);
        }
    }
}
