package com.valrotra.OmarAbdullah;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.Date;

/**
 * The podcast screen's episode rows: title, date, description and the episode's state in the
 * cache, which also carries the playing states the screen marks there. A click opens the episode,
 * a long press builds the item context menu.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.EpisodeRow> {

    /** Implemented by the screen that drives playback of the listed episodes. */
    public interface PlaybackListener {
    }

    /** Implemented by the screen that hands the adapter its cache service. */
    public interface CacheListener {
    }

    private final ItemListeners.EpisodeClickListener clickListener;
    private final ItemListeners.ContextMenuListener menuListener;
    private final Context context;
    private Playlist playlist;
    private AudioCacheService cache;

    public PlaylistAdapter(ItemListeners.EpisodeClickListener clickListener, ItemListeners.ContextMenuListener menuListener,
                           Context context, Playlist playlist, AudioCacheService cache) {
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.context = context;
        this.playlist = playlist;
        this.cache = cache;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Every row is rebound; no finer change notice is sent.
        notifyDataSetChanged();
    }

    /** Null while the screen holds no cache service: the rows then show no state. */
    public void setCache(AudioCacheService cache) {
        this.cache = cache;
        notifyDataSetChanged();
    }

    public AudioItem getItem(int position) {
        // With no playlist, there are no rows.
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public EpisodeRow onCreateViewHolder(ViewGroup parent, int viewType) {
        return new EpisodeRow(LayoutInflater.from(context).inflate(R.layout.podcast_episode_row, parent, false));
    }

    @Override
    public void onBindViewHolder(EpisodeRow row, int position) {
        AudioItem item = getItem(position);
        if (item == null) {
            // The row keeps whatever it showed before.
            return;
        }
        row.title.setText(item.title);
        String date = item.pubDate != null ? item.pubDate : "";
        // An empty date skips parsing. When DateParser yields null, the feed's text is shown as it
        // came.
        Date published = date.length() > 0 ? DateParser.parse(date) : null;
        if (published != null) {
            date = DateUtils.formatDateTime(context, published.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_MONTH);
        }
        row.date.setText(date);
        // A row without a date collapses that line.
        row.date.setVisibility(date.length() > 0 ? View.VISIBLE : View.GONE);
        row.description.setText(item.description);
        // Without a cache service, every row reads as NONE.
        CacheItem.CacheState state = cache != null ? cache.getStatus(item.uri) : CacheItem.CacheState.NONE;
        // As on the episode screen, a stopped or ready episode shows no state.
        boolean shown = state != CacheItem.CacheState.STOPPED && state != CacheItem.CacheState.READY;
        // Any other state, NONE included, shows its label.
        row.status.setText(shown ? state.getLabel(context) : "");
    }

    class EpisodeRow extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView title;
        final TextView date;
        final TextView description;
        final TextView status;

        EpisodeRow(View view) {
            super(view);
            title = (TextView) view.findViewById(R.id.title_text);
            date = (TextView) view.findViewById(R.id.date_text);
            description = (TextView) view.findViewById(R.id.description_text);
            status = (TextView) view.findViewById(R.id.status_text);
            view.setOnClickListener(this);
            view.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            // getAdapterPosition is RecyclerView.NO_POSITION (-1) while the row is being removed
            // or its data changes; the listener gets that value as is.
            clickListener.onEpisodeClick(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
            // The position may be NO_POSITION here as well.
            menuListener.onCreateItemContextMenu(menu, getAdapterPosition());
        }
    }
}
