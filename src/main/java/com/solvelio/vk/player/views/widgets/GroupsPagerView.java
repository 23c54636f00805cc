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
import com.solvelio.vk.player.model.GroupsFile;
import com.solvelio.vk.player.views.adapters.DCTArrayAdapter;
import com.solvelio.vk.player.views.fragments.OthersFragment;
import com.solvelio.vk.player.views.helpers.NavigationHelper;

import java.util.List;

/**
 * Groups page of OthersFragment: a photo and the name per row. A tap opens that group's media
 * (NavigationHelper passes the group as owner -gid, with its is_closed flag).
 */
public class GroupsPagerView extends PagerItemView<ListView> {

    private OthersFragment mFragment;
    private GroupsAdapter mAdapter;

    public GroupsPagerView(OthersFragment pFragment, List<GroupsFile> pGroups) {
        super(pFragment.getActivity(), R.layout.pager_list_view);
        mFragment = pFragment;
        notifyDataSetChanged(pGroups);
    }

    public void notifyDataSetChanged(List<GroupsFile> pGroups) {
        mAdapter = new GroupsAdapter(getContext(), pGroups);
        setListAdapter(mAdapter);
    }

    @Override
    public void onItemClick(AbsListView pAbsListView, int pPosition, long pId) {
        NavigationHelper.navigateToGroupMedia(mFragment, mAdapter.getItem(pPosition));
    }

    private static class ViewHolder {
        ImageView imgPhoto;
        TextView txtName;
    }

    private class GroupsAdapter extends DCTArrayAdapter<GroupsFile> {

        public GroupsAdapter(Context context, List<GroupsFile> pGroups) {
            super(context, R.layout.row_friend, pGroups);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            GroupsFile group = getItem(position);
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
            holder.txtName.setText(group.getName());
            mFragment.bindImage(holder.imgPhoto, group.getPhotoMedium());
            return convertView;
        }
    }
}
