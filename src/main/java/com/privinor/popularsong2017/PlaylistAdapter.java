package com.privinor.popularsong2017;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * TODO(playback helper): a row per track.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.TrackViewHolder> {

    public interface TrackSelectListener {
        void onTrackSelected(int position);
    }

    public interface TrackMenuListener {
        void onCreateTrackMenu(ContextMenu menu, int position);
    }

    Playlist playlist;
    private final Context context;
    private final TrackSelectListener selectListener;
    private final TrackMenuListener menuListener;

    public PlaylistAdapter(Context context, TrackSelectListener selectListener, TrackMenuListener menuListener, Playlist playlist) {
        this.context = context;
        this.selectListener = selectListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        this.notifyDataSetChanged();
    }

    @Override
    public TrackViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new TrackViewHolder(new TextView(this.context));
    }

    @Override
    public void onBindViewHolder(TrackViewHolder holder, int position) {
        ((TextView) holder.itemView).setText(this.playlist.getItem(position).title);
    }

    @Override
    public int getItemCount() {
        return (this.playlist != null) ? this.playlist.size() : 0;
    }

    static class TrackViewHolder extends RecyclerView.ViewHolder {
        TrackViewHolder(View itemView) {
            super(itemView);
        }
    }
}
