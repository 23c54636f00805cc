package com.solvelio.vk.player.cloud;

import com.solvelio.vk.player.model.CloudItem;

/**
 * Intent helper interface to generalize cloud storage access and abstract interaction between
 * cloud storages and application. Provides access to different cloud storage providers through
 * sending API requests to {@link IntentService} and getting result on {@link ICloudResultListener}
 * (if defined). Some common methods i.e. access token request are described in concrete cloud helper.
 * 
 *@see {@link GoogleDriveHelper},
 *{@link SkyDriveHelper},
 *{@link DropBoxHelper},
 *{@link DeviceNavigationHelper}
 *@see {@link CloudActionList}
 */
public interface ICloudStorage {
	
	/**
	 * Opens root folder in specified cloud storage account.
	 * */
	public void getRootFolder();
	
	/**
	 * Downloads desired audio to desired location.
	 * @param file e.g. String id of audio file
	 * @param localPath is a path to save file to.
	 */
	public void downloadAudio(String file, String localPath);
	
	/**
	 * Uploads desired audio to specified location.
	 */
	public void uploadAudio();
	
	/**
	 * Removes specified file from cloud storage.
	 */
	public void removeAudio();
	
	/**
	 * Gets current available space on account for uploading media files.
	 */
	public void getAvailableSpace();
	
	/**
	 * Opens specified item
	 */
	public void openItem(CloudItem item);
	
	/**
	 * Registers listener for retrieving cloud storage data.
	 * @param listener implemented by activity will handle received data.
	 * @see ICloudResultListener
	 */
	public void registerObserver(ICloudResultListener listener);
	
	/**
	 * Up one level in cloud folder structure, i.e. click on "..".
	 */
	public void goUp();
	
	/**
	 * Returns current folder in cloud folder's structure.
	 */
	public String getCurrentPath();
	
	/**
	 * Shared bundle key for passing a folder listing.
	 */
	public static final String KEY_LIST = "cloud.list";
}
