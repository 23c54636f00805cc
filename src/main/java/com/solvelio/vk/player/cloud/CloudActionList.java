package com.solvelio.vk.player.cloud;

/**
 * Cloud intent possible actions.
 */

public enum CloudActionList {
	
	/**
	 * Request access token for requested cloud
	 * */
	REQUEST_ACCESS_TOKEN,
	
	/**
	 * Get available space for cloud storage
	 * */
	GET_FREE_SPACE,
	
	/**
	 * Get list of items in specified folder
	 * */
	GET_FOLDER,
	
	/**
	 * Get file from cloud
	 * */
	GET_FILE,
	
}
