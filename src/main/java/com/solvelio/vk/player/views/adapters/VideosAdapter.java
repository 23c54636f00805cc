/*
 * Binds video items to list rows, marking each as downloaded or downloading and showing either its
 * saved resolution or its formatted duration. The downloaded state comes from scanning the cache
 * directory for a file named after the video's owner and id, and that scan also sets the
 * resolution field read right after it. A non-empty entry in a private preferences file marks a
 * download still in progress. A tap opens the video detail unless the title matches one of two
 * blocked patterns, and a long press shows a delete-and-sort menu for the user's own videos or an
 * add-and-sort menu for others. Delete and add prepare the item in WebDataProvider, then start a
 * service intent limited to this app's package.
 */
package com.solvelio.vk.player.views.adapters;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.solvelio.vk.player.R;
import com.solvelio.vk.player.api.VSessionStore;
import com.solvelio.vk.player.core.cache.LocalDataProvider;
import com.solvelio.vk.player.core.cache.WebDataProvider;
import com.solvelio.vk.player.model.VideoFile;
import com.solvelio.vk.player.views.widgets.VideoPagerView;
import com.braritec.quickaction.QuickAction;

import java.io.File;
import java.io.FilenameFilter;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.regex.Pattern;

public class VideosAdapter extends DCTArrayAdapter<VideoFile>{

	/**
	 * Name of the private preferences file whose keys are owner_id pairs of queued videos.
	 */
	private static final String VIDEO_DOWNLOAD_QUEUE="video_download_queue";
	private static final int ID_ACTION_DELETE = 1;
	private static final int ID_ACTION_ADD = 2;
	private static final int ID_ACTION_SORT_ASCENDING= 3;
	private static final int ID_ACTION_SORT_DESCENDING = 4;
	
	private QuickAction mOwnerQuickAction;
	private QuickAction mOtherQuickAction;
	private Context mContext;
	/**
	 * Static and overwritten on each bind, so it holds only the last bound row's queue entry.
	 */
	private static String videoSet="";
	/**
	 * Scratch results written by getDownloadedVideoExist and read by getView straight after the
	 * call, so each row must read them before the next check runs.
	 */
	private boolean mVideoIsExist;
	private String mDownloadedResolution;

	/**
	 * Field initializers run after the super constructor returns, so getContext() is already set
	 * here.
	 */
	private final SharedPreferences sharedPreferences=getContext().getSharedPreferences(VIDEO_DOWNLOAD_QUEUE,Context.MODE_PRIVATE);

	/**
	 * Puts longer durations first: a larger lhs duration returns -1, so 300 sorts before 120.
	 */
	Comparator<VideoFile> AscendingComp = new Comparator<VideoFile>(){  

		public int compare(VideoFile lhs, VideoFile rhs) {   
			return lhs.getDuration()>rhs.getDuration() ? -1 : (lhs.getDuration()<rhs.getDuration() ? 1 : 0);  
		}  
	};

	/**
	 * Puts shorter durations first, the reverse order of AscendingComp.
	 */
	Comparator<VideoFile> DescendingComp = new Comparator<VideoFile>(){  

		public int compare(VideoFile lhs, VideoFile rhs) {   
			return lhs.getDuration()>rhs.getDuration() ? 1 : (lhs.getDuration()<rhs.getDuration() ? -1 : 0);  
		}  
	};

	public VideosAdapter(Context context, int textViewResourceId,List<VideoFile> objects) {
		super(context, textViewResourceId, objects);
		mContext =context;

		// Parallel id, label and icon arrays; the owner menu offers delete and the other menu
		// offers add, and both share the two sort ids.
		mOwnerQuickAction = new QuickAction(
				getContext(),
				QuickAction.VERTICAL,
				new int[] { 
						ID_ACTION_DELETE,
						ID_ACTION_SORT_ASCENDING,
						ID_ACTION_SORT_DESCENDING},
				new String[]{
						getContext().getString(R.string.sDelete), 
						getContext().getString(R.string.sSortUp),
						getContext().getString(R.string.sSortDown)},
				new Drawable[]{
						getContext().getResources().getDrawable(R.drawable.context_menu_remove),
						getContext().getResources().getDrawable(R.drawable.video_sort_by_size_up),
						getContext().getResources().getDrawable(R.drawable.video_sort_by_size_down)});

		mOtherQuickAction = new QuickAction(
				getContext(),
				QuickAction.VERTICAL,
				new int[] { 
						ID_ACTION_ADD,
						ID_ACTION_SORT_ASCENDING,
						ID_ACTION_SORT_DESCENDING},
				new String[]{
						getContext().getString(R.string.sAudioAdd), 
						getContext().getString(R.string.sSortUp),
						getContext().getString(R.string.sSortDown)},
				new Drawable[]{
						getContext().getResources().getDrawable(R.drawable.context_menu_add),
						getContext().getResources().getDrawable(R.drawable.video_sort_by_size_up),
						getContext().getResources().getDrawable(R.drawable.video_sort_by_size_down)});
	}

