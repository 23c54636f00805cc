package com.solvelio.vk.player.views.adapters;

import android.content.Context;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;

import com.solvelio.vk.player.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Base of the row adapters. It works on the caller's own list: add, insert, remove and clear
 * change that list, and changes the caller makes to it show after notifyDataSetChanged.
 * The local search (getFilter) shows the matching items in a list of its own and restores the
 * caller's list when the text is emptied. Subclasses build the rows.
 */
public abstract class DCTArrayAdapter<T> extends BaseAdapter implements Filterable {

	private static DisplayImageOptions options = new DisplayImageOptions.Builder()
			.showStubImage(R.drawable.photo_placeholder)
			.showImageForEmptyUri(R.drawable.cover_empty).cacheInMemory()
			.cacheOnDisc().build();

	private final Object mLock = new Object();
	private Context mContext;
	/**
	 * All items: the caller's list. mObjects is this same list unless a search text is set.
	 */
	private List<T> mAllObjects;
	/**
	 * The rows shown.
	 */
	private List<T> mObjects;
	private boolean mNotifyOnChange = true;
	private ArrayFilter mFilter;

	/**
	 * The resource is not used here: each subclass inflates its own row layout. A null list (data
	 * not loaded yet) is taken as an empty one.
	 */
	public DCTArrayAdapter(Context pContext, int pResource, List<T> pObjects) {
		mContext = pContext;
		if (pObjects == null)
			pObjects = new ArrayList<T>();
		mAllObjects = pObjects;
		mObjects = pObjects;
	}

	public Context getContext() {
		return mContext;
	}

	@Override
	public int getCount() {
		return mObjects.size();
	}

	@Override
	public T getItem(int position) {
		return mObjects.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * The rows shown: the caller's list, or the matching items while a search text is set.
	 */
	public List<T> getObjects() {
		return mObjects;
	}

	/**
	 * While a search text is set, the item is added to the caller's list and to the rows shown.
	 */
	public void add(T pObject) {
		synchronized (mLock) {
			mAllObjects.add(pObject);
			if (mObjects != mAllObjects)
				mObjects.add(pObject);
		}
		if (mNotifyOnChange)
			notifyDataSetChanged();
	}

	/**
	 * While a search text is set, the items go to the rows shown and to a copy of all items, as
	 * in ArrayAdapter: the caller's list is left as it is.
	 */
	public void addAll(Collection<? extends T> pCollection) {
		synchronized (mLock) {
			if (mObjects != mAllObjects) {
				mAllObjects = new ArrayList<T>(mAllObjects);
				mObjects.addAll(pCollection);
			}
			mAllObjects.addAll(pCollection);
		}
		if (mNotifyOnChange)
			notifyDataSetChanged();
	}

	/**
	 * The index counts the rows shown. While a search text is set, the item is also appended to
	 * the caller's list.
	 */
	public void insert(T pObject, int pIndex) {
		synchronized (mLock) {
			mObjects.add(pIndex, pObject);
			if (mObjects != mAllObjects)
				mAllObjects.add(pObject);
		}
		if (mNotifyOnChange)
			notifyDataSetChanged();
	}

	public void remove(T pObject) {
		synchronized (mLock) {
			mAllObjects.remove(pObject);
			if (mObjects != mAllObjects)
				mObjects.remove(pObject);
		}
		if (mNotifyOnChange)
			notifyDataSetChanged();
	}

	public void clear() {
		synchronized (mLock) {
			mAllObjects.clear();
			if (mObjects != mAllObjects)
				mObjects.clear();
		}
		if (mNotifyOnChange)
			notifyDataSetChanged();
	}

	/**
	 * With false, add, insert, remove and clear no longer refresh the list; the next
	 * notifyDataSetChanged refreshes it and turns the automatic refresh back on.
	 */
	public void setNotifyOnChange(boolean notifyOnChange) {
		mNotifyOnChange = notifyOnChange;
	}

	@Override
	public void notifyDataSetChanged() {
		super.notifyDataSetChanged();
		mNotifyOnChange = true;
	}

	/**
	 * Ends the local search and lets go of the list of all items, so the adapter is empty until
	 * addForAll. The caller's list itself is left as it is.
	 */
	public void clearAllForSearch() {
		synchronized (mLock) {
			mAllObjects = new ArrayList<T>();
			mObjects = mAllObjects;
		}
	}

	/**
	 * Adds the items to all items and shows all of them. An empty adapter (as after
	 * clearAllForSearch) takes the given list itself, so later changes the caller makes to it
	 * show here. Does not refresh the list.
	 */
	public void addForAll(List<T> pObjects) {
		synchronized (mLock) {
			if (mAllObjects.isEmpty())
				mAllObjects = pObjects;
			else
				mAllObjects.addAll(pObjects);
			mObjects = mAllObjects;
		}
	}

	/**
	 * Shows the given list of videos from now on (for example the saved videos read again), in
	 * place of the current one. Does not refresh the list.
	 */
	public void addForVideo(List<T> pObjects) {
		synchronized (mLock) {
			mAllObjects = pObjects;
			mObjects = pObjects;
		}
	}

	public Filter getFilter() {
		if (mFilter == null)
			mFilter = new ArrayFilter();
		return mFilter;
	}

	/**
	 * A null url shows no_image. An empty url goes to the loader, which shows cover_empty.
	 */
	public void bindImage(ImageView imageView, String url) {
		if (url != null)
			ImageLoader.getInstance().displayImage(url, imageView, options);
		else
			imageView.setImageResource(R.drawable.no_image);
	}

	/**
	 * Keeps the items whose text (toString, ignoring case) starts with the search text, or has a
	 * word that does: "queen" and "show" both find "Queen The Show Must Go On". An empty text
	 * shows the caller's list again.
	 */
	private class ArrayFilter extends Filter {

		@Override
		protected FilterResults performFiltering(CharSequence constraint) {
			FilterResults results = new FilterResults();
			List<T> values;
			synchronized (mLock) {
				values = mAllObjects;
			}
			if (constraint == null || constraint.length() == 0) {
				results.values = values;
				results.count = values.size();
				return results;
			}
			synchronized (mLock) {
				values = new ArrayList<T>(values);
			}
			String prefix = constraint.toString().toLowerCase();
			List<T> newValues = new ArrayList<T>();
			for (T value : values) {
				String text = String.valueOf(value).toLowerCase();
				if (text.startsWith(prefix)) {
					newValues.add(value);
				} else {
					for (String word : text.split(" ")) {
						if (word.startsWith(prefix)) {
							newValues.add(value);
							break;
						}
					}
				}
			}
			results.values = newValues;
			results.count = newValues.size();
			return results;
		}

		@SuppressWarnings("unchecked")
		@Override
		protected void publishResults(CharSequence constraint, FilterResults results) {
			mObjects = (List<T>) results.values;
			if (results.count > 0)
				notifyDataSetChanged();
			else
				notifyDataSetInvalidated();
		}
	}
}
