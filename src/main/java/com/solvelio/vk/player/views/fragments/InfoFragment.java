/*
 * Shows details for the track that is playing: title, artist, duration, lyrics, artist photos in a
 * pager, and genre and bio text fetched from Last.fm. The audio service pushes data in through the
 * InfoPlayerView callbacks while attached, which happens between onStart and onStop. Lyrics come
 * from a cached file when the track has one, or else from an async API task keyed by the track's
 * lyrics id. Artist info is fetched by a background task that parses the JSON reply and fills the
 * bio and genre views. Several views are held in static fields, so the most recently created view
 * hierarchy is the one that static accessors and later callbacks use.
 */
package com.solvelio.vk.player.views.fragments;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.text.ClipboardManager;
import android.text.method.ScrollingMovementMethod;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.SlidingDrawer;
import android.widget.TextView;

import com.solvelio.media.audio.AudioTrack;
import com.solvelio.vk.player.R;
import com.solvelio.vk.player.api.LFacade;
import com.solvelio.vk.player.api.VResponse;
import com.solvelio.vk.player.api.VSessionStore;
import com.solvelio.vk.player.core.cache.LocalDataProvider;
import com.solvelio.vk.player.core.views.fragments.RefreshableFragment;
import com.solvelio.vk.player.model.AudioFile;
import com.solvelio.vk.player.model.LyricsFile;
import com.solvelio.vk.player.service.AudioService;
import com.solvelio.vk.player.service.InfoPlayerView;
import com.solvelio.vk.player.views.adapters.ArtistPhotoAdapter;
import com.solvelio.vk.player.views.helpers.GetLyricsHelper;
import com.solvelio.vk.player.views.widgets.DurationTextView;
import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class InfoFragment extends RefreshableFragment implements InfoPlayerView {

	/**
	 * Only assigned in the large layout branch of onCreateView, so getInfoView can return null if
	 * no large layout has been created yet.
	 */
	private static ScrollView infoView;
	private View mView;
	/**
	 * Static and public, so every instance shares it and other classes can reach it; each
	 * onCreateView overwrites it with the newest pager.
	 */
	public static ViewPager mPager;
	/**
	 * Static so that GetLyricsTask and setLyrics work against the same view; a later onCreateView
	 * replaces it.
	 */
	private static TextView mLyrics;
	private TextView mArtist;
	private TextView mTitle;
	private DurationTextView mDuration;
	private ImageButton btnShowLyrics;
	private TextView btnTextLyrics;
	private ArtistPhotoAdapter mArtistPhotoAdapter;
	private TextView mArtistInfoBio;
	private TextView mArtistInfoGenre;
	private ImageView noItem;
	public static ImageButton btnNextPhoto;
	public static ImageButton btnPreviousPhoto;

	/**
	 * Gson target for a lyrics reply: the JSON member "response" is mapped onto a LyricsFile.
	 */
	class GetLyrics {

		@SerializedName("response")
		private LyricsFile mLyricsFiles;

	}

	/**
	 * Fetches lyrics off the main thread; params[0] is the lyrics id and params[1] the access
	 * token, in the order updateLyrics passes them.
	 */
	class GetLyricsTask extends AsyncTask<String, String, String> {
		@Override
		protected String doInBackground(String... params) {

			GetLyricsHelper mLyricsHelper = new GetLyricsHelper();
			VResponse response = mLyricsHelper.getLyrics(params[0], params[1]);
			GetLyrics lyrics = null;
			if (response != null) {
				if (response.getError() == null) {
					lyrics = new Gson().fromJson(response.getResponse(), GetLyrics.class);
				}
			}

			// This returns null if there is no response, if the API reported an error, or if
			// parsing yields nothing or no "response" member. onPostExecute then shows the "no
			// lyrics" text.
			return lyrics == null || lyrics.mLyricsFiles == null ? null : lyrics.mLyricsFiles.getText();
		}

		/**
		 * Runs on the UI thread, so it can set the lyrics text directly.
		 */
		protected void onPostExecute(String result) {
			if (result != null) {
				mLyrics.setText(result);
			} else
				mLyrics.setText(R.string.sNoLyrics);
		};
	}

	@Override
	public void updateLyrics(AudioTrack audio) {
		// A cached lyrics file takes precedence; the API is only queried when no cache path is
		// returned.
		String lyricsFilePath = audio.getLyricsPath(LocalDataProvider.createCacheDirectory(getActivity()));
		if (lyricsFilePath != null) {
			File lyricsFile = new File(lyricsFilePath);
			FileInputStream inFile;
			String lyricsText = null;

			try {
				inFile = new FileInputStream(lyricsFile);
				// Sizes the buffer from available() and reads once, then decodes with the platform
				// default charset.
				byte[] bytes = new byte[inFile.available()];
				inFile.read(bytes);
				lyricsText = new String(bytes);
				inFile.close();

			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();

			}
			// A file that is missing, unreadable or only whitespace is all shown as the "no
			// lyrics" text.
			if (lyricsText == null || lyricsText.trim().equals(""))
				mLyrics.setText(R.string.sNoLyrics);
			else
				mLyrics.setText(lyricsText);
		} else {
			String pLyrics = null;
			// Only AudioFile tracks carry a lyrics id; any other track type shows the "no lyrics"
			// text.
			if (audio instanceof AudioFile)
				pLyrics = ((AudioFile) audio).getLyricsId();
			if (pLyrics == null)
				mLyrics.setText(getResources().getString(R.string.sNoLyrics));
			else
				new GetLyricsTask().execute(pLyrics, VSessionStore.getAccessToken(getActivity()));

		}
	}

	@Override
	public void updateTitle(String pTitle) {
		mTitle.setText(pTitle);
	}

	@Override
	public void updateArtist(String pArtist) {
		mArtist.setText(pArtist);

	}

	@Override
	public void updatePosters(final String... pPosters) {
		// Posted to the UI thread because the service may call this from another thread.
		getActivity().runOnUiThread(new Runnable() {

			@Override
			public void run() {
				if (pPosters.length != 0) {
					mArtistPhotoAdapter = new ArtistPhotoAdapter(getActivity(), pPosters);
					mPager.setAdapter(mArtistPhotoAdapter);
					mPager.setCurrentItem(0);
					noItem.setVisibility(View.GONE);
					mPager.setVisibility(View.VISIBLE);
					btnPreviousPhoto.setVisibility(View.VISIBLE);
					btnNextPhoto.setVisibility(View.VISIBLE);
				} else {
					// With no posters the adapter is removed and the placeholder image replaces
					// the pager and arrows.
					mPager.setAdapter(null);
					mPager.setVisibility(View.GONE);
					btnPreviousPhoto.setVisibility(View.GONE);
					btnNextPhoto.setVisibility(View.GONE);
					noItem.setVisibility(View.VISIBLE);
				}

				// A single poster needs no navigation, so the arrows that the first branch just
				// showed are hidden again.
				if (pPosters.length == 1) {
					btnPreviousPhoto.setVisibility(View.GONE);
					btnNextPhoto.setVisibility(View.GONE);

				}
			}
		});
	}

	@Override
	public void updateDuration(int pDuration) {
		mDuration.setDurationMilliseconds(pDuration);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onStart() {
		super.onStart();
		// The service may not exist yet. Attaching here is paired with detaching in onStop.
		if (AudioService.getAudioPlayerService() != null)
			AudioService.getAudioPlayerService().attachInfoView(this);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setHasOptionsMenu(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Small screens use a sliding drawer for the lyrics; large screens use a scrollable info
		// layout instead.
		if (!getResources().getBoolean(R.bool.is_big)) {
			mView = inflater.inflate(R.layout.view_info, null);
			// One animation instance is shared by the open and close listeners; fill-after keeps
			// the button in its rotated state after each run.
			final Animation animationArrow = AnimationUtils.loadAnimation(getSherlockActivity(), R.anim.arrow_rotate);
			animationArrow.setFillAfter(true);
			SlidingDrawer slidingDrawer = (SlidingDrawer) mView.findViewById(R.id.slidingDrawer);
			slidingDrawer.setOnDrawerOpenListener(new SlidingDrawer.OnDrawerOpenListener() {

				@Override
				public void onDrawerOpened() {
					btnShowLyrics.startAnimation(animationArrow);
					btnShowLyrics.setImageResource(R.drawable.btn_arrow_hide);
					btnTextLyrics.setText(R.string.sHideLyrics);
				}
			});

			slidingDrawer.setOnDrawerCloseListener(new SlidingDrawer.OnDrawerCloseListener() {

				@Override
				public void onDrawerClosed() {
					btnShowLyrics.startAnimation(animationArrow);
					btnShowLyrics.setImageResource(R.drawable.btn_arrow_show);
					btnTextLyrics.setText(R.string.sShowInfo);

				}
			});
		} else {
			mView = inflater.inflate(R.layout.view_info_big, null);
			infoView = (ScrollView) mView.findViewById(R.id.infoLayout);
		}
		// Both layouts must provide these ids, since the lookups below run for either branch.
		mPager = (ViewPager) mView.findViewById(R.id.artistPhotosPager);

		mArtist = (TextView) mView.findViewById(R.id.txtArtist);
		mTitle = (TextView) mView.findViewById(R.id.txtTitle);
		mDuration = (DurationTextView) mView.findViewById(R.id.songDuration);
		mArtistInfoBio = (TextView) mView.findViewById(R.id.bioInfo);
		mArtistInfoGenre = (TextView) mView.findViewById(R.id.gendreInfo);
		btnShowLyrics = (ImageButton) mView.findViewById(R.id.btnShowLyrics);
		btnTextLyrics = (TextView) mView.findViewById(R.id.btnTextLyrics);
		noItem = (ImageView) mView.findViewById(R.id.noItem);


		btnPreviousPhoto = (ImageButton) mView.findViewById(R.id.btnPreviousPhoto);

		btnPreviousPhoto.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Stops at the first page instead of going to a negative index.
				if (mPager.getCurrentItem() != 0)
					mPager.setCurrentItem(mPager.getCurrentItem() - 1);

			}
		});

		btnNextPhoto = (ImageButton) mView.findViewById(R.id.btnNextPhoto);

		btnNextPhoto.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Stops at the last page; for example, with 3 photos and page 2 showing, nothing
				// happens. It does nothing before any adapter is set.
				if (mArtistPhotoAdapter != null && mPager.getCurrentItem() != mArtistPhotoAdapter.getCount() - 1)
					mPager.setCurrentItem(mPager.getCurrentItem() + 1);
			}
		});

		mLyrics = (TextView) mView.findViewById(R.id.txtLyrics);
		// Lets the lyrics text scroll inside its own view.
		mLyrics.setMovementMethod(new ScrollingMovementMethod());
		registerForContextMenu(mLyrics);

		return mView;
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {

		// The text is copied to the clipboard while the menu is being built, before any item is
		// chosen; the added item only labels that.
		menu.add(0, v.getId(), 0, getResources().getString(R.string.sCopy));
		TextView textView = (TextView) v;

		FragmentActivity activity = getActivity();
		ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
		clipboard.setText(textView.getText());
	}

	@SuppressWarnings("static-access")
	public static ViewPager getArtistPhoto() {
		return mPager;
	}

	public static ScrollView getInfoView() {
		return infoView;
	}

	/**
	 * Replaces the shared static lyrics view, which affects every instance and any pending
	 * GetLyricsTask.
	 */
	public void setLyrics(TextView lyrics) {
		mLyrics = lyrics;
	}

	/**
	 * Mirrors onStart so the service stops calling into this fragment once it is no longer
	 * visible.
	 */
	public void onStop() {
		super.onStop();
		if (AudioService.getAudioPlayerService() != null)
			AudioService.getAudioPlayerService().detachInfoView(this);
	}

	/**
	 * Static, so it acts on whichever buttons the last onCreateView assigned, and fails if none
	 * has run yet.
	 */
	public static void setButtonsInvisible() {
		btnNextPhoto.setVisibility(View.GONE);
		btnPreviousPhoto.setVisibility(View.GONE);
	}

	public static void setButtonsVisible() { 
		btnNextPhoto.setVisibility(View.VISIBLE);
		btnPreviousPhoto.setVisibility(View.VISIBLE);
	}

	@Override
	public void onUpdate() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity()
				.getApplicationContext());
		// Reads the saved index of the active list screen; 0 when nothing is stored.
		int fragmentNumber = prefs.getInt("fragmentNumber", 0);

		switch (fragmentNumber) {
		// Cases 0 and 1 both refresh MediaFragment, and 2 and 3 both refresh OthersFragment, by
		// falling through; indexes without a case refresh nothing.
		case 0:

		case 1:
			MediaFragment.getInstance().onUpdate();
			break;
		case 2:

		case 3:
			OthersFragment.getInstance().onUpdate();
			break;

		case 4:
			RecommendationListFragment.getInstance().onUpdate();
			break;

		case 5:
			LastFmRecommended.getInstance().onUpdate();
			break;

		case 6:
			PopularFragment.getInstance().onUpdate();
			break;

		case 9:
			RadiosFragment.getInstance().onUpdate();
			break;
		}
	}

	@Override
	public void onRefreshComplete() {

	}

	/**
	 * Starts the artist lookup as soon as it is constructed; the running task holds the only
	 * reference to it, and res carries the raw reply from the task to the parsing methods.
	 */
	private class GetLastFMInfo {

		private String artistName;
		private String res = "";

		public GetLastFMInfo(String artistName) {
			this.artistName = artistName;
			GetArtistInfoTask mTask = new GetArtistInfoTask();
			mTask.execute();
		}

		private String readStream(InputStream in) {
			BufferedReader reader = null;
			try {

				// Reads the reply line by line and joins the lines without separators, so line
				// breaks are dropped.
				reader = new BufferedReader(new InputStreamReader(in));
				String text;

				while ((text = reader.readLine()) != null) {
					res += text;
				}
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				if (reader != null) {
					try {
						reader.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
			return res;
		}

		/**
		 * Returns null when res is not valid JSON, which onPostExecute treats as a reply to skip.
		 */
		public JSONObject getJSON() {
			JSONObject root = null;
			try {
				root = new JSONObject(res);
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
			return root;
		}

		/**
		 * This strips HTML tags, newlines, the "Read more about ... on Last.fm." trailer and
		 * &quot; entities. For example, "<b>Foo</b> band" becomes "Foo band".
		 */
		public String parseBio(String bio) {
			String parsedBio = bio.replaceAll("(<[^<]+>|\\n)", "");
			parsedBio = parsedBio.replaceAll("(<[^<]+>|\\n|Read more about .* on Last.fm.)", "");
			parsedBio = parsedBio.replaceAll("&quot;", "");
			// Removes pairs of spaces without inserting one, so "a  b" becomes "ab".
			parsedBio = parsedBio.replaceAll("  ", "");
			return parsedBio;
		}


		public void setArtistBio(JSONObject root) {
			String artistBio = null;
			try {
				artistBio = root.getJSONObject("artist").getJSONObject("bio").getString("summary");
				// A bio is also replaced by the no-description text when the raw reply contains
				// "noredirect" anywhere.
				if (artistBio.length() > 0 && !res.contains("noredirect"))
					mArtistInfoBio.setText(mArtistInfoBio.getResources().getString(R.string.sArtistBio) + " " + parseBio(artistBio));
				else
					mArtistInfoBio.setText(mArtistInfoBio.getResources().getString(R.string.sArtistBio) + " "
							+ mArtistInfoBio.getResources().getString(R.string.sNoDescription));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}


		public void setArtistTags(JSONObject root) {
			String tags = null;
			try {
				// Joins tag names with commas and ends with a period: tags "rock" and "pop" give
				// "rock, pop.", and an empty array gives ".".
				JSONArray genres = root.getJSONObject("artist").getJSONObject("tags").getJSONArray("tag");
				tags = "";
				for (int i = 0; i < genres.length(); i++) {
					tags += genres.getJSONObject(i).getString("name");
					if (i != genres.length() - 1)
						tags += ", ";
				}
				tags += ".";
			} catch (Exception e) {
				e.printStackTrace();
			}
			try {
				// tags stays null only when the lookup above threw, which shows the no-description
				// text instead.
				if (tags != null) {
					mArtistInfoGenre.setText(getResources().getString(R.string.sGenreTitle) + ": " + tags);
				} else {
					mArtistInfoGenre.setText(getResources().getString(R.string.sGenreTitle) + ": "
							+ getResources().getString(R.string.sNoDescription));
				}
			} catch (Exception e) {
			}
		}


		private class GetArtistInfoTask extends AsyncTask<Void, Void, Void> {
			private final String API_URL = LFacade.API_URL;
			private final String API_METHOD = "?method=artist.getinfo&artist=";
			private final String API_LANG = "&lang=";
			private final String API_KEY = "&api_key=" + LFacade.API_KEY + "&format=json";
			private final String API_FORMAT = "&format=json";


			@Override
			protected Void doInBackground(Void... params) {

				URL url;
				try {

					// The artist name is form-encoded, so "Foo Bar" is sent as "Foo+Bar"; the
					// language comes from a string resource so replies match the app locale.
					url = new URL(API_URL + API_METHOD + URLEncoder.encode(artistName) + API_LANG
							+ mArtistInfoBio.getResources().getString(R.string.sLanguage) + API_KEY + API_FORMAT);
					HttpURLConnection con = (HttpURLConnection) url.openConnection();
					// If the request fails, res keeps its earlier value, which is empty on a first
					// run, and onPostExecute then does nothing.
					res = readStream(con.getInputStream());
				} catch (IOException e) {
					e.printStackTrace();
				}
				return null;
			}

			protected void onPostExecute(Void result) {
				// A reply is skipped if it is empty, is not JSON or has an "error" member; a bio
				// that merely holds the word is shown.
				if (!res.equals("")) {
					JSONObject root = getJSON();
					if (root == null || root.has("error"))
						return;

					// Runs on the UI thread, so both setters can update their views directly.
					setArtistTags(root);
					setArtistBio(root);
					super.onPostExecute(result);
				}
			};

		}
	}

	@Override
	public void updateArtistInfo(String pArtist) {
		// On large screens the info panel is hidden while a new artist is being looked up.
		if (getResources().getBoolean(R.bool.is_big))
			infoView.setVisibility(View.GONE);
		new GetLastFMInfo(pArtist);
	}
}
