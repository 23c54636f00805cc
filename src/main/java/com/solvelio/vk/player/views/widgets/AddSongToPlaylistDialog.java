/*
 * Lets the user add one device song to a playlist. The arguments must hold "songPosition", the
 * song's index in the device audio list. Tapping a playlist in the embedded PlaylistsView adds the
 * song through DeviceMediaDataProvider and closes the dialog. The Create button instead opens
 * CreateNewPlaylistDialog with the song's track id. Both paths read the provider's lists again, so
 * they rely on positions still matching the same items.
 */
package com.solvelio.vk.player.views.widgets;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.BaseAdapter;

import com.solvelio.vk.player.R;
import com.solvelio.vk.player.core.cache.DeviceMediaDataProvider;
import com.solvelio.vk.player.views.fragments.DeviceAudioListFragment;

public class AddSongToPlaylistDialog extends DialogFragment implements DialogInterface.OnClickListener {
	
	/**
	 * Set in onCreateDialog and passed to the playlist view. Only clicks do anything; long clicks
	 * are ignored.
	 */
	private AdapterClickerInterface mPlaylistAdapterClicker;
	
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		 PlaylistsView playlistView = new PlaylistsView(getActivity(),
				 DeviceMediaDataProvider.getInstance().getPlaylists(getActivity()), true);							
		
		 AlertDialog.Builder adb = new AlertDialog.Builder(getActivity())
						.setTitle(getActivity().getString(R.string.sAddToPlaylist))
						.setPositiveButton(getActivity().getString(R.string.sCreate), this)
						.setNegativeButton(getActivity().getString(R.string.sCancel), this)
						.setView(playlistView);
		
		 // Final so that the click callback can dismiss the dialog after adding the song.
		 final AlertDialog dialog = adb.create();
		 mPlaylistAdapterClicker = new AdapterClickerInterface() {
			
			@Override
			public void onItemLongClick(View v, int position, BaseAdapter pAdapter) {								
			}
			
			@Override
			public void onItemClick(View v, int position, BaseAdapter pAdapter) {
				// The click position indexes the provider's playlist list, so it points to the
				// right playlist only while the view lists the same playlists in the same order.
				int playlistId = DeviceMediaDataProvider.getInstance()
						.getPlaylists(getActivity()).get(position).mPlaylistId;
				int songId = (int) DeviceMediaDataProvider.getInstance()
	    				.getAudioList(getActivity()).get(getArguments().
	    				getInt("songPosition")).getTrackId();				
				DeviceMediaDataProvider.getInstance().addSongToPlaylist(songId, playlistId, getActivity());
				
				// The lists are refreshed only when the edited playlist is the one being shown.
				// The cast expects the fragment tagged "device" to be a DeviceAudioListFragment.
				if (playlistId == DeviceMediaDataProvider.getInstance().getCurrentPlaylistId()) {
					DeviceAudioListFragment frag = (DeviceAudioListFragment) getActivity()
							.getSupportFragmentManager()
							.findFragmentByTag("device");
					frag.getDeviceAudioView().notifyDeviceMusicAdapter();
					frag.getPlaylistView().notifyPlaylistsAdapter();
				}
				dialog.dismiss();
			}
		}; 
		 playlistView.setPlaylistClicker(mPlaylistAdapterClicker);
		 return dialog;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which) {
		switch (which) {
		case DialogInterface.BUTTON_POSITIVE:
			Bundle b = new Bundle();
			// Passes the track id rather than the position, read from the same list position as a
			// playlist click.
			b.putInt("songId", (int) DeviceMediaDataProvider.getInstance()
    				.getAudioList(getActivity()).get(getArguments().getInt("songPosition")).getTrackId());
			CreateNewPlaylistDialog createDialog = new CreateNewPlaylistDialog();			
			createDialog.setArguments(b);
			createDialog.show(getFragmentManager(), "createPlaylistDialog");
			break;
		// Nothing to do here, since AlertDialog buttons close the dialog themselves.
		case DialogInterface.BUTTON_NEGATIVE:
			break;
		}
	}
}
