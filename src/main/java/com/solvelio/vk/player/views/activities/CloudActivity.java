/*
 * Shows a two-level browser: a root list of storages built from a string-array resource, then the
 * chosen storage's own folder listings. Picking a root entry takes a helper from the provider
 * singleton, registers this activity as its observer and asks for its root folder. Later clicks,
 * Back and paste go to that helper, and each listing it hands to onListReceived replaces the
 * adapter. isRoot decides whether a click picks a storage or opens an item, and whether Back is
 * consumed. Copy snapshots the selected items, and paste downloads copied cloud items into the
 * device folder being shown.
 */
package com.solvelio.vk.player.views.activities;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.solvelio.vk.player.R;
import com.solvelio.vk.player.cloud.CloudStorageProvider;
import com.solvelio.vk.player.cloud.DeviceNavigationHelper;
import com.solvelio.vk.player.cloud.DropBoxHelper;
import com.solvelio.vk.player.cloud.GoogleDriveHelper;
import com.solvelio.vk.player.cloud.ICloudResultListener;
import com.solvelio.vk.player.cloud.ICloudStorage;
import com.solvelio.vk.player.cloud.SkyDriveHelper;
import com.solvelio.vk.player.model.CloudItem;
import com.solvelio.vk.player.views.adapters.CloudAdapter;

import java.util.ArrayList;
import java.util.List;

