/*
 * Lists audio files stored on the device in a ListView page through DeviceMusicAdapter. The
 * adapter is filled with the given list at construction. On each onClick it is cleared and
 * reloaded from DeviceMediaDataProvider before the base click handling runs. The two delegating
 * methods pass refresh and quick-action requests to the same adapter.
 */
package com.solvelio.vk.player.views.widgets;

import android.content.Context;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.ListView;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.solvelio.vk.player.R;
import com.solvelio.vk.player.core.cache.DeviceMediaDataProvider;
import com.solvelio.vk.player.model.OfflineAudioFile;
import com.solvelio.vk.player.views.adapters.DeviceMusicAdapter;

import java.util.List;

public class DeviceAudioView extends PagerItemView<ListView> {

    DeviceMusicAdapter mAdapter;
    private Context context;

    public void notifyDeviceMusicAdapter() {
        mAdapter.notifyDeviceMusicAdapter();
    }

    public void switchQuickActionTo(int q) {
        mAdapter.switchQuickActionTo(q);
    }

    public ListView getListView() {
        return getAbsListView();
    }

    /**
     * context must be a SherlockFragmentActivity, since it is cast to one for the adapter.
     */
    public DeviceAudioView(Context context, List<OfflineAudioFile> list) {
        super(context, R.layout.playlist_view);
        mAdapter = new DeviceMusicAdapter((SherlockFragmentActivity) context, R.layout.row_audio_saved, list);
        this.context = context;
        setListAdapter(mAdapter);
    }

    /**
     * Re-sets the adapter and reloads it before super.onClick, so the page shows the current
     * device files.
     */
    @Override
    public void onClick(View v) {
        setListAdapter(mAdapter);
        notifyDataSetChanged();
        super.onClick(v);
    }

    private void notifyDataSetChanged() {
        mAdapter.clear();
        mAdapter.addAll(DeviceMediaDataProvider.getInstance().getAudioList(context));
        mAdapter.notifyDataSetChanged();
    }

    @Override
    public void setListAdapter(BaseAdapter pAdapter) {
        getAbsListView().setAdapter(pAdapter);
    }
}
