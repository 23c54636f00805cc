package com.solvelio.vk.player.core.util;

/**
 *    @category logging utility class
 */

public final class LogUtil {
	/**
	 * Constant false, so code guarded by it never runs.
	 */
	public static final boolean DEBUG = false;

	// Logging is disabled; these methods do nothing.
	public static void v(String TAG, String msg) {
    }

    public static void e(String TAG, String msg) {
    }

    public static void d(String TAG, String msg) {
    }

    public static void printStackTrace(Thread thread, String TAG) {
    }

}