public class CloudActivity extends Activity implements ICloudResultListener, 
		CloudAdapter.CloudAdapterInterface, View.OnClickListener {
	
	private ListView listView;
	/**
	 * Backs the adapter and is indexed by click position. It is replaced as a whole by the root
	 * rebuild and by each new listing.
	 */
	private List<CloudItem> mItems;
	private CloudAdapter mAdapter;
	private String[] rootItems;
	private Context mContext;
	/**
	 * Set true by openRootFolder and false only when a listing arrives.
	 */
	private boolean isRoot;
	/**
	 * Stays set after returning to the root list, so Back and paste still act on the storage
	 * picked last.
	 */
	private ICloudStorage mCurrentStorage;
	
	/**
	 * Null until the first copy. Paste does not clear it, so pasting again repeats the same batch.
	 */
	private List<CloudItem> mItemsToProcess;
	
	private List<CloudItem> mSelectedItems;
	
	private LinearLayout toolbar;
	private ImageButton btnCopy, btnPaste, btnDelete;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContext = this;
		setContentView(R.layout.cloud_list_layout);
		listView = (ListView)findViewById(R.id.cloudListView);
		
		toolbar = (LinearLayout) findViewById(R.id.cloud_list_layout);
		btnCopy = (ImageButton) findViewById(R.id.btn_cloud_copy);
		btnPaste = (ImageButton) findViewById(R.id.btn_cloud_paste);
		btnDelete = (ImageButton) findViewById(R.id.btn_cloud_delete);

		// Must run after listView and toolbar are looked up, since it uses both.
		openRootFolder();

		mSelectedItems = new ArrayList<CloudItem>();
		
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				
				CloudItem currentItem = mItems.get(position);
				
				if (isRoot) {
					startFromRootLocation(position);
				} else {
					mCurrentStorage.openItem(currentItem);
				}
				
			}
		});
		
		listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					int position, long id) {
				// At root a long press is still consumed by returning true, so no ordinary click
				// follows it.
				if (!isRoot) {
					mAdapter.setSelectionMode(true);
					mAdapter.notifyDataSetChanged();
				}
				
				return true;
			}
		});
		
		btnCopy.setOnClickListener(this);
		btnDelete.setOnClickListener(this);
		btnPaste.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_cloud_copy:
			// The snapshot lets paste survive navigation. For example, after copying two items and
			// opening another folder, onListReceived clears mSelectedItems, but this list still
			// holds both items.
			mItemsToProcess = new ArrayList<CloudItem>(mSelectedItems);
			break;
			
		case R.id.btn_cloud_paste:
			pasteItems();
			break;
		}
	}
	
	private void deleteItems() {
		
	}
	
	private void pasteItems() {
		if (mItemsToProcess == null  || mItemsToProcess.isEmpty())
			return;

		// The first item's processor decides the branch for the whole batch.
		if (mItemsToProcess.get(0).getProcessor() instanceof DeviceNavigationHelper) {
			boolean isDeviceStorage = (mCurrentStorage instanceof DeviceNavigationHelper);
		} else {
			if (mCurrentStorage instanceof DeviceNavigationHelper) {
				// Cloud items pasted into a device folder: download each of them there
				for (CloudItem item : mItemsToProcess) {
					ICloudStorage processor = item.getProcessor();
					
					// Downloads into the folder currently shown in device storage, under the item's name.
					processor.downloadAudio(item.getPath(), mCurrentStorage.getCurrentPath() + "/" + item.getTitle());
				}
			}
		}
	}
	
	private void startFromRootLocation(int position) {
		// Positions follow the order of the cloudRootItems array. Any position outside 0–3 leaves
		// mCurrentStorage unchanged, so it reopens the storage picked last, or hits the null
		// branch on first use.
		switch (position) {
		case 0:
			mCurrentStorage = CloudStorageProvider.getInstance().getCloudHelperInstance(DropBoxHelper.class);
			break;
		case 1:
			mCurrentStorage = CloudStorageProvider.getInstance().getCloudHelperInstance(GoogleDriveHelper.class);			
			break;
		case 2:
			mCurrentStorage = CloudStorageProvider.getInstance().getCloudHelperInstance(SkyDriveHelper.class);
			break;
		
		case 3:
			mCurrentStorage = CloudStorageProvider.getInstance().getCloudHelperInstance(DeviceNavigationHelper.class);
			break;
		}

		// If the provider returns null, a failure toast is shown and the view stays at root. It also
		// stays at root until the storage's first listing arrives, so a refused sign-in leaves the
		// storages usable.
		if (mCurrentStorage != null) {
			// Registration comes before getRootFolder so that this activity is already an observer
			// when the listing is sent.
			mCurrentStorage.registerObserver(this);
			mCurrentStorage.getRootFolder();			
		} else Toast.makeText(mContext, R.string.alert_title_failure, Toast.LENGTH_SHORT).show();
	}
		
	@Override
	public void openRootFolder() {
		// The toolbar is hidden only at root; onListReceived shows it again.
		toolbar.setVisibility(View.GONE);
		mItems = new ArrayList<CloudItem>();
		isRoot = true;
		// Each array entry becomes a RootElement item with empty strings and a null processor.
		rootItems = mContext.getResources().getStringArray(R.array.cloudRootItems);
		
		for (String name : rootItems) {
			CloudItem item = new CloudItem(name, "",
					CloudItem.CloudItemType.RootElement, "", null);
			mItems.add(item);
		}
		
		mAdapter = new CloudAdapter(this, mItems);
		listView.setAdapter(mAdapter);
		setTitle(R.string.sCloudServices);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (!isRoot) {
				// Inside a storage, the first Back leaves selection mode and a later Back calls
				// goUp. At root the key falls through to the default handling.
				if (mAdapter.isSelectionMode()) {
					mAdapter.setSelectionMode(false);
					mAdapter.notifyDataSetChanged();
				} else
					mCurrentStorage.goUp();
				
				return true;
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onCloudResultReceived(ICloudStorage sender, Bundle data) {
		
	}

	@Override
	public void onListReceived(ICloudStorage sender, List<CloudItem> items) {
		isRoot = false;
		toolbar.setVisibility(View.VISIBLE);
		// Selections refer to the previous listing, so they are dropped along with it.
		mSelectedItems.clear();
		mItems = items;
		mAdapter =  new CloudAdapter(mContext, mItems);
		listView.setAdapter(mAdapter);
	}

	@Override
	public void setSelectedStatus(CloudItem item, boolean selected) {
		// Deselecting removes one matching entry from the list.
		if (selected) mSelectedItems.add(item);
		else mSelectedItems.remove(item);
	}
}
