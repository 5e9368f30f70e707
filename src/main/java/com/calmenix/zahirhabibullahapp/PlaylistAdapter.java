/*
 * Adapts a Playlist to a RecyclerView. Rows are inflated from the layout id given at construction
 * and bound from the playlist's item at each position. Each holder sends taps and long presses to
 * the two listeners with its current adapter position. The playlist can be swapped through
 * setPlaylist, which redraws every row, and a null playlist shows no rows. The playing or paused
 * mark reads the playlist's current index and playbackState only at bind time, so a change to
 * either shows only after the adapter is notified.
 */
package com.calmenix.zahirhabibullahapp;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * The rows of a screen's playlist: each row shows a track's title, and the current row a playing
 * or paused mark. A tap goes to the {@link PlaylistAdapterListener}, a long press opens the row's
 * context menu through the {@link ContextMenuListener}.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {

	/** Told of a tap on a row. */
	public interface PlaylistAdapterListener {
		void onTrackSelected(int position);
	}

	/** Fills the context menu of a row. */
	public interface ContextMenuListener {
		void onCreateTrackContextMenu(ContextMenu menu, int position);
	}

	private final Context context;
	private final ContextMenuListener contextMenuListener;
	private final PlaylistAdapterListener listener;
	private final int rowLayoutResId;
	/**
	 * Not final, because setPlaylist replaces it; getItemCount treats null as an empty list.
	 */
	private Playlist playlist;

	public PlaylistAdapter(Context context, ContextMenuListener contextMenuListener,
						   PlaylistAdapterListener listener, Playlist playlist, int rowLayoutResId) {
		this.context = context;
		this.contextMenuListener = contextMenuListener;
		this.listener = listener;
		this.playlist = playlist;
		this.rowLayoutResId = rowLayoutResId;
	}

	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
		// Rebinds the whole list, since the new playlist may differ in size and order from the old
		// one.
		notifyDataSetChanged();
	}

	public AudioItem getItem(int position) {
		return playlist.getItem(position);
	}

	@Override
	public int getItemCount() {
		return (playlist == null) ? 0 : playlist.size();
	}

	@Override
	public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		// The parent is passed so the row layout's layout params apply; attachToRoot is false
		// because the RecyclerView attaches the row itself.
		return new RowHolder(LayoutInflater.from(context).inflate(rowLayoutResId, parent, false));
	}

	@Override
	public void onBindViewHolder(RowHolder holder, int position) {
		holder.title.setText(playlist.getItem(position).title);
		AudioService.PlaybackState state = playlist.playbackState;
		// The mark shows only on the current row, and only while it is Playing or Paused; any
		// other state hides it even there. Example: with current index 2 and state Paused, row 2
		// shows the pause icon and every other row is GONE.
		if (playlist.isCurrentIndex(position) && (state == AudioService.PlaybackState.Playing
				|| state == AudioService.PlaybackState.Paused)) {
			holder.state.setImageResource((state == AudioService.PlaybackState.Playing)
					? R.drawable.ic_play_arrow_black_24dp : R.drawable.ic_pause_black_24dp);
			holder.state.setVisibility(View.VISIBLE);
		}
		else {
			// Holders are recycled, so a holder that showed the mark for an earlier row would keep
			// it without this.
			holder.state.setVisibility(View.GONE);
		}
	}

	/** A row: its title and its playing or paused mark. */
	class RowHolder extends RecyclerView.ViewHolder
			implements View.OnClickListener, View.OnCreateContextMenuListener {
		final TextView title;
		final ImageView state;

		RowHolder(View row) {
			super(row);
			title = (TextView) row.findViewById(R.id.row_title);
			state = (ImageView) row.findViewById(R.id.row_state);
			row.setOnClickListener(this);
			row.setOnCreateContextMenuListener(this);
		}

		@Override
		public void onClick(View v) {
			// getAdapterPosition can be RecyclerView.NO_POSITION (-1) while a data change is
			// pending; it is passed on as is.
			listener.onTrackSelected(getAdapterPosition());
		}

		@Override
		public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
			contextMenuListener.onCreateTrackContextMenu(menu, getAdapterPosition());
		}
	}
}
