/*
 * Lets the user reorder a track list by dragging, then hands the reordered list back. The list
 * arrives in the fragment arguments under "audioList", and "clickPosition" sets the initial
 * scroll. The drop listener moves items within the adapter, and the scroll profile sets the
 * auto-scroll speed while dragging. On OK, the list goes to the fragment tagged "saved" and
 * navigation moves back. Rows are drawn by an inner adapter that uses a view holder.
 */
package com.solvelio.vk.player.views.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.solvelio.vk.player.R;
import com.solvelio.vk.player.model.AudioFile;
import com.solvelio.vk.player.views.adapters.DCTArrayAdapter;
import com.solvelio.vk.player.views.helpers.NavigationHelper;
import com.solvelio.vk.player.views.widgets.DurationTextView;
import com.mobeta.android.dslv.DragSortListView;

import java.util.List;

public class DragSortFragment extends ListFragment {

	private SortAudiosAdapter mAdapter;
	private List<AudioFile> mAudioList;

	/**
	 * Moves the dragged item by removing it from its old index and inserting it at the target
	 * index.
	 */
	private DragSortListView.DropListener onDrop = new DragSortListView.DropListener() {
		@Override
       public void drop(int from, int to) {
            AudioFile item = mAdapter.getItem(from);
            mAdapter.notifyDataSetChanged();
            mAdapter.remove(item);
            mAdapter.insert(item, to);
            
		}
	};

	/**
	 * Above 0.8 the speed is the item count per 0.001, so 50 items give 50000 and any list is
	 * crossed almost at once; below that the speed rises linearly, so w 0.5 gives 5.
	 */
	private DragSortListView.DragScrollProfile ssProfile = new DragSortListView.DragScrollProfile() {
		@Override
	    public float getSpeed(float w, long t) {
                if (w > 0.8f) {
                    // Traverse all views in a millisecond
                    return ((float) mAdapter.getCount()) / 0.001f;
                } else {
                    return 10.0f * w;
                }
        }
	};


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v=inflater.inflate(R.layout.drag_sort_main, null);
		
		RelativeLayout rl=(RelativeLayout) v.findViewById(R.id.drag_sort_main_rl);
		rl.setBackgroundResource(R.drawable.bg_image_big);
		
        DragSortListView lv = (DragSortListView)v.findViewById(android.R.id.list);
        ImageButton okBtn=(ImageButton)v.findViewById(R.id.btnSortOk);
        lv.setDropListener(onDrop);
       
        lv.setDragScrollProfile(ssProfile);
        // The arguments must hold "audioList"; a missing "clickPosition" defaults to the top row.
        mAudioList = getArguments().getParcelableArrayList("audioList");
        mAdapter = new SortAudiosAdapter(getActivity(), R.layout.drag_sort_item, mAudioList);
        
        setListAdapter(mAdapter);
       
        //scroll to position where were clicked
        lv.setSelection(getArguments().getInt("clickPosition",0));
        
        okBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// A SavedListFragment tagged "saved" must exist in the same fragment manager; it
				// receives mAudioList before this fragment navigates back.
				SavedListFragment fragment = (SavedListFragment) getFragmentManager().findFragmentByTag("saved");
				fragment.onSaveClick(mAudioList);
				NavigationHelper.moveBack((SherlockFragmentActivity) getActivity());				
			}
		});
        return v;
	}
	
	
/**
 * Adapter for displaying SavedAudio files
 *
 */
private class SortAudiosAdapter extends DCTArrayAdapter<AudioFile> {

	/**
	 * Constructor
	 * 
	 * @param context
	 * @param resource
	 * @param values
	 *            save audio list
	 */
	public SortAudiosAdapter(Context context, int resource, List<AudioFile> values) {
		super(context, resource, values);

	}

	/**
	 * Inflates a row and builds its holder only when no recycled view is given; otherwise it
	 * reuses the holder stored in the view's tag.
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		ViewHolder _holder = null;

		AudioFile item = getItem(position);

		if (convertView == null) {
			convertView = LayoutInflater.from(getContext()).inflate(R.layout.drag_sort_item, null, false);

			// Initilize a view holder
			_holder = new ViewHolder();

			_holder.txtTitle = (TextView) convertView.findViewById(R.id.txtTitleSort);
			_holder.txtArtist = (TextView) convertView.findViewById(R.id.txtArtistSort);
			_holder.txtDuration = (DurationTextView) convertView.findViewById(R.id.txtDurationSort);
			
			// Put the holder in the view
			convertView.setTag(_holder);

		} else
			// Get the holder from the view
			_holder = (ViewHolder) convertView.getTag();

		_holder.txtTitle.setText(item.getTrackTitle());
		_holder.txtArtist.setText(item.getTrackArtist());
		_holder.txtDuration.setDuration(item.getTrackDuration());
		return convertView;
	}
}static private class ViewHolder {
	/**
	 * Caches the row's three child views so getView avoids repeated findViewById calls on recycled
	 * rows.
	 */
	TextView txtTitle;
	TextView txtArtist;
	DurationTextView txtDuration;
}

}
