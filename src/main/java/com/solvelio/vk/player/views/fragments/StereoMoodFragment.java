/*
 * Requests moods from a service by intent and shows the results in a two-page pager: a list of
 * moods, then an audio page. onCreate reads two mood lists from XML resources, and
 * onActivityCreated starts the first load with either the saved mood name or the first query
 * entry. Results come back through a DetachableResultReceiver into onReceiveResult. The first
 * finished result builds both pages and the adapter, and later results only refresh the audio
 * page. Picking a mood starts a new load, and a click on the audio page asks the service for more
 * tracks of the current mood, counting the requests in the mood's weight.
 */
package com.solvelio.vk.player.views.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.solvelio.vk.player.R;
import com.solvelio.vk.player.api.StereomoodFacade;
import com.solvelio.vk.player.core.util.DetachableResultReceiver;
import com.solvelio.vk.player.core.views.fragments.RefreshablePagerFragment;
import com.solvelio.vk.player.model.Genre;
import com.solvelio.vk.player.views.adapters.DCTArrayAdapter;
import com.solvelio.vk.player.views.widgets.AudioPagerView;
import com.solvelio.vk.player.views.widgets.PagerItemView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class StereoMoodFragment extends RefreshablePagerFragment implements DetachableResultReceiver.Receiver,
		View.OnClickListener {
	// Intent actions

	public static final int ACTION_MOOD = 2;

	// My adapters
	private PagerAdapter mAdapter;

	// Detachable reciever
	public DetachableResultReceiver mReceiver;

	// State
	private boolean isFirstLoad = true;
	/**
	 * Name of the mood last requested. It is sent as "moodName", saved under "mCurrentMood" and
	 * used as the audio page title when the adapter is built.
	 */
	private String mCurrentMoodName = "";
	/**
	 * While true, onClick may ask for more tracks. A finished result that carries a bundle sets it
	 * false, and picking another mood sets it true again.
	 */
	private boolean isPlayListFullyLoaded = true;

	// Views
	private AudioPagerView mAudioPager;
	/**
	 * mAudioPager and mGenres stay null until the first finished result reaches onFinishLoad.
	 */
	private GenresView mGenres;

	// Lists
	private List<Genre> mGenreList;
	/**
	 * Read from a separate resource; only its first entry is used, as the default mood.
	 */
	private List<Genre> mGenreQueryList;

	/**
	 * The default mood until a click in the mood list sets another. onClick reads its weight.
	 */
	private Genre mCurrentMood;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return super.onCreateView(inflater, container, savedInstanceState);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Create new ResultReceiver so we can safely be updated
		// onReceiveResult() without worrying about Activity lifecycles.
		mReceiver = new DetachableResultReceiver(new Handler());
		mReceiver.setReceiver(this);

		// Both lists are parsed once, when the fragment is created.
		mGenreList = getGenrePrefs();
		mGenreQueryList = getQueryGenrePrefs();
	}

	private List<Genre> getGenrePrefs() {
		return getMoodList();
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		this.setRetainInstance(true);
		setHasOptionsMenu(true);

		// A new view gets its pages from the result of the load below.
		isFirstLoad = true;
		if (savedInstanceState != null) {
			mCurrentMoodName = savedInstanceState.getString("mCurrentMood");
			onStartLoad(mCurrentMoodName);
		}
		// The first query entry is the default mood, loaded unless a saved one was. The query list
		// must not be empty, or get(0) throws. Either mood loads from its first page, so "more"
		// counts its queries from 0.
		mCurrentMood = mGenreQueryList.get(0);
		mCurrentMood.setWeight(0);
		if (savedInstanceState == null)
			onStartLoad(mGenreQueryList.get(0).name);

	}

	@Override
	public void onReceiveResult(int resultCode, Bundle resultData) {
		// A result that arrives while the fragment has no activity is dropped.
		if (getActivity() == null) { return; }
		switch (resultCode) {
		case StereomoodFacade.STATUS_FINISHED:
			// The pages do not exist until the first finished result, so that result builds them
			// and later results only refresh the audio page.
			if (isFirstLoad) {
				onFinishLoad();
			} else {
				mAudioPager.notifyDataSetChanged(AudioPagerView.ACTION_MOOD);
				mAudioPager.setProgressBarVisibility(false);
			}
			
			// Any non-null bundle, whatever it holds, blocks further onClick requests for this
			// mood and shows the sMoodIsFullyLoaded toast.
			if (resultData != null) {
				isPlayListFullyLoaded = false;
				Toast.makeText(getActivity(), R.string.sMoodIsFullyLoaded, Toast.LENGTH_LONG).show();
			}
			
			// Cleared so that later results refresh the existing pages instead of rebuilding them.
			isFirstLoad = false;

			break;

		}
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstance) {
		// A recreated fragment reads this key in onActivityCreated and reloads the same mood.
		savedInstance.putString("mCurrentMood", mCurrentMoodName);
		super.onSaveInstanceState(savedInstance);
	}

	private void onStartLoad(String moodName) {
		// Stored before the intent is built, so the saved state and the "moodName" extra agree.
		mCurrentMoodName = moodName;

		// setPackage keeps the GET_MOOD intent inside this app's own package; onClick sends
		// UPDATE_MOOD the same way.
		final Intent intent = new Intent("com.solvelio.vk.player.intent.action.GET_MOOD").setPackage(getSherlockActivity().getPackageName());
		intent.putExtra("moodName", mCurrentMoodName).putExtra("com.solvelio.vk.player.extra.STATUS_RECEIVER", mReceiver);
		getSherlockActivity().startService(intent);
	}

	private void onFinishLoad() {
		isFirstLoad = false;
		List<PagerItemView> itemViews = new ArrayList<PagerItemView>();

		// Each call makes new pages and installs a new adapter, replacing any earlier ones.
		mAudioPager = new AudioPagerView(getSherlockActivity(), this);
		mGenres = new GenresView(getActivity(), mGenreList);

		// Add views to adapter
		itemViews.add(mGenres);
		// The order fixes the positions: 0 is the mood list and 1 is the audio page, matching the
		// titles array and setCurrentItem(1).
		itemViews.add(mAudioPager);

		mAdapter = new SamplePagerAdapter(itemViews, mGenreList);
		setPagerAdapter(mAdapter);
	}

	private class SamplePagerAdapter extends PagerAdapter {

		List<PagerItemView> pages = null;
		/**
		 * Titles are indexed by page position. Index 0 is the fixed prompt; index 1 starts as the
		 * mood being loaded and is the only one setTitle replaces.
		 */
		private String[] titles = { getResources().getString(R.string.sChooseMood), mCurrentMoodName };

		public SamplePagerAdapter(List<PagerItemView> pages, List<Genre> genreList) {
			super();
			this.pages = pages;
		}

		public void setTitle(String title) {
			titles[1] = title;
		}

		@Override
		public CharSequence getPageTitle(int position) {
			// There are only two titles, one for each page that onFinishLoad adds.
			return titles[position];
		}

		@Override
		public int getCount() {
			return pages.size();
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			// instantiateItem returns the page view itself as the key, so a page matches only its
			// own view.
			return view.equals(object);
		}

		@Override
		public Parcelable saveState() {
			return super.saveState();
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			container.addView(pages.get(position), 0);
			return pages.get(position);
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView(pages.get(position));
		}
	}

	
	private class GenreAdapter extends DCTArrayAdapter<Genre> {
		public GenreAdapter(Context context, int rootViewResId, List<Genre> genreList) {
			super(context, rootViewResId, genreList);
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			// A recycled row reuses the TextView stored in its tag, so findViewById runs only when
			// a row is first inflated.
			Genre genre = getItem(position);

			ViewHolder holder;
			if (convertView == null) {
				// Get the view
				convertView = LayoutInflater.from(getContext()).inflate(R.layout.view_popular_genre_item, null, false);
				// Create a holder
				holder = new ViewHolder();
				holder.txtTitle = (TextView) convertView.findViewById(R.id.view_popular_genre_textview);
				// Attach the holder to the view
				convertView.setTag(holder);
			} else
				// Get the holder
				holder = (ViewHolder) convertView.getTag();
			holder.txtTitle.setText(genre.name);
			return convertView;
		}
	}

	private class GenresView extends PagerItemView<ListView> {

		GenreAdapter mGenreAdapter;
		List<Genre> genrelist;

		public GenresView(Context context, List<Genre> genrelist) {
			super(context, R.layout.pager_list_view);
			this.genrelist = genrelist;
			// getView inflates its own row layout, whatever resource id is passed here.
			mGenreAdapter = new GenreAdapter(context, R.layout.pager_list_view, genrelist);
			setListAdapter(mGenreAdapter);
		}

		@Override
		public void setListAdapter(BaseAdapter pAdapter) {
			getAbsListView().setAdapter(pAdapter);
		}

		@Override
		public void onItemClick(AbsListView pAbsListView, int pPosition, long pId) {
			// Only another mood is loaded. Either way, the pager then moves to the audio page.
			if (!genrelist.get(pPosition).name.equals(mCurrentMoodName)) {
				// The weight starts at 0, so the first "more" click for this mood sends 1.
				mCurrentMood = genrelist.get(pPosition);
				mCurrentMood.setWeight(0);
				mCurrentMoodName = mCurrentMood.name;

				isPlayListFullyLoaded = true;
				onStartLoad(mCurrentMoodName);
				// The audio page is refreshed and shows its progress bar until the new mood's
				// result arrives.
				mAudioPager.notifyDataSetChanged(AudioPagerView.ACTION_MOOD);
				mAudioPager.setProgressBarVisibility(true);
				
				
				((SamplePagerAdapter) StereoMoodFragment.this.mAdapter).setTitle(genrelist.get(pPosition).name);
				mGenreAdapter.notifyDataSetChanged();
			}
			StereoMoodFragment.this.setCurrentItem(1);
			mGenreAdapter.notifyDataSetChanged();
			super.onItemClick(pAbsListView, pPosition, pId);
		}
	}

	
	private List<Genre> getMoodList() {

		String moodName = "";
		String moodId = "";
		// Position inside each triple of text nodes: 1 is the name, 2 the id and 3 the track
		// count.
		int i = 1;
		List<Genre> moodList = new ArrayList<Genre>();

		try {
			XmlPullParser xpp = getResources().getXml(R.xml.stereomood_moods_list);

			// Walks every parser event up to END_DOCUMENT and reads only TEXT events.
			while (xpp.getEventType() != XmlPullParser.END_DOCUMENT) {
				switch (xpp.getEventType()) {
				case XmlPullParser.TEXT:
					// For example, the texts "Calm", "7" and "25" in that order add Genre("Calm",
					// 7, 25).
					switch (i) {

					// Case 1 - MoodName
					case 1:
						moodName = xpp.getText();
						i++;
						break;
					case 2:
						moodId = xpp.getText();
						i++;
						break;

					case 3:
						String nOfTracks = xpp.getText();
						// add object to list

						moodList.add(new Genre(moodName, Integer.parseInt(moodId), Integer.parseInt(nOfTracks)));
						// The counter goes back to 1, so the next text node starts a new mood.
						i = 1;
						break;
					}
					break;
				}

				xpp.next();
			}

		} catch (XmlPullParserException e) {
			// On a parse or read error, the list read so far is returned, which may be empty. A
			// non-numeric id or count throws NumberFormatException instead, and it is not caught
			// here.
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

		return moodList;
	}

	/**
	 * Parses the query resource the same way as getMoodList, three text nodes to a Genre.
	 */
	private List<Genre> getQueryGenrePrefs() {

		String moodName = "";
		String moodId = "";
		int i = 1;
		List<Genre> genreList = new ArrayList<Genre>();

		try {
			XmlPullParser xpp = getResources().getXml(R.xml.stereomood_moods_query_list);

			while (xpp.getEventType() != XmlPullParser.END_DOCUMENT) {
				switch (xpp.getEventType()) {
				case XmlPullParser.TEXT:
					switch (i) {

					// Case 1 - MoodName
					case 1:
						moodName = xpp.getText();
						i++;
						break;
					case 2:
						moodId = xpp.getText();
						i++;
						break;

					case 3:
						String nOfTracks = xpp.getText();
						// add object to list

						genreList.add(new Genre(moodName, Integer.parseInt(moodId), Integer.parseInt(nOfTracks)));
						i = 1;
						break;
					}
					break;
				}

				xpp.next();
			}

		} catch (XmlPullParserException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

		return genreList;
	}

	@Override
	public void onClick(View v) {
		// Once a result has marked the mood as fully loaded, clicks only repeat the toast until
		// another mood is picked.
		if (!isPlayListFullyLoaded) {
			Toast.makeText(getActivity(), R.string.sMoodIsFullyLoaded, Toast.LENGTH_LONG).show();
			return;
		}
		
		mAudioPager.setProgressBarVisibility(true);
		// The weight counts the requests for this mood: after a load, the first click sends 1 and
		// the second sends 2.
		mCurrentMood.setWeight(mCurrentMood.weight + 1);

		final Intent intent = new Intent("com.solvelio.vk.player.intent.action.UPDATE_MOOD").setPackage(getSherlockActivity().getPackageName());
		// The count goes out under the extra name "numbeOfQueries", spelled as here.
		intent.putExtra("moodName", mCurrentMoodName).putExtra("com.solvelio.vk.player.extra.STATUS_RECEIVER", mReceiver).putExtra("numbeOfQueries", mCurrentMood.weight);
		getSherlockActivity().startService(intent);
		
	}

	/**
	 * Caches a row's title view in the row's tag.
	 */
	private static class ViewHolder {
		TextView txtTitle;
	}
}
