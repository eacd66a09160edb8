/*
 * Binds a Playlist's tracks to RecyclerView rows built from the rowLayout resource, which must
 * hold the row_title and row_state views that RowHolder looks up once per row. Taps and long
 * presses are wired once per holder in onCreateViewHolder, then turned into adapter positions at
 * the moment of the event and handed to the two listeners. setPlaylist swaps the list and redraws
 * every row. With no list getItemCount is 0, so onBindViewHolder is reached only while a playlist
 * is set.
 */
package com.ralvitro.india;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * One row per track of a playlist: its title (row_title) and, on the current row, whether the
 * player plays or is paused (row_state). A tap selects the track; a long press opens the context
 * menu that the ContextMenuListener fills, whose choice reaches the activity's
 * onContextItemSelected.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {

	public interface ItemClickListener {
		void onTrackSelected(int position);
	}

	public interface ContextMenuListener {
		void populateTrackMenu(ContextMenu menu, int position);
	}

	private final LayoutInflater inflater;
	private final ItemClickListener clickListener;
	private final ContextMenuListener menuListener;
	private final int rowLayout;
	private Playlist playlist;

	public PlaylistAdapter(Context context, ItemClickListener clickListener, ContextMenuListener menuListener, Playlist playlist, int rowLayout) {
		this.inflater = LayoutInflater.from(context);
		this.clickListener = clickListener;
		this.menuListener = menuListener;
		this.playlist = playlist;
		this.rowLayout = rowLayout;
	}

	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
		notifyDataSetChanged();
	}

	/**
	 * Returns null for a position outside the list.
	 */
	public AudioItem getItem(int position) {
		return playlist != null ? playlist.getAudioItem(position) : null;
	}

	@Override
	public int getItemCount() {
		return playlist != null ? playlist.getNumTracks() : 0;
	}

	@Override
	public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		// Inflating against parent with attach false gives the row the parent's layout params and
		// leaves attaching to RecyclerView.
		final RowHolder holder = new RowHolder(inflater.inflate(rowLayout, parent, false));
		holder.itemView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The position is read at click time, not bind time, so a row that moved since
				// binding reports where it is now. NO_POSITION means the row is being removed or
				// is not yet laid out, and the tap is dropped.
				int position = holder.getAdapterPosition();
				if (position != RecyclerView.NO_POSITION) {
					clickListener.onTrackSelected(position);
				}
			}
		});
		holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
			@Override
			public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
				// The position is looked up late here too, so the menu is filled for the track the
				// row shows when the long press happens.
				menuListener.populateTrackMenu(menu, holder.getAdapterPosition());
			}
		});
		return holder;
	}

	@Override
	public void onBindViewHolder(RowHolder holder, int position) {
		holder.title.setText(playlist.getAudioItem(position).title);
		// 0 stands for no icon: only the current track gets one, and only while the player is
		// Playing or Paused.
		int icon = 0;
		if (playlist.isCurrentIndex(position)) {
			if (playlist.playerState == AudioService.PlayerState.Playing) {
				icon = R.drawable.ic_play_arrow_black_24dp;
			} else if (playlist.playerState == AudioService.PlayerState.Paused) {
				icon = R.drawable.ic_pause_black_24dp;
			}
		}
		// INVISIBLE rather than GONE keeps the icon's space, so titles line up whether or not a
		// row shows a state. A recycled row that is no longer the current track is hidden here as
		// well.
		holder.state.setVisibility(icon != 0 ? View.VISIBLE : View.INVISIBLE);
		if (icon != 0) {
			holder.state.setImageResource(icon);
		}
	}

	static class RowHolder extends RecyclerView.ViewHolder {
		final TextView title;
		final ImageView state;

		RowHolder(View row) {
			super(row);
			title = (TextView) row.findViewById(R.id.row_title);
			state = (ImageView) row.findViewById(R.id.row_state);
		}
	}
}
