/*
 * Holds the current track list and a cursor into it, moving the cursor in order with wraparound
 * or, in shuffle mode, to a random index.
 */
package com.solvelio.vk.player.service.audio;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.json.JSONObject;

public class AudioPlaylistManager
{
    private final Random mRandom = new Random();

    /**
     * changePlaylist and moveToPosition set the cursor without a range check.
     */
    private int mCurrentPosition = 0;
    /**
     * Size as of the last changePlaylist; clearSongs leaves it unchanged.
     */
    private int mCount = 0;
    private boolean mIsShuffle = false;

    private List<JSONObject> mPlaylist = new ArrayList<JSONObject>();

    public boolean isShuffle()
    {
      return mIsShuffle;
    }
    
    public void changePlaylist(List<JSONObject> pObjects, final int pCurrentPosition)
    {
      mCurrentPosition = pCurrentPosition;
      mPlaylist.clear();
      // Copies the elements into this manager's own list, so later adds or removes on the caller's
      // list do not affect it.
      mPlaylist.addAll(pObjects);
      mCount = mPlaylist.size();
    }
    
    public void turnShuffle(final boolean pIsShuffle)
    {
        mIsShuffle = pIsShuffle;
    }
    
    public void moveToPosition(final int pCurrentPosition)
    {
        mCurrentPosition = pCurrentPosition;
    }
    
    public void next()
    {
        if(mIsShuffle)
        {
           // Any index from 0 to mCount−1 can be drawn, including the current one. Random.nextInt
           // throws when mCount is 0.
           mCurrentPosition = mRandom.nextInt(mCount);
        }
        else
        {
            mCurrentPosition++;
            // Wraps to the start; e.g. with 5 tracks, 4 becomes 5 and then 0.
            if (mCurrentPosition >= mCount)
            {
                mCurrentPosition = 0;
            }
        }
    }

    public void previous()
    {
        if(mIsShuffle)
        {
           mCurrentPosition = mRandom.nextInt(mCount);
        }
        else
        {
            mCurrentPosition--;
            // Wraps to the end; e.g. with 5 tracks, 0 becomes −1 and then 4.
            if (mCurrentPosition < 0)
            {
                mCurrentPosition = mCount - 1;
            }
        }
    }
    
    public JSONObject getCurrent()
    {
        return mPlaylist.get(mCurrentPosition);
    }
    
    public List<JSONObject> getPlaylist()
    {
        return mPlaylist;
    }
    
    public void clearSongs()
    {
        mPlaylist.clear();
    }
}
