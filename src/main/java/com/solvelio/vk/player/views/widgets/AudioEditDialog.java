/*
 * Builds an AlertDialog with two fields filled from the track's current artist and title. The
 * positive button first calls WebDataProvider.prepareAudioItemToEdit and then starts the
 * audio-edit service in this package, sending the track id, the session user id as owner, and the
 * edited texts. Cancel does nothing beyond the dialog's own dismissal.
 */
package com.solvelio.vk.player.views.widgets;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.solvelio.vk.player.R;
import com.solvelio.vk.player.api.VSessionStore;
import com.solvelio.vk.player.core.cache.WebDataProvider;
import com.solvelio.vk.player.model.AudioFile;

/**
 * Edits a track's artist and title. setAudioFile must be called before the dialog is first
 * created, because onCreateDialog reads mAudioFile; the track is kept in the saved state.
 */
public class AudioEditDialog extends DialogFragment {

    /**
     * Restored from the saved state in onCreateDialog whenever the dialog is recreated.
     */
    private AudioFile mAudioFile;
    private EditText mArtistEditText;
    private EditText mTitleEditText;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // A dialog restored after a rotation or recreation gets its track back from the saved state.
        if (savedInstanceState != null)
            mAudioFile = savedInstanceState.getParcelable("audio_file");

        View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_audio_edit, null);

        mArtistEditText = (EditText) view.findViewById(R.id.txtArtist);
        mArtistEditText.setText(mAudioFile.getTrackArtist());

        mTitleEditText = (EditText) view.findViewById(R.id.txtTitle);
        mTitleEditText.setText(mAudioFile.getTrackTitle());

        builder.setView(view);
        builder.setTitle(R.string.sAudioEdit);
        // The listener reads mAudioFile and both fields at the moment of the click.
        builder.setPositiveButton(R.string.sAudioEdit, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                songEdit(mAudioFile);
            }
        })
                .setNegativeButton(R.string.sCancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                    }
                });
        // Create the AlertDialog object and return it
        return builder.create();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved under the same key that onCreateDialog reads.
        outState.putParcelable("audio_file", mAudioFile);
    }

    public void setAudioFile(AudioFile audioFile){
        mAudioFile = audioFile;
    }

    public void songEdit(AudioFile pAudio) {

        // Called before the service is started.
        WebDataProvider.getInstance().prepareAudioItemToEdit(pAudio);

        startService(
                new Intent("com.solvelio.vk.player.intent.action.AUDIO_EDIT")
                        .putExtra("aid", pAudio.getTrackId())
                        .putExtra("oid", VSessionStore.getUserId(getActivity()))
                        .putExtra("artist", getNewArtist())
                        .putExtra("title", getNewTitle())
        );
    }

    /**
     * Both texts are sent as they stand, with no check, so empty strings reach the service.
     */
    private String getNewArtist(){
        return mArtistEditText.getText().toString();
    }

    private String getNewTitle(){
        return mTitleEditText.getText().toString();
    }

    /**
     * Once the fragment is detached, getActivity is null and the intent is dropped without notice.
     * setPackage limits the intent to this app.
     */
    public void startService(Intent pIntent) {
        if (getActivity() != null)
            getActivity().startService(pIntent.setPackage(getActivity().getPackageName()));
    }

    /**
     * HIDE_NOT_ALWAYS leaves the keyboard up if the user opened it explicitly.
     */
    private void hideSoftInputFromWindow(Context context, TextView txtStatus){
        InputMethodManager inputManager = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);
        inputManager.hideSoftInputFromWindow(txtStatus.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
    }
}
