/*
 * Holds the VK application id and secret key as constants.
 */
package com.solvelio.vk.player.api;

public class ApiSettings {
	// Misc. app parameters
    public static final String APP_ID = "YOUR_VK_APP_ID";
    public static final String SECRET_KEY = "YOUR_VK_SECRET_KEY";
}
