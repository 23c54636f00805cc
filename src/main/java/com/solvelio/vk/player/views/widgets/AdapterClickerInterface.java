/*
 * Callback for a click or long click on an adapter row, given the row view, its position and the
 * adapter.
 */
package com.solvelio.vk.player.views.widgets;

import android.view.View;
import android.widget.BaseAdapter;

public interface AdapterClickerInterface {
	void onItemLongClick(View v, int position, BaseAdapter pAdapter);
	void onItemClick(View v, int position, BaseAdapter pAdapter);	
}
