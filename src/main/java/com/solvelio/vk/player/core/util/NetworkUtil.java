package com.solvelio.vk.player.core.util;

import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 *	@category network utility class
 */

public final class NetworkUtil {

	/**
	 * True when the active network is connected.
	 */
	public static boolean connectionPresent(ConnectivityManager cm) {
		NetworkInfo info = cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}
}
