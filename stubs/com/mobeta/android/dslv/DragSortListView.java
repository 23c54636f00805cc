// Stand-in for DragSortListView (com.mobeta.android.dslv): a ListView whose rows are
// dragged to a new place after a long press; the move is reported to its DropListener.
package com.mobeta.android.dslv;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ListView;

public class DragSortListView extends ListView {

	public interface DropListener {
		/** The row at from was dropped at to (adapter positions). */
		void drop(int from, int to);
	}

	public interface DragScrollProfile {
		/**
		 * @param w - depth into the top or bottom scroll region, 0..1
		 * @param t - milliseconds since scrolling started
		 * @return scroll speed in pixels per millisecond
		 */
		float getSpeed(float w, long t);
	}

	private DropListener mDropListener;
	private DragScrollProfile mScrollProfile;
	private final Paint mFloatPaint = new Paint();
	private final int mTouchSlop;
	private int mDownX;
	private int mDownY;
	private int mLastY;
	private boolean mDragging;
	private int mFromPos;
	private int mToPos;
	private Bitmap mFloatBitmap;
	private int mFloatOffset;
	private long mScrollStart;
	private long mLastMoveTime;

	private final Runnable mStartDrag = new Runnable() {
		@Override
		public void run() {
			int pos = pointToPosition(mDownX, mDownY);
			if (pos == INVALID_POSITION)
				return;
			View row = getChildAt(pos - getFirstVisiblePosition());
			mFloatBitmap = Bitmap.createBitmap(row.getWidth(), row.getHeight(), Bitmap.Config.ARGB_8888);
			row.draw(new Canvas(mFloatBitmap));
			mFloatOffset = mDownY - row.getTop();
			mFromPos = mToPos = pos;
			mLastY = mDownY;
			mScrollStart = 0;
			mDragging = true;
			// the list forgets this gesture; the drag owns it from here on
			MotionEvent cancel = MotionEvent.obtain(0, 0, MotionEvent.ACTION_CANCEL, 0, 0, 0);
			DragSortListView.super.onTouchEvent(cancel);
			cancel.recycle();
			invalidate();
		}
	};

	public DragSortListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		mFloatPaint.setAlpha(160);
	}

	public void setDropListener(DropListener listener) {
		mDropListener = listener;
	}

	public void setDragScrollProfile(DragScrollProfile profile) {
		mScrollProfile = profile;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		int x = (int) ev.getX();
		int y = (int) ev.getY();
		if (!mDragging) {
			switch (ev.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				mDownX = x;
				mDownY = y;
				postDelayed(mStartDrag, ViewConfiguration.getLongPressTimeout());
				break;
			case MotionEvent.ACTION_MOVE:
				if (Math.abs(y - mDownY) > mTouchSlop || Math.abs(x - mDownX) > mTouchSlop)
					removeCallbacks(mStartDrag);
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				removeCallbacks(mStartDrag);
				break;
			}
			return super.onTouchEvent(ev);
		}
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_MOVE:
			mLastY = y;
			dragScroll(y);
			int pos = pointToPosition(x, y);
			if (pos != INVALID_POSITION)
				mToPos = pos;
			invalidate();
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			mDragging = false;
			mFloatBitmap.recycle();
			mFloatBitmap = null;
			invalidate();
			if (ev.getActionMasked() == MotionEvent.ACTION_UP && mDropListener != null)
				mDropListener.drop(mFromPos, mToPos);
			break;
		}
		return true;
	}

	/**
	 * Scrolls while the finger is in the top or bottom third, at the profile's speed.
	 */
	private void dragScroll(int y) {
		long now = SystemClock.uptimeMillis();
		int region = getHeight() / 3;
		float w = 0;
		int dir = 0;
		if (y < region) {
			w = (region - y) / (float) region;
			dir = -1;
		} else if (y > getHeight() - region) {
			w = (y - (getHeight() - region)) / (float) region;
			dir = 1;
		}
		if (dir == 0 || mScrollProfile == null) {
			mScrollStart = 0;
		} else if (mScrollStart == 0) {
			mScrollStart = now;
		} else {
			float dy = mScrollProfile.getSpeed(Math.min(w, 1f), now - mScrollStart) * (now - mLastMoveTime);
			scrollListBy(dir * (int) Math.min(dy, getHeight()));
		}
		mLastMoveTime = now;
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		if (mDragging)
			canvas.drawBitmap(mFloatBitmap, 0, mLastY - mFloatOffset, mFloatPaint);
	}
}
