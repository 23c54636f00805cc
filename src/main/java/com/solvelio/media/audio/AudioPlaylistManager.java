/*
 * Holds the play queue and a cursor into it. The next and previous moves step through the queue in
 * order, wrapping at the ends, or pick an index at random when shuffle is on. The shuffle flag
 * starts from the "dct_shuffle" default preference. mCount is a separate track count that
 * changePlaylist, removeSong and addSong update, and the moves use it as their bound.
 */
package com.solvelio.media.audio;

import android.content.Context;
import android.preference.PreferenceManager;
import android.widget.Toast;

import com.solvelio.media.R;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Random;

public class AudioPlaylistManager {

	private final Random mRandom = new Random();

	private List<AudioTrack> mPlaylist;

	private int mCurrentPosition = 0;
	
	private int mNewPosition;
	
	private int mCount = 0;
	
	private boolean mIsShuffle;
	
	public AudioPlaylistManager(Context pContext) {
		mIsShuffle = PreferenceManager.getDefaultSharedPreferences(pContext).getBoolean("dct_shuffle", false);
		mPlaylist = new ArrayList<AudioTrack>();
	}

	public int getCurrentPosition() {
		return mCurrentPosition;
	}
	
	public boolean isShuffle() {
		return mIsShuffle;
	}

	/**
	 * A null collection keeps the old tracks but still moves the cursor.
	 */
	public void changePlaylist(Collection<? extends AudioTrack> pObjects, int pCurrentPosition) {
		mCurrentPosition = pCurrentPosition;
		if (pObjects != null) {
			mPlaylist.clear();
			mPlaylist.addAll(pObjects);
			mCount = mPlaylist.size();
		}
	}

	public void turnShuffle(boolean pIsShuffle) {
		mIsShuffle = pIsShuffle;
	}
	
	public void moveToPosition(int pCurrentPosition) {
		mCurrentPosition = pCurrentPosition;
	}

	public void next() {
		if (mIsShuffle) {
			// nextInt throws when mCount is 0, so shuffling needs a non-empty count.
			mNewPosition = mRandom.nextInt(mCount);
			if (mCurrentPosition == mNewPosition) {
				// A different track can only be picked when there is more than one
				while (mCount > 1 && mCurrentPosition == mNewPosition) {
					mCurrentPosition = mRandom.nextInt(mCount);
				}
			} else {
				mCurrentPosition = mNewPosition;
			}
		} else {
			// Example: with 3 tracks and the cursor at 2, it wraps to 0.
			++mCurrentPosition;
			if (mCurrentPosition >= mCount) {
				mCurrentPosition = 0;
			}
		}
	}

	public void previous() {
		if (mIsShuffle) {
			mCurrentPosition = mRandom.nextInt(mCount);
		} else {
			--mCurrentPosition;
			if (mCurrentPosition < 0) {
				mCurrentPosition = mCount - 1;
			}
		}
	}

	/**
	 * Shows a toast and returns null when the cursor is past the end.
	 */
	public AudioTrack getCurrent(Context pContext) {
		if (mPlaylist.size() > mCurrentPosition) {
			return mPlaylist.get(mCurrentPosition);
		} else {
			Toast.makeText(pContext.getApplicationContext(), R.string.sCantPlay, Toast.LENGTH_LONG).show();
			return null;
		}
	}
	
	public void clearSongs() {
		mPlaylist.clear();
	}
	
	public void removeSong(int position) {
		if (mPlaylist.size() > 0) {
			mPlaylist.remove(position);
			mCount--;
		}
	}
	
	public void addSong(AudioTrack audio) {
		// The track is inserted at the front, so the cursor shifts by one to stay on the same
		// track.
		mPlaylist.add(0, audio);
        mCount++;
        mCurrentPosition++;
	}
	
	public List<AudioTrack> getObjects() {
		return mPlaylist;
	}
	
}
