/*
 * The adapter reads everything from the Playlist it holds: the row count, the item at each
 * position, the current index and the playback state that AudioService mirrors into the list. Rows
 * only report positions; the screen decides what a click or a menu choice does. Replacing the list
 * through setPlaylist redraws every row. Changes inside the held list show only after the caller
 * notifies the adapter.
 */
package com.mivorio.dev781143.app1015996;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Lists a playlist's tracks, one row layout per screen. Each row layout holds a TextView
 * R.id.row_title, a TextView R.id.row_description and an ImageView R.id.row_state. The row of
 * the playlist's current track is activated and its state image shows whether it plays or is
 * paused. A tap reports the row to the click listener; a long press builds the row's context
 * menu through the context-menu listener.
 */
public class AudioListAdapter extends RecyclerView.Adapter<AudioListAdapter.RowHolder> {

    public interface OnTrackClickListener {
        void onTrackClick(int position);
    }

    public interface OnTrackContextMenuListener {
        void onCreateTrackContextMenu(ContextMenu menu, int position);
    }

    /**
     * The cache entries that end each screen's track menu, groups 11 to 19; there is no 15, which
     * would be a second play.
     */
    static void addCacheMenuItems(ContextMenu menu, int position) {
        // The group id names the action and the item id carries the row position, so a selection
        // handler reads both from the MenuItem.
        menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
        menu.add(12, position, 0, R.string.audio_context_menu_download);
        menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
        menu.add(14, position, 0, R.string.audio_context_menu_play);
        menu.add(16, position, 0, R.string.audio_context_menu_pause);
        menu.add(17, position, 0, R.string.audio_context_menu_stop);
        menu.add(18, position, 0, R.string.audio_context_menu_rewind);
        menu.add(19, position, 0, R.string.audio_context_menu_delete_download);
    }

    private final LayoutInflater inflater;
    private final OnTrackClickListener clickListener;
    private final OnTrackContextMenuListener contextMenuListener;
    private final int rowLayout;
    /**
     * May be null, which getItem and getItemCount treat as an empty list.
     */
    private Playlist playlist;

    public AudioListAdapter(Context context, OnTrackClickListener clickListener,
                            OnTrackContextMenuListener contextMenuListener, Playlist playlist, int rowLayout) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
        this.rowLayout = rowLayout;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Rebinds every row, since the whole list may differ.
        notifyDataSetChanged();
    }

    /** The track at a position, or null when there is none. */
    public AudioItem getItem(int position) {
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the row itself. The parent still
        // supplies the layout params.
        return new RowHolder(inflater.inflate(rowLayout, parent, false));
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        AudioItem item = getItem(position);
        holder.title.setText(item != null ? item.title : null);
        holder.description.setText(item != null ? item.description : null);
        // playlist is never null here: with no list the count is 0 and no row is bound.
        boolean current = playlist.getCurrentIndex() == position;
        holder.itemView.setActivated(current);
        AudioService.PlaybackState state = playlist.playbackState;
        // Preparing shows the same play image as Playing.
        if (current && (state == AudioService.PlaybackState.Playing || state == AudioService.PlaybackState.Preparing)) {
            holder.state.setImageResource(android.R.drawable.ic_media_play);
            holder.state.setVisibility(View.VISIBLE);
        } else if (current && state == AudioService.PlaybackState.Paused) {
            holder.state.setImageResource(android.R.drawable.ic_media_pause);
            holder.state.setVisibility(View.VISIBLE);
        } else {
            // INVISIBLE rather than GONE keeps the image's space, so the text does not shift when
            // the current row changes.
            holder.state.setVisibility(View.INVISIBLE);
        }
    }

    class RowHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView title;
        final TextView description;
        final ImageView state;

        RowHolder(View row) {
            super(row);
            title = row.findViewById(R.id.row_title);
            description = row.findViewById(R.id.row_description);
            state = row.findViewById(R.id.row_state);
            // The row view is the click and context-menu target, so the whole row responds.
            row.setOnClickListener(this);
            row.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View v) {
            // getAdapterPosition is -1 (NO_POSITION) while the row is being removed or awaits a
            // layout pass. The listener receives that value unchanged.
            clickListener.onTrackClick(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
            contextMenuListener.onCreateTrackContextMenu(menu, getAdapterPosition());
        }
    }
}
