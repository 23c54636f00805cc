/*
 * Shows a list page whose rows come from an inner adapter over the owners list. For each row the
 * adapter asks the subclass for the name and photo url. A tap passes the owner at that position to
 * the subclass's openOwner. The fragment is kept for photo binding and for navigation by
 * subclasses.
 */
package com.solvelio.vk.player.views.widgets;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.solvelio.vk.player.R;
import com.solvelio.vk.player.views.adapters.DCTArrayAdapter;
import com.solvelio.vk.player.views.fragments.OthersFragment;

import java.util.List;

/**
 * A page of OthersFragment that lists owners (friends or groups): a photo and the name per row.
 * A tap opens that owner's media.
 */
public abstract class OwnerListPagerView<T> extends PagerItemView<ListView> {

    protected OthersFragment mFragment;
    private OwnersAdapter mAdapter;

    public OwnerListPagerView(OthersFragment pFragment, List<T> pOwners) {
        super(pFragment.getActivity(), R.layout.pager_list_view);
        mFragment = pFragment;
        notifyDataSetChanged(pOwners);
    }

    /**
     * Each call builds a new adapter that keeps the given list itself rather than a copy. A null
     * list shows as empty, and an earlier search filter is not carried over.
     */
    public void notifyDataSetChanged(List<T> pOwners) {
        mAdapter = new OwnersAdapter(getContext(), pOwners);
        setListAdapter(mAdapter);
    }

    @Override
    public void onItemClick(AbsListView pAbsListView, int pPosition, long pId) {
        // The position indexes the rows shown, which are the filtered ones during a search, so the
        // owner opened is the one tapped.
        openOwner(mAdapter.getItem(pPosition));
    }

    protected abstract String getName(T pOwner);

    protected abstract String getPhoto(T pOwner);

    protected abstract void openOwner(T pOwner);

    private static class ViewHolder {
        ImageView imgPhoto;
        TextView txtName;
    }

    /**
     * The class is not static, so it can call the outer view's getName and getPhoto.
     */
    private class OwnersAdapter extends DCTArrayAdapter<T> {

        public OwnersAdapter(Context context, List<T> pOwners) {
            super(context, R.layout.row_friend, pOwners);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            T owner = getItem(position);
            ViewHolder holder;
            if (convertView == null) {
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.row_friend, parent, false);
                holder = new ViewHolder();
                holder.imgPhoto = (ImageView) convertView.findViewById(R.id.imgPhoto);
                holder.txtName = (TextView) convertView.findViewById(R.id.txtName);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            holder.txtName.setText(getName(owner));
            // Photos load through the fragment's bindImage rather than through this adapter's own.
            mFragment.bindImage(holder.imgPhoto, getPhoto(owner));
            return convertView;
        }
    }
}
