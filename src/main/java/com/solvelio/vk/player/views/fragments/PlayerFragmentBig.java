/*
 * Full-size player screen that mirrors AudioService playback state and sends user actions back to
 * the service. As an AudioPlayerView it is registered with the service when its view is created,
 * refreshed in onStart and unregistered on detach; the service then pushes buffer, progress,
 * current track and pause, repeat and shuffle state into the widgets. Next, previous, repeat,
 * shuffle and add are sent as action intents limited to this app's package, while seeking calls
 * the service directly. The add button targets either a search result given through setSearchFile
 * or the current track. An embedded InfoFragment shows track details, and the lyrics button swaps
 * its text and artist photo.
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
import android.widget.ImageView;
import android.widget.SeekBar;

import com.solvelio.media.audio.AudioPlayerStateListener;
import com.solvelio.media.audio.AudioPlayerView;
import com.solvelio.media.audio.AudioTrack;
import com.solvelio.vk.player.R;
import com.solvelio.vk.player.api.VSessionStore;
import com.solvelio.vk.player.auth.LoginActivity;
import com.solvelio.vk.player.core.cache.WebDataProvider;
import com.solvelio.vk.player.core.views.fragments.RefreshableFragment;
import com.solvelio.vk.player.model.AudioFile;
import com.solvelio.vk.player.model.OfflineAudioFile;
import com.solvelio.vk.player.model.RadioFile;
import com.solvelio.vk.player.service.AudioService;
import com.solvelio.vk.player.views.widgets.DurationTextView;

public class PlayerFragmentBig extends RefreshableFragment implements AudioPlayerView,
        View.OnClickListener, CompoundButton.OnCheckedChangeListener, SeekBar.OnSeekBarChangeListener {

    /**
     * When true, add targets searchFile instead of the current track; setSearchFile sets it, and
     * releaseSearch, setCurrent and the add click clear it.
     */
    private boolean mSearchFlag = false;
    /**
     * Last non-null track passed to setCurrent; a null track leaves the previous value in place.
     */
    private AudioTrack mAudioTrack;

    private ImageView imgBg;
    private CompoundButton btnPlay;
    private CompoundButton btnRepeat;
    private ImageButton btnNext;
    private ImageButton btnPrevious;
    private CompoundButton btnShuffle;
    private ImageButton btnShowLyrics;

    private SeekBar mProgress;
    private DurationTextView mCurrentTextView;
    private ImageButton mAddButton;

    // static player fragment variable
    private static PlayerFragmentBig mPlayerFragmentBig;

    /**
     * Search result for the add button, meaningful only while mSearchFlag is true and set back to
     * null together with the flag.
     */
    AudioFile searchFile;

    @Override
    public void setBuffered(int buffered) {
        // Buffered amount is drawn as the seek bar's secondary progress, on the same scale as the
        // values passed to setProgress.
        mProgress.setSecondaryProgress(buffered);
    }

    @Override
    public void setProgress(int progress, String currentText) {
        // Both the time text and the bar position come from the service; the bar value is also
        // what onStopTrackingTouch later passes to seekTo.
        mCurrentTextView.setText(currentText);
        mProgress.setProgress(progress);
    }

    @Override
    public void setCurrent(AudioTrack pAudioTrack) {
        // Every track change drops any pending search target, so add then refers to the new track.
        releaseSearch();
        // With no track, the controls that need one are disabled and the background falls back to
        // the default poster.
        if (pAudioTrack == null){
            mAddButton.setEnabled(false);
            btnShowLyrics.setEnabled(false);
            btnPlay.setEnabled(false);
            imgBg.setImageResource(R.drawable.player_bg);
        } else {
            mAudioTrack = pAudioTrack;
            // Add is offered only for a track owned by someone other than the session user that is
            // neither radio nor offline; another user's online track enables it, while the user's
            // own track or a radio stream disables it.
            if ((mAudioTrack.getTrackOwner() != VSessionStore.getUserId(getActivity())) && !(mAudioTrack instanceof RadioFile) && !(mAudioTrack instanceof OfflineAudioFile)){
                mAddButton.setEnabled(true);
            } else {
                mAddButton.setEnabled(false);
            }
            // The lyrics/info toggle is available for any track except radio and offline files.
            if (!(mAudioTrack instanceof RadioFile) && !(mAudioTrack instanceof OfflineAudioFile))
                btnShowLyrics.setEnabled(true);
            else
                btnShowLyrics.setEnabled(false);
            btnPlay.setEnabled(true);
        }
    }

    @Override
    public void setPause(boolean pPause) {
        // The play toggle's checked state mirrors the service's pause flag.
        btnPlay.setChecked(pPause);
    }

    @Override
    public void setRepeat(boolean pIsRepeat) {
        btnRepeat.setChecked(pIsRepeat);
        // The listener is attached after setChecked, so the first sync from the service sends no
        // TURN_REPEAT intent back; on later calls the listener is already set, and a changed state
        // does send one.
        btnRepeat.setOnCheckedChangeListener(this);
    }

    @Override
    public void setShuffle(boolean pIsShuffle) {
        btnShuffle.setChecked(pIsShuffle);
        // Same order as setRepeat: the first shuffle state is applied before the listener exists.
        btnShuffle.setOnCheckedChangeListener(this);
    }

    // UI LISTENERS
    @Override
    public void onUpdate() {
    }

    @Override
    public void onRefreshComplete() {

    }

    // END

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The static reference is set to whichever instance most recently created its view;
        // getPlayerFragmentBig returns it.
        mPlayerFragmentBig = this;
        View v = inflater.inflate(R.layout.view_player_big, null);

        // The info panel gets the same arguments as this fragment and replaces whatever is in the
        // layout's infoView container.
        InfoFragment infoFragment = new InfoFragment();
        infoFragment.setArguments(this.getArguments());

        getFragmentManager().beginTransaction().replace(R.id.infoView, infoFragment).commit();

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
        // Add stays disabled until setCurrent or setSearchFile supplies a target.
        mAddButton.setEnabled(false);

        // SEEK BAR
        mProgress = (SeekBar) v.findViewById(R.id.songProgressBar);
        // Only the touch start and stop callbacks act; progress changes during a drag are ignored.
        mProgress.setOnSeekBarChangeListener(this);

        // CURRENT TRACK TIME
        mCurrentTextView = (DurationTextView) v.findViewById(R.id.songCurrentProgress);

        btnShowLyrics = (ImageButton) v.findViewById(R.id.btnShowLyrics);
        btnShowLyrics.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // toggle between the info text and the artist photo
                if (InfoFragment.getInfoView().getVisibility() == View.GONE){
                    InfoFragment.getInfoView().setVisibility(View.VISIBLE);
                    InfoFragment.getArtistPhoto().setVisibility(View.GONE);
                    // InfoFragment's buttons are hidden along with the photo and shown again with
                    // it in the other branch.
                    InfoFragment.setButtonsInvisible();
                } else {
                    InfoFragment.getInfoView().setVisibility(View.GONE);
                    InfoFragment.getArtistPhoto().setVisibility(View.VISIBLE);
                    InfoFragment.setButtonsVisible();
                }
            }
        });
        // Disabled until setCurrent receives a track that is neither radio nor offline.
        btnShowLyrics.setEnabled(false);

        imgBg = (ImageView)v.findViewById(R.id.bgPoster);

        // If no service is running, the login screen is opened and all notifications posted by
        // this app are cancelled; otherwise this view is registered so the service starts pushing
        // state to it.
        if (AudioService.getAudioPlayerService() == null){
            final Intent intent = new Intent(getActivity(), LoginActivity.class);
            startActivity(intent);
            NotificationManager mNotificationManager = (NotificationManager) getActivity().getSystemService(Context.NOTIFICATION_SERVICE);
            mNotificationManager.cancelAll();
        } else {
            AudioService.getAudioPlayerService().registerPlayerView(PlayerFragmentBig.this);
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
        // The service check repeats on every start; when the service exists, updateState pushes
        // its current state so the controls match playback once the fragment is visible again.
        if (AudioService.getAudioPlayerService() == null){
            final Intent intent = new Intent(getActivity(), LoginActivity.class);
            startActivity(intent);
            NotificationManager mNotificationManager = (NotificationManager) getActivity().getSystemService(Context.NOTIFICATION_SERVICE);
            mNotificationManager.cancelAll();
        } else {
            AudioService.getAudioPlayerService().updateState(PlayerFragmentBig.this);
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Unregistering on detach stops the service calling into this fragment; it is skipped when
        // the service is already gone.
        if (AudioService.getAudioPlayerService() != null) AudioService.getAudioPlayerService().unregisterPlayerView(PlayerFragmentBig.this);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onCheckedChanged(CompoundButton compoundButton,
                                 final boolean isChecked) {
        // The repeat and shuffle toggles send their new checked state to the service as a boolean
        // extra.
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
            default:
                break;
        }
    }

    private void startService(final Intent pIntent) {
        // With no attached activity the intent is dropped; setPackage limits delivery to this
        // app's own package.
        if (getActivity() != null) {
            getActivity().startService(pIntent.setPackage(getActivity().getPackageName()));
        }
    }

    @Override
    public void onClick(View v) {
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

            case R.id.btnAdd:
            {
                // add the searched or the current track to the user's audio
                if (mSearchFlag) {
                    // In search mode, the search result is prepared, and only if
                    // prepareAudioItemToInsert returns true are its id and owner sent with
                    // AUDIO_ADD.
                    if (WebDataProvider.getInstance().prepareAudioItemToInsert(this.getSherlockActivity(), searchFile))
                        startService(new Intent("com.solvelio.vk.player.intent.action.AUDIO_ADD")
                                .putExtra("aid", searchFile.getTrackId())
                                .putExtra("owner_id", searchFile.getTrackOwner()));
                } else {
                    // A current track that is not an AudioFile sends nothing.
                    if (mAudioTrack instanceof AudioFile) {
                        if (WebDataProvider.getInstance().prepareAudioItemToInsert(this.getSherlockActivity(), (AudioFile)mAudioTrack))
                            startService(new Intent("com.solvelio.vk.player.intent.action.AUDIO_ADD")
                                    .putExtra("aid", mAudioTrack.getTrackId())
                                    .putExtra("owner_id", mAudioTrack.getTrackOwner()));
                    }
                }
                // Whatever the outcome, add is disabled and search mode cleared, so one press
                // sends at most one request.
                mAddButton.setEnabled(false);
                releaseSearch();

                break;
            }

            default:
                break;
        }
    }

    @Override
    public void onProgressChanged(SeekBar pSeekBar, int pProgress, boolean pFromUser) {

    }

    @Override
    public void onStartTrackingTouch(SeekBar pSeekBar) {
        // Service UI updates pause during a drag so pushed progress does not move the thumb under
        // the finger.
        if (AudioService.getAudioPlayerService() != null && AudioService.getAudioPlayerService().getPlayerWrapper() != null) AudioService.getAudioPlayerService().getPlayerWrapper().removeUpdatesToUI();
    }

    @Override
    public void onStopTrackingTouch(SeekBar pSeekBar) {
        if (AudioService.getAudioPlayerService() != null && AudioService.getAudioPlayerService().getPlayerWrapper() != null) {
            // Updates resume first; the seek is skipped while the state is unknown or Preparing.
            AudioService.getAudioPlayerService().getPlayerWrapper().postUpdatesToUI();
            if (AudioService.getAudioPlayerService().getState() != null && AudioService.getAudioPlayerService().getState() != AudioPlayerStateListener.State.Preparing) {
                AudioService.getAudioPlayerService().seekTo(pSeekBar.getProgress());
            }
        }
    }

    public static PlayerFragmentBig getPlayerFragmentBig() {
        // Null until some instance has created its view.
        return mPlayerFragmentBig;
    }

    public void releaseSearch(){
        mSearchFlag = false;
        searchFile = null;
    }

    public void setSearchFile(AudioFile audio) {
        mSearchFlag = true;
        // Enables add without the ownership and track-type checks that setCurrent applies.
        mAddButton.setEnabled(true);
        searchFile = audio;
    }

    public void hideUnUsedButtons() {

        // Disables every control except play.
        mAddButton.setEnabled(false);
        btnNext.setEnabled(false);
        btnPrevious.setEnabled(false);
        btnShowLyrics.setEnabled(false);
        btnRepeat.setEnabled(false);
        btnShuffle.setEnabled(false);
        mProgress.setEnabled(false);
    }

    public void showUnUsedButtons() {
        // Re-enables the same set without the per-track checks in setCurrent, so add and lyrics
        // become enabled even for a radio or offline track.
        mAddButton.setEnabled(true);
        btnNext.setEnabled(true);
        btnPrevious.setEnabled(true);
        btnShowLyrics.setEnabled(true);
        btnRepeat.setEnabled(true);
        btnShuffle.setEnabled(true);
        mProgress.setEnabled(true);
    }
}
