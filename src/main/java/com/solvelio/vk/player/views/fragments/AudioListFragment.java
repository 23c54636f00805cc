/*
 * Shows the audio files of one album, taken from the fragment arguments, and lets the user mark
 * entries and confirm a download. onActivityCreated sets the action bar title from the "title"
 * argument. It reuses the retained adapter if there is one, otherwise it filters the "items" list
 * by the "album" id. The select action toggles the shared isSelectable flag: the first press turns
 * selection on in the adapter, and the second turns it off and opens a confirmation dialog. That
 * dialog's buttons pass the flag back to the adapter and then either start the download or clear
 * the selection.
 */
package com.solvelio.vk.player.views.fragments;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.widget.Toast;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.solvelio.vk.player.R;
import com.solvelio.vk.player.core.views.fragments.CustomListFragment;
import com.solvelio.vk.player.model.AudioFile;
import com.solvelio.vk.player.views.adapters.AudiosAdapter;

import java.util.ArrayList;
import java.util.List;

public class AudioListFragment extends CustomListFragment {
	private AudiosAdapter mAdapter;
	private boolean isSelectable;
	
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
     	super.onActivityCreated(savedInstanceState);
     	setAlbumTitle();
     	setListShown(false);
     	// Retaining the instance keeps mAdapter across configuration changes, so the check below
     	// can reuse it instead of filtering the arguments again.
     	setRetainInstance(true);
     	setHasOptionsMenu(true);
     	if(mAdapter != null){
     		setListAdapter(mAdapter);
     	}else{
     		filterAudioFilesByAlbum();
     	}
     	setListShown(true);
    }
    
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		menu.findItem(R.id.actionSelectAudio).setVisible(true);
		super.onCreateOptionsMenu(menu, inflater);
	}
	
    @Override
	public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
    	case R.id.actionSelectAudio: {
			if (!isSelectable) {
				if (mAdapter != null) {
					Toast.makeText(getActivity().getApplicationContext(),
							getResources()
							.getString(R.string.sSelectAudio), Toast.LENGTH_LONG).show();
					isSelectable = true;
					mAdapter.setIsSelectable(isSelectable);
					// The Handler is created on the UI thread, so the second hint toast appears
					// 500 ms after the first on the same thread.
					Handler handler = new Handler();
					handler.postDelayed(new Runnable() {
						@Override
						public void run() {
							Toast.makeText(getActivity().getApplicationContext(),
									getResources().getString(R.string.sPressAgainToSave),Toast.LENGTH_LONG).show();							
						}
					}, 500);
				}
			}else{
				// The flag is cleared before the dialog opens, so both dialog buttons hand false
				// to the adapter and end selection mode whichever is chosen.
				isSelectable = false;
				onDownloadDialog();
			}
            return true;
        } 
        // Refresh is consumed here with no action, so it never reaches the superclass.
        case R.id.actionRefresh: {
        	return true;
        } 
        default:
            return super.onOptionsItemSelected(item);
        }
    }

	private void onDownloadDialog() {
		new AlertDialog.Builder(getActivity()).setTitle(R.string.sDownload)
		.setMessage(R.string.sDownloadAudios)
		.setIcon(android.R.drawable.ic_dialog_info)
		.setPositiveButton(R.string.sYes,new DialogInterface.OnClickListener() {
	        public void onClick(DialogInterface dialog, int which) {
				mAdapter.setIsSelectable(isSelectable);
				mAdapter.startDownload();
	        }
	    })
	    .setNegativeButton(R.string.sCancel, new DialogInterface.OnClickListener() {
	        public void onClick(DialogInterface dialog, int which) {
	    		mAdapter.setIsSelectable(isSelectable);
	    		mAdapter.clearSelected();
                dialog.cancel();
	        }
	    }).show();
	}  
	
	private void setAlbumTitle() {
		if (getArguments() != null) {
			getSherlockActivity().getSupportActionBar().setTitle(getArguments().getString("title"));
		}
	}
	
	@SuppressWarnings("unchecked")
	private void filterAudioFilesByAlbum() {
		if (getArguments() != null) {
			List<AudioFile> audioFiles = (List<AudioFile>) getArguments().getSerializable("items");  
			long album = getArguments().getLong("album");
			List<AudioFile> albumFiles = new ArrayList<AudioFile>();
			for(AudioFile audioFile: audioFiles){
				// Files with an album id of zero or less are always skipped, so an absent "album"
				// argument (getLong yields 0) produces an empty list rather than matching
				// unassigned files.
				if(audioFile.getAlbumId() > 0){
					if(audioFile.getAlbumId() == album)
						albumFiles.add(audioFile);
				}
			}
	     	mAdapter = new AudiosAdapter(getSherlockActivity(), R.layout.row_audio, albumFiles);
			setListAdapter(mAdapter);
	     	setEmptyText(getString(R.string.sNoAudios));
		}
	}
}
