/*
 * Binds each row of a playlist to a title and description, and bolds the track the playlist marks
 * as current. A null playlist gives zero rows. Each row holder forwards taps and context-menu
 * requests, with the row's adapter position, to the two listeners given at construction.
 */
package com.quavebex.bagai;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The playlist's rows: a tap plays the track, a long press opens the track's context menu, and the
 * current track is shown in bold.
 */
public class AudioListAdapter extends RecyclerView.Adapter<AudioListAdapter.TrackViewHolder> {

	public interface TrackClickListener {
		void onTrackClick(int position);
	}

	public interface TrackMenuListener {
		void onCreateTrackMenu(ContextMenu menu, int position);
	}

	private final LayoutInflater inflater;
	private final TrackClickListener clickListener;
	private final TrackMenuListener menuListener;
	private Playlist playlist;

	public AudioListAdapter(Context context, TrackClickListener clickListener, TrackMenuListener menuListener, Playlist playlist) {
		this.inflater = LayoutInflater.from(context);
		this.clickListener = clickListener;
		this.menuListener = menuListener;
		this.playlist = playlist;
	}

	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
		// The new playlist may differ in every row, so all rows are rebound rather than only the
		// changed ones.
		notifyDataSetChanged();
	}

	public AudioItem getItem(int position) {
		return playlist != null ? playlist.getItem(position) : null;
	}

	@Override public int getItemCount() {
		return playlist != null ? playlist.size() : 0;
	}

	@Override public TrackViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		return new TrackViewHolder(inflater.inflate(R.layout.audio_list_row, parent, false));
	}

	@Override public void onBindViewHolder(TrackViewHolder holder, int position) {
		AudioItem item = getItem(position);
		holder.title.setText(item != null ? item.title : "");
		holder.description.setText(item != null ? item.description : "");
		// Rows are bound only while getItemCount() is above zero, so playlist is non-null here;
		// the activated flag marks the current row as well as the bold title.
		boolean current = playlist.isCurrentIndex(position);
		holder.title.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
		holder.itemView.setActivated(current);
	}

	class TrackViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {
		final TextView title;
		final TextView description;

		TrackViewHolder(View itemView) {
			super(itemView);
			title = itemView.findViewById(R.id.row_title);
			description = itemView.findViewById(R.id.row_description);
			// Listeners are set once per created view, not on every bind, because the holder reads
			// the position at click time.
			itemView.setOnClickListener(this);
			itemView.setOnCreateContextMenuListener(this);
		}

		@Override public void onClick(View v) {
			// getAdapterPosition() can be RecyclerView.NO_POSITION (-1) while a row is being
			// removed, and that value is passed on as is.
			clickListener.onTrackClick(getAdapterPosition());
		}

		@Override public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
			menuListener.onCreateTrackMenu(menu, getAdapterPosition());
		}
	}
}
