// Stand-in for the QuickAction popup library (com.braritec.quickaction.QuickAction):
// a popup window listing its action items; a tap reports (source, position, action id).
package com.braritec.quickaction;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class QuickAction {

	/** Same value as LinearLayout.VERTICAL: the items are stacked. */
	public static final int VERTICAL = LinearLayout.VERTICAL;

	private final Context mContext;
	private final PopupWindow mWindow;
	/** One child view per action item, in item order. */
	private final ViewGroup mTrack;
	private final List<ActionItem> actionItems = new ArrayList<ActionItem>();
	/** Position the next item reports to the listener. */
	private int mChildPos;
	/** Index in mTrack where the next item view goes. */
	private int mInsertPos;
	private OnActionItemClickListener mItemClickListener;

	public interface OnActionItemClickListener {
		void onItemClick(QuickAction source, int pos, int actionId);
	}

	/**
	 * @param orientation - LinearLayout orientation of the item list (VERTICAL)
	 * @param ids, titles, icons - parallel arrays, one entry per action item
	 */
	public QuickAction(Context context, int orientation, int[] ids, String[] titles, Drawable[] icons) {
		mContext = context;
		LinearLayout track = new LinearLayout(context);
		track.setOrientation(orientation);
		mTrack = track;
		mWindow = new PopupWindow(track, ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, true);
		mWindow.setBackgroundDrawable(new ColorDrawable(Color.WHITE));
		mWindow.setOutsideTouchable(true);
		for (int i = 0; i < ids.length; i++)
			addActionItem(new ActionItem(ids[i], titles[i], icons[i]));
	}

	public void addActionItem(ActionItem action) {
		actionItems.add(action);
		final int pos = mChildPos;
		final int actionId = action.getActionId();
		int pad = (int) (10 * mContext.getResources().getDisplayMetrics().density);
		TextView item = new TextView(mContext);
		item.setText(action.getTitle());
		item.setCompoundDrawablesWithIntrinsicBounds(action.getIcon(), null, null, null);
		item.setCompoundDrawablePadding(pad);
		item.setPadding(pad, pad, pad * 2, pad);
		item.setTextColor(Color.BLACK);
		item.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mItemClickListener != null)
					mItemClickListener.onItemClick(QuickAction.this, pos, actionId);
				mWindow.dismiss();
			}
		});
		mTrack.addView(item, mInsertPos);
		mChildPos++;
		mInsertPos++;
	}

	public void setOnActionItemClickListener(OnActionItemClickListener listener) {
		mItemClickListener = listener;
	}

	/**
	 * Shows the popup below the anchor view.
	 */
	public void show(View anchor) {
		mWindow.showAsDropDown(anchor);
	}
}
