/*
 * Shows music folder paths, reusing the saved-audio row layout: each row names the folder's last
 * path segment above its full path. Clicks and long presses go to the AdapterClickerInterface
 * given to setFoldersClicker, along with the row view, its position and this adapter. The clicker
 * must be set before any row is touched.
 */
package com.solvelio.vk.player.views.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.solvelio.vk.player.R;
import com.solvelio.vk.player.views.widgets.AdapterClickerInterface;

import java.util.List;

public class MusicFoldersAdapter extends DCTArrayAdapter<String> {

	private AdapterClickerInterface mFoldersClicker;
	private MusicFoldersAdapter thisAdapter;
	
	private static class ViewHolder {
		TextView txtFolderName;
		TextView txtFolderPath;
	}

	public void setFoldersClicker(AdapterClickerInterface pClicker) {
		mFoldersClicker = pClicker;
		// Kept as a field because inside the anonymous listeners "this" means the listener, not
		// the adapter.
		thisAdapter = this;
	}
	
	public MusicFoldersAdapter(Context context, int resource, List<String> objects) {
		super(context, resource, objects);
	}
	
	public void notifyMusicFoldersAdapter() {
		// Turns automatic notification back on, so later list changes notify by themselves, then
		// redraws the rows at once.
		setNotifyOnChange(true);
		notifyDataSetChanged();
	}
	
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		String folder = getItem(position);

		ViewHolder holder;
		if (convertView == null) {
			convertView = LayoutInflater.from(getContext()).inflate(
					R.layout.row_audio_saved, null, false);
			holder = new ViewHolder();

			holder.txtFolderName = (TextView) convertView
					.findViewById(R.id.txtTitle);
			holder.txtFolderPath = (TextView) convertView
					.findViewById(R.id.txtArtist);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		// "/sdcard/Music/Rock" splits into "", "sdcard", "Music" and "Rock", so the name shown is
		// "Rock". With a trailing slash, as in "/sdcard/Music/", split drops the trailing empty
		// string and the name is "Music".
		String[] fld = folder.split("/");
		
		holder.txtFolderName.setText(fld[fld.length - 1]);
		holder.txtFolderPath.setText(folder);
		
		convertView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {					
				// Set on each bind, so a recycled row reports the position it now shows.
				mFoldersClicker.onItemClick(v, position, thisAdapter);								
			}
		});

		convertView.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				mFoldersClicker
						.onItemLongClick(v, position, thisAdapter);
				// Returning true consumes the long press, so releasing the touch does not also
				// fire the click listener.
				return true;
			}
		});
		return convertView;
	}
}
