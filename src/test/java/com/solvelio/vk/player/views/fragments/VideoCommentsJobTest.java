/*
 * Opens the first video of the media grid, then the comments drawer of its detail screen, and
 * checks the comments listed and the posting of a new one. An empty submission must show the
 * empty-comment toast and leave the server's comment count at 3. A non-empty one appears at the
 * top of the list and is recorded on the server with the video id, author id and text. Each helper
 * finds its fragment through the fragment manager, its rows by calling the adapter directly, and
 * dialog spots a newly shown dialog by comparing it with the one shown before the click.
 */
package com.solvelio.vk.player.views.fragments;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SlidingDrawer;
import android.widget.TextView;

import com.solvelio.vk.player.AppTestRunner;
import com.solvelio.vk.player.Host;
import com.solvelio.vk.player.R;
import com.solvelio.vk.player.views.activities.MyMediaActivity;
import com.solvelio.vk.player.views.activities.VideoPlayActivity;
import com.solvelio.vk.player.views.widgets.VideoPagerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.VkServer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/** J9: the comments drawer of a video lists its comments (newest first); a new comment is posted. */
@RunWith(AppTestRunner.class)
public class VideoCommentsJobTest {

    @Test
    public void commentsAreListedAndANewOneIsPostedButAnEmptyOneIsNot() {
        VkServer vk = Host.signIn();
        MyMediaActivity main = Host.launch(MyMediaActivity.class, new Intent());
        Host.openSection(main, 1, MediaFragment.class);
        // The grid and its items load asynchronously; both must be present before row 0 is bound.
        Host.waitFor(() -> grid(main) != null && grid(main).getAbsListView().getCount() > 0);
        AbsListView videos = grid(main).getAbsListView();
        videos.getAdapter().getView(0, null, videos).performClick();
        // The click only records the intent; launching it gives the detail activity.
        VideoPlayActivity detail = Host.launch(VideoPlayActivity.class, shadowOf(main).getNextStartedActivity());

        ((SlidingDrawer) detail.findViewById(R.id.slidingDrawer)).open();
        // Opening the drawer starts the load, so the test polls until two comment rows are listed.
        Host.waitFor(() -> comments(detail).size() == 2);
        assertEquals(Arrays.asList("Oleg Frolov: Wish I had been there", "Anna Volkova: Great sound!"), comments(detail));

        AlertDialog dialog = dialog(addCommentButton(list(detail)));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(detail.getString(R.string.sEmptyComment), ShadowToast.getTextOfLatestToast());
        // The server still holds 3 comments, so the empty submission sent nothing.
        assertEquals(3, vk.comments().size());

        ((EditText) dialog.findViewById(R.id.commentVideo)).setText("See you next summer");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.waitFor(() -> comments(detail).size() == 3);
        // The newest comment is listed first, so the new one is row 0.
        assertEquals("Ivan Sidorov: See you next summer", comments(detail).get(0));
        assertEquals(detail.getString(R.string.sAddCommentSuccess), ShadowToast.getTextOfLatestToast());
        // Index 3 is the fourth comment, the one just posted after the earlier three.
        Map<String, Object> posted = vk.comments().get(3);
        assertEquals(Arrays.asList(4001L, 1001L, "See you next summer"),
                Arrays.asList(posted.get("vid"), posted.get("from_id"), posted.get("message")));
    }

    /**
     * Returns null until a visible MediaFragment exists; callers poll it.
     */
    private static VideoPagerView grid(MyMediaActivity main) {
        for (Fragment f : main.getSupportFragmentManager().getFragments())
            if (f instanceof MediaFragment && f.isVisible())
                return Host.find(f.getView(), VideoPagerView.class);
        return null;
    }

    /**
     * Takes the first CommentsListFragment that has a view, or null before the drawer has made
     * one.
     */
    private static ListView list(VideoPlayActivity detail) {
        for (Fragment f : detail.getSupportFragmentManager().getFragments())
            if (f instanceof CommentsListFragment && f.getView() != null)
                return ((CommentsListFragment) f).getListView();
        return null;
    }

    /** Rows of the comments list as "Author: message" (the footer is left out). */
    private static List<String> comments(VideoPlayActivity detail) {
        List<String> r = new ArrayList<String>();
        ListView list = list(detail);
        // A missing list or adapter gives an empty result, so callers can poll the size.
        if (list != null && list.getAdapter() != null)
            for (int i = 0; i < list.getAdapter().getCount(); i++) {
                View row = list.getAdapter().getView(i, null, list);
                // Rows without txtMessage, such as the footer, are skipped.
                if (row.findViewById(R.id.txtMessage) != null)
                    r.add(((TextView) row.findViewById(R.id.txtName)).getText() + ": "
                            + ((TextView) row.findViewById(R.id.txtMessage)).getText());
            }
        return r;
    }

    /** The add-comment button of the list's footer. */
    private static View addCommentButton(ListView list) {
        // Searches every row for the footer's button and returns null if none has it.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View button = list.getAdapter().getView(i, null, list).findViewById(R.id.addVideoComment);
            if (button != null)
                return button;
        }
        return null;
    }

    private static AlertDialog dialog(View button) {
        // The dialog shown before the click is kept, so the wait below cannot return a dialog from
        // an earlier step.
        Dialog before = ShadowDialog.getLatestDialog();
        button.performClick();
        Host.waitFor(() -> ShadowDialog.getLatestDialog() != before && ShadowDialog.getLatestDialog().isShowing());
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }
}
