/*
 * Serves the menu list from a fixed table of string ids. The count is the table's length, each
 * row's text is the string at its position, and the id is the position itself.
 */
package com.solvelio.vk.player.views.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.solvelio.vk.player.R;

/**
 * The twelve menu sections. A row's position is the section index that MenuListFragment and
 * MyMediaActivity navigate to, so this order must match their listener lists.
 */
public class MenuAdapter extends BaseAdapter {

	/**
	 * Inserting or moving an entry shifts the index of every entry after it.
	 */
	private static final int[] SECTIONS = {
			R.string.sMenuMyAudio,			// 0
			R.string.sMenuMyVideo,			// 1
			R.string.sFriendsMedia,			// 2
			R.string.sGroupsMedia,			// 3
			R.string.sMenuRecommendations,	// 4
			R.string.sRecommendedLastFM,	// 5
			R.string.sMenuPopular,			// 6
			R.string.sMenuSavedAudio,		// 7
			R.string.sMenuSavedVideo,		// 8
			R.string.sMenuRadio,			// 9
			R.string.sMenuDeviceMusic,		// 10
			R.string.sMenuMoods };			// 11

	private Context mContext;

	public MenuAdapter(Context pContext) {
		mContext = pContext;
	}

	@Override
	public int getCount() {
		return SECTIONS.length;
	}

	@Override
	public String getItem(int position) {
		// The string is resolved through the context on each call, so the text follows the current
		// locale's resources.
		return mContext.getString(SECTIONS[position]);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Recycled rows are reused as they are, and only their text is replaced.
		if (convertView == null)
			convertView = LayoutInflater.from(mContext).inflate(android.R.layout.simple_list_item_1, parent, false);
		((TextView) convertView.findViewById(android.R.id.text1)).setText(getItem(position));
		return convertView;
	}
}
