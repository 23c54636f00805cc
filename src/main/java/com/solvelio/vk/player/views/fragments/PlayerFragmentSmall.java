/*
 * Compact player bar that shows the current track's name and transport controls and keeps them in
 * step with AudioService. It registers as an AudioPlayerView when its view is created, asks the
 * service for a state refresh in onStart and unregisters on detach; between those points the
 * service pushes buffer, progress, current track and pause, repeat and shuffle state into it.
 * Button presses become action intents limited to this app's package, the info button opens
 * InfoActivity, and seek-bar releases call the service's seekTo directly. The add button works on
 * either a search result from setSearchFile or the current track, and the last created instance is
 * reachable through a static accessor.
 */
package com.solvelio.vk.player.views.fragments;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.solvelio.media.audio.AudioPlayerStateListener;
import com.solvelio.media.audio.AudioPlayerView;
import com.solvelio.media.audio.AudioTrack;
import com.solvelio.vk.player.R;
import com.solvelio.vk.player.api.VSessionStore;
import com.solvelio.vk.player.auth.LoginActivity;
import com.solvelio.vk.player.core.cache.WebDataProvider;
import com.solvelio.vk.player.model.AudioFile;
import com.solvelio.vk.player.model.OfflineAudioFile;
import com.solvelio.vk.player.model.RadioFile;
import com.solvelio.vk.player.service.AudioService;
import com.solvelio.vk.player.views.activities.InfoActivity;
import com.solvelio.vk.player.views.widgets.DurationTextView;

