/*
 * Rows come from the playlist held here, which setPlaylist can swap; with no playlist the list has
 * no rows.
 */
package com.peltevel;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

/**
 * Lists the tracks of a playlist by title.
 */
final class PlaylistAdapter extends BaseAdapter {

    private final Context context;
    private Playlist playlist;

    PlaylistAdapter(Context context, Playlist playlist) {
        this.context = context;
        this.playlist = playlist;
    }

    void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Tells the list view to redraw for the new playlist.
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        // A null playlist gives zero rows, so getView is never asked for a row.
        return this.playlist != null ? this.playlist.getCount() : 0;
    }

    @Override
    public AudioItem getItem(int position) {
        return this.playlist != null ? this.playlist.getItem(position) : null;
    }

    @Override
    public long getItemId(int position) {
        // The row position serves as its id, so an id points to another track once the playlist
        // changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Reuses a recycled row when the list passes one, and inflates a new row only otherwise.
        View view = convertView != null ? convertView
                : LayoutInflater.from(this.context).inflate(android.R.layout.simple_list_item_1, parent, false);
        ((TextView)view.findViewById(android.R.id.text1)).setText(getItem(position).getTitle());
        return view;
    }
}
