/*
 * A pager page that lists playlists through PlaylistsAdapter. Outside a dialog it adds a header
 * and a footer. The header reloads all device audio into the "device" fragment and returns its
 * pager to the first page. The footer opens the create-playlist dialog.
 */
package com.solvelio.vk.player.views.widgets;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.solvelio.vk.player.R;
import com.solvelio.vk.player.core.cache.DeviceMediaDataProvider;
import com.solvelio.vk.player.model.PlaylistFile;
import com.solvelio.vk.player.views.adapters.DeviceMusicAdapter;
import com.solvelio.vk.player.views.adapters.PlaylistsAdapter;
import com.solvelio.vk.player.views.fragments.DeviceAudioListFragment;

import java.util.List;

public class PlaylistsView extends PagerItemView<ListView> {
	private PlaylistsAdapter mAdapter;
	private Context mContext;

	/**
	 * Passes straight to the adapter, so callers refresh the list without holding the adapter.
	 */
	public void notifyPlaylistsAdapter() {
		mAdapter.notifyPlaylistsAdapter();
	}

	public ListView getListView() {
		return getAbsListView();
	}

	public PlaylistsView(Context context, List<PlaylistFile> pPlaylists, boolean isForDialog) {
		super(context, R.layout.playlist_view);
		mAdapter = new PlaylistsAdapter(context, R.layout.playlist_item, pPlaylists);
		mContext = context;
		// The dialog form shows only the playlists. The header and footer need the context to be a
		// SherlockFragmentActivity and a fragment tagged "device", because the click handlers cast
		// and look these up.
		if (!isForDialog) {
			ListView listView = getAbsListView();
			LayoutInflater inflater = LayoutInflater.from(mContext);
			View footer = inflater.inflate(R.layout.playlists_footer, null);
			View header = inflater.inflate(R.layout.playlists_header, null);
			// Header and footer are added before setListAdapter at the end, which older ListView
			// versions require.
			listView.addFooterView(footer);
			listView.addHeaderView(header);
			TextView headerTxt = (TextView) header.findViewById(R.id.playlist_header_textview);
			headerTxt.setText(mContext.getString(R.string.sAllsogns));
			header.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					SherlockFragmentActivity context = (SherlockFragmentActivity) mContext;
					// Order matters: device audio is reloaded before the adapter is notified, then
					// the title and quick action are reset, and the pager moves to page 0 last.
					DeviceAudioListFragment frag = (DeviceAudioListFragment) context.getSupportFragmentManager().findFragmentByTag("device");
					DeviceMediaDataProvider.getInstance().setDeviceAudios(mContext);
					frag.getDeviceAudioView().notifyDeviceMusicAdapter();
					DeviceAudioListFragment.SamplePagerAdapter pagerAdapter = frag.getPagerAdapter();
					pagerAdapter.setDefaultTitle();
					frag.getDeviceAudioView().switchQuickActionTo(DeviceMusicAdapter.SET_ALL_AUDIOS_QUICK_ACTION);
					frag.setCurrentItem(0);
				}
			});
			footer.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					SherlockFragmentActivity context = (SherlockFragmentActivity) mContext;
					CreateNewPlaylistDialog createDialog = new CreateNewPlaylistDialog();
					createDialog.show(context.getSupportFragmentManager(), "createPlaylistDialog");
				}
			});
		}
		setListAdapter(mAdapter);
	}

	/**
	 * The click callback lives on the adapter, so it must be set after construction. Until then,
	 * taps have no handler.
	 */
	public void setPlaylistClicker(AdapterClickerInterface clicker) {
		mAdapter.setPlaylistClicker(clicker);
	}

	@Override
	public void setListAdapter(BaseAdapter pAdapter) {
		getAbsListView().setAdapter(pAdapter);
	}
}
