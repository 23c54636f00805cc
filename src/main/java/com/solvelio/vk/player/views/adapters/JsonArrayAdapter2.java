/*
 * Backs an Android list with a JSONArray of JSONObjects that can be narrowed by a text filter.
 * Items are read from mObjects, which at first is the array passed in. The first filtering run
 * snapshots the full data into mOriginalObjects, and later inserts and adds go there. Each
 * filtering run builds a fresh array from that snapshot, and publishResults swaps it into
 * mObjects. A lock object guards the snapshot while a filter runs on its worker thread. The
 * adapter also loads cover images through a shared ImageLoader and shows a toast when a load
 * fails.
 */
package com.solvelio.vk.player.views.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.Toast;

import com.solvelio.vk.player.R;
import com.nostra13.universalimageloader.core.DecodingType;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.FailReason;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoadingListener;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonArrayAdapter2 extends BaseAdapter {
    /**
     * One loader and one set of options serve every adapter instance: a placeholder shown while
     * loading, disc caching and memory-saving decoding.
     */
    protected static ImageLoader mImageLoader = ImageLoader.getInstance();
    private static DisplayImageOptions mOptions;

    static {
        mOptions = new DisplayImageOptions.Builder()
                .showStubImage(R.drawable.photo_placeholder)
                .cacheOnDisc()
                .decodingType(DecodingType.MEMORY_SAVING)
                .build();
    }

    /**
     * Guards the arrays shared between the UI thread and the Filter's background thread.
     */
    private final Object mLock = new Object();
    /**
     * mObjects holds the rows currently shown. mOriginalObjects stays null until the first
     * filtering run; from then on it holds the full, unfiltered rows.
     */
    private JSONArray mObjects;
    private JSONArray mOriginalObjects;
    private ArrayFilter mFilter;
    private String mIdKey;
    private Context mContext;

    public JsonArrayAdapter2(Context pContext, JSONArray data, String pIdKey) {
        mContext = pContext;
        mObjects = data;
        mIdKey = pIdKey;
    }

    public int getCount() {
        return mObjects.length();
    }

    public JSONObject getItem(int position) {
        return mObjects.optJSONObject(position);
    }

    public long getItemId(int position) {
        // optLong yields 0 when the item lacks mIdKey or the value is not numeric.
        return getItem(position).optLong(mIdKey);
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        return null;
    }

    /**
     * Once a filter has run, inserts, adds and addAll go into the unfiltered copy and appear after
     * the next filtering.
     */
    public void insert(JSONObject object, int index)
            throws JSONException
    {
        synchronized (mLock) {
            if (mOriginalObjects != null) {
                insert(mOriginalObjects, object, index);
            } else {
                insert(mObjects, object, index);
            }
        }
    }

    /**
     * JSONArray.put(index, value) replaces, so the items from index on move one place up first.
     */
    private static void insert(JSONArray array, JSONObject object, int index)
            throws JSONException
    {
        // Example: [a,b,c] with index 1 gives put(3,c), then put(2,b), then put(1,x), so the
        // result is [a,x,b,c].
        for (int i = array.length(); i > index; i--) {
            array.put(i, array.opt(i - 1));
        }
        array.put(index, object);
    }

    public void add(JSONObject object)
    {
        synchronized (mLock)
        {
            if (mOriginalObjects != null) {
                mOriginalObjects.put(object);
            } else {
                mObjects.put(object);
            }
        }
    }

    /**
     * Returns the live array that is currently shown, which after a filtering run is the filtered
     * copy, not the full data.
     */
    public JSONArray getObjects()
    {
        return mObjects;
    }

    public void addAll(JSONArray collection)
    {
        synchronized (mLock)
        {
            // A null collection is ignored.
            if (collection != null) {
                // append each element rather than nesting the whole array
                for (int i = 0; i < collection.length(); i++) {
                    if (mOriginalObjects != null) {
                        mOriginalObjects.put(collection.opt(i));
                    } else {
                        mObjects.put(collection.opt(i));
                    }
                }
            }
        }
    }

    public Filter getFilter()
    {
        // Created lazily, so each adapter reuses a single filter.
        if (mFilter == null)
            mFilter = new ArrayFilter();

        return mFilter;
    }

    protected String getFilterString(JSONObject value) {
        return null;
    }

    public void bindImage(ImageView imageView, String cover) {
        // A null cover shows the empty-cover drawable at once, without calling the loader.
        if (cover != null) {
            bind(imageView, cover, mOptions);
        } else {
            imageView.setImageResource(R.drawable.cover_empty);
        }
    }

    private void bind(ImageView imageView, String url, DisplayImageOptions options) {
        mImageLoader.displayImage(url, imageView, options, new ImageLoadingListener() {

            @Override
            public void onLoadingStarted() {
            }

            @Override
            public void onLoadingFailed(FailReason failReason) {
                String message = null;
                // Picks the toast text from the failure reason; any reason other than I/O or
                // memory falls to the generic message.
                switch (failReason) {
                    case IO_ERROR:
                        message = mContext.getString(R.string.sImageIOError);
                        break;
                    case MEMORY_OVERFLOW:
                        message = mContext.getString(R.string.sImageOutOfMemoryError);
                        break;
                    default:
                        message = mContext.getString(R.string.sImageUnknownError);
                        break;
                }
                Toast.makeText(mContext, message, Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onLoadingComplete() {
            }

        });
    }

    private class ArrayFilter extends Filter
    {
        protected Filter.FilterResults performFiltering(CharSequence filter)
        {
            Filter.FilterResults result = new Filter.FilterResults();

            try {
                // Only the first run takes the snapshot, so edits made to mObjects before that run
                // are kept in the snapshot.
                if (mOriginalObjects == null) {
                    synchronized (mLock)
                    {
                        // Serializing to a string and parsing it back makes a deep copy, so the
                        // snapshot and the shown array share no objects.
                        mOriginalObjects = new JSONArray(mObjects.toString());
                    }
                }

                // An empty or null constraint shows a copy of all rows.
                if ((filter == null) || (filter.length() == 0)) {
                    JSONArray list;
                    synchronized (mLock) {
                        list = new JSONArray(mOriginalObjects.toString());
                    }
                    result.values = list;
                    result.count = list.length();
                } else {
                    // Both the constraint and each row's text are lowercased, so matching ignores
                    // case.
                    String filterString = filter.toString().toLowerCase();

                    JSONArray values;
                    synchronized (mLock)
                    {
                        values = new JSONArray(mOriginalObjects.toString());
                    }

                    int count = values.length();
                    JSONArray newValues = new JSONArray();

                    for (int i = 0; i < count; i++)
                    {
                        JSONObject value = values.optJSONObject(i);
                        String valueText = getFilterString(value).toLowerCase();

                        // A row matches if its text, or any space-separated word in it, starts
                        // with the constraint. For example, with "the beatles" and the constraint
                        // "Bea", the whole text fails, but the word "beatles" matches, so the row
                        // is kept once.
                        if (valueText.startsWith(filterString))
                        {
                            newValues.put(value);
                        } else
                        {
                            String[] words = valueText.split(" ");
                            int wordCount = words.length;

                            for (int k = 0; k < wordCount; k++)
                            {
                                if (!words[k].startsWith(filterString))
                                    continue;
                                newValues.put(value);

                                break;
                            }
                        }
                    }

                    result.values = newValues;
                    result.count = newValues.length();
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            return result;
        }

        protected void publishResults(CharSequence constraint, Filter.FilterResults results) {
            // Android calls publishResults on the UI thread, so the new array replaces mObjects
            // where the list reads it.
            mObjects = (JSONArray)results.values;

            // With zero results the observers get an invalidation rather than a change notice.
            if (results.count > 0) {
                notifyDataSetChanged();
            } else {
                notifyDataSetInvalidated();
            }
        }
    }
}
