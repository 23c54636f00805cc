/*
 * Shows playlists by name, one row per PlaylistFile. Clicks and long presses go to the
 * AdapterClickerInterface given to setPlaylistClicker, with the row view, its position and this
 * adapter. The clicker must be set before any row is touched.
 */
package com.solvelio.vk.player.views.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.solvelio.vk.player.R;
import com.solvelio.vk.player.model.PlaylistFile;
import com.solvelio.vk.player.views.widgets.AdapterClickerInterface;

import java.util.List;

public class PlaylistsAdapter extends DCTArrayAdapter<PlaylistFile> {

	private AdapterClickerInterface clicker;
	private PlaylistsAdapter thisAdapter;
	
	private static class ViewHolder {
		TextView txtName;
	}

	public void setPlaylistClicker(AdapterClickerInterface pClicker) {
		clicker = pClicker;
		// Stored so the anonymous listeners can pass the adapter, since "this" inside them means
		// the listener.
		thisAdapter = this;
	}
	
	public PlaylistsAdapter(Context context, int resource, List<PlaylistFile> objects) {
		super(context, resource, objects);
	}
	
	public void notifyPlaylistsAdapter() {
		// Turns automatic notification back on, then redraws the rows at once.
		setNotifyOnChange(true);
		notifyDataSetChanged();
	}
	
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		PlaylistFile playlist = getItem(position);

		ViewHolder holder;
		if (convertView == null) {
			convertView = LayoutInflater.from(getContext()).inflate(
					R.layout.playlist_item, null, false);
			holder = new ViewHolder();

			holder.txtName = (TextView) convertView
					.findViewById(R.id.playlist_item_name);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		holder.txtName.setText(playlist.mName);
		// Set on each bind, so a recycled row reports the position it now shows rather than the
		// one it first held.
		convertView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {					
				clicker.onItemClick(v, position, thisAdapter);								
			}
		});

		convertView.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				clicker
						.onItemLongClick(v, position, thisAdapter);
				// Returning true consumes the long press, so the click listener does not fire as
				// well.
				return true;
			}
		});
		return convertView;
	}
}
