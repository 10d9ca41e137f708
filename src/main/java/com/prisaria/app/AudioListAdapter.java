/*
 * RecyclerView adapter over a Playlist: the row count and rows come straight from it, and
 * setPlaylist swaps it and redraws everything. Each row holder registers itself for clicks and
 * context menus and passes its adapter position to the listeners given at construction. The
 * playing or paused label is read from the playlist's playerState, which AudioService updates. The
 * list shows a state change only when it is rebound.
 */
package com.prisaria.app;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows a playlist one row a track, in playlist order, with its title and description and
 * whether it is the track playing or paused.
 */
public class AudioListAdapter extends RecyclerView.Adapter<AudioListAdapter.RowHolder> {

    public interface AdapterItemClickListener {
        void onItemClick(int position);
    }

    public interface AdapterItemContextListener {
        void onCreateItemContextMenu(ContextMenu menu, int position);
    }

    private final LayoutInflater inflater;
    private final AdapterItemClickListener clickListener;
    private final AdapterItemContextListener contextListener;
    private final int rowLayoutRes;
    private Playlist playlist;

    public AudioListAdapter(Context context, AdapterItemClickListener clickListener,
                            AdapterItemContextListener contextListener, Playlist playlist, int rowLayoutRes) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.contextListener = contextListener;
        this.playlist = playlist;
        this.rowLayoutRes = rowLayoutRes;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    /**
     * Null when no playlist is set.
     */
    public Object getItem(int position) {
        return (playlist != null) ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        // No playlist means no rows, so onBindViewHolder never runs with a null playlist.
        return (playlist != null) ? playlist.size() : 0;
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the row itself.
        return new RowHolder(inflater.inflate(rowLayoutRes, parent, false));
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        final AudioItem item = playlist.getItem(position);
        holder.title.setText(item.title);
        holder.description.setText(item.description);
        // The label shows only for the current index while Playing or Paused; the current track
        // while Preparing or Stopped shows none.
        final boolean current = playlist.isCurrentIndex(position)
                && (playlist.playerState == AudioService.State.Playing || playlist.playerState == AudioService.State.Paused);
        // Set in both cases because holders are reused; a recycled row would otherwise keep an old
        // label.
        holder.state.setVisibility(current ? View.VISIBLE : View.GONE);
        if (current) {
            holder.state.setText(playlist.playerState == AudioService.State.Playing ? R.string.state_playing : R.string.state_paused);
        }
    }

    class RowHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView title, description, state;

        RowHolder(View row) {
            super(row);
            title = (TextView) row.findViewById(R.id.row_title);
            description = (TextView) row.findViewById(R.id.row_description);
            state = (TextView) row.findViewById(R.id.row_state);
            row.setOnClickListener(this);
            row.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            // The position is read at click time, so it follows moves since binding; it can be
            // RecyclerView.NO_POSITION, which the listener gets as is.
            clickListener.onItemClick(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
            contextListener.onCreateItemContextMenu(menu, getAdapterPosition());
        }
    }
}
