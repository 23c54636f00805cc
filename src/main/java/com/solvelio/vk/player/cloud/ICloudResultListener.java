package com.solvelio.vk.player.cloud;

import android.os.Bundle;

import com.solvelio.vk.player.model.CloudItem;

import java.util.List;

/**
 * Should be implemented by Activity for receiving requested data from cloud storage helpers.
 */

public interface ICloudResultListener {
	
	/**
	 * Receives data from a cloud storage {@link ICloudStorage} helper.
	 * @param helper is instance of {@link ICloudStorage} that sends results.
	 * @param result represents {@link Bundle} with the received result.
	 * */
	void onCloudResultReceived(ICloudStorage helper, Bundle result);
	
	/**
	 * Delivers a folder listing. The shown helpers always put the "../" entry first.
	 */
	void onListReceived(ICloudStorage helper, List<CloudItem> items);
	
	/**
	 * Called when going up from a helper's top folder. The listener decides what to show next.
	 */
	void openRootFolder();
}
