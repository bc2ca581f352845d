/*
 * Binds each playlist position to a row inflated from the given layout, filling its title and
 * description from the item at that index. The listeners are attached once per created holder and
 * read the holder's adapter position when they fire, so they follow rows that RecyclerView reuses.
 * Setting a playlist redraws every row, and a null playlist shows none.
 */
package com.dev.app.meryam.fariss;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows a playlist's tracks in a screen's row layout (with the views title and description). A
 * tap on a row and its context menu go to the screen's listeners; the row of the track being
 * played is activated.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {
	public interface ItemClickListener {
		void onItemClick(int index);
	}

	public interface ItemContextListener {
		void onItemContextMenu(ContextMenu menu, int index);
	}

	static class RowHolder extends RecyclerView.ViewHolder {
		final TextView title;
		final TextView description;

		RowHolder(View row) {
			super(row);
			title = (TextView)row.findViewById(R.id.title);
			description = (TextView)row.findViewById(R.id.description);
		}
	}

	private final LayoutInflater inflater;
	private final ItemClickListener clickListener;
	private final ItemContextListener contextListener;
	private final int rowLayout;
	private Playlist playlist;

	public PlaylistAdapter(Context context, ItemClickListener clickListener, ItemContextListener contextListener,
			Playlist playlist, int rowLayout) {
		this.inflater = LayoutInflater.from(context);
		this.clickListener = clickListener;
		this.contextListener = contextListener;
		this.playlist = playlist;
		this.rowLayout = rowLayout;
	}

	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
		notifyDataSetChanged();
	}

	public AudioItem getItem(int index) {
		return playlist != null ? playlist.getItem(index) : null;
	}

	@Override
	public int getItemCount() {
		return playlist != null ? playlist.size() : 0;
	}

	@Override
	public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		final RowHolder holder = new RowHolder(inflater.inflate(rowLayout, parent, false));
		holder.itemView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The position may be RecyclerView.NO_POSITION (-1) while a row is being removed;
				// it is passed on unchanged.
				clickListener.onItemClick(holder.getAdapterPosition());
			}
		});
		holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
			@Override
			public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
				contextListener.onItemContextMenu(menu, holder.getAdapterPosition());
			}
		});
		return holder;
	}

	@Override
	public void onBindViewHolder(RowHolder holder, int position) {
		AudioItem item = getItem(position);
		holder.title.setText(item.title);
		holder.description.setText(item.description);
		// Example: with current index 2 and the player Paused, row 2 is activated; once the state
		// is Stopped, no row is.
		holder.itemView.setActivated(playlist.isCurrentIndex(position) && playlist.playerState != AudioService.State.Stopped);
	}
}
