/*
 * Lists cloud roots, folders, up-folder entries and media files, each row with a checkbox and an
 * icon picked from the item's type (and, for roots, its title). The hosting Context must implement
 * CloudAdapterInterface; the constructor casts it once, and each checkbox change is reported
 * through it. Checkboxes appear only on media files while selection mode is on. The checked set
 * lives in the adapter, so it survives row recycling.
 */
package com.solvelio.vk.player.views.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.solvelio.vk.player.R;
import com.solvelio.vk.player.model.CloudItem;

import java.util.ArrayList;
import java.util.List;

public class CloudAdapter extends BaseAdapter{

	public interface CloudAdapterInterface {		
		public void setSelectedStatus(CloudItem pItem, boolean pValue);
	}
	private Context context;
	private boolean isSelectionMode;
	private List<CloudItem> items;
	private CloudAdapterInterface mCloudActivity;
	/** Items whose box is checked, so a recycled row shows the state of the item it now holds. */
	private List<CloudItem> mCheckedItems = new ArrayList<CloudItem>();
	public CloudAdapter(Context context, List<CloudItem> itemList) {
		this.context = context;
		this.items = itemList;
		isSelectionMode = false;
		try {
			// A Context that does not implement the interface fails here with a ClassCastException
			// naming the context, so a wrong host shows up at construction rather than at the
			// first checkbox tap.
			mCloudActivity = (CloudAdapterInterface) context;
		} catch (Exception e) {
			throw new ClassCastException(context.toString()
					+ " must implement CloudAdapterInterface");
		}
	}

	/**
	 * Only stores the flag; rows pick it up on their next getView, so callers must refresh the
	 * list, for example with notifyDataSetChanged, to show or hide the checkboxes.
	 */
	public void setSelectionMode(boolean selection){ 
			isSelectionMode = selection;		
	}
	
	public boolean isSelectionMode(){ 
		return isSelectionMode;		
}
	
	@Override
	public int getCount() {
		return items != null ? items.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		// A position at or past the end gives null instead of throwing.
		return items != null && position < items.size() ? items.get(position)
				: null;
	}

	@Override
	public long getItemId(int position) {
		// Every row reports the same id, 0, so ids cannot tell rows apart.
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View rowView = convertView;
		final CloudItem currentItem = items.get(position);
		
		ViewHolder holder;
		if (rowView == null) {
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(
					Context.LAYOUT_INFLATER_SERVICE);
			rowView = inflater.inflate(R.layout.cloud_list_item, null);
			// configure view holder
			holder = new ViewHolder();
			holder.icon = (ImageView) rowView.findViewById(R.id.cloudIcon);

			holder.title = (TextView) rowView.findViewById(R.id.cloudName);
			holder.description = (TextView) rowView.findViewById(R.id.cloudDescription);
			holder.checkBox = (CheckBox) rowView.findViewById(R.id.cloudCheckbox);
			rowView.setTag(holder);
		} else {
			holder = (ViewHolder) rowView.getTag();
		}

		String itemTitle = currentItem.getTitle(); 
		holder.title.setText(itemTitle);
		holder.description.setText(currentItem.getDescription());

		// Change icon based on item type
	
		if(currentItem.getType().equals(CloudItem.CloudItemType.RootElement)){
			// find the image based on cloud's name
			if(itemTitle.equalsIgnoreCase("Dropbox")){
				holder.icon.setImageResource(R.drawable.ic_dropbox);				
			}else if(itemTitle.equalsIgnoreCase("GoogleDrive")){
				holder.icon.setImageResource(R.drawable.ic_google_drive);					
			}else if(itemTitle.equalsIgnoreCase("SkyDrive")){
				holder.icon.setImageResource(R.drawable.ic_skydrive);						
			}else{
				holder.icon.setImageResource(R.drawable.ic_device_music);
			}
		}else if(currentItem.getType().equals(CloudItem.CloudItemType.Folder)){
			holder.icon.setImageResource(R.drawable.ic_folder);
		}else if(currentItem.getType().equals(CloudItem.CloudItemType.UpFolder)){
			holder.icon.setImageResource(R.drawable.ic_up_folder);
		}else if(currentItem.getType().equals(CloudItem.CloudItemType.MediaFile)){
			holder.icon.setImageResource(R.drawable.ic_mp3_file);
		}
		
		// Outside selection mode every checkbox is hidden; inside it, only MediaFile rows show
		// one, so folders and roots cannot be checked from their rows.
		if(isSelectionMode){
			if(currentItem.getType().equals(CloudItem.CloudItemType.MediaFile)){
				holder.checkBox.setVisibility(View.VISIBLE);
			}else{
				holder.checkBox.setVisibility(View.GONE);
			}
		}else{
			holder.checkBox.setVisibility(View.GONE);
		}
		
		// Replaced on every bind, so a recycled checkbox reports the item now in this row, not the
		// one it showed before. The old listener goes first, so showing this item's state reports
		// nothing.
		holder.checkBox.setOnCheckedChangeListener(null);
		// Membership uses List.contains, so it follows CloudItem's equals.
		holder.checkBox.setChecked(mCheckedItems.contains(currentItem));
		holder.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {						
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {				
				// The adapter's set is updated before the host is told, so a host that refreshes
				// the list inside setSelectedStatus already sees the new state.
				if (isChecked) mCheckedItems.add(currentItem);
				else mCheckedItems.remove(currentItem);
				mCloudActivity.setSelectedStatus(currentItem, isChecked);				
			}
		});
		
		return rowView;
	}

	static class ViewHolder {
		ImageView icon;
		TextView title;
		TextView description;
		CheckBox checkBox;
	}
}
