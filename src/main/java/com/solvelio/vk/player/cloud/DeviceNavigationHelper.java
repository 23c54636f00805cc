/*
 * Browses the device's external storage as if it were a cloud. getRootFolder fixes the root path,
 * and getFolder lists a directory as CloudItems: a "../" entry first, then readable, non-hidden
 * folders and audio files picked by extension, all handed to the registered listener. openItem and
 * goUp move between folders through getFolder, and when already at the root they ask the listener
 * to open its root view instead. Both compare against the stored root path, so getRootFolder must
 * run before them. Download, upload, remove and space requests do nothing.
 */
package com.solvelio.vk.player.cloud;

import android.os.Environment;

import com.solvelio.vk.player.model.CloudItem;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class DeviceNavigationHelper implements ICloudStorage {
	
	private ICloudResultListener mCloudActivity;

	private String deviceRootPath;
	
	private String deviceCurrentPath;
	
	/**
	 * Entries are upper case because each file name is upper-cased before matching, so "song.mp3"
	 * and "Song.Mp3" both count as media.
	 */
	private static final String EXTENSIONS[] = {
		".MP3", 
		".M4A", 
		".WAV", 
		".AMR", 
		".AWB", 	
		".WMA", 
		".OGG", 
		".OGA", 
		".MID", 
		".MIDI", 
		".XMF", 
		".RTTTL", 
				".SMF", 
				".IMY", 
				".RTX", 
				".OTA", 
				".3GP",
				".FLAC"
	};
	
	@Override
	public void downloadAudio(String id, String localPath) {
		
	}

	@Override
	public void uploadAudio() {
		
	}

	@Override
	public void removeAudio() {
		
	}

	@Override
	public void getAvailableSpace() {
		
	}

	@Override
	public void getRootFolder() {
		deviceRootPath = Environment.getExternalStorageDirectory().getPath();
		deviceCurrentPath = deviceRootPath;
		getFolder(deviceRootPath);
	}
	
	@Override
	public void openItem(CloudItem item) {
		String path = item.getPath();
		CloudItem.CloudItemType type = item.getType();
		if (type.equals(CloudItem.CloudItemType.Folder) || item.getType().equals(CloudItem.CloudItemType.UpFolder)) {
			// An up entry opened while the current path is the root leaves device browsing instead
			// of listing the up entry's path.
			if (item.getType().equals(CloudItem.CloudItemType.UpFolder) && deviceRootPath.equals(deviceCurrentPath) && (mCloudActivity != null)) {
				mCloudActivity.openRootFolder();
				return;
			} else
				getFolder(path);
		}
	}

	private void getFolder(String path) {
		deviceCurrentPath = path;
		File f = new File(path);
		File[] files = f.listFiles();
		List<CloudItem> mItems = new ArrayList<CloudItem>();
		
		// The up entry's path is the parent directory, so opening it lists one level higher. At
		// the root it gets "root", which openItem does not list while a listener is registered,
		// because it handles that case first.
		if (deviceCurrentPath.equals(deviceRootPath)) {
			mItems.add(new CloudItem("../", "back", CloudItem.CloudItemType.UpFolder, "root", this));
		} else {
			mItems.add(new CloudItem("../", "back", CloudItem.CloudItemType.UpFolder, f.getParent(), this));
		}
		
		for (File file : files) {
        	if (!file.isHidden() && file.canRead()){
        		CloudItem newItem = null;
        		if (!file.isDirectory()) {
        			String name = file.getName();
        			boolean isMedia = false;
        			for (String ext : EXTENSIONS) {
        				if(name.toUpperCase().endsWith(ext)) {
        					isMedia = true;
        					break;
        				}
        			}
        			if (isMedia) {
	        			newItem = new CloudItem(name, file.getPath(),
	        					CloudItem.CloudItemType.MediaFile,
	        					file.getPath(), this);
	        		}
        		} else {
        			newItem = new CloudItem(file.getName(), file.getPath(),
        					CloudItem.CloudItemType.Folder, file.getPath(), this);	
        		}
        		if (newItem != null) {
        			mItems.add(newItem);	
        		}
        	}
		}
		
		if (mCloudActivity != null)
			mCloudActivity.onListReceived(this, mItems);
	}

	@Override
	public void registerObserver(ICloudResultListener observer) {
		mCloudActivity = observer;
	}	
	
	@Override
	public void goUp() {
		File f = new File(deviceCurrentPath);
		String path = f.getPath();
		if (deviceRootPath.equals(path)) {
			// Root folder
			if (mCloudActivity != null)
				mCloudActivity.openRootFolder();
		} else 
			getFolder(f.getParent());	
	}
	
	@Override
	public String getCurrentPath() {
		return deviceCurrentPath;
	}
}
