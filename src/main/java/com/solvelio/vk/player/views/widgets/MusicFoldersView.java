/*
 * A pager page that lists folder names. The constructor takes the keys of a folder-to-files map as
 * rows and hands them to a MusicFoldersAdapter shown in the inherited list view. setFoldersClicker
 * passes click handling to that adapter, so it works only after construction.
 */
package com.solvelio.vk.player.views.widgets;

import android.content.Context;
import android.widget.BaseAdapter;
import android.widget.ListView;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.solvelio.vk.player.R;
import com.solvelio.vk.player.model.OfflineAudioFile;
import com.solvelio.vk.player.views.adapters.MusicFoldersAdapter;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class MusicFoldersView  extends PagerItemView<ListView>{

    private MusicFoldersAdapter mAdapter;


    public void setFoldersClicker(AdapterClickerInterface clicker){
        mAdapter.setFoldersClicker(clicker);
    }

    public MusicFoldersView(Context context, Map<String, List<OfflineAudioFile>> folders) {
        super(context, R.layout.playlist_view);

        // Only the map keys become rows and the file lists are not read. The row order follows the
        // map's iteration order.
        List<String> lFolders = new ArrayList<>(folders.size());
        for (Map.Entry<String, List<OfflineAudioFile>> entry : folders.entrySet()){
            lFolders.add(entry.getKey());
        }

        // The context must be a SherlockFragmentActivity, or this cast throws ClassCastException.
        mAdapter = new MusicFoldersAdapter((SherlockFragmentActivity)context,
                R.layout.row_audio_saved, lFolders);
        setListAdapter(mAdapter);
    }

    @Override
    public void setListAdapter(BaseAdapter pAdapter) {
        getAbsListView().setAdapter(pAdapter);
    }
}