public class PlayerFragmentSmall extends SherlockFragment implements AudioPlayerView,
        View.OnClickListener, CompoundButton.OnCheckedChangeListener, SeekBar.OnSeekBarChangeListener {

    /**
     * Chooses the add target: searchFile when true, otherwise the current track; a track change,
     * releaseSearch or an add press clears it.
     */
    private boolean mSearchFlag = false;
    /**
     * Holds the last non-null track from setCurrent; a null update keeps the old reference.
     */
    private AudioTrack mAudioTrack;
    private AudioPlayerStateListener.State mState;

    private TextView txtName;
    private CompoundButton btnPlay;
    private CompoundButton btnRepeat;
    private ImageButton btnNext;
    private ImageButton btnPrevious;
    private CompoundButton btnShuffle;
    private ImageButton mInfoButton;

    private SeekBar mProgress;
    private DurationTextView mCurrentTextView;
    private ImageButton mAddButton;

    private static PlayerFragmentSmall mPlayerFragmentSmall;

    /**
     * Search result used by add only while mSearchFlag is set.
     */
    AudioFile searchFile;

    @Override
    public void setBuffered(int buffered) {
        // Buffer level becomes the seek bar's secondary progress, on the same scale as playback
        // progress.
        mProgress.setSecondaryProgress(buffered);
    }

    @Override
    public void setProgress(int progress, String currentText) {
        // The bar value set here is what onStopTrackingTouch later sends to seekTo.
        mCurrentTextView.setText(currentText);
        mProgress.setProgress(progress);
    }

    @Override
    public void setCurrent(AudioTrack pAudioTrack) {
        // Any search target is dropped first, so add then refers to the new track.
        releaseSearch();
        // With no track, the name is cleared and add, info and play are disabled.
        if (pAudioTrack == null){
            txtName.setText("");
            mAddButton.setEnabled(false);
            mInfoButton.setEnabled(false);
            btnPlay.setEnabled(false);
        } else {
            mAudioTrack = pAudioTrack;
            // Add is enabled only when the track's owner differs from the session user and the
            // track is neither radio nor offline.
            if ((mAudioTrack.getTrackOwner() != VSessionStore.getUserId(getActivity())) && !(mAudioTrack instanceof RadioFile) && !(mAudioTrack instanceof OfflineAudioFile)){
                mAddButton.setEnabled(true);
            } else {
                mAddButton.setEnabled(false);
            }
            // The info button stays disabled for radio and offline tracks.
            if (!(mAudioTrack instanceof RadioFile) && !(mAudioTrack instanceof OfflineAudioFile))
                mInfoButton.setEnabled(true);
            else
                mInfoButton.setEnabled(false);
            btnPlay.setEnabled(true);
            // Name is shown as artist and title joined by a hyphen; artist "A" and title "B" give
            // "A-B".
            txtName.setText(String.format("%s-%s", pAudioTrack.getTrackArtist(), pAudioTrack.getTrackTitle()));
        }
    }

    @Override
    public void setPause(boolean pPause) {
        // The play toggle's checked state follows the service's pause flag.
        btnPlay.setChecked(pPause);
    }

    @Override
    public void setRepeat(boolean pIsRepeat) {
        btnRepeat.setChecked(pIsRepeat);
        // Setting the state before attaching the listener keeps the first sync from echoing a
        // TURN_REPEAT intent; later changes fire the already attached listener.
        btnRepeat.setOnCheckedChangeListener(this);
    }

    @Override
    public void setShuffle(boolean pIsShuffle) {
        btnShuffle.setChecked(pIsShuffle);
        // Same order as repeat, so the first shuffle state sent by the service is not sent back.
        btnShuffle.setOnCheckedChangeListener(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Publishes this instance for getPlayerFragmentSmall; the newest created view wins.
        mPlayerFragmentSmall = this;

        View v = inflater.inflate(R.layout.view_player_small, null);

        btnPlay = (CompoundButton) v.findViewById(R.id.btnPlay);
        btnShuffle = (CompoundButton) v.findViewById(R.id.btnShuffle);
        btnRepeat = (CompoundButton) v.findViewById(R.id.btnRepeat);
        btnNext = (ImageButton) v.findViewById(R.id.btnNext);
        btnPrevious = (ImageButton) v.findViewById(R.id.btnPrevious);

        final View btnNextV = v.findViewById(R.id.btnNext);
        btnNextV.setOnClickListener(this);

        final View btnPreviousV = v.findViewById(R.id.btnPrevious);
        btnPreviousV.setOnClickListener(this);

        // ADD SONG
        mAddButton = (ImageButton)v.findViewById(R.id.btnAdd);
        mAddButton.setOnClickListener(this);
        // Add and info start disabled until setCurrent or setSearchFile enables them.
        mAddButton.setEnabled(false);

        mInfoButton = (ImageButton)v.findViewById(R.id.btnInfo);
        mInfoButton.setOnClickListener(this);
        mInfoButton.setEnabled(false);

        // SEEK BAR
        mProgress = (SeekBar) v.findViewById(R.id.songProgressBar);
        // Only the touch start and stop callbacks do work; onProgressChanged is empty.
        mProgress.setOnSeekBarChangeListener(this);

        // CURRENT TRACK TIME
        mCurrentTextView = (DurationTextView) v.findViewById(R.id.songCurrentProgress);
        txtName = (TextView)v.findViewById(R.id.txtName);

        // If no service is running, the login screen opens and this app's notifications are
        // cancelled; otherwise the fragment registers to receive state updates.
        if (AudioService.getAudioPlayerService() == null){
            final Intent intent = new Intent(getActivity(), LoginActivity.class);
            startActivity(intent);
            NotificationManager mNotificationManager = (NotificationManager) getActivity().getSystemService(Context.NOTIFICATION_SERVICE);
            mNotificationManager.cancelAll();
        } else {
            AudioService.getAudioPlayerService().registerPlayerView(PlayerFragmentSmall.this);
        }


        return v;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Checked on every start; a live service gets updateState so the widgets catch up with
        // playback.
        if (AudioService.getAudioPlayerService() == null){
            final Intent intent = new Intent(getActivity(), LoginActivity.class);
            startActivity(intent);
            NotificationManager mNotificationManager = (NotificationManager) getActivity().getSystemService(Context.NOTIFICATION_SERVICE);
            mNotificationManager.cancelAll();
        } else {
            AudioService.getAudioPlayerService().updateState(PlayerFragmentSmall.this);
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Stops the service from pushing updates to this fragment after detach; skipped if the
        // service no longer exists.
        if (AudioService.getAudioPlayerService() != null) AudioService.getAudioPlayerService().unregisterPlayerView(PlayerFragmentSmall.this);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onCheckedChanged(CompoundButton compoundButton,
                                 final boolean isChecked) {
        // The new checked state of repeat or shuffle is forwarded as an intent extra; other
        // buttons are ignored.
        switch (compoundButton.getId())
        {
            case R.id.btnRepeat:
            {
                startService(new Intent("com.solvelio.vk.player.intent.action.TURN_REPEAT").putExtra("repeat", isChecked));
                break;
            }

            case R.id.btnShuffle:
            {
                startService(new Intent("com.solvelio.vk.player.intent.action.TURN_SHUFFLE").putExtra("shuffle", isChecked));
                break;
            }
        }
    }

    private void startService(final Intent pIntent) {
        // Drops the intent when the fragment has no activity; setPackage keeps delivery inside
        // this app.
        if (getActivity() != null) {
            getActivity().startService(pIntent.setPackage(getActivity().getPackageName()));
        }
    }

    @Override
    public void onClick(View v) {
        // A null view is ignored instead of being switched on.
        if (v != null){
            switch (v.getId())
            {
                case R.id.btnPrevious:
                {

                    startService(new Intent("com.solvelio.vk.player.intent.action.PREVIOUS"));

                    break;
                }

                case R.id.btnNext:
                {

                    startService(new Intent("com.solvelio.vk.player.intent.action.NEXT"));

                    break;
                }

                case R.id.btnInfo:
                {
                    // Opens InfoActivity with no extras.
                    startActivity(new Intent(getActivity(), InfoActivity.class));
                    break;
                }

                case R.id.btnAdd:
                {
                    // add the searched or the current track to the user's audio
                    if (mSearchFlag) {
                        // The AUDIO_ADD intent with id and owner is sent only when
                        // prepareAudioItemToInsert accepts the search result.
                        if (WebDataProvider.getInstance().prepareAudioItemToInsert(this.getSherlockActivity(), searchFile))
                            startService(new Intent("com.solvelio.vk.player.intent.action.AUDIO_ADD")
                                    .putExtra("aid", searchFile.getTrackId())
                                    .putExtra("owner_id", searchFile.getTrackOwner()));
                    } else {
                        // A current track that is not an AudioFile is skipped silently.
                        if (mAudioTrack instanceof AudioFile)
                            if (WebDataProvider.getInstance().prepareAudioItemToInsert(this.getSherlockActivity(), (AudioFile)mAudioTrack))
                                startService(new Intent("com.solvelio.vk.player.intent.action.AUDIO_ADD")
                                        .putExtra("aid", mAudioTrack.getTrackId())
                                        .putExtra("owner_id", mAudioTrack.getTrackOwner()));
                    }
                    // Add is disabled and search mode cleared on every press, whether or not a
                    // request was sent.
                    mAddButton.setEnabled(false);
                    releaseSearch();

                    break;
                }

                default:
                    break;
            }
        }
    }

    @Override
    public void onProgressChanged(SeekBar pSeekBar, int pProgress, boolean pFromUser) {

    }

    @Override
    public void onStartTrackingTouch(SeekBar pSeekBar) {
        // UI progress updates are paused during a drag so the thumb stays where the user holds it.
        if (AudioService.getAudioPlayerService() != null && AudioService.getAudioPlayerService().getPlayerWrapper() != null) AudioService.getAudioPlayerService().getPlayerWrapper().removeUpdatesToUI();
    }

    @Override
    public void onStopTrackingTouch(SeekBar pSeekBar) {
        if (AudioService.getAudioPlayerService() != null && AudioService.getAudioPlayerService().getPlayerWrapper() != null) {
            // Updates resume, then the seek runs only when the state is known and not Preparing.
            AudioService.getAudioPlayerService().getPlayerWrapper().postUpdatesToUI();
            if (AudioService.getAudioPlayerService().getState() != null && AudioService.getAudioPlayerService().getState() != AudioPlayerStateListener.State.Preparing) {
                AudioService.getAudioPlayerService().seekTo(pSeekBar.getProgress());
            }
        }
    }

    public static PlayerFragmentSmall getPlayerFragmentSmall() {
        // Null until an instance has created its view.
        return mPlayerFragmentSmall;
    }

    public void releaseSearch(){
        mSearchFlag = false;
        searchFile = null;
    }

    public void setSearchFile(AudioFile audio) {
        mSearchFlag = true;
        // Turns add on without the ownership or track-type checks used by setCurrent.
        mAddButton.setEnabled(true);
        searchFile = audio;
    }

    /**
     * Disables every control except play.
     */
    public void hideUnUsedButtons() {
        mAddButton.setEnabled(false);
        btnNext.setEnabled(false);
        btnPrevious.setEnabled(false);
        mInfoButton.setEnabled(false);
        btnRepeat.setEnabled(false);
        btnShuffle.setEnabled(false);
        mProgress.setEnabled(false);
    }

    public void showUnUsedButtons() {
        // Turns the same controls back on without the per-track checks, so add and info are
        // enabled even for a radio or offline track.
        mAddButton.setEnabled(true);
        btnNext.setEnabled(true);
        btnPrevious.setEnabled(true);
        mInfoButton.setEnabled(true);
        btnRepeat.setEnabled(true);
        btnShuffle.setEnabled(true);
        mProgress.setEnabled(true);
    }

}
