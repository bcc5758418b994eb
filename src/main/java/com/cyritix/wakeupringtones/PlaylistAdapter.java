/*
 * Fills RecyclerView rows from a Playlist that can be swapped at any time. RecyclerView asks
 * getItemCount, has onCreateViewHolder inflate a row, then calls onBindViewHolder to set its title
 * and activated state from the playlist's current index. Each ViewHolder registers itself once as
 * its row's click and context-menu listener. It forwards the row's adapter position to the two
 * listeners the adapter was built with.
 */
package com.cyritix.wakeupringtones;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows a playlist as rows of titles. A tap and a long press are handed to the listeners.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.ViewHolder> {

    public interface ItemClickListener {
        void onItemClick(int position);
    }

    public interface ItemContextMenuListener {
        void onItemContextMenu(ContextMenu menu, int position);
    }

    private final LayoutInflater inflater;
    private final ItemClickListener clickListener;
    private final ItemContextMenuListener contextMenuListener;
    /**
     * Can be null: getItem then answers null and getItemCount answers 0, so the list shows no
     * rows. It is not final because setPlaylist replaces it.
     */
    private Playlist playlist;

    public PlaylistAdapter(Context context, ItemClickListener clickListener,
                           ItemContextMenuListener contextMenuListener, Playlist playlist) {
        inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Without this call RecyclerView keeps its old count and old rows. It re-reads
        // getItemCount and rebinds every visible row from the new playlist.
        notifyDataSetChanged();
    }

    public AudioItem getItem(int position) {
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Passing parent lets the layout's params apply, and false leaves attaching the row to
        // RecyclerView itself.
        return new ViewHolder(inflater.inflate(R.layout.audio_list_item, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // RecyclerView binds only positions below getItemCount, which is 0 without a playlist, so
        // a missing playlist never reaches this line.
        holder.titleView.setText(getItem(position).title);
        // The activated state is worked out only on bind. A row shows a new current index only
        // after it is rebound, for example through setPlaylist.
        holder.itemView.setActivated(playlist.isCurrentIndex(position));
    }

    final class ViewHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView titleView;

        ViewHolder(View itemView) {
            super(itemView);
            titleView = itemView.findViewById(R.id.title);
            // The listeners are set once per created holder, not on each bind, and they stay with
            // the row as it is reused for other positions.
            itemView.setOnClickListener(this);
            itemView.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            // The position is read at tap time rather than kept from binding, so it follows moves
            // since the last bind. RecyclerView gives NO_POSITION (-1) while the row has no
            // settled position, and that value is passed on unchanged.
            clickListener.onItemClick(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
            // Called when the system builds a context menu for the row on a long press. The
            // listener fills the menu for the position read the same way as in onClick.
            contextMenuListener.onItemContextMenu(menu, getAdapterPosition());
        }
    }
}
