/*
 * Tests PopularFragment against the VK data. open() starts the main screen again, opens the
 * section, and keeps its tracks list and its genre list. The genre list is found as the ViewPager
 * child that is a PagerItemView but not an AudioPagerView. choose() taps a genre by its label,
 * genres() reads the labels in their current order, and title() reads the pager's first page
 * title. Each test calls open() itself, and a second open() after MediaScreens.leave() acts as the
 * app's next start.
 */
package com.solvelio.vk.player.views.fragments;

import static com.solvelio.vk.player.Host.find;
import static com.solvelio.vk.player.Host.openSection;
import static com.solvelio.vk.player.Host.texts;
import static com.solvelio.vk.player.views.fragments.MediaScreens.page;
import static com.solvelio.vk.player.views.fragments.MediaScreens.row;
import static org.junit.Assert.assertEquals;

import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.widget.ListView;

import com.solvelio.vk.player.AppTestRunner;
import com.solvelio.vk.player.Host;
import com.solvelio.vk.player.R;
import com.solvelio.vk.player.views.widgets.AudioPagerView;
import com.solvelio.vk.player.views.widgets.PagerItemView;

import org.junit.Test;
import org.junit.runner.RunWith;

import java.util.Arrays;
import java.util.List;

/** J13: popular tracks by genre from the VK stand-in; genres ordered by use, kept for the next start. */
@RunWith(AppTestRunner.class)
public class PopularJobTest {
    /**
     * The tracks listed for Pop; in the all-genres list they are the last two of four.
     */
    private static final List<String> POP = Arrays.asList("Summer Static", "Club Anthem");
    private Fragment mSection;
    private ListView mTracks;
    private ListView mGenres;

    @Test
    public void popularTracksOfAllGenresThenOfAChosenOne() {
        open();
        // These four tracks are the all-genres list shown before any genre is chosen.
        Host.waitFor(() -> mTracks.getAdapter().getCount() == 4);
        assertEquals(Arrays.asList("Thunder Road", "Radio Silence", "Summer Static", "Club Anthem"), texts(mTracks, R.id.txtTitle));
        assertEquals(Arrays.asList("All genres", "Rock", "Pop"), genres().subList(0, 3));
        choose("Pop");
        Host.waitFor(() -> texts(mTracks, R.id.txtTitle).equals(POP));
        assertEquals("Pop", title());
        // After one choice, Pop ranks ahead of Rock, right after the fixed first entry.
        assertEquals(Arrays.asList("All genres", "Pop", "Rock"), genres().subList(0, 3));
    }

    @Test
    public void genresChosenMostComeFirstAndTheFirstOneLoadsOnTheNextStart() {
        open();
        choose("Rock");
        // Rock is chosen once and Pop twice. Pop ranks second with two uses, Rock third with one,
        // and Rap & Hip-Hop, never chosen, comes next.
        choose("Pop");
        choose("Pop");
        assertEquals(Arrays.asList("All genres", "Pop", "Rock", "Rap & Hip-Hop"), genres().subList(0, 4));
        MediaScreens.leave();

        // On a fresh start the order is kept, and Pop, the first genre after All genres, loads and
        // gives the page its title.
        open();
        assertEquals(Arrays.asList("All genres", "Pop", "Rock", "Rap & Hip-Hop"), genres().subList(0, 4));
        Host.waitFor(() -> texts(mTracks, R.id.txtTitle).equals(POP));
        assertEquals("Pop", title());
    }

    /** The screen turns: the popular tracks of the chosen genre show again under its title. */
    @Test
    public void turnedScreenShowsTheChosenGenreAgain() {
        open();
        choose("Pop");
        Host.waitFor(() -> texts(mTracks, R.id.txtTitle).equals(POP));
        // recreate rebuilds the activity, so the tracks list is looked up again before the wait.
        mSection.getActivity().recreate();
        Host.waitFor(() -> true);
        mTracks = page(mSection, AudioPagerView.class).getAbsListView();
        Host.waitFor(() -> texts(mTracks, R.id.txtTitle).equals(POP));
        assertEquals("Pop", title());
    }

    private void open() {
        mSection = openSection(MediaScreens.start(), 6, PopularFragment.class);
        mTracks = page(mSection, AudioPagerView.class).getAbsListView();
        ViewPager pager = find(mSection.getView(), ViewPager.class);
        // If several children matched, the last one would be kept; mGenres stays null when none
        // matches.
        for (int i = 0; i < pager.getChildCount(); i++)
            if (pager.getChildAt(i) instanceof PagerItemView && !(pager.getChildAt(i) instanceof AudioPagerView))
                mGenres = (ListView) ((PagerItemView<?>) pager.getChildAt(i)).getAbsListView();
    }

    private List<String> genres() {
        return texts(mGenres, R.id.view_popular_genre_textview);
    }

    private void choose(String genre) {
        // The position comes from the labels as they are ordered now, and that order changes after
        // each choice.
        int position = genres().indexOf(genre);
        // The real row view is passed in, scrolled into sight by row() when needed.
        mGenres.performItemClick(row(mGenres, position), position, position);
        Host.waitFor(() -> true);
    }

    private String title() {
        // Page 0's title names the genre whose tracks the page shows.
        return find(mSection.getView(), ViewPager.class).getAdapter().getPageTitle(0).toString();
    }
}