	public View getView(final int position, View convertView, ViewGroup parent) {
		final VideoFile video = getItem(position);
		ViewHolder holder;

		if (convertView == null) {
			convertView = LayoutInflater.from(getContext()).inflate(R.layout.row_video,null, false);

			holder = new ViewHolder();
			holder.txtName = (TextView) convertView.findViewById(R.id.txtName);
			holder.imgPhoto = (ImageView)convertView.findViewById(R.id.imgPhoto);
			holder.videoDurationQuality = (TextView)convertView.findViewById(R.id.videoQuality);
			holder.txtVideoDownloaded=(TextView)convertView.findViewById(R.id.txtVideoDownloaded);

			convertView.setTag(holder);
		} else
			holder = (ViewHolder) convertView.getTag();

		// If a file exists and the queue still has a non-empty entry under owner_id, the row shows
		// downloading; an empty or absent entry shows downloaded.
		if(getDownloadedVideoExist(video)){
			videoSet  = sharedPreferences.getString(String.format("%s_%s",video.getOwnerId(),video.getVideoId()),"");
			if(!videoSet.equals("")){
				holder.txtVideoDownloaded.setText(R.string.sDownloading);
			}else{
				holder.txtVideoDownloaded.setText(R.string.sDownloaded);
			}
			holder.txtVideoDownloaded.setVisibility(View.VISIBLE);
			// Shows the resolution parsed from the file name, such as 720p.
			holder.videoDurationQuality.setText(String.valueOf(mDownloadedResolution)+"p");
			holder.videoDurationQuality.setVisibility(View.VISIBLE);
		}else{
			holder.videoDurationQuality.setText(this.getDuration(video.getDuration()));
			holder.videoDurationQuality.setVisibility(View.VISIBLE);
			holder.txtVideoDownloaded.setVisibility(View.GONE);
		}
		
		holder.txtName.setText(video.getTitle());			

		// Set on each bind so the closures hold this row's video and position.
		convertView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(isBlockedVideo(video.getTitle()))
				{
					Toast.makeText(mContext, mContext.getString(R.string.sBlockedVideo), Toast.LENGTH_SHORT).show();
				} else {
					VideoPagerView.getVideoPagerView().openVideoDetail(video);	
				}
			}
		});
		convertView.setOnLongClickListener(new View.OnLongClickListener(){
			@Override
			public boolean onLongClick(View v) {
				showQuickAction(v, video, position);
				return true;
			}
		});
		bindImage(holder.imgPhoto, video.getImageMedium());
		return convertView;
	}

	/**
	 * Matches two fixed title patterns anywhere in the string; the first letter of each word may
	 * be either case, and the rest must be all lower or all upper case.
	 */
	private boolean isBlockedVideo(String pVideo){
		return 	Pattern.matches(".*((i|I)(ron|RON) (M|m)(an|AN)).*",pVideo)
					| Pattern.matches(".*(W|w)(orld|ORLD) (w|W)(ar|AR) (z|Z).*", pVideo);
	}

	/**
	 * Formats seconds as h:mm:ss above an hour and m:ss otherwise; 3725 gives 1:02:05 and 125
	 * gives 2:05.
	 */
	private String getDuration(int duration){
		if(duration>3600){
			return String.format("%d:%02d:%02d", 
					duration/3600, 
					(duration%3600)/60, 
					(duration%60));
		}else{
			return String.format("%d:%02d", 
					(duration%3600)/60, 
					(duration%60));
		}
	}

	private void showQuickAction(View v, final VideoFile video, final int pPosition){
		// Videos owned by the signed-in user get the delete menu; all others get the add menu.
		if(video.getOwnerId()==VSessionStore.getUserId(getContext())){
			mOwnerQuickAction.setOnActionItemClickListener(
					new QuickAction.OnActionItemClickListener() {
						public void onItemClick(QuickAction source, int pos, int actionId) {
							switch(actionId){
							case ID_ACTION_DELETE:
								onCreateDeleteDialog(video, pPosition);
								break;
							case ID_ACTION_SORT_ASCENDING:
								// Sorting reorders the adapter's backing list in place, and
								// notifyDataSetChanged redraws the rows.
								Collections.sort(getObjects(), AscendingComp);
								VideosAdapter.this.notifyDataSetChanged();
								break;
							case ID_ACTION_SORT_DESCENDING:
								Collections.sort(getObjects(), DescendingComp);
								VideosAdapter.this.notifyDataSetChanged(); 
								break;
							}
						}
					});
			mOwnerQuickAction.show(v);
		}else{
			mOtherQuickAction.setOnActionItemClickListener(
					new QuickAction.OnActionItemClickListener() {
						public void onItemClick(QuickAction source, int pos, int actionId) {
							switch(actionId){
							case ID_ACTION_ADD:
								prepareToAdd(video);
								break;
							case ID_ACTION_SORT_ASCENDING:
								Collections.sort(getObjects(), AscendingComp);
								VideosAdapter.this.notifyDataSetChanged();
								break;
							case ID_ACTION_SORT_DESCENDING:
								Collections.sort(getObjects(), DescendingComp);
								VideosAdapter.this.notifyDataSetChanged();
								break;
							}
						}
					});
			mOtherQuickAction.show(v);
		}

	}

	private static class ViewHolder {
		TextView txtName;
		ImageView imgPhoto;
		TextView videoDurationQuality;
		TextView txtVideoDownloaded;
	}

	/**
	 * Deletion runs only on confirmation: the item is prepared and the delete service started,
	 * then LocalDataProvider.removeDefinedVideo is called.
	 */
	private void onCreateDeleteDialog(final VideoFile video,final int pos){
		new AlertDialog.Builder(getContext())
		.setTitle(R.string.sVideoDelete)
		.setMessage(R.string.sAskVideoDelete)
		.setIcon(android.R.drawable.ic_dialog_info)
		.setPositiveButton(R.string.sYes, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				prepareToDelete(video);
				LocalDataProvider.getInstance().removeDefinedVideo(video);
			}
		})
		.setNegativeButton(R.string.sCancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				dialog.cancel();	
			}
		})
		.show();
	}

	/**
	 * Does nothing without a context; otherwise it limits the intent to this app's package so only
	 * its own service receives it.
	 */
	public void startService(final Intent pIntent) {
		if (getContext() != null) {
			getContext().startService(pIntent.setPackage(getContext().getPackageName()));
		}
	}

	private void prepareToDelete(VideoFile pVideo) {
		WebDataProvider.getInstance().prepareVideoItemToDelete(pVideo);
		startService(new Intent("com.solvelio.vk.player.intent.action.VIDEO_DELETE").putExtra("vid",pVideo.getVideoId()).putExtra("owner_id", pVideo.getOwnerId()));
	}

	private void prepareToAdd(VideoFile pVideo) {
		// The add request is sent only when preparing the item succeeds.
		if(WebDataProvider.getInstance().prepareVideoItemToInsert(getContext(), pVideo)){
			startService(new Intent("com.solvelio.vk.player.intent.action.VIDEO_ADD").putExtra("vid",pVideo.getVideoId()).putExtra("owner_id", pVideo.getOwnerId()));
		}
	}

	/**
	 * Lists the cache directory only for the filter's side effects: a file whose name starts with
	 * video_owner_id marks the video as present and yields its resolution.
	 */
	private boolean getDownloadedVideoExist(final VideoFile pVideoFile){
		mVideoIsExist=false;
		if(LocalDataProvider.createCacheDirectory(getContext())!=null){
			File folder = new File(LocalDataProvider.createCacheDirectory(getContext()).getAbsolutePath()+"/");
			// The filter only records a matching file and its resolution; the listing itself is not used
			folder.list(new FilenameFilter() {
				@Override
				public boolean accept(File dir, String filename) {
					if(filename.startsWith(String.format("video_%s_%s", pVideoFile.getOwnerId(),pVideoFile.getVideoId()))){
						// Takes the text between the underscore after the video id and the last
						// four characters; video_5_77_720.mp4 gives 720.
						mDownloadedResolution=filename.substring(filename.lastIndexOf(String.valueOf(pVideoFile.getVideoId()))+String.valueOf(pVideoFile.getVideoId()).length()+1, filename.length()-4);
						mVideoIsExist=true;
					}
					// Rejecting every name keeps the returned array empty, since only the flags
					// set here matter.
					return false;
				}
			});
		}
		return mVideoIsExist;
	}

}
