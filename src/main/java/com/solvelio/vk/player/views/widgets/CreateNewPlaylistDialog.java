/*
 * Dialog for naming a device playlist: it either creates one, optionally adding a song to it, or
 * renames an existing one, as chosen by the isForRename argument. onCreateDialog reads the
 * arguments into fields and forces the soft keyboard open. onClick acts on the pressed button,
 * refreshes the playlist view of the fragment tagged device, then closes the keyboard.
 */
package com.solvelio.vk.player.views.widgets;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Toast;

import com.solvelio.vk.player.R;
import com.solvelio.vk.player.core.cache.DeviceMediaDataProvider;
import com.solvelio.vk.player.views.fragments.DeviceAudioListFragment;

public class CreateNewPlaylistDialog extends DialogFragment implements DialogInterface.OnClickListener {

	private EditText nameEditText, titleEditText;
	private String name;
	private int playlistId;
	private boolean isForRename = false;
	private InputMethodManager imm;

	/**
	 * Reads playlistName, playlistId and isForRename; with no arguments it opens as an empty
	 * create dialog. The audio edit layout is reused, with its artist field holding the name and
	 * its title field hidden.
	 */
	public Dialog onCreateDialog(Bundle savedInstanceState) {

		imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);

		if (getArguments() != null) {
			name = getArguments().getString("playlistName");
			playlistId = getArguments().getInt("playlistId");
			isForRename = getArguments().getBoolean("isForRename", false);
		} else {
			name = "";
		}
		View v = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_audio_edit, null);
		nameEditText = (EditText) v.findViewById(R.id.txtArtist);
		titleEditText = (EditText) v.findViewById(R.id.txtTitle);

		nameEditText.setHint("");
		nameEditText.setText(name);
		nameEditText.setSingleLine(true);
		titleEditText.setVisibility(View.GONE);
		// Puts the cursor at the end of the prefilled name.
		nameEditText.setSelection(nameEditText.getText().length(), nameEditText.getText().length());

		String title;
		String positiveTextBtn;

		if (isForRename) {
			title = getActivity().getString(R.string.sRenamePlaylist);
			positiveTextBtn = getActivity().getString(R.string.sRename);
		} else {

			title = getActivity().getString(R.string.sCreatePlaylist);

			positiveTextBtn = getActivity().getString(R.string.sCreate);
		}

		AlertDialog.Builder adb = new AlertDialog.Builder(getActivity()).setTitle(title).setPositiveButton(positiveTextBtn, this)
				.setNegativeButton(getActivity().getString(R.string.sCancel), this).setView(v);
		imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
		return adb.create();
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		switch (which) {
		// After either branch, a fragment tagged device must be present, since its playlist view
		// is refreshed.
		case Dialog.BUTTON_POSITIVE:

			// Rename passes the text as it is, empty included; only creation rejects an empty name
			// with a toast.
			if (isForRename) {
				DeviceMediaDataProvider.getInstance().renamePlaylist(nameEditText.getText().toString(), playlistId, getActivity());
			} else {
				if (!"".equals(nameEditText.getText().toString())) {
					// This local playlistId is the new playlist's id and shadows the field used
					// for renaming.
					int playlistId = DeviceMediaDataProvider.getInstance().createPlaylist(nameEditText.getText().toString(), getActivity());

					if (getArguments() != null) {
						// songId reads as 0 when the arguments lack it.
						int songId = getArguments().getInt("songId");
						DeviceMediaDataProvider.getInstance().addSongToPlaylist(songId, playlistId, getActivity());
					}

				} else {
					Toast.makeText(getActivity(), getActivity().getString(R.string.sNamelessPlaylistError), Toast.LENGTH_SHORT).show();
				}
			}
			((DeviceAudioListFragment) getActivity().getSupportFragmentManager().findFragmentByTag("device"))
					.getPlaylistView().notifyPlaylistsAdapter();

			imm.hideSoftInputFromWindow(nameEditText.getWindowToken(), 0);
			break;

		case Dialog.BUTTON_NEGATIVE:
			imm.hideSoftInputFromWindow(nameEditText.getWindowToken(), 0);
			break;

		default:
			break;
		}
	}

}
