// Stand-in for the Flurry analytics SDK (com.flurry.android.FlurryAgent):
// only the calls the app makes, and each of them does nothing.
package com.flurry.android;

import android.content.Context;

import java.util.Map;

public final class FlurryAgent {

	public static void onStartSession(Context context, String apiKey) {
	}

	public static void onEndSession(Context context) {
	}

	public static void logEvent(String eventId, Map<String, String> parameters) {
	}
}
