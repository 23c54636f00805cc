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
import com.solvelio.vk.player.model.FriendsFile;
import com.solvelio.vk.player.views.adapters.DCTArrayAdapter;
import com.solvelio.vk.player.views.fragments.OthersFragment;
import com.solvelio.vk.player.views.helpers.NavigationHelper;

import java.util.List;

/**
 * Friends page of OthersFragment: a photo and the name per row. A tap opens that friend's media.
 */
public class FriendsPagerView extends PagerItemView<ListView> {

    private OthersFragment mFragment;
    private FriendsAdapter mAdapter;

    public FriendsPagerView(OthersFragment pFragment, List<FriendsFile> pFriends) {
        super(pFragment.getActivity(), R.layout.pager_list_view);
        mFragment = pFragment;
        notifyDataSetChanged(pFriends);
    }

    public void notifyDataSetChanged(List<FriendsFile> pFriends) {
        mAdapter = new FriendsAdapter(getContext(), pFriends);
        setListAdapter(mAdapter);
    }

    @Override
    public void onItemClick(AbsListView pAbsListView, int pPosition, long pId) {
        NavigationHelper.navigateToUserMedia(mFragment, mAdapter.getItem(pPosition));
    }

    private static class ViewHolder {
        ImageView imgPhoto;
        TextView txtName;
    }

    private class FriendsAdapter extends DCTArrayAdapter<FriendsFile> {

        public FriendsAdapter(Context context, List<FriendsFile> pFriends) {
            super(context, R.layout.row_friend, pFriends);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            FriendsFile friend = getItem(position);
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
            holder.txtName.setText(friend.getFirstName() + " " + friend.getLastName());
            mFragment.bindImage(holder.imgPhoto, friend.getPhotoMedium());
            return convertView;
        }
    }
}
