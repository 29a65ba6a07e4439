/*
 * Turns the tracks of a Playlist into a list of single-text rows. The adapter holds one playlist,
 * which setPlaylist can replace at any time, and reads titles and the current track from it on
 * every bind. Each ViewHolder registers itself once as its row's click and context-menu listener
 * and passes the row's position to the listeners given to the constructor.
 */
package com.valtavel.raad.elkurdi;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * A row per playlist track showing its title; the current track's row is bold. A tap calls
 * onItemClick and a long press opens the row's context menu through onCreateItemContextMenu.
 */
public class AudioListAdapter extends RecyclerView.Adapter<AudioListAdapter.ViewHolder> {

    public interface OnItemClickListener {
        void onItemClick(int position);
    }

    public interface OnItemContextMenuListener {
        void onCreateItemContextMenu(ContextMenu menu, int position);
    }

    private final LayoutInflater inflater;
    private final OnItemClickListener clickListener;
    private final OnItemContextMenuListener menuListener;
    /**
     * Null stands for an empty list: getItemCount then returns 0 and getItem returns null.
     */
    private Playlist playlist;

    public AudioListAdapter(Context context, OnItemClickListener clickListener,
            OnItemContextMenuListener menuListener, Playlist playlist) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // The new playlist may differ in length and current track, so every row is rebound rather
        // than just the changed ones.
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
        // The root of audio_list_row must be a TextView itself, or this cast throws
        // ClassCastException.
        return new ViewHolder((TextView) inflater.inflate(R.layout.audio_list_row, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        AudioItem item = getItem(position);
        holder.title.setText(item != null ? item.title : "");
        // No null check is needed here, because with no playlist getItemCount is 0 and no row is
        // bound.
        boolean current = playlist.isCurrent(position);
        holder.title.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
        holder.title.setActivated(current);
    }

    class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener,
            View.OnCreateContextMenuListener {
        final TextView title;

        /**
         * The listeners are set once per holder, and the position is read when the event happens,
         * so a recycled holder reports the row it shows now.
         */
        ViewHolder(TextView view) {
            super(view);
            title = view;
            view.setOnClickListener(this);
            view.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            if (clickListener != null) {
                // While the data is being replaced, getAdapterPosition can return
                // RecyclerView.NO_POSITION (-1), and that value is passed on to the listener
                // unchanged.
                clickListener.onItemClick(getAdapterPosition());
            }
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view,
                ContextMenu.ContextMenuInfo menuInfo) {
            if (menuListener != null) {
                menuListener.onCreateItemContextMenu(menu, getAdapterPosition());
            }
        }
    }
}
