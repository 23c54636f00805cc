/*
 * Holds the keys, result codes and preferences file name shared by the cloud helpers, and hands
 * out the helpers themselves. getInstance lazily creates one provider. getCloudHelperInstance
 * keeps one helper per class in a map, so repeated calls with the same class return the same
 * object together with its navigation state.
 */
package com.solvelio.vk.player.cloud;

import java.util.HashMap;
import java.util.Map;

public class CloudStorageProvider {
	
	public static final String CLOUD_AUTH_RECEIVER = "cloud_auth_receiver";
	
	public static final String AUTH_KEY = "auth.str";
	
	// Result codes delivered to the cloud helpers' receivers
	public static final int CODE_ACCEPTED = 22;
	public static final int TOKEN_ACCEPTED = 23;
	public static final int TOKEN_ERROR = 24;
	
	public static final String TOKEN_STORAGE_FILE = "CloudTokens";
	
	private static CloudStorageProvider ourInstance = null;
	
	public static CloudStorageProvider getInstance() {
		if (ourInstance == null)
			ourInstance = new CloudStorageProvider();
        return ourInstance;
    }
	
	private Map<Class<? extends ICloudStorage>, ICloudStorage> helpersInstances = new HashMap<Class<? extends ICloudStorage>, ICloudStorage>();
	
	public ICloudStorage getCloudHelperInstance(Class<? extends ICloudStorage> clazz) {
		ICloudStorage helperInstance = null;
		if (helpersInstances.containsKey(clazz))
			helperInstance = helpersInstances.get(clazz);
		else {
			try {
				// The helper class needs a no-argument constructor. If creating it fails, the
				// stack trace is printed, nothing is cached and null is returned, so a later call
				// tries again.
				helperInstance = clazz.newInstance();
				helpersInstances.put(clazz, helperInstance);
			} catch (InstantiationException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			}
		}
		return helperInstance;
	}

}
