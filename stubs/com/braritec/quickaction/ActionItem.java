// Stand-in for the ActionItem of the QuickAction popup library (com.braritec.quickaction):
// one entry of a QuickAction: action id, title and icon.
package com.braritec.quickaction;

import android.graphics.drawable.Drawable;

public class ActionItem {

	private final int mActionId;
	private final String mTitle;
	private final Drawable mIcon;

	public ActionItem(int actionId, String title, Drawable icon) {
		mActionId = actionId;
		mTitle = title;
		mIcon = icon;
	}

	public int getActionId() {
		return mActionId;
	}

	public String getTitle() {
		return mTitle;
	}

	public Drawable getIcon() {
		return mIcon;
	}
}
