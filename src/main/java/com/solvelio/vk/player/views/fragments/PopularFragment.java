/*
 * Shows popular audio for a chosen genre on two pager pages: an audio list first and a genre
 * picker second. The genre list comes from a bundled XML resource, and its weights are replaced by
 * ones saved in a private file. It is sorted by weight, highest first. Each pick sends an intent
 * to the popular-audio service with this fragment's result receiver; the service's finished status
 * either builds the pager, on the first result, or refreshes the audio page. Picking a genre
 * raises its weight, and onPause writes the weighted list back to the file, so frequently chosen
 * genres move up across runs.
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

import com.solvelio.vk.player.R;
import com.solvelio.vk.player.core.util.DetachableResultReceiver;
import com.solvelio.vk.player.core.views.fragments.RefreshablePagerFragment;
import com.solvelio.vk.player.model.Genre;
import com.solvelio.vk.player.service.VQuickService;
import com.solvelio.vk.player.views.adapters.DCTArrayAdapter;
import com.solvelio.vk.player.views.widgets.AudioPagerView;
import com.solvelio.vk.player.views.widgets.PagerItemView;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class PopularFragment extends RefreshablePagerFragment implements DetachableResultReceiver.Receiver {
    private static final String FILENAME = "genrePrefs";
    private PagerAdapter mAdapter;
    private List<Genre> mGenreList;
    private AudioPagerView mAudioPager;
    /**
     * Handed to the service in each load intent so the service can report back to onReceiveResult.
     */
    public DetachableResultReceiver mReceiver;
    private GenresView mGenres;
    /**
     * Set in onCreate and returned by getInstance; holds the most recently created fragment.
     */
    public static PopularFragment mPopularFragment;
    /**
     * True until the first finished result arrives; that result builds the pager instead of
     * refreshing it.
     */
    private boolean isFirstLoad = true;
    /**
     * Locale flag sent with every load: 0 for the listed Cyrillic languages, 1 otherwise.
     */
    private int only_eng = 0;
    private int mCurrentGenre;
    /**
     * Tab to reopen after a restore; -1 means none pending.
     */
    private int mCurrentItem = -1;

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
        mPopularFragment = this;
        // The Handler is made on the thread running onCreate, so results are delivered on that
        // thread.
        mReceiver = new DetachableResultReceiver(new Handler());
        mReceiver.setReceiver(this);
        mGenreList = getGenrePrefs();
    }
    
    @SuppressWarnings("unchecked")
    private List<Genre> getGenrePrefs(){
        List<Genre> genreListFromXML = getGenreList();
        List<Genre> genreListFromFile = null;
        if(getSherlockActivity().getFileStreamPath(FILENAME).exists()){
            try {
                FileInputStream fin = getSherlockActivity().openFileInput(FILENAME);
                ObjectInputStream ois = new ObjectInputStream(fin);       
                genreListFromFile = (List<Genre>) ois.readObject();
                ois.close();
            }catch (Exception e){
                e.printStackTrace();
            }
            if(genreListFromFile != null && genreListFromFile.size() != 0){
                genreListFromXML = mergeLists(genreListFromFile, genreListFromXML);
            }
        }
        return genreListFromXML;
    }
    
    /**
     * Matches genres by genreId and copies the saved weight onto the XML entry. Saved genres
     * absent from the XML are dropped; XML genres absent from the file keep their XML weight.
     * Example: XML [A id 5 weight 0, B id 7 weight 0] and file [id 7 weight 3] give B weight 3.
     * listFromFile is changed as matches are removed.
     */
    private List<Genre> mergeLists(List<Genre> listFromFile, List<Genre> listFromXML){
        for(int i = 0; i < listFromXML.size(); i++){
            for(int j = 0; j < listFromFile.size(); j++){
                if(listFromXML.get(i).genreId == listFromFile.get(j).genreId){
                    listFromXML.get(i).weight = listFromFile.get(j).weight;
                    listFromFile.remove(j);
                }
            }
        }
        return listFromXML;
    }
    
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setRetainInstance(true);
        setHasOptionsMenu(true);
        // A new view gets its pages from the result of the load below.
        isFirstLoad = true;
        // Sorting here puts the most-used genres first, and the default choice below reads from
        // that order.
        sortGenres(mGenreList);
        only_eng = getLocaleCode();
        // A restored instance reloads the genre it was showing and remembers the tab, which
        // onFinishLoad selects once the pages exist.
        if(savedInstanceState != null){            
            mCurrentGenre = savedInstanceState.getInt("mCurrentGenre");
            mCurrentItem = savedInstanceState.getInt("mCurrentTab");
            onStartLoad(mCurrentGenre, only_eng);
        }
        else{
            int genreId;
            // Reads index 1, so the list needs at least two genres. If that entry's weight is 0,
            // the load uses -1 and mCurrentGenre is left as it was.
            if(mGenreList.get(1).weight == 0)
                genreId = -1;
            else{
                genreId = mGenreList.get(1).genreId;
                mCurrentGenre = genreId;
            }
            onStartLoad(genreId, only_eng);            
        }
    }
    
    private int getLocaleCode(){
        Locale current = getResources().getConfiguration().locale;
        String cyrillicLanguages = "uk, ru, be";
        // Substring search in the literal: "ru" is found at index 4, giving 0; "en" is not found,
        // giving 1.
        return cyrillicLanguages.indexOf(current.getLanguage()) == -1 ? 1 : 0;
    }
    
    @Override
    public void onReceiveResult(int resultCode, Bundle resultData) {
        // Results that arrive while the fragment is detached are dropped.
        if(getActivity() == null) return;

        switch (resultCode) {
            // popular data received
            case VQuickService.STATUS_FINISHED:
                // The first finished result builds the pager. Later ones only refresh the audio
                // page and hide the progress bar that a genre pick showed. Other status codes are
                // ignored.
                if(isFirstLoad)
                    onFinishLoad();
                else{
                    mAudioPager.notifyDataSetChanged(AudioPagerView.ACTION_POPULAR);
                    mAudioPager.setProgressBarVisibility(false);                    
                }
                isFirstLoad = false;
                break;
        }
    }
    
    public static PopularFragment getInstance(){
        return mPopularFragment;
    }
    
    @Override
    public void onPause() {
        // Saves the current weights, including increments from genre picks, so the next onCreate
        // merges them in.
        savePrefs(mGenreList);
        super.onPause();
    }
    
    private List<Genre> cloneList(List<Genre> list){
        List<Genre> clone = new ArrayList<Genre>(list.size());
        for(int i = 0; i < list.size(); i++){
            clone.add(new Genre(list.get(i).name, list.get(i).genreId, list.get(i).weight));
        }
        return clone;
    }
    
    @Override
    public void onSaveInstanceState(Bundle savedInstance) {
        // Both keys are read back in onActivityCreated when the view is recreated.
        savedInstance.putInt("mCurrentTab", getCurrentItem());
        savedInstance.putInt("mCurrentGenre", mCurrentGenre);
        super.onSaveInstanceState(savedInstance);
    }    
 
    private void savePrefs(List<Genre> genres) { 
        FileOutputStream fos; 
        try { 
            // MODE_PRIVATE replaces any earlier file. A list that cannot be serialized fails with
            // an IOException, which is caught, and nothing else is done.
            fos = getSherlockActivity().openFileOutput(FILENAME, Context.MODE_PRIVATE); 
            ObjectOutputStream oos = new ObjectOutputStream(fos); 
            oos.writeObject(genres); 
            oos.close(); 
        } catch (IOException e) { 
            e.printStackTrace();
        } 
    }
    
    private void onStartLoad(int genreId, int only_eng) {
        // Scoped to this app's package, and carries the genre, the locale flag and the receiver
        // the service answers through.
        Intent i = new Intent("com.solvelio.vk.player.intent.action.GET_POPULAR").setPackage(getSherlockActivity().getPackageName());
        i.putExtra("genreId", genreId).putExtra("only_eng", only_eng)
        .putExtra("com.solvelio.vk.player.extra.STATUS_RECEIVER", mReceiver);
        getSherlockActivity().startService(i);
    }    
    
    /**
     * Builds the two pages in a fixed order: index 0 is the audio list and index 1 is the genre
     * list. The genre page shares mGenreList itself, so weight changes and sorting made there
     * reach the list that onPause saves.
     */
    private void onFinishLoad(){
        List<PagerItemView> itemViews = new ArrayList<PagerItemView>();
        mAudioPager = new AudioPagerView(getSherlockActivity(), 0L, false, -1, null);
        mGenres = new GenresView(getActivity(), mGenreList);
        itemViews.add(mAudioPager);
        itemViews.add(mGenres);
        mAdapter = new SamplePagerAdapter(itemViews, mGenreList);
        setPagerAdapter(mAdapter);
        // The adapter's constructor picks its title from list order, so a restored genre needs its
        // name set explicitly.
        if(mCurrentItem != -1){
            setCurrentItem(mCurrentItem);                
            mCurrentItem = -1;
            ((SamplePagerAdapter) mAdapter).setTitle(findGenreName());
        }
    }
    
    /**
     * Returns the empty string when mCurrentGenre matches no genre.
     */
    private String findGenreName(){
        for(int i = 0; i < mGenreList.size(); i++){
            if(mGenreList.get(i).genreId == mCurrentGenre)
                return mGenreList.get(i).name;
        }
        return "";
    }
    
    private void sortGenres(List<Genre> list){
        // Sorts by weight, highest first. Collections.sort is stable, so genres with equal weights
        // keep their XML order.
        Collections.sort(list, new Comparator<Genre>() {
            @Override
            public int compare(Genre lhs, Genre rhs) {
                return lhs.weight > rhs.weight ? -1 : (lhs.weight < rhs.weight ) ? 1 : 0;
            }
        });
    }
    
    /**
     * Reads the resource's text nodes as repeating triples: name, then id, then weight. Each third
     * text adds a Genre and resets the counter. Example: texts "Rock", "1", "5" give Genre(Rock,
     * 1, 5). Parser errors are printed, and the genres read so far are returned.
     */
    private List<Genre> getGenreList(){
        String genreName = "";
        String genreId = "";
        String weight = "";
        int i = 1;
        List<Genre> genreList = new ArrayList<Genre>();
        try {
            XmlPullParser xpp = getResources().getXml(R.xml.genres_list);
            while(xpp.getEventType() != XmlPullParser.END_DOCUMENT) {
                switch (xpp.getEventType()) {
                case XmlPullParser.TEXT:
                    switch (i) {
                    case 1:
                        genreName = xpp.getText();
                        i++;
                        break;
                    case 2:
                        genreId = xpp.getText();
                        i++;
                        break;
                    case 3:
                        weight = xpp.getText();
                        // Integer.parseInt throws NumberFormatException on non-numeric text, and
                        // neither catch below handles it.
                        genreList.add(new Genre(genreName, Integer.parseInt(genreId), Integer.parseInt(weight)));
                        i = 1;
                        break;
                    default:
                        break;
                    }
                    break;
                default:
                    break;
                }
                xpp.next();
            }
        }catch (XmlPullParserException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return genreList;
    }
    
    /**
     * Caches the row's TextView in the row's tag so recycled rows skip findViewById.
     */
    private static class ViewHolder{
        TextView txtTitle;
    }
    
    private class GenreAdapter extends DCTArrayAdapter<Genre>{
        
        public GenreAdapter(Context context, int resource, List<Genre> genreList) {
            super(context, resource, genreList);
        }
        
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Genre genre = getItem(position);
            ViewHolder holder;
            // A null convertView means no row is available for reuse, so one is inflated and its
            // holder is attached.
            if(convertView == null){
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.view_popular_genre_item, null, false);
                holder = new ViewHolder();
                holder.txtTitle = (TextView) convertView.findViewById(R.id.view_popular_genre_textview);
                convertView.setTag(holder);
            }
            else{
                holder = (ViewHolder)convertView.getTag();
            }
            holder.txtTitle.setText(genre.name);
            return convertView;
        }    
    }
    
    /**
     * Serves the fixed page views. titles[0] labels the audio page with the current genre;
     * titles[1] labels the genre page.
     */
    private class SamplePagerAdapter extends PagerAdapter {
        List<PagerItemView> pages = null;
        private String titles[] = new String[]{
                "0", "0"
        };    
        public SamplePagerAdapter(List<PagerItemView> pages, List<Genre> mGenreList) {
            this.pages = pages;
            // Mirrors the default choice in onActivityCreated: index 1 if its weight is non-zero,
            // otherwise index 0.
            if(mGenreList.get(1).weight == 0)
                titles[0] = mGenreList.get(0).name;
            else            
                titles[0] = mGenreList.get(1).name;
            titles[1] = getActivity().getResources().getString(R.string.sGenreTitle);
        }   

        public void setTitle(String title){titles[0] = title;}
        
          @Override
          public CharSequence getPageTitle(int position) {
            return titles[position];
          }

        @Override
        public int getCount() {
            return pages.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // Pages are keyed by the view itself, so instantiateItem returns the view and matching
            // is by equality.
            return view.equals(object);
        }

        @Override
        public Parcelable saveState() {
          return super.saveState();
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
          // The same view instances are reused whenever the pager asks for a page again.
          container.addView(pages.get(position), 0);
          return pages.get(position);
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
          // Removes the view only; it stays in pages for later reuse.
          container.removeView(pages.get(position));
        }

    }
    
    private class GenresView extends PagerItemView<ListView> {
        List<Genre> genrelist;
        GenreAdapter mGenreAdapter;
        public GenresView(Context context, List<Genre> genrelist) {
            super(context, R.layout.pager_list_view);
            this.genrelist = genrelist;
            mGenreAdapter = new GenreAdapter(context, R.layout.pager_list_view, genrelist);
            setListAdapter(mGenreAdapter);
        }

        @Override
        public void setListAdapter(BaseAdapter pAdapter) {
            getAbsListView().setAdapter(pAdapter);
        }
        
        @Override
        public void onItemClick(AbsListView pAbsListView, int pPosition, long pId) {
            // Picking the genre already shown skips the reload. Otherwise the new genre is loaded,
            // the audio page shows progress until the finished result hides it, and the audio page
            // title changes.
            if(genrelist.get(pPosition).genreId != mCurrentGenre){
                mCurrentGenre = genrelist.get(pPosition).genreId;
                onStartLoad(genrelist.get(pPosition).genreId, only_eng);
                mAudioPager.notifyDataSetChanged(AudioPagerView.ACTION_POPULAR);
                mAudioPager.setProgressBarVisibility(true);   
                ((SamplePagerAdapter) mAdapter).setTitle(genrelist.get(pPosition).name);
                mGenreAdapter.notifyDataSetChanged();
            }
            // Raises the weight by one unless it is Integer.MAX_VALUE, where weight++ would wrap
            // to a negative value.
            if(genrelist.get(pPosition).weight != Integer.MAX_VALUE)
                genrelist.get(pPosition).weight++;            
            // Returns to the audio page after any pick.
            setCurrentItem(0);
            // The weight and genreId above are read by pPosition before this sort; after it,
            // positions refer to the new order.
            sortGenres(genrelist);
            mGenreAdapter.notifyDataSetChanged();
            super.onItemClick(pAbsListView, pPosition, pId);
        }
    }
}
