/*
 * Backs an expandable list of radio stations: each group row is a station with its name, an icon
 * loaded through ImageLoader and a favorite checkbox, and each child row is one of that station's
 * bitrate streams. Tapping a bitrate row starts the app's service with a radio intent carrying the
 * stream's url, station name, bitrate and formatting flag. Long-pressing a row of a station that
 * needs no formatting opens a quick-action menu whose delete entry removes the station from
 * storage and from the list. Callers report expand and collapse events through onExpand and
 * onCollapse, which keep a list of expanded stations while a writable flag allows it; toggling a
 * favorite clears that flag.
 */
package com.solvelio.vk.player.views.adapters;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.solvelio.media.audio.AudioPlayerStateListener;
import com.solvelio.media.audio.AudioTrack;
import com.solvelio.vk.player.R;
import com.solvelio.vk.player.core.cache.FavoriteRadiosProvider;
import com.solvelio.vk.player.core.cache.LocalDataProvider;
import com.solvelio.vk.player.model.RadioBitrate;
import com.solvelio.vk.player.model.RadioFile;
import com.solvelio.vk.player.model.RadioStation;
import com.solvelio.vk.player.service.AudioService;
import com.braritec.quickaction.QuickAction;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RadiosAdapter extends BaseExpandableListAdapter {
	private final String TAG = "RADIO";
	private final String cls = "RadiosAdapter";

	private Context mContext;
	private List<RadioStation> mObjects;
	private static final int ID_ACTION_DELETE = 1;
	private QuickAction mRadioQuickAction;
	/**
	 * Stations in the order they were expanded; onExpand appends without checking for duplicates,
	 * and onCollapse removes only the first equal entry.
	 */
	private List<RadioStation> mExpandedElements = new ArrayList<RadioStation>();
	
	public List<RadioStation> getExpandedElements(){
		return mExpandedElements;
	}

	public RadiosAdapter(SherlockFragmentActivity context, List<RadioStation> objects) {

		mContext = context;
		mObjects = objects;

		initializeQuickActions();
	}
	
	
	public List<RadioStation> getObjects() {
		return mObjects;
	}

	@Override
	public int getGroupCount() {
		return mObjects.size();
	}

	@Override
	public int getChildrenCount(int groupPosition) {

		return mObjects.get(groupPosition).getBitrates().size();
	}

	@Override
	public RadioStation getGroup(int groupPosition) {
		return mObjects.get(groupPosition);
	}

	@Override
	public RadioBitrate getChild(int groupPosition, int childPosition) {
		return mObjects.get(groupPosition).getBitrates().get(childPosition);
	}

	/**
	 * Uses the station id as a number when it parses; a non-numeric id such as "abc" at group
	 * position 3 yields 3.
	 */
	@Override
	public long getGroupId(int groupPosition) {
		long resultId;
		
		try {
			resultId = Long.parseLong(mObjects.get(groupPosition).getId());
		} catch (NumberFormatException e) {
			resultId = groupPosition;
		}

		return resultId;
	}

	/**
	 * Child ids are only the index within the group, so they identify a bitrate only together with
	 * the group id.
	 */
	@Override
	public long getChildId(int groupPosition, int childPosition) {
		return childPosition;
	}

	@Override
	public boolean hasStableIds() {
		return true;
	}

	@Override
	public View getGroupView(final int groupPosition, boolean isExpanded,
			View convertView, ViewGroup parent) {

		final RadioStation currentStation = mObjects.get(groupPosition);
		final int grPosition = groupPosition;
		
		StationViewHolder holder;

		if (convertView == null) {
			LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.row_radio_station, parent, false);
			holder = new StationViewHolder();

			holder.name = (TextView) convertView.findViewById(R.id.item_station_name);
			holder.favorite = (CheckBox) convertView.findViewById(R.id.item_station_favorite);
			holder.icon = (ImageView) convertView.findViewById(R.id.item_station_play);
			convertView.setTag(holder);
		} else {
			holder = (StationViewHolder) convertView.getTag();
		}

		holder.name.setText(currentStation.getName());
		
		// resetViewBeforeLoading clears a recycled icon view, so the previous station's image does
		// not show while the new one loads.
		DisplayImageOptions options = new DisplayImageOptions.Builder()
		.resetViewBeforeLoading()
		.cacheInMemory()
		.cacheOnDisc()
		.build();
	
		ImageLoader.getInstance().displayImage(currentStation.getIcon(), holder.icon, options);
		
		// The old listener is removed before setChecked, because a recycled row still holds a
		// listener bound to another station, and resetting the check state would otherwise add or
		// remove that station's favorite.
		holder.favorite.setOnCheckedChangeListener(null);
		holder.favorite.setChecked(FavoriteRadiosProvider.isFavorite(currentStation.getId()));
		holder.favorite.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				// Stops onExpand and onCollapse from changing mExpandedElements until
				// setIsExpandedElementsWritable(true) is called again.
				isExpandedElementsWritable = false;
				if (isChecked) {					
					FavoriteRadiosProvider.add(currentStation.getId(), grPosition);
				} else {
					FavoriteRadiosProvider.remove(currentStation.getId(), grPosition);
				}
			}
		});

		return convertView;
	}
	
	

	@Override
	public View getChildView(final int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
		final RadioStation currentStation = mObjects.get(groupPosition);
		final RadioBitrate currentBitrate = currentStation.getBitrates().get(childPosition);

		BitrateViewHolder holder;

		if (convertView == null) {
			LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.row_radio_bitrate, parent, false);
			holder = new BitrateViewHolder();

			holder.icon = (ImageView) convertView.findViewById(R.id.item_bitrate_icon);
			holder.name = (TextView) convertView.findViewById(R.id.item_bitrate_name);
			
			holder.progress = (ProgressBar) convertView.findViewById(R.id.item_bitrate_progress);
			holder.row = (RelativeLayout) convertView.findViewById(R.id.item_bitrate_row);
			
			convertView.setTag(holder);
		} else {
			holder = (BitrateViewHolder) convertView.getTag();
		}
		
		// Stays 0 when the bitrate text holds no number, which puts such a stream in the lowest
		// tier.
		int bitrateValue = 0;
		// Find first number in string; a fraction such as "96.5" counts as its whole part
		Pattern pat = Pattern.compile("[-]?[0-9]+(\\.[0-9]+)?");
		String br = currentBitrate.getBitrate();
		Matcher matcher = pat.matcher(br);
		if (matcher.find()) {
			String value = br.substring(matcher.start(), matcher.end());
			// For example "128" gives 128 and "96.5" gives 96; a leading minus, as in "-5", gives
			// a negative value, which also lands in the lowest tier.
			bitrateValue = (int) Double.parseDouble(value);
		}

		String quality;
		// Tiers: up to 32 inclusive, 33 to 64, and everything above 64; for example 64 takes the
		// middle tier and 65 the top one.
		if (bitrateValue <= 32) {			
			holder.icon.setImageResource(R.drawable.ic_low_bitrate);
			holder.name.setTextColor(0xffee4569);
			quality = mContext.getResources().getString(R.string.sBitrateNormal);
		} else if (bitrateValue <= 64) {
			holder.icon.setImageResource(R.drawable.ic_medium_bitrate);
			holder.name.setTextColor(0xffffaa00);
			quality = mContext.getResources().getString(R.string.sBitrateGood);
		} else {
			holder.icon.setImageResource(R.drawable.ic_good_bitrate);
			holder.name.setTextColor(0xff00d900);
			quality = mContext.getResources().getString(R.string.sBitrateExcellent);
		}

		// The label reads as the quality text followed by the raw bitrate string and the kbps unit
		// in parentheses, such as "(128 kbps)".
		holder.name.setText(String.format("%s (%s %s)", quality, currentBitrate.getBitrate(), mContext.getResources().getString(R.string.sKbps)));
		
		
		bindPlaying(holder, currentStation.getName(), currentBitrate.getBitrate());
		
		convertView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Setting the package keeps the intent inside this app; the service reads the four
				// extras under these keys.
				mContext.startService(new Intent(
						"com.solvelio.vk.player.intent.action.RADIO").setPackage(mContext.getPackageName())
						.putExtra("url", currentBitrate.getUrl())
						.putExtra("name",
								mObjects.get(groupPosition)
										.getName())
						.putExtra("bitrate",
								currentBitrate.getBitrate())
						.putExtra("isFormattingNeeded", 
								mObjects.get(groupPosition).isFormattingNeeded()));
				// A service that is not up yet sets the radio playlist itself when it starts the stream.
				if (AudioService.getAudioPlayerService() != null)
					AudioService.getAudioPlayerService().getPlayerWrapper().setCurrentPlaylist(AudioService.PLAYLIST_RADIO);
			}
		});
		
		convertView.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				// Only stations that need no formatting get the delete menu; an exception while
				// showing it is printed and the press is still consumed.
				if(!mObjects.get(groupPosition).isFormattingNeeded()){
					try {
						showQuickAction(v, groupPosition);
					} catch (Exception e) {
						e.printStackTrace();
					}
					// The long press that opened the menu is consumed, so lifting the finger does
					// not also play the station.
					return true;
				}
				// Elsewhere the long press is not consumed, so lifting the finger afterwards
				// also runs the click listener.
				return false;
			}
		});

		return convertView;
	}
	
	/**
	 * Starts true, so expand and collapse events are recorded until a favorite toggle clears it.
	 */
	private boolean isExpandedElementsWritable = true;
	
	public void setIsExpandedElementsWritable(boolean value){
		isExpandedElementsWritable = value;
	}
	
	public void onExpand(RadioStation expanded){
		if(isExpandedElementsWritable){
			mExpandedElements.add(expanded);
		}
	}
	
	/**
	 * Matching uses equals, and a station that was never recorded leaves the list unchanged.
	 */
	public void onCollapse(RadioStation collapsed){
		if(isExpandedElementsWritable){
			for(int i = 0; i < mExpandedElements.size(); i++){
				if(collapsed.equals(mExpandedElements.get(i))){
					mExpandedElements.remove(i);
					break;
				}
			}
		}
	}
	
	/**
	 * Returns the current track's artist field, but only when the current track is a RadioFile;
	 * otherwise, or when the service or track is absent, it returns null.
	 */
	public String getSelectedStationName(){
		String stationName = null;
		boolean result = AudioService.getAudioPlayerService() != null && 
						AudioService.getAudioPlayerService().getCurrentTrack() != null; 
		if(result){
			if(AudioService.getAudioPlayerService().getCurrentTrack() instanceof RadioFile){
				stationName = AudioService.getAudioPlayerService().getCurrentTrack().getTrackArtist();
			}
		}
		return stationName;	
	}
	
	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}

	private class StationViewHolder {
		TextView name;
		ImageView icon;
		CheckBox favorite;
	}

	private class BitrateViewHolder {
		TextView name;
		ImageView icon;
		ProgressBar progress;
		RelativeLayout row;
	}
	

	/**
	 * Builds one menu with a single delete entry; its click listener is attached later, in
	 * showQuickAction.
	 */
	private void initializeQuickActions(){
		mRadioQuickAction = new QuickAction(mContext, 1, 
				new int[] {ID_ACTION_DELETE},
				new String[] {mContext.getString(R.string.sDelete)},
				new Drawable[] {mContext.getResources().getDrawable(R.drawable.context_menu_remove)});
	}
	
	private void showQuickAction(View anchor, final int position) {
		// The listener is replaced on every show, so delete acts on the position of the most
		// recent long press.
		mRadioQuickAction.setOnActionItemClickListener(new QuickAction.OnActionItemClickListener() {
			
			@Override
			public void onItemClick(QuickAction source, int pos, int actionId) {
				switch (actionId) {
				case ID_ACTION_DELETE:
					try {
						// Storage deletion comes first; if it throws, the station stays in the
						// list and no toast is shown.
						LocalDataProvider.getInstance().deleteSavedRadioStation(LocalDataProvider.createCacheDirectory(mContext), mObjects.get(position));
						mObjects.remove(position);
						notifyDataSetChanged();
						
						Toast.makeText(mContext, R.string.sDeleteRadioSuccess, Toast.LENGTH_SHORT).show();
					} catch (Exception e) {
						e.printStackTrace();
					}
					break;					
				default:
					break;
				}
			}
		});
		mRadioQuickAction.show(anchor);
	}
	
	/**
	 * Highlights the row whose station name, bitrate and kbps unit, joined by spaces (such as
	 * "Jazz 128 kbps"), equal the current track's toString, and shows its spinner while the player
	 * is neither playing nor paused. With no service or no current track, the row keeps its
	 * previous background and spinner state.
	 */
	private void bindPlaying(BitrateViewHolder vHolder, String name, String bitrate) {
		if (AudioService.getAudioPlayerService() != null
				&& AudioService.getAudioPlayerService()
						.getCurrentTrack() != null) {
			final AudioTrack current = AudioService.getAudioPlayerService()
					.getCurrentTrack();
			String nameBitrate = name + " " + bitrate + " "
					+ mContext.getResources().getString(R.string.sKbps);
			if (current.toString().equals(nameBitrate)) {
				vHolder.row.setBackgroundResource(R.drawable.playing_audiolist_selector);				
				if (AudioService.getAudioPlayerService().getState() != AudioPlayerStateListener.State.Playing
						&& AudioService.getAudioPlayerService().getState() != AudioPlayerStateListener.State.Paused) {
					vHolder.progress.setVisibility(ProgressBar.VISIBLE);
				} else {
					vHolder.progress.setVisibility(ProgressBar.GONE);
				}
			} else {
				vHolder.row.setBackgroundResource(R.drawable.audiolist_selector);
				vHolder.progress.setVisibility(ProgressBar.GONE);
			}
		}
	};
}
