/*
 * Binds each track of a Playlist to a row inflated from the layout id passed to the constructor,
 * fills the row's title and description views, and activates the row at the playlist's current
 * index. Each RowHolder sends its row's tap and context-menu request to the listeners along with
 * the adapter position, so the screen can look the track up through getItem. A null playlist shows
 * no rows.
 */
package com.valnetia.lagunatalpopuler;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows a playlist's tracks, one row each, with the current track marked. A tap and a long press
 * reach the screen through its ItemClickListener and ContextMenuCreator.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {

	public interface ItemClickListener {
		void onItemClick(int position);
	}

	public interface ContextMenuCreator {
		void onCreateContextMenu(ContextMenu menu, int position);
	}

	private final LayoutInflater inflater;
	private final ItemClickListener clickListener;
	private final ContextMenuCreator menuCreator;
	private final int rowLayout;
	private Playlist playlist;

	public PlaylistAdapter(Context context, ItemClickListener clickListener, ContextMenuCreator menuCreator,
			Playlist playlist, int rowLayout) {
		this.inflater = LayoutInflater.from(context);
		this.clickListener = clickListener;
		this.menuCreator = menuCreator;
		this.playlist = playlist;
		this.rowLayout = rowLayout;
	}

	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
		// Every row is rebound because the new playlist can differ in size, items and current
		// index.
		notifyDataSetChanged();
	}

	public Object getItem(int position) {
		return playlist != null ? playlist.getItem(position) : null;
	}

	@Override
	public int getItemCount() {
		// Returning 0 for a null playlist means RecyclerView never calls onBindViewHolder, which
		// reads the playlist without a null check.
		return playlist != null ? playlist.size() : 0;
	}

	@Override
	public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		return new RowHolder(inflater.inflate(rowLayout, parent, false));
	}

	@Override
	public void onBindViewHolder(RowHolder holder, int position) {
		AudioItem item = playlist.getItem(position);
		holder.title.setText(item.title);
		holder.description.setText(item.description);
		// Non-current rows are explicitly deactivated, which matters because a recycled holder may
		// still be activated from a position it showed before.
		holder.itemView.setActivated(position == playlist.getCurrentIndex());
	}

	final class RowHolder extends RecyclerView.ViewHolder implements View.OnClickListener,
			View.OnCreateContextMenuListener {
		final TextView title;
		final TextView description;

		RowHolder(View row) {
			super(row);
			title = (TextView)row.findViewById(R.id.row_title);
			description = (TextView)row.findViewById(R.id.row_description);
			row.setOnClickListener(this);
			row.setOnCreateContextMenuListener(this);
		}

		@Override
		public void onClick(View view) {
			// getAdapterPosition is RecyclerView.NO_POSITION (-1) while the row is being removed,
			// and that value is passed on as is.
			clickListener.onItemClick(getAdapterPosition());
		}

		@Override
		public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
			menuCreator.onCreateContextMenu(menu, getAdapterPosition());
		}
	}
}
