/*
 * Shows a grid of video files with a search box. The list comes from the media cached by
 * WebDataProvider, picked by comparing the owner id with the session's user id. Typing filters the
 * adapter in place. The search action or Enter runs SearchTask, which calls videoSearch in the
 * background and merges the parsed results into the same adapter. When the fragment has
 * autocomplete on, each accepted query joins the dropdown. Observer updates reload the list
 * through notifyDataSetChanged, and a tap opens one of two player activities chosen by the is_big
 * resource flag.
 */
package com.solvelio.vk.player.views.widgets;

import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.os.AsyncTask;
import android.os.Parcelable;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.Toast;

import com.solvelio.vk.player.R;
import com.solvelio.vk.player.api.Util;
import com.solvelio.vk.player.api.VCore;
import com.solvelio.vk.player.api.VResponse;
import com.solvelio.vk.player.api.VSessionStore;
import com.solvelio.vk.player.core.cache.WebDataProvider;
import com.solvelio.vk.player.model.VideoFile;
import com.solvelio.vk.player.views.activities.VideoPlayActivity;
import com.solvelio.vk.player.views.activities.VideoPlayBigActivity;
import com.solvelio.vk.player.views.adapters.VideosAdapter;
import com.solvelio.vk.player.views.fragments.MediaFragment;
import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Observable;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class VideoPagerView extends PagerItemView<GridView> implements TextWatcher, TextView.OnEditorActionListener {

	private boolean mIsClosed = false;
	private List<VideoFile> mVideoFiles;
	private VideosAdapter mAdapter;
	private EditText mEditText;

	/**
	 * Set by every constructor, so it holds the most recently built instance, which
	 * getVideoPagerView returns; the shown code never clears it.
	 */
	private static VideoPagerView mVideoPagerView;
    private MediaFragment mMediaFragment;

    /**
     * Set only when autocomplete is on; otherwise both fields stay null.
     */
    private List<String> completesList;
    private ArrayAdapter<String> completesAdapter;

	public VideoPagerView(Context context, long pOwner, MediaFragment media) {
		super(context, R.layout.pager_search_grid_view);
        cont = context;
        mMediaFragment = media;
        mVideoPagerView = this;
        // Without a provider instance mAdapter stays null, which onTextChanged and update check
        // before using it.
        if(WebDataProvider.getInstance() != null) {
            // The owner media is used only for the session user and only when it is cached; any
            // other case falls back to the user media, and mVideoFiles stays null if that is
            // missing too.
            if(pOwner == VSessionStore.getUserId(context) && WebDataProvider.getInstance().getOwnerMedia() != null){
                mVideoFiles = WebDataProvider.getInstance().getOwnerMedia().getVideoFiles();
            }else {
                if(WebDataProvider.getInstance().getUserMedia() != null) {
                    mVideoFiles = WebDataProvider.getInstance().getUserMedia().getVideoFiles();
                }
            }
            mAdapter = new VideosAdapter(context, R.layout.row_video, mVideoFiles);
            setListAdapter(mAdapter);
        }
		setEmptyText(R.string.sNoVideos);
        mEditText = (EditText) findViewById(R.id.txtMessageText);

        // The cast requires txtMessageText to be an AutoCompleteTextView whenever autocomplete is
        // on.
        if(mMediaFragment != null && mMediaFragment.isAutoCompleteOn()){
            completesList = mMediaFragment.getVideoCompletes();
            completesAdapter = new ArrayAdapter<String>(getContext(), R.layout.autocomplete_dropdown_item, completesList);
            ((AutoCompleteTextView)mEditText).setAdapter(completesAdapter);
        }

        mEditText.addTextChangedListener(this);
		mEditText.setOnEditorActionListener(this);
	}

	/**
	 * Like the first constructor, but it also stores the flag sent as is_closed to the player. It
	 * reads the provider without null checks, so the provider and the chosen media must already be
	 * cached.
	 */
	public VideoPagerView(Context context, long pOwner, boolean pIsClosed, MediaFragment media) {
		super(context, R.layout.pager_search_grid_view);
        cont = context;
        mMediaFragment = media;
        mVideoPagerView = this;
		mIsClosed = pIsClosed;
		if (pOwner == VSessionStore.getUserId(context)) {
			mVideoFiles = WebDataProvider.getInstance().getOwnerMedia().getVideoFiles();
		} else {
			mVideoFiles = WebDataProvider.getInstance().getUserMedia().getVideoFiles();
		}
		mAdapter = new VideosAdapter(context, R.layout.row_video, mVideoFiles);
		setListAdapter(mAdapter);
		setEmptyText(R.string.sNoVideos);
        mEditText = (EditText) findViewById(R.id.txtMessageText);

        if(mMediaFragment != null && mMediaFragment.isAutoCompleteOn()){
            completesList = mMediaFragment.getVideoCompletes();
            completesAdapter = new ArrayAdapter<String>(getContext(), R.layout.autocomplete_dropdown_item, completesList);
            ((AutoCompleteTextView)mEditText).setAdapter(completesAdapter);
        }

        mEditText.addTextChangedListener(this);
        mEditText.setOnEditorActionListener(this);
	}
    public void hideSoftwareKeyboard(){
        hideSoftInputFromWindow(cont,mEditText);
    }

    public static VideoPagerView getVideoPagerView(){
        return mVideoPagerView;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        Log.d("msgTAG", "onDetachedFromWindow");
    }

    @Override
    protected void onDetachedFromWindow() {
        Log.d("msgTAG", "onDetachedFromWindow");
        notifyVideoAdapter();
    }

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		// The adapter's filter decides which items match the current text.
		if (null != mAdapter) {
			mAdapter.getFilter().filter(s);
		}
	}

	@Override
	public void afterTextChanged(Editable s) {
	}

	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		boolean handled = false;
		// Both the search action and Enter count, on the key-down only, so one press searches once.
		// A null event leaves the action unhandled.
		if (null != event && event.getAction() == KeyEvent.ACTION_DOWN
				&& (actionId == EditorInfo.IME_ACTION_SEARCH || event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {

            hideSoftInputFromWindow(getContext(), mEditText);

            String searchText = v.getText().toString();
			if (!TextUtils.isEmpty(searchText)) {
                // a lone quote would be stripped to an empty query
                if (searchText.equalsIgnoreCase("\"")) {
                    Toast.makeText(getContext(), R.string.sErrorQuoteSearch, Toast.LENGTH_LONG).show();
                    return handled;
                } else {
                    // Double quotes are removed because the query is placed inside a double-quoted
                    // literal of the execute script in videoSearch.
                    new SearchTask().execute(searchText.replaceAll("\"", ""));
                }
            }
			// An empty query still returns true, so the key is consumed without a search.
			handled = true;
		}

		return handled;
	}

	@Override
	public void onItemClick(AbsListView pAbsListView, int pPosition, long pId) {
		final VideoFile videoFile = (VideoFile) pAbsListView.getItemAtPosition(pPosition);
		openVideoDetail(videoFile);
	}

	public void openVideoDetail(final VideoFile pVideoFile) {
        // Both activities get the same extras; only VideoPlayBigActivity also receives the
        // description.
        if (!getResources().getBoolean(R.bool.is_big)) {
            Intent intent = new Intent(getContext(), VideoPlayActivity.class);
            intent.putExtra("owner_id", pVideoFile.getOwnerId());
            intent.putExtra("vid", pVideoFile.getVideoId());
            intent.putExtra("video", (Parcelable) pVideoFile);
            intent.putExtra("is_closed", mIsClosed);
            getContext().startActivity(intent);
        }
        else {
            Intent intent = new Intent(getContext(), VideoPlayBigActivity.class);
            intent.putExtra("owner_id", pVideoFile.getOwnerId());
            intent.putExtra("vid", pVideoFile.getVideoId());
            intent.putExtra("video", (Parcelable) pVideoFile);
            intent.putExtra("is_closed", mIsClosed);
            intent.putExtra("description", pVideoFile.getDescription());
            getContext().startActivity(intent);
        }
	}

	@Override
	public void setListAdapter(BaseAdapter pAdapter) {
		getAbsListView().setAdapter(pAdapter);
	}

	/**
	 * Appends rather than replaces, so search results land after the items already in the grid.
	 */
	public void mergeSource(final List<VideoFile> pList) {
		mAdapter.addAll(pList);
		mAdapter.notifyDataSetChanged();
	}
    /**
     * Both branches make the same choice: the owner media when pOwner is the session user,
     * otherwise the user media. Neither media object is null-checked here. The adapter is then
     * cleared and refilled from mVideoFiles; a null list leaves the adapter as it was.
     */
    public void notifyDataSetChanged(long pOwner) {
        Log.d("msgTAG", "notifyDataSetChanged");
        if(mVideoFiles == null){
            if (pOwner == VSessionStore.getUserId(getContext())){
                mVideoFiles = WebDataProvider.getInstance().getOwnerMedia().getVideoFiles();
            }else {
                mVideoFiles = WebDataProvider.getInstance().getUserMedia().getVideoFiles();
            }
        } else {
            mVideoFiles = pOwner == VSessionStore.getUserId(getContext()) ? WebDataProvider.getInstance().getOwnerMedia().getVideoFiles()
                    : WebDataProvider.getInstance().getUserMedia().getVideoFiles();
        } if(mVideoFiles != null){
            mAdapter.clearAllForSearch();
            mAdapter.addForAll(mVideoFiles);
            mAdapter.notifyDataSetChanged();
        }
    }
    public void notifyVideoAdapter(){
        mAdapter.notifyDataSetChanged();
    }
	@Override
	public void update(Observable observable, Object data) {
		// The refresh is posted to mHandler so it runs on that handler's thread. It always passes
		// the session user's id, so it always reloads the owner media.
		mHandler.post(new Runnable() {

			@Override
			public void run() {
				if (mAdapter != null) {
                    notifyDataSetChanged(VSessionStore.getUserId(getContext()));
				}
			}
		});
	}

	private class SearchTask extends AsyncTask<String, String, List<VideoFile>> {
        private String query;
		@Override
		protected List<VideoFile> doInBackground(String... params) {
            // Kept for onPostExecute, which offers it to the autocomplete list.
            query = params[0];
			VResponse response = videoSearch(params[0]);
			SearchVideoResponse videoResponse = null;
			// A null response or one carrying an error skips parsing, leaving videoResponse null.
			if (null != response && null == response.getError()) {
				videoResponse = new Gson().fromJson(response.getResponse(), SearchVideoResponse.class);
			}

			// If the request fails or the API reports an error, nothing is added to the grid.
			return (videoResponse == null) ? new ArrayList<VideoFile>() : videoResponse.mVideoFiles;
		}

		@Override
		protected void onPostExecute(List<VideoFile> result) {
			mergeSource(result);
            // Only when addVideoComplete returns true is the query appended to completesList. A
            // new ArrayAdapter is then built over that list and set on the field, so the dropdown
            // shows it.
            if (mMediaFragment != null && mMediaFragment.isAutoCompleteOn() && mMediaFragment.addVideoComplete(query)) {
                completesList.add(query);
                completesAdapter = new ArrayAdapter<String>(getContext(), R.layout.autocomplete_dropdown_item, completesList);
                ((AutoCompleteTextView)mEditText).setAdapter(completesAdapter);
        }
		}
	}

	private VResponse videoSearch(String q) {
		VResponse response = null;
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		// The script searches with count 200 and offset 0, so one search returns at most 200
		// items. Its loop starts at index 1, so element 0 of the result is skipped and the rest
		// are returned as one array, which Gson reads into SearchVideoResponse.
		String code = String.format(
				"var video = API.video.search({\"q\":\"%1$s\",\"sort\":2,\"hd\":0,\"count\":200,\"offset\":0});var index = 1;var search = [];while(index<video.length){var a = video[index];search=search+[a];index=index+1;};return search;",
				q);
		params.add(new BasicNameValuePair("code", code));
		params.add(new BasicNameValuePair("format", "json"));
		params.add(new BasicNameValuePair("v", "4"));
		params.add(new BasicNameValuePair("access_token", VSessionStore.getAccessToken(getContext())));

		try {
			// An IOException is printed and the method returns null, which doInBackground turns
			// into an empty list.
			response = Util.openUrl(VCore.API_URI, "execute", params);
		} catch (IOException e) {
			e.printStackTrace();
		}
		return response;
	}

	/**
	 * Gson target: the JSON "response" array maps onto mVideoFiles.
	 */
	class SearchVideoResponse {

		@SerializedName("response")
		private List<VideoFile> mVideoFiles;

	}
	/**
	 * Stored by both constructors and used by hideSoftwareKeyboard.
	 */
	private Context cont;

}
