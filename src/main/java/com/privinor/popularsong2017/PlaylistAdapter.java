/*
 * Binds a Playlist to RecyclerView rows built from the platform's one-line list layout, whose root
 * is a TextView. The playlist's current index and playerState decide both how a row is styled and
 * which playback items its context menu offers. setPlaylist swaps the source and redraws every
 * row. The view holder sends taps and menu creation to the two listeners, using its adapter
 * position at that moment.
 */
package com.privinor.popularsong2017;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * A row per track showing its title. The current track is bold on a light tint, with a play or
 * pause icon while the player holds it. A tap selects the track; a long press opens the track's
 * context menu: the playback and cache items here, the rest from the menu listener.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.TrackViewHolder> {

    /**
     * Receives the adapter position of the tapped row.
     */
    public interface TrackSelectListener {
        void onTrackSelected(int position);
    }

    /**
     * Called after the adapter has added its own items, so it can append more for the same
     * position.
     */
    public interface TrackMenuListener {
        void onCreateTrackMenu(ContextMenu menu, int position);
    }

    /**
     * getItemCount reports 0 rows while this is null, so no row is then bound or long-pressed.
     */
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
        // Every row is rebound, since the new list may differ in size, items and current track.
        this.notifyDataSetChanged();
    }

    @Override
    public TrackViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The cast in onBindViewHolder relies on this layout's root being a TextView. attachToRoot
        // is false because RecyclerView adds the view itself.
        return new TrackViewHolder(LayoutInflater.from(this.context).inflate(android.R.layout.simple_list_item_1, parent, false));
    }

    @Override
    public void onBindViewHolder(TrackViewHolder holder, int position) {
        TextView text = (TextView) holder.itemView;
        // 0 means no drawable, so setting it clears any icon left on a recycled row.
        int icon = 0;

        text.setText(this.playlist.getItem(position).title);

        // Both branches set typeface and background because holders are recycled; without the
        // else, a row that was once current would stay bold and tinted.
        if (this.playlist.isCurrentIndex(position)) {
            text.setTypeface(null, Typeface.BOLD);
            text.setBackgroundColor(0x331565C0);

            // Stopped passes neither test and leaves icon at 0, so a stopped current track is bold
            // but shows no icon.
            if (this.playlist.playerState == AudioService.PlaybackState.Paused) {
                icon = R.drawable.ic_pause;
            } else if (this.playlist.playerState != AudioService.PlaybackState.Stopped) {
                icon = R.drawable.ic_play;
            }
        } else {
            text.setTypeface(null, Typeface.NORMAL);
            text.setBackgroundColor(Color.TRANSPARENT);
        }

        text.setCompoundDrawablesWithIntrinsicBounds(icon, 0, 0, 0);
    }

    @Override
    public int getItemCount() {
        return (this.playlist != null) ? this.playlist.size() : 0;
    }

    class TrackViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {

        TrackViewHolder(View itemView) {
            super(itemView);
            // Registering a context-menu listener also makes the row long-clickable, which is what
            // lets a long press build the menu.
            itemView.setOnClickListener(this);
            itemView.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            // The position is read at tap time, not bind time, so it stays right after rows above
            // it move.
            PlaylistAdapter.this.selectListener.onTrackSelected(this.getAdapterPosition());
        }

        /**
         * Each item's group is its action and its id the row's position, as
         * Audio167247.onContextItemSelected reads them.
         */
        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
            int position = this.getAdapterPosition();
            Playlist list = PlaylistAdapter.this.playlist;
            // May be null; then only the listener's items are offered.
            AudioItem item = list.getItem(position);

            if (item != null) {
                // A row that isn't current offers only play (14). The current row offers pause
                // (16) while playing, or play (15) otherwise, plus stop (17) unless stopped. For
                // example, a paused current track gets 15, 17 and then 18.
                if (!list.isCurrentIndex(position)) {
                    menu.add(14, position, 0, R.string.audio_context_menu_play);
                } else {
                    if (list.playerState == AudioService.PlaybackState.Playing) {
                        menu.add(16, position, 0, R.string.audio_context_menu_pause);
                    } else {
                        menu.add(15, position, 0, R.string.audio_context_menu_play);
                    }

                    if (list.playerState != AudioService.PlaybackState.Stopped) {
                        menu.add(17, position, 0, R.string.audio_context_menu_stop);
                    }
                }

                menu.add(18, position, 0, R.string.audio_context_menu_rewind);

                // The cache actions 11, 12, 13 and 19 are offered only for downloadable items that
                // aren't streams.
                if (item.isDownloadable() && !item.type.isStream()) {
                    menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
                    menu.add(12, position, 0, R.string.audio_context_menu_download);
                    menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
                    menu.add(19, position, 0, R.string.audio_context_menu_delete);
                }
            }

            // Called even when the item is null, with the same position.
            PlaylistAdapter.this.menuListener.onCreateTrackMenu(menu, position);
        }
    }
}
