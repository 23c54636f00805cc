/*
 * Checks that opening the recommendations section from MyMediaActivity fills its list with three
 * rows whose titles and artists match the expected lists, in that order.
 */
package com.solvelio.vk.player.views.fragments;

import static com.solvelio.vk.player.Host.openSection;
import static com.solvelio.vk.player.Host.texts;
import static org.junit.Assert.assertEquals;

import android.widget.ListView;

import com.solvelio.vk.player.AppTestRunner;
import com.solvelio.vk.player.Host;
import com.solvelio.vk.player.R;
import com.solvelio.vk.player.views.activities.MyMediaActivity;

import org.junit.Test;
import org.junit.runner.RunWith;

import java.util.Arrays;

/** J11: the recommendations section lists what the VK stand-in recommends. */
@RunWith(AppTestRunner.class)
public class RecommendationsJobTest {

    @Test
    public void recommendedTracksAreListed() {
        MyMediaActivity activity = MediaScreens.start();
        RecommendationListFragment section;
        // Holding the lock makes opening the section, running services and finishing the other
        // request all happen before any reply is served; the list is only read after the block
        // releases it.
        synchronized (MediaScreens.vk()) { // the stand-in answers no call until the block ends
            section = openSection(activity, 4, RecommendationListFragment.class);
            Host.runServices();
            MediaScreens.otherRequestFinishes();
        }
        ListView list = section.getListView();
        // The adapter is attached and filled asynchronously, so the test polls for at least one
        // row before reading texts; reading earlier would compare against an empty list.
        Host.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
        assertEquals(Arrays.asList("Night Train", "Radio Silence", "Thunder Road"), texts(list, R.id.txtTitle));
        assertEquals(Arrays.asList("Paper Maps", "Velvet Static", "Iron Meadow"), texts(list, R.id.txtArtist));
    }
}
