/*
 * Fills the owner list with friends. The base adapter asks it for each row's name and medium
 * photo, and a tap hands the friend to NavigationHelper along with the hosting fragment.
 */
package com.solvelio.vk.player.views.widgets;

import com.solvelio.vk.player.model.FriendsFile;
import com.solvelio.vk.player.views.fragments.OthersFragment;
import com.solvelio.vk.player.views.helpers.NavigationHelper;

import java.util.List;

/**
 * Friends page of OthersFragment: a photo and the name per row. A tap opens that friend's media.
 */
public class FriendsPagerView extends OwnerListPagerView<FriendsFile> {

    public FriendsPagerView(OthersFragment pFragment, List<FriendsFile> pFriends) {
        super(pFragment, pFriends);
    }

    @Override
    protected String getName(FriendsFile pFriend) {
        // Joins the first and last name with one space.
        return pFriend.getFirstName() + " " + pFriend.getLastName();
    }

    @Override
    protected String getPhoto(FriendsFile pFriend) {
        return pFriend.getPhotoMedium();
    }

    @Override
    protected void openOwner(FriendsFile pFriend) {
        NavigationHelper.navigateToUserMedia(mFragment, pFriend);
    }
}
