package com.solvelio.vk.player.views.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.solvelio.vk.player.R;
import com.solvelio.vk.player.core.cache.LocalDataProvider;
import com.solvelio.vk.player.model.AlbumFile;

import java.util.List;

/**
 * Grid cells of the audio albums: the title over the album's background picture, which the user
 * picks from the device (FileDialog) and LocalDataProvider keeps. Albums without one show
 * cover_empty. Clicks are handled by the grid.
 */
public class AlbumsAdapter extends DCTArrayAdapter<AlbumFile> {

	public AlbumsAdapter(Context context, int resource, List<AlbumFile> objects) {
		super(context, resource, objects);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		AlbumFile album = getItem(position);
		ViewHolder holder;

		if (convertView == null) {
			convertView = LayoutInflater.from(getContext()).inflate(R.layout.row_audio_album, null, false);
			holder = new ViewHolder();
			holder.txtTitle = (TextView) convertView.findViewById(R.id.txtTitle);
			holder.imgBackground = (ImageView) convertView.findViewById(R.id.imgPhoto);
			convertView.setTag(holder);
		} else
			holder = (ViewHolder) convertView.getTag();

		holder.txtTitle.setText(album.getTitle());

		String background = null;
		if (LocalDataProvider.getInstance().isExistBgImage(album.getAlbumId())) {
			try {
				background = LocalDataProvider.getInstance().getAudioAlbumBgImage(album.getAlbumId());
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		// The picture is a file path; an empty url makes the loader show cover_empty.
		bindImage(holder.imgBackground, background != null ? "file://" + background : "");
		return convertView;
	}

	private static class ViewHolder {
		TextView txtTitle;
		ImageView imgBackground;
	}
}
