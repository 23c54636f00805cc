/*
 * Shows one pager page as a list of audio tracks, loaded at construction from WebDataProvider:
 * recommendations, mood audio, popular audio, a caller's list, or the owner's or another user's
 * library with a search box. Each page keeps its tracks in mAudioFiles and shows them through
 * innerCopyAdapter, which typing filters in place and which the notifyDataSetChanged overloads
 * refill from the provider. Submitting a query runs SearchTask off the main thread, and its result
 * puts a separate searchAdapter on the list. That adapter stays until onClick swaps
 * innerCopyAdapter back. Observer updates are posted through mHandler before the list is touched.
 */
package com.solvelio.vk.player.views.widgets;

import android.os.AsyncTask;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.solvelio.media.audio.AudioTrack;
import com.solvelio.vk.player.R;
import com.solvelio.vk.player.api.Util;
import com.solvelio.vk.player.api.VCore;
import com.solvelio.vk.player.api.VResponse;
import com.solvelio.vk.player.api.VSessionStore;
import com.solvelio.vk.player.core.cache.WebDataProvider;
import com.solvelio.vk.player.core.util.ServiceUtil;
import com.solvelio.vk.player.model.AudioFile;
import com.solvelio.vk.player.service.AudioService;
import com.solvelio.vk.player.views.adapters.AudiosAdapter;
import com.solvelio.vk.player.views.fragments.MediaFragment;
import com.solvelio.vk.player.views.fragments.PlayerFragmentBig;
import com.solvelio.vk.player.views.fragments.PlayerFragmentSmall;
import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Observable;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class AudioPagerView extends PagerItemView<ListView> implements TextWatcher, TextView.OnEditorActionListener {

    /**
     * Codes for notifyDataSetChanged(int); only ACTION_POPULAR, ACTION_MOOD and ACTION_RECOMMENDED
     * have a case there, so any other value changes nothing.
     */
    public static final int ACTION_POPULAR = 1;
    public static final int ACTION_MOOD = 2;
    public static final int UPDATE_MOOD = 3;
    public static final int ACTION_RECOMMENDED = 4;

    /**
     * The adapter that a finished download refreshes: the latest page's, or the one whose track is
     * being saved. Each page lists, filters and plays from its own innerCopyAdapter.
     */
    private static AudiosAdapter mAdapter;

    /**
     * Search field; only the owner/user constructor sets it, so it stays null on pages built by
     * the other constructors.
     */
    private EditText mEditText;

    /**
     * The hosting activity, used for new adapters and for hiding the keyboard.
     */
    private SherlockFragmentActivity cont;

    /**
     * Static accessor to the shared adapter; each constructor and the popular refresh overwrite
     * it.
     */
    public static AudiosAdapter getAdapter() {
        return mAdapter;
    }

    public static void setAdapter(AudiosAdapter pAdapter) {
        AudioPagerView.mAdapter = pAdapter;
    }

    private List<AudioFile> mAudioFiles;

    /**
     * Holds the latest search results and is shown in place of innerCopyAdapter after a search.
     */
    private AudiosAdapter searchAdapter;
    /**
     * Starts as the same instance as mAdapter but is held per page, so a later page overwriting
     * the static field does not redirect this one.
     */
    private AudiosAdapter innerCopyAdapter;

    private MediaFragment mMediaFragment;
    /**
     * User id whose library this page shows; onClick reloads with it to choose owner or other-user
     * media.
     */
    private long mOwner;

    private ArrayAdapter<String> completesAdapter;
    /**
     * Past queries backing the completion dropdown; taken from the media fragment and appended
     * after searches.
     */
    private List<String> completesList;

    /**
     * Passed to adapters so they can start a search: it first puts the query in the field, so the
     * box matches the results, then runs SearchTask.
     */
    private AudioPagerViewInterface mCallback = new AudioPagerViewInterface() {

        @Override
        public void search(String query) {
            mEditText.setText(query);
            new SearchTask().execute(query);
        }

        ;
    };

    public interface AudioPagerViewInterface {
        void search(String query);
    }

    ;

    /**
     * Recommendations page: no search box, list taken from getLastFMRecommendation().
     */
    public AudioPagerView(SherlockFragmentActivity context) {
        super(context, R.layout.pager_search_list_view);
        cont = context;

        mAudioFiles = WebDataProvider.getInstance().getLastFMRecommendation();
        findViewById(R.id.search_container_id).setVisibility(View.GONE);
        mAdapter = new AudiosAdapter(context, R.layout.row_audio, mAudioFiles, true);

        innerCopyAdapter = mAdapter;

        setListAdapter(mAdapter);
        setEmptyText(R.string.sNoAudios);
    }

    public AudioPagerView(SherlockFragmentActivity context, long pOwner, boolean isFromAudioFragment, int title, MediaFragment mediaFragment) {
        super(context, R.layout.pager_search_list_view);
        cont = context;
        mMediaFragment = mediaFragment;
        mOwner = pOwner;

        mEditText = (EditText) findViewById(R.id.txtMessageText);

        mMediaFragment = mediaFragment;

        // Completion is wired only when a media fragment is given and has it turned on; the cast
        // then requires txtMessageText to be an AutoCompleteTextView in the layout.
        if (mMediaFragment != null && mMediaFragment.isAutoCompleteOn()) {

            completesList = mMediaFragment.getAudioCompletes();
            completesAdapter = new ArrayAdapter<String>(getContext(), R.layout.autocomplete_dropdown_item, completesList);
            ((AutoCompleteTextView) mEditText).setAdapter(completesAdapter);

        }

        if (isFromAudioFragment) {
            // The else-if binds to the inner if. When pOwner is the session user but owner media
            // is missing, user media is tried instead, and when the provider is null mAudioFiles
            // stays null.
            if (WebDataProvider.getInstance() != null)
                if (pOwner == VSessionStore.getUserId(context) && WebDataProvider.getInstance().getOwnerMedia() != null)
                    mAudioFiles = WebDataProvider.getInstance().getOwnerMedia().getAudioFiles();
                else if (WebDataProvider.getInstance().getUserMedia() != null) {
                    if (WebDataProvider.getInstance().getUserMedia().getAudioFiles() != null) {
                        mAudioFiles = WebDataProvider.getInstance().getUserMedia().getAudioFiles();
                    }
                }
            // Only library pages react to typing and to the search action.
            mEditText.addTextChangedListener(this);
            mEditText.setOnEditorActionListener(this);
        } else {
            findViewById(R.id.search_container_id).setVisibility(View.GONE);
            mAudioFiles = WebDataProvider.getInstance().getPopular();
        }
        // Library pages get adapters carrying mCallback and popular pages get plain ones; either
        // way the new adapter also becomes the shared static one.
        if (isFromAudioFragment) {
            mAdapter = new AudiosAdapter(context, R.layout.row_audio, mAudioFiles, mCallback);
            innerCopyAdapter = mAdapter;
        } else {
            mAdapter = new AudiosAdapter(context, R.layout.row_audio, mAudioFiles);
            innerCopyAdapter = mAdapter;
        }

        setListAdapter(mAdapter);
        setEmptyText(R.string.sNoAudios);
    }

    /**
     * Mood page: list from getMoodAudio(), plus a footer view whose clicks go to pListener.
     */
    public AudioPagerView(SherlockFragmentActivity context, View.OnClickListener pListener) {
        super(context, R.layout.pager_search_list_view);
        cont = context;

        mAudioFiles = WebDataProvider.getInstance().getMoodAudio();

        findViewById(R.id.search_container_id).setVisibility(View.GONE);
        mAdapter = new AudiosAdapter(context, R.layout.row_audio, mAudioFiles, true);
        innerCopyAdapter = mAdapter;

        ListView lv = getAbsListView();
        // The footer is added before setListAdapter, which older ListView versions require for
        // addFooterView.
        View footer = LayoutInflater.from(context).inflate(R.layout.audiomood_footer, null);
        lv.addFooterView(footer);
        footer.setOnClickListener(pListener);

        setListAdapter(mAdapter);
        setEmptyText(R.string.sNoAudios);


    }

    /**
     * Page over a caller-supplied list; multiple-choice mode lets several rows be checked.
     */
    public AudioPagerView(SherlockFragmentActivity context, List<AudioFile> pList) {
        super(context, R.layout.pager_search_list_view);
        cont = context;
        mAudioFiles = pList;
        findViewById(R.id.search_container_id).setVisibility(View.GONE);
        mAdapter = new AudiosAdapter(context, R.layout.row_audio, pList, true);
        innerCopyAdapter = mAdapter;

        setListAdapter(mAdapter);
        getAbsListView().setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        setEmptyText(R.string.sNoAudios);
    }

    public void hideSoftwareKeyboard() {
        hideSoftInputFromWindow(cont, mEditText);
    }


    /**
     * Shows either the progress bar or the list container, never both.
     */
    public void setProgressBarVisibility(boolean isVisible) {
        ProgressBar pb = (ProgressBar) findViewById(R.id.search_container_progress_bar);
        RelativeLayout rl = (RelativeLayout) findViewById(R.id.pager_popular_listview_relativ_layout);
        if (isVisible) {
            pb.setVisibility(View.VISIBLE);
            rl.setVisibility(View.GONE);
        } else {
            pb.setVisibility(View.GONE);
            rl.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Selecting the page drops any search results by restoring innerCopyAdapter, then refills it
     * for mOwner before the base handling runs.
     */
    @Override
    public void onClick(View v) {
        setListAdapter(innerCopyAdapter);
        notifyDataSetChanged(mOwner);
        super.onClick(v);
    }

    @Override
    public void beforeTextChanged(CharSequence pCharSequence, int start, int count, int after) {
    }

    /**
     * Filters innerCopyAdapter on each keystroke, which narrows the library list and not the
     * search results.
     */
    @Override
    public void onTextChanged(CharSequence pCharSequence, int start, int before, int count) {
        if (innerCopyAdapter != null)
            innerCopyAdapter.getFilter().filter(pCharSequence);

    }

    @Override
    public void setListAdapter(BaseAdapter pAdapter) {
        getAbsListView().setAdapter(pAdapter);
    }

    @Override
    public void afterTextChanged(Editable s) {

    }

    /**
     * Acts only on a non-null key event in its down phase that is either the search action or
     * Enter. The field's text, with double quotes removed, is then searched unless empty, and
     * returning true consumes the event.
     */
    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        boolean handled = false;
        if (event != null && event.getAction() == KeyEvent.ACTION_DOWN && (actionId == EditorInfo.IME_ACTION_SEARCH || event
                .getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
            hideSoftInputFromWindow(getContext(), mEditText);

            String searchText = v.getText().toString();
            if (!TextUtils.isEmpty(searchText)) {
                new SearchTask().execute(searchText.replaceAll("\"", ""));
            }
            handled = true;
        }
        return handled;
    }

    /**
     * Shows search results. When the playing track is among them but not in the page's own list,
     * it hands that result to whichever player fragment exists, the small one first.
     */
    public void mergeSource(List<AudioFile> pList) {
        // The first result is flagged with setWeb(true); an empty list skips this.
        if (pList.size() > 0) {
            pList.get(0).setWeb(true);
        }
        searchAdapter = new AudiosAdapter(cont, R.layout.row_audio, pList, mCallback);
        setListAdapter(searchAdapter);
        AudioTrack currentTrack = AudioService.getAudioPlayerService().getCurrentTrack();
        if (currentTrack != null) {
            boolean isInSearchList = false;
            boolean isNotInMainList = false;
            int position = 0;
            // Tracks match when toString() equals String.valueOf(currentTrack); break leaves
            // position at the first matching index.
            for (position = 0; position < pList.size(); position++) {
                if (pList.get(position).toString().equals(String.valueOf(currentTrack))) {
                    isInSearchList = true;
                    break;
                }
            }
            // A match in the page's own list clears isNotInMainList, which suppresses the hand-off
            // below.
            if (isInSearchList) {
                boolean isInMainList = false;
                for (AudioFile tmp : mAudioFiles) {
                    if (tmp.toString().equals(String.valueOf(currentTrack)))
                        isInMainList = true;
                }
                if (!isInMainList) isNotInMainList = true;
            }
            if (isInSearchList && isNotInMainList) {
                if (PlayerFragmentSmall.getPlayerFragmentSmall() != null)
                    PlayerFragmentSmall.getPlayerFragmentSmall().setSearchFile(pList.get(position));
                else if (PlayerFragmentBig.getPlayerFragmentBig() != null)
                    PlayerFragmentBig.getPlayerFragmentBig().setSearchFile(pList.get(position));
            }
        }
    }

    /**
     * Replaces the player's queue with innerCopyAdapter's objects, starting at pId cast to int
     * rather than at pPosition.
     */
    @Override
    public void onItemClick(AbsListView pAbsListView, int pPosition, long pId) {

        //for changeable playlist
        ServiceUtil.changePlayList(getContext(), innerCopyAdapter.getObjects(), (int) pId);
    }

    /**
     * Reloads mAudioFiles for pOwner: owner media when pOwner equals the session user id, else the
     * other user's media, and a missing source keeps the old list. The adapter is then refilled in
     * place, so the list view and the static field keep the same instance.
     */
    public void notifyDataSetChanged(long pOwner) {

        if (mAudioFiles == null) {
            if (pOwner == VSessionStore.getUserId(getContext())) {

                if ((WebDataProvider.getInstance() != null) && (WebDataProvider.getInstance().getOwnerMedia() != null)) {
                    mAudioFiles = WebDataProvider.getInstance().getOwnerMedia().getAudioFiles();
                }
            } else if ((WebDataProvider.getInstance() != null) && (WebDataProvider.getInstance().getUserMedia() != null)) {
                mAudioFiles = WebDataProvider.getInstance().getUserMedia().getAudioFiles();
            }
        } else if (pOwner == VSessionStore.getUserId(getContext())) {
            if (WebDataProvider.getInstance().getOwnerMedia() != null)
                mAudioFiles = WebDataProvider.getInstance().getOwnerMedia().getAudioFiles();
        } else if (WebDataProvider.getInstance().getUserMedia() != null) {
            mAudioFiles = WebDataProvider.getInstance().getUserMedia().getAudioFiles();
        }

        if (mAudioFiles != null) {
            innerCopyAdapter.clearAllForSearch();
            innerCopyAdapter.addForAll(mAudioFiles);
            innerCopyAdapter.notifyDataSetChanged();
        }
    }

    /**
     * ACTION_POPULAR builds a fresh adapter and sets it on the list, while mood and recommended
     * refill the existing adapter and scroll to the top; a null source list leaves the adapter as
     * it was.
     */
    public void notifyDataSetChanged(int pAction) {
        switch (pAction) {
            case ACTION_POPULAR:
                mAudioFiles = WebDataProvider.getInstance().getPopular();
                if (mAudioFiles != null) {
                    mAdapter = new AudiosAdapter(cont, R.layout.row_audio, mAudioFiles, mCallback);
                    innerCopyAdapter = mAdapter;
                    setListAdapter(mAdapter);
                }
                break;

            case ACTION_MOOD:
                mAudioFiles = WebDataProvider.getInstance().getMoodAudio();

                if (mAudioFiles != null) {
                    innerCopyAdapter.clearAllForSearch();
                    innerCopyAdapter.addForAll(mAudioFiles);
                    innerCopyAdapter.notifyDataSetChanged();
                    mAbsListView.setSelectionFromTop(0, 0);
                }

                break;

            case ACTION_RECOMMENDED:
                mAudioFiles = WebDataProvider.getInstance().getLastFMRecommendation();

                if (mAudioFiles != null) {
                    innerCopyAdapter.clearAllForSearch();
                    innerCopyAdapter.addForAll(mAudioFiles);
                    innerCopyAdapter.notifyDataSetChanged();
                    mAbsListView.setSelectionFromTop(0, 0);
                }

                break;
        }
    }

    /**
     * Shows pListObjects as the page's list by refilling innerCopyAdapter in place and scrolling
     * to the top.
     */
    public void notifyDataSetChanged(List<AudioFile> pListObjects) {
        mAudioFiles = pListObjects;
        innerCopyAdapter.clearAllForSearch();
        innerCopyAdapter.addForAll(mAudioFiles);
        innerCopyAdapter.notifyDataSetChanged();
        mAbsListView.setSelectionFromTop(0, 0);
    }

    /**
     * Observer callback: the refresh is posted to mHandler so adapter changes run on that
     * handler's thread, and it reloads for the session user id, not mOwner.
     */
    @Override
    public void update(Observable pObservable, final Object pData) {
        mHandler.post(new Runnable() {
            public void run() {
                if (innerCopyAdapter != null) {
                    notifyDataSetChanged(VSessionStore.getUserId(getContext()));
                }
            }
        });
    }

    /**
     * Searches on a background thread and merges the results on the main thread. mAudioFiles
     * doubles as the failure marker: doInBackground returns it after a network error, an API error
     * or an unparsed response. onPostExecute tests identity against it and shows an error toast
     * instead of merging.
     */
    private class SearchTask extends AsyncTask<String, String, List<AudioFile>> {

        private String query;

        @Override
        protected List<AudioFile> doInBackground(String... params) {
            // Kept for the completion list in onPostExecute.
            query = params[0];

            VResponse response = audioSearch(params[0]);
            SearchAudioResponse audioResponse = null;
            if (response != null) {
                if (response.getError() == null) {
                    audioResponse = new Gson().fromJson(response.getResponse(), SearchAudioResponse.class);
                }
            }
            return audioResponse == null ? mAudioFiles : audioResponse.mAudioFiles;
        }

        @Override
        protected void onPostExecute(List<AudioFile> result) {
            if (result == mAudioFiles) {
                Toast.makeText(getContext(), R.string.sSearchError, Toast.LENGTH_SHORT).show();
            } else {
                mergeSource(result);
            }

            // A query joins the completion list only if addAudioComplete accepts it, and the
            // adapter is then rebuilt over the grown list; this runs whether or not the search
            // succeeded.
            if (mMediaFragment != null && mMediaFragment.isAutoCompleteOn() && mMediaFragment.addAudioComplete(query)) {
                completesList.add(query);

                completesAdapter = new ArrayAdapter<String>(getContext(), R.layout.autocomplete_dropdown_item, completesList);
                ((AutoCompleteTextView) mEditText).setAdapter(completesAdapter);
            }
        }
    }

    /**
     * Gson target: the JSON field response maps to the result list.
     */
    class SearchAudioResponse {
        @SerializedName("response")
        private List<AudioFile> mAudioFiles;
    }

    /**
     * Builds an execute call whose script runs audio.search for the query with at most 200 results
     * and returns the result array from index 1 on, skipping element 0. Returns null when the
     * request throws IOException, which SearchTask treats as a failure.
     */
    private VResponse audioSearch(String pTitle) {
        VResponse response = null;
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        // escape the query so it stays inside the string literal of the script
        String safeTitle = pTitle == null ? null : pTitle.replace("\\", "\\\\").replace("\"", "\\\"");
        String code = String.format("var audio = API.audio.search({\"q\":\"%1$s\",\"auto_complete\":0,\"count\":200,\"sort\":2,\"lyrics\":0});var index = 1;var search = [];while(index<audio.length){var a = audio[index];search=search+[a];index=index+1;};return search;", safeTitle);
        params.add(new BasicNameValuePair("code", code));
        params.add(new BasicNameValuePair("format", "json"));
        params.add(new BasicNameValuePair("v", "4"));
        params.add(new BasicNameValuePair("access_token", VSessionStore.getAccessToken(getContext())));
        try {
            response = Util.openUrl(VCore.API_URI, "execute", params);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return response;
    }

    public AudiosAdapter getAudioAdapter() {
        return innerCopyAdapter;
    }

    public AudiosAdapter getInnerCopyAdapter() {
        return innerCopyAdapter;
    }

    /**
     * Changes the adapter used by filtering, clicks and refreshes without setting it on the list
     * view.
     */
    public void setInnerCopyAdapter(AudiosAdapter innerCopyAdapter) {
        this.innerCopyAdapter = innerCopyAdapter;
    }

}
