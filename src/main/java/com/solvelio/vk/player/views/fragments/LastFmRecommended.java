/*
 * Shows Last.fm recommendations as a list and lets the user search for audio from any entry, on a
 * two-page pager. Loading goes through a background service that reports back to onReceiveResult
 * through mReceiver. A null result opens a dialog that saves Last.fm credentials and asks the
 * service to authorize, and an authorized status makes the fragment request the recommendations
 * again. Tapping a recommendation runs SearchTask, which sends a script to the API "execute"
 * method. The results are put into WebDataProvider, and the second page is told to refresh from
 * there.
 */
package com.solvelio.vk.player.views.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.solvelio.vk.player.R;
import com.solvelio.vk.player.api.Util;
import com.solvelio.vk.player.api.VCore;
import com.solvelio.vk.player.api.VResponse;
import com.solvelio.vk.player.api.VSessionStore;
import com.solvelio.vk.player.core.cache.WebDataProvider;
import com.solvelio.vk.player.core.util.DetachableResultReceiver;
import com.solvelio.vk.player.core.views.fragments.RefreshablePagerFragment;
import com.solvelio.vk.player.model.AudioFile;
import com.solvelio.vk.player.service.VQuickService;
import com.solvelio.vk.player.views.adapters.DCTArrayAdapter;
import com.solvelio.vk.player.views.widgets.AudioPagerView;
import com.solvelio.vk.player.views.widgets.PagerItemView;
import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class LastFmRecommended extends RefreshablePagerFragment implements DetachableResultReceiver.Receiver {
    /**
     * Set in onCreate and read through getInstance, so other code can reach the latest created
     * instance.
     */
    public static LastFmRecommended mLastFmRecommended;
    private PagerAdapter mAdapter;
    private AudioPagerView mSearchAudioPagerView;
    private RecommendedView mRecommendedView;
    /**
     * Filled from the service result, then handed to RecommendedView, and also read for the search
     * page title.
     */
    private List<String> mRecommendedList;
    /**
     * The position of the last tapped recommendation.
     */
    private int currentPos;
    public DetachableResultReceiver mReceiver;
    /**
     * While this holds, a finished load builds the pages; otherwise a finished load only notifies
     * the existing adapter.
     */
    private boolean isFirstLoad=true;
    private EditText login, password;
    private SharedPreferences sp;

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
        mLastFmRecommended=this;

        // The Handler is created on the thread that runs onCreate, so service results are
        // delivered on that thread.
        mReceiver = new DetachableResultReceiver(new Handler());
        mReceiver.setReceiver(this);
        // Starts the first recommendations request; the receiver travels in the intent so the
        // service can report back to onReceiveResult.
        getActivity().startService(new Intent("com.solvelio.vk.player.intent.action.GET_LASTFM_RECOMMENDED").setPackage(getActivity().getPackageName())
                .putExtra("com.solvelio.vk.player.extra.STATUS_RECEIVER_LASTFM", mReceiver));
    }
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setRetainInstance(true);
        setHasOptionsMenu(true);
    }
    @Override
    public void onReceiveResult(int resultCode, Bundle resultData) {
        // Results can arrive after the fragment is detached; without an activity there is nothing
        // to show or to start a service with.
        if (getActivity() == null) {
            return;
        }
        switch (resultCode) {
            case VQuickService.STATUS_FINISHED:
                // A finished status with no data is treated as missing credentials, so the user is
                // asked for them instead of the list being read.
                if (resultData == null) {
                    showCredsDialog();
                    break;
                }

                mRecommendedList = resultData.getStringArrayList("recommended");
                if(isFirstLoad){
                    onFinishLoad();
                }else{
                    mAdapter.notifyDataSetChanged();
                }
                break;
            case VQuickService.STATUS_AUTHORIZED:
                // After authorization succeeds, the recommendations request is sent again with the
                // same receiver.
                getActivity().startService(new Intent("com.solvelio.vk.player.intent.action.GET_LASTFM_RECOMMENDED").setPackage(getActivity().getPackageName())
                        .putExtra("com.solvelio.vk.player.extra.STATUS_RECEIVER_LASTFM", mReceiver));
                break;
            default:
                break;
        }
    }
    /**
     * Prefills the login and password fields from the "fm_creds" preferences, so a retry starts
     * from the last saved values.
     */
    private void showCredsDialog(){
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.sLastFmSetTitle);
        View v = LayoutInflater.from(getActivity()).inflate(R.xml.lfm_creds_dialog, null);
        sp = getActivity().getSharedPreferences("fm_creds", Context.MODE_PRIVATE);
        login = (EditText)v.findViewById(R.id.fmLoginText);
        password = (EditText)v.findViewById(R.id.fmPasswordText);
        login.setText(sp.getString("fmlogin", ""));
        password.setText(sp.getString("fmpassword", ""));
        builder.setView(v);
        builder.setPositiveButton(R.string.alert_ok_button, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The fields and preferences are stored in fields so this listener can reach them
                // after the dialog is built.
                SharedPreferences.Editor ed = sp.edit();
                ed.putString("fmlogin", login.getText().toString());

                ed.putString("fmpassword", password.getText().toString());

                ed.commit();
                // The credentials are committed before the auth request starts, so the service can
                // read them; its reply comes back through mReceiver.
                getActivity().startService(new Intent("com.solvelio.vk.player.intent.action.LASTFM_AUTH").setPackage(getActivity().getPackageName())
                        .putExtra("com.solvelio.vk.player.extra.STATUS_RECEIVER_LASTFM_AUTH", mReceiver));
                dialog.dismiss();
            }

        });
        builder.setNegativeButton(R.string.sCancel,
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });

        builder.create().show();
    }
    @Override
    public void onSaveInstanceState(Bundle savedInstance) {
        super.onSaveInstanceState(savedInstance);
    }
    // Добавление pagerItem
    private void onFinishLoad() {
        // Page 0 is the recommendation list and page 1 is the search results; onItemClick relies
        // on this order when it switches to page 1.
        List<PagerItemView> itemViews = new ArrayList<PagerItemView>();
        mSearchAudioPagerView = new AudioPagerView(getSherlockActivity());
        mRecommendedView = new RecommendedView(getActivity(), mRecommendedList);
        itemViews.add(mRecommendedView);
        itemViews.add(mSearchAudioPagerView);
        mAdapter = new SamplePagerAdapter(itemViews);
        setPagerAdapter(mAdapter);
    }
    /**
     * A pager page that lists the recommendations; it keeps the list reference it was built with.
     */
    private class RecommendedView extends PagerItemView<ListView>{
        RecommendedAdapter mRecommendedAdapter;
        List<String> recommendedList;
        public RecommendedView(Context context, List<String> mRecommendedList) {
            super(context, R.layout.pager_list_view);
            recommendedList=mRecommendedList;
            mRecommendedAdapter  = new RecommendedAdapter(context,R.layout.pager_list_view, recommendedList);
            setListAdapter(mRecommendedAdapter);
        }
        @Override
        public void setListAdapter(BaseAdapter pAdapter) {
            getAbsListView().setAdapter(pAdapter);
        }
        @Override
        public void onItemClick(AbsListView pAbsListView, int pPosition, long pId) {
            // Double quotes are removed from the query before the search, but the page title below
            // uses the entry as it is.
            currentPos=pPosition;
            new SearchTask().execute(recommendedList.get(pPosition).replaceAll("\"", ""));
            mSearchAudioPagerView.setProgressBarVisibility(true);
            ((SamplePagerAdapter) mAdapter).setTitle(getResources().getString(R.string.sSearch)+" "+mRecommendedList.get(pPosition));
            // Moves the pager to the search results page while the search is still running.
            setCurrentItem(1);
            super.onItemClick(pAbsListView, pPosition, pId);
        }
    }
    /**
     * Runs the audio search off the main thread and hands the results to the search page when it
     * finishes.
     */
    private class SearchTask extends AsyncTask<String, String, List<AudioFile>> {
        @Override
        protected List<AudioFile> doInBackground(String... params) {
            // A missing response, an API error, or a body that does not parse gives an empty list.
            VResponse response = audioSearch(params[0]);
            SearchAudioResponse audioResponse = null;

            if (response != null && response.getError() == null) {
                Gson gson = new Gson();
                audioResponse = gson.fromJson(response.getResponse(), SearchAudioResponse.class);
            }
            if (audioResponse == null) {
                return new ArrayList<AudioFile>();
            }
            return audioResponse.mAudioFiles;
        }
        @Override
        protected void onPostExecute(List<AudioFile> result) {
            // The results go through the shared WebDataProvider rather than directly to the view.
            // The view is then told to refresh from there.
            WebDataProvider.getInstance().setLastFMRecommendation(result);
            // Asks the page to reload its recommended-results data from the provider.
            mSearchAudioPagerView.notifyDataSetChanged(AudioPagerView.ACTION_RECOMMENDED);
            mSearchAudioPagerView.setProgressBarVisibility(false);
        }
    }

    /**
     * Builds an API "execute" call whose script searches audio and returns the results from index
     * 1 onward, so element 0 of the search result is left out. Returns null when the request
     * throws IOException.
     */
    private VResponse audioSearch(String q){
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        // the query is embedded into a script string literal, so escape it
        String escaped = q == null ? null : q.replace("\\", "\\\\").replace("\"", "\\\"");
        // Backslashes are escaped before quotes. For the query a"b this gives a\"b. If quotes were
        // escaped first, the backslash added for the quote would be doubled again, giving a\\"b,
        // and the quote would end the script string.
        String code = String.format("var audio = API.audio.search({\"q\":\"%1$s\",\"auto_complete\":1,\"count\":200,\"sort\":2,\"lyrics\":0});"
                +"var index = 1;"+"var search = [];"+"while(index<audio.length){"+"var a = audio[index];"+"search=search+[a];"+"index=index+1;};"+"return search;", escaped);
        params.add(new BasicNameValuePair("code", code));
        params.add(new BasicNameValuePair("format", "json"));
        params.add(new BasicNameValuePair("v", "4"));
        params.add(new BasicNameValuePair("access_token", VSessionStore
                .getAccessToken(getActivity())));
        // Stays null if the request fails, and SearchTask treats that as no results.
        VResponse response=null;
        try {
            response = Util.openUrl(VCore.API_URI, "execute", params);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return response;
    }
    /**
     * A fixed adapter over the two prebuilt page views.
     */
    private class SamplePagerAdapter extends PagerAdapter {
        private String[] titles = {
                getResources().getString(R.string.sRecommendedLastFM),
                getResources().getString(R.string.sRecommendedLastFM)};
        List<PagerItemView> pages=null;
        @Override
        public CharSequence getPageTitle(int position) {
            return titles[position];
        }
        /**
         * Replaces the search page title; index 1 must exist, which holds because titles always
         * has two entries.
         */
        public void setTitle(String title){
            titles[1]=title;
        }
        public SamplePagerAdapter(List<PagerItemView> pages) {
            this.pages = pages;
        }
        @Override
        public int getCount() {
            return pages.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view.equals(object);
        }
        @Override
        public Parcelable saveState() {
            return super.saveState();
        }
        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            (container).addView(pages.get(position), 0);

            // Returns the page view itself as the key, so isViewFromObject can compare the view
            // with the object directly.
            return pages.get(position);
        }
        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView(pages.get(position));
        }
    }
    private static class ViewHolder {
        TextView txtTitle;
    }
    /**
     * Gson maps the JSON "response" array to this list of AudioFile.
     */
    class SearchAudioResponse{
        @SerializedName("response")
        private List<AudioFile> mAudioFiles;
    }
    //Адаптер для списка
    private class RecommendedAdapter extends DCTArrayAdapter<String> {

        /**
         * Reuses views through ViewHolder, so findViewById runs only when a row view is first
         * inflated.
         */
        public RecommendedAdapter(Context context, int resource,
                List<String> items) {
            super(context, resource, items);
        }
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            View v = convertView;
            if (convertView == null) {
                v = LayoutInflater.from(getContext()).inflate(R.layout.view_popular_genre_item, null, false);
                holder = new ViewHolder();
                
                holder.txtTitle = (TextView) v.findViewById(R.id.view_popular_genre_textview);
                v.setTag(holder);
            } else {
                holder = (ViewHolder) v.getTag();
            }

            holder.txtTitle.setText(getItem(position));
            return v;
        }
    }
    @Override
    public void onUpdate() {
        if(getActivity()!=null){
        getActivity().startService(new Intent("com.solvelio.vk.player.intent.action.GET_LASTFM_RECOMMENDED").setPackage(getActivity().getPackageName())
        .putExtra("com.solvelio.vk.player.extra.STATUS_RECEIVER_LASTFM", mReceiver));
        }
        super.onUpdate();
    }
    
    public static LastFmRecommended getInstance() {
        return mLastFmRecommended;
    }
}
