/*
 * Fetches shuffled playlist pages for one mood from a web service on a background AsyncTask that
 * each constructor starts, turns each JSON page into AudioFile objects collected in moodAudioList,
 * then hands that list to WebDataProvider and reports completion through the ResultReceiver. The
 * field res carries each page body from readStream to getAudio, and index and endIndex drive the
 * page loop, so all fields are set before the task starts.
 */
package com.solvelio.vk.player.api;

import android.os.AsyncTask;
import android.os.Bundle;
import android.os.ResultReceiver;

import com.solvelio.vk.player.core.cache.WebDataProvider;
import com.solvelio.vk.player.model.AudioFile;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StereomoodFacade {
	
	public static final int ACTION_MOOD = 2;
	public static final int STATUS_FINISHED = 3;
	public static final int UPDATE_MOOD = 2;
	
	/**
	 * The base address can be overridden with the system property "stereomood.uri"; otherwise the
	 * default is used.
	 */
	private final String API_URL = System.getProperty("stereomood.uri", "http://www.stereomood.com/");
	
	/**
	 * Body of the page being processed: reset to "" for each page, appended to by readStream and
	 * parsed by getAudio.
	 */
	private String res;
	private String API_ACTION;
	private String API_MOOD;
	
	/**
	 * The loop fetches page indexes from index up to endIndex minus one, so the defaults give ten
	 * pages, 1 through 10.
	 */
	private int index = 1;
	private int endIndex = 11;
	/**
	 * Set from "tracksTotal" only while it is still zero, so the first page parsed fixes it for
	 * the rest of the run.
	 */
	private int totalNumberOfTracks;
	
	private List<AudioFile> moodAudioList = new ArrayList<AudioFile>(0);
	
	private ResultReceiver mReceiver;
	
	/**
	 * Constructor
	 * 
	 * @param action - current action
	 * @param mood - mood name
	 */
	public StereomoodFacade(String action, String mood, ResultReceiver receiver) {
		API_ACTION = action;
		API_MOOD = mood;
		mReceiver = receiver;
		// The task starts last so that doInBackground sees the action, mood and receiver already
		// set.
		new MoodTask().execute();
	}
	
	/**
	 * Constructor
	 * 
	 * @param action - current action
	 * @param mood - mood name
	 * @param numberOfQueries - query number
	 */
	public StereomoodFacade(String action, String mood, ResultReceiver receiver, int numberOfQueries) {
		API_ACTION = action;
		API_MOOD = mood;
		mReceiver = receiver;
		// With n extra query groups the loop covers pages 11n up to 11n+10. For n=1, index starts
		// at 11 and endIndex becomes 22.
		index = numberOfQueries * endIndex;
		endIndex += index;
		new MoodTask().execute();
	}
	
	/**
	 * Appends every line to res with no separator and returns res, so the caller must reset res
	 * before each page; on an IOException whatever was read so far is returned.
	 */
	private String readStream(InputStream is) {
	    BufferedReader rd = null;
		try {
			rd = new BufferedReader(
			new InputStreamReader(is));
			String line;
			while ((line = rd.readLine()) != null) {
				res += line;
			}
		}
		catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (rd != null)
				try {
					rd.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
		}
	    return res;
	}
	
	private class MoodTask extends AsyncTask<Void, Void, Void> {

		@Override
		protected Void doInBackground(Void... params) {
			// Only IOException is caught inside the loop, so one failed page is skipped and index
			// still advances to the next one.
			while (index < endIndex) {
				try {
					res = "";
					// Only spaces in the mood are encoded; for mood "chill out" and index 1 the
					// path ends "chill%20out/playlist.json?shuffle&index=1".
					URL url = new URL(API_URL + API_ACTION + "/" + API_MOOD.replaceAll(" ", "%20") + "/playlist.json?shuffle&index=" + index);
					HttpURLConnection con = (HttpURLConnection) url.openConnection();
					res = readStream(con.getInputStream());
					getAudio();
				} catch (IOException e) {
					e.printStackTrace();
				}
				index++;
			}
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			// After the loop index equals endIndex, so 11 means the first group of pages.
			// That list replaces the stored mood audio; any later group is added to it instead.
			if (index == 11)
				WebDataProvider.getInstance().setMoodAudio(moodAudioList);
			else
				WebDataProvider.getInstance().updateMoodAudio(moodAudioList);
			// Both outcomes send STATUS_FINISHED; an empty Bundle means the stored list size
			// equals tracksTotal, and a null Bundle means it does not.
			if (mReceiver != null)
				if(totalNumberOfTracks == WebDataProvider.getInstance().getMoodAudio().size())
					mReceiver.send(STATUS_FINISHED, new Bundle());
				else
					mReceiver.send(STATUS_FINISHED, null);
			super.onPostExecute(result);
		}
		
	}
	
	public void getAudio() {
		try {
			JSONObject rootObject = new JSONObject(res);
			JSONArray trackList = rootObject.optJSONArray("trackList");
			if (totalNumberOfTracks == 0)
				totalNumberOfTracks = Integer.parseInt(rootObject.getString("tracksTotal"));
		    for (int i = 0; i < trackList.length(); i++) {
		        JSONObject track = trackList.getJSONObject(i);
		        
		        String mArtist = track.getString("creator");
		        String mTitle = track.getString("title");
		        // A non-numeric identifier throws NumberFormatException, which neither this method
		        // nor the page loop catches.
		        long mAudioId = Long.parseLong(track.getString("identifier"));
		        String mUrl = track.getString("location");
		        
		        AudioFile t = new AudioFile();
		        t.setArtist(mArtist);
		        t.setTitle(mTitle);
		        t.setAudioId(mAudioId);
		        t.setURL(mUrl);
		        moodAudioList.add(t);
		    } 
		} catch (JSONException e) {
			// A JSON error ends parsing of this page, but tracks already added from it stay in
			// moodAudioList.
			e.printStackTrace();
		}
	}
}
