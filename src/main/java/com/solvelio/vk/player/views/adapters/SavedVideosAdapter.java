/*
 * Lists saved videos; each row shows the title and thumbnail, plus, when a file for the video
 * exists in the cache directory, its resolution and whether it is still downloading. Download
 * state comes from a private SharedPreferences file, where a non-empty value under the key
 * "ownerId_videoId" means the download is in progress. getDownloadedVideoExist scans the cache
 * directory and leaves its results in two fields that getView reads right after the call. Tapping
 * a row opens a video player activity, picked by the is_big boolean resource.
 */
package com.solvelio.vk.player.views.adapters;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.solvelio.vk.player.R;
import com.solvelio.vk.player.core.cache.LocalDataProvider;
import com.solvelio.vk.player.model.VideoFile;
import com.solvelio.vk.player.views.activities.VideoPlayActivity;
import com.solvelio.vk.player.views.activities.VideoPlayBigActivity;

import java.io.File;
import java.io.FilenameFilter;
import java.util.List;

public class SavedVideosAdapter extends DCTArrayAdapter<VideoFile>{
	
	/**
	 * Result fields of getDownloadedVideoExist; they are only meaningful right after that call for
	 * the same row.
	 */
	private boolean mVideoIsExist;
	private String mDownloadedResolution;
	private final static String VIDEO_DOWNLOAD_QUEUE = "video_download_queue";
	/**
	 * Field initializers run after the super constructor, so getContext() already returns the
	 * context passed in.
	 */
	private final SharedPreferences sharedPreferences = getContext().getSharedPreferences(VIDEO_DOWNLOAD_QUEUE, Context.MODE_PRIVATE);
	/**
	 * Static scratch value that holds only the last preference read, shared by all instances.
	 */
	private static String videoSet = "";

	public SavedVideosAdapter(Context context, int textViewResourceId, List<VideoFile> objects) {
		super(context, textViewResourceId, objects);
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		 final VideoFile video = getItem(position);
		
		ViewHolder holder;
		
		View row = convertView;
		if (row == null) {
	            row = LayoutInflater.from(getContext()).inflate(R.layout.row_video, null, false);
	            holder = new ViewHolder();
	            holder.txtName = (TextView) row.findViewById(R.id.txtName);
	            holder.imgPhoto = (ImageView) row.findViewById(R.id.imgPhoto);
	            holder.videoQuality = (TextView) row.findViewById(R.id.videoQuality);
	            holder.txtVideoDownloaded = (TextView) row.findViewById(R.id.txtVideoDownloaded);
	            row.setTag(holder);
		} else {        
	            holder = (ViewHolder) row.getTag(); 
		}       
		
		row.setOnClickListener(new View.OnClickListener() {
		  @Override
		  public void onClick(View v) {
		    openVideoDetail(video);
		  };
		});
		if(getDownloadedVideoExist(video)){
			videoSet = sharedPreferences.getString(
					String.format("%s_%s", video.getOwnerId(), video.getVideoId()), "");
			
			// A non-empty queue entry marks a file that exists but is still being written.
			if(!videoSet.equals("")){
				holder.txtVideoDownloaded.setText(R.string.sDownloading);
			}else{
				holder.txtVideoDownloaded.setText(R.string.sDownloaded);
			}				
			holder.txtVideoDownloaded.setVisibility(TextView.VISIBLE);
			// With a file named "video_5_42_720.mp4" this shows "720p".
			holder.videoQuality.setText((mDownloadedResolution) + "p");
			holder.videoQuality.setVisibility(TextView.VISIBLE);
		}else{
			holder.videoQuality.setVisibility(TextView.GONE);
			holder.txtVideoDownloaded.setVisibility(TextView.GONE);
		}
		
		holder.txtName.setText(video.getTitle());
		bindImage(holder.imgPhoto, video.getImageMedium());
		
		return row;
	}
	
	private static class ViewHolder {
		  TextView txtName;
		  ImageView imgPhoto;
		  TextView videoQuality;
		  TextView txtVideoDownloaded;
	}
	
	/**
	 * Both branches pass the same extras, including the saved_video flag; only the target activity
	 * differs.
	 */
	private void openVideoDetail(VideoFile pVideoFile) {
		if (!getContext().getResources().getBoolean(R.bool.is_big)) {
			Intent i = new Intent(getContext(), VideoPlayActivity.class);
			i.putExtra("owner_id", pVideoFile.getOwnerId());
			i.putExtra("vid", pVideoFile.getVideoId());
			i.putExtra("video", (Parcelable)pVideoFile);
			i.putExtra("saved_video", true);
			getContext().startActivity(i);
		} else {
			Intent i = new Intent(getContext(), VideoPlayBigActivity.class);
			i.putExtra("owner_id", pVideoFile.getOwnerId());
			i.putExtra("vid", pVideoFile.getVideoId());
			i.putExtra("video", (Parcelable)pVideoFile);
			i.putExtra("saved_video", true);
			getContext().startActivity(i);
		}
	}
	
	/**
	 * The filter always returns false, so list() collects nothing and serves only to visit each
	 * file name.
	 */
	private boolean getDownloadedVideoExist(final VideoFile pVideoFile){		
		// Reset before each scan so a previous row's result does not carry over;
		// mDownloadedResolution is not reset, but it is read only when a match sets this to true.
		mVideoIsExist = false;
		File dir = new File (LocalDataProvider.createCacheDirectory(getContext()).getAbsolutePath() + "/");
		dir.list(new FilenameFilter() {				
			@Override
			public boolean accept(File dir, String filename) {
				if(filename.startsWith(String.format("video_%s_%s", pVideoFile.getOwnerId(), pVideoFile.getVideoId()))){					
					// Takes the text between the character after the video id and the last four
					// characters; with several matching files, the last one visited wins.
					mDownloadedResolution = filename.substring(filename.lastIndexOf(String.valueOf(pVideoFile.getVideoId())) + String.valueOf(pVideoFile.getVideoId()).length() + 1, 
							filename.length() - 4);
					mVideoIsExist = true;
				}					
				return false;
			}
		});
		return mVideoIsExist;
	}

}
