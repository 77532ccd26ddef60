/*
 * Feeds a RecyclerView with the tracks of a Playlist, one AudioListRow per track, each inflated
 * from the layout id passed to the constructor. Clicks and long presses reach the listeners given
 * here through the rows. Binding reads the playlist's current index and playerState, so after
 * either changes the screen has to rebind, through setPlaylist or a notify call, for the rows to
 * show it.
 */
package com.valrotra.OmarAbdullah;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * The tracks of a playlist, with the playing state on the current track's row.
 */
public class AudioListAdapter extends RecyclerView.Adapter<AudioListRow> {

	public interface ItemClickListener extends AudioListRow.ClickListener {
	}

	public interface ItemContextMenuListener extends AudioListRow.ContextMenuListener {
	}

	private final Context context;
	private final ItemClickListener clickListener;
	private final ItemContextMenuListener contextMenuListener;
	private final int rowLayoutId;
	/**
	 * May be null, which makes the list empty rather than failing.
	 */
	private Playlist playlist;

	public AudioListAdapter(Context context, ItemClickListener clickListener, ItemContextMenuListener contextMenuListener,
			Playlist playlist, int rowLayoutId) {
		this.context = context;
		this.clickListener = clickListener;
		this.contextMenuListener = contextMenuListener;
		this.playlist = playlist;
		this.rowLayoutId = rowLayoutId;
	}

	/**
	 * notifyDataSetChanged rebinds every visible row, so the new playlist's current index and
	 * player state show at once.
	 */
	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
		notifyDataSetChanged();
	}

	/**
	 * Null with no playlist; otherwise whatever Playlist.getItem returns for the position.
	 */
	public Object getItem(int position) {
		return (playlist != null) ? playlist.getItem(position) : null;
	}

	@Override
	public int getItemCount() {
		return (playlist != null) ? playlist.size() : 0;
	}

	@Override
	public AudioListRow onCreateViewHolder(ViewGroup parent, int viewType) {
		View view = LayoutInflater.from(context).inflate(rowLayoutId, parent, false);
		return new AudioListRow(view, clickListener, contextMenuListener);
	}

	@Override
	public void onBindViewHolder(AudioListRow row, int position) {
		// The playlist is non-null here, since without one getItemCount is 0 and no row is bound.
		AudioItem item = playlist.getItem(position);
		row.titleView.setText(item.title);
		row.descriptionView.setText(item.description);
		// Only the current track shows the player's state; the others show nothing.
		int stateId = 0;
		if (position == playlist.getCurrentIndex()) {
			if (playlist.playerState == AudioService.PlaybackState.Playing) {
				stateId = R.string.cache_state_playing;
			} else if (playlist.playerState == AudioService.PlaybackState.Paused) {
				stateId = R.string.cache_state_paused;
			}
		}
		row.stateView.setText(stateId != 0 ? context.getString(stateId) : "");
		// GONE rather than INVISIBLE, so rows of tracks that are not current take no space for the
		// empty state.
		row.stateView.setVisibility(stateId != 0 ? View.VISIBLE : View.GONE);
	}
}
