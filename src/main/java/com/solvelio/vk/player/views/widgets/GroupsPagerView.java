package com.solvelio.vk.player.views.widgets;

import com.solvelio.vk.player.model.GroupsFile;
import com.solvelio.vk.player.views.fragments.OthersFragment;
import com.solvelio.vk.player.views.helpers.NavigationHelper;

import java.util.List;

/**
 * Groups page of OthersFragment: a photo and the name per row. A tap opens that group's media
 * (NavigationHelper passes the group as owner -gid, with its is_closed flag).
 */
public class GroupsPagerView extends OwnerListPagerView<GroupsFile> {

    public GroupsPagerView(OthersFragment pFragment, List<GroupsFile> pGroups) {
        super(pFragment, pGroups);
    }

    @Override
    protected String getName(GroupsFile pGroup) {
        return pGroup.getName();
    }

    @Override
    protected String getPhoto(GroupsFile pGroup) {
        return pGroup.getPhotoMedium();
    }

    @Override
    protected void openOwner(GroupsFile pGroup) {
        NavigationHelper.navigateToGroupMedia(mFragment, pGroup);
    }
}
