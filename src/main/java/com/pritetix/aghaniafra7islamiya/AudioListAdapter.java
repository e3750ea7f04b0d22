/*
 * Adapter that turns a Playlist into rows. A row shows the track title, a download status taken
 * from the optional CacheHelper, and an activated mark for the current track while the player is
 * active. Taps pass the row's adapter position to the click listener. On a long press,
 * addCacheItems first adds cache actions, then the screen adds its own items through
 * ContextMenuListener. The screen swaps in a new playlist or cache through the setters, which
 * redraw every row.
 */
package com.pritetix.aghaniafra7islamiya;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * A row per playlist track. A tap goes to the TrackClickListener; a long press builds the row's
 * context menu: the download-cache items that fit the track's cache state, then the screen's own.
 */
public class AudioListAdapter extends RecyclerView.Adapter<AudioListAdapter.RowHolder> {

    public interface TrackClickListener {
        void onTrackClick(int position);
    }

    public interface ContextMenuListener {
        void onCreateTrackContextMenu(ContextMenu menu, int position);
    }

    private final LayoutInflater inflater;
    private final TrackClickListener clickListener;
    private final ContextMenuListener menuListener;
    private final int rowLayoutRes;
    /**
     * May be null, and getItemCount then reports 0 rows.
     */
    private Playlist playlist;
    /**
     * Status text and cache menu items appear only once this is set.
     */
    private CacheHelper cache;

    public AudioListAdapter(Context context, TrackClickListener clickListener, ContextMenuListener menuListener,
                            Playlist playlist, int rowLayoutRes) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
        this.rowLayoutRes = rowLayoutRes;
    }

    public AudioItem getItem(int position) {
        // Returns null both without a playlist and at positions the playlist does not resolve.
        return playlist != null ? playlist.itemAt(position) : null;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    /**
     * The download cache whose states the rows show; null until the cache service is bound.
     */
    public void setCache(CacheHelper cache) {
        this.cache = cache;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new RowHolder(inflater.inflate(rowLayoutRes, parent, false));
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        // This is non-null here because the RecyclerView binds only positions below getItemCount.
        AudioItem item = getItem(position);
        holder.title.setText(item.title);
        // A value of 0 means no status string, so non-cacheable tracks, or all tracks before the
        // cache is bound, get empty status text.
        int status = 0;
        if (cache != null && item.isCacheable()) {
            CacheItem.CacheState state = cache.getState(item.url);
            // The saved flag is checked before the state, so a downloaded track reads as
            // downloaded whatever its state is.
            if (cache.getItem(item.url).downloaded)
                status = R.string.row_downloaded;
            else if (state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING)
                status = R.string.row_downloading;
            else
                status = R.string.row_remote;
        }
        // An empty string is set rather than skipping the call, because recycled rows would
        // otherwise keep an earlier row's status.
        holder.status.setText(status != 0 ? holder.itemView.getContext().getString(status) : "");
        // The current track is marked while the player has it.
        holder.itemView.setActivated(playlist.isCurrentIndex(position)
                && playlist.playbackState != AudioService.PlaybackState.Stopped);
    }

    /**
     * Group ids 11 to 19 name the action, and the item id carries the row position so the menu
     * handler knows the track. For example, a downloaded PAUSED track gets resume, stop, rewind
     * and delete, while a QUEUED track that is not downloaded gets only cancel.
     */
    private void addCacheItems(ContextMenu menu, int position) {
        AudioItem item = getItem(position);
        if (cache == null || item == null || !item.isCacheable())
            return;
        CacheItem.CacheState state = cache.getState(item.url);
        boolean downloaded = cache.getItem(item.url).downloaded;
        // A queued or downloading track offers only cancel from this first block. Download options
        // appear only when it is neither in progress nor saved.
        if (state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING) {
            menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
        } else if (!downloaded) {
            menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
            menu.add(12, position, 0, R.string.audio_context_menu_download);
        }
        // The play controls depend on the state first. A track in no playing state gets Play only
        // if it is downloaded.
        if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
            menu.add(16, position, 0, R.string.audio_context_menu_pause);
            menu.add(17, position, 0, R.string.audio_context_menu_stop);
        } else if (state == CacheItem.CacheState.PAUSED) {
            menu.add(15, position, 0, R.string.audio_context_menu_resume);
            menu.add(17, position, 0, R.string.audio_context_menu_stop);
        } else if (downloaded) {
            menu.add(14, position, 0, R.string.audio_context_menu_play);
        }
        // Rewind and delete need a saved file.
        if (downloaded) {
            menu.add(18, position, 0, R.string.audio_context_menu_rewind);
            menu.add(19, position, 0, R.string.audio_context_menu_delete);
        }
    }

    class RowHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView title;
        final TextView status;

        RowHolder(View row) {
            super(row);
            title = (TextView) row.findViewById(R.id.list_item_title);
            status = (TextView) row.findViewById(R.id.list_item_status);
            row.setOnClickListener(this);
            row.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            // getAdapterPosition can be NO_POSITION (-1) while the row is being removed, and that
            // value is passed on unchanged.
            clickListener.onTrackClick(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
            // The cache items are added before the screen's items, so they come first in the menu
            // at the same order value.
            addCacheItems(menu, getAdapterPosition());
            menuListener.onCreateTrackContextMenu(menu, getAdapterPosition());
        }
    }
}
