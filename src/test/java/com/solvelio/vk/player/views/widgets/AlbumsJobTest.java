/*
 * Exercises the albums grid of the audio media section: listing, opening an album's tracks,
 * renaming and deleting through the long-press menu, and setting or removing a background picture.
 * Each test calls open(), which starts the main screen, opens drawer row 0, takes the
 * AlbumPagerView's grid and waits for its two initial albums. Changes are checked both in the cell
 * titles and in the server's album records from MediaScreens.vk(). A picture is told apart from
 * the empty cover by the resource id its shadowed drawable was created from.
 */
package com.solvelio.vk.player.views.widgets;

import static com.solvelio.vk.player.Host.openSection;
import static com.solvelio.vk.player.Host.press;
import static com.solvelio.vk.player.Host.texts;
import static com.solvelio.vk.player.views.fragments.MediaScreens.longPressAndChoose;
import static com.solvelio.vk.player.views.fragments.MediaScreens.page;
import static com.solvelio.vk.player.views.fragments.MediaScreens.row;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.util.Base64;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;

import com.actionbarsherlock.internal.view.menu.MenuItemWrapper;
import com.solvelio.vk.player.AppTestRunner;
import com.solvelio.vk.player.Host;
import com.solvelio.vk.player.R;
import com.solvelio.vk.player.core.cache.LocalDataProvider;
import com.solvelio.vk.player.core.util.FileDialog;
import com.solvelio.vk.player.views.activities.MyMediaActivity;
import com.solvelio.vk.player.views.fragments.AudioListFragment;
import com.solvelio.vk.player.views.fragments.MediaFragment;
import com.solvelio.vk.player.views.fragments.MediaScreens;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.util.Arrays;
import java.util.Map;

/** J6: the albums grid of my audio against the VK stand-in: open, rename, delete, background pictures. */
@RunWith(AppTestRunner.class)
public class AlbumsJobTest {
    /**
     * Base64 image bytes that picture() writes to beach.png on external storage.
     */
    private static final String PNG = "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNk+M9QDwADhgGAWjR9awAAAABJRU5ErkJggg==";
    /**
     * Set by open() and used by every test.
     */
    private MyMediaActivity mActivity;
    private MediaFragment mMedia;
    private GridView mGrid;

    @Test
    public void theGridShowsMyAlbumsAndAnAlbumListsItsTracks() {
        open();
        assertEquals(Arrays.asList("Morning", "Road Trip"), texts(mGrid, R.id.txtTitle));
        // Tapping cell 0 must make an AudioListFragment, holding that album's tracks, the visible
        // section.
        mGrid.performItemClick(row(mGrid, 0), 0, 0);
        Host.waitFor(() -> Host.visibleSection(mActivity) instanceof AudioListFragment);
        AudioListFragment album = (AudioListFragment) Host.visibleSection(mActivity);
        assertEquals(Arrays.asList("First Light", "Harbour Rain"), texts(album.getListView(), R.id.txtTitle));
    }

    @Test
    public void renameAndDeleteReachTheServer() {
        open();
        longPressAndChoose(mGrid, 1, mActivity.getString(R.string.sRename));
        // The rename dialog reuses the txtArtist field for the album name, prefilled with the
        // current title.
        EditText name = (EditText) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.txtArtist);
        assertEquals("Road Trip", name.getText().toString());
        name.setText("");
        // An empty name is refused with the nameless-album toast.
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(mActivity.getString(R.string.sNamelessAlbumError), ShadowToast.getTextOfLatestToast());

        longPressAndChoose(mGrid, 1, mActivity.getString(R.string.sRename));
        ((EditText) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.txtArtist)).setText("Night Drive");
        press(DialogInterface.BUTTON_POSITIVE);
        Host.waitFor(() -> texts(mGrid, R.id.txtTitle).equals(Arrays.asList("Morning", "Night Drive")));
        assertEquals("Night Drive", album(502).get("title"));

        longPressAndChoose(mGrid, 0, mActivity.getString(R.string.sDelete));
        // Deleting cell 0 leaves one title, and album 501 disappears from the server list, so
        // album() returns null.
        Host.waitFor(() -> texts(mGrid, R.id.txtTitle).equals(Arrays.asList("Night Drive")));
        assertEquals(null, album(501));
    }

    @Test
    public void aBackgroundPictureIsSetThroughTheFileDialogAndRemoved() throws Exception {
        File picture = picture();
        open();
        // the file dialog opens where the device keeps the user's files
        ReflectionHelpers.setStaticField(FileDialog.class, "CURRENT_PATH", picture.getParent());
        longPressAndChoose(mGrid, 0, mActivity.getString(R.string.sChangeBackground));
        CharSequence[] files = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems();
        // Picks beach.png by its index among the items, then confirms.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(Arrays.asList(files).indexOf("beach.png"));
        press(DialogInterface.BUTTON_POSITIVE);
        Host.waitFor(() -> showsPicture(0));
        // Only cell 0 gets the picture, while cell 1 keeps the empty cover resource.
        assertEquals(R.drawable.cover_empty, shownResource(1));

        longPressAndChoose(mGrid, 0, mActivity.getString(R.string.sDeleteAlbumBackground));
        // Removing the background brings back the empty cover resource.
        Host.waitFor(() -> shownResource(0) == R.drawable.cover_empty);
    }

    @Test
    public void aPictureChosenInAnEarlierRunShowsOnTheNextStart() throws Exception {
        // Records a background for album 502 in the provider before the screen starts; since 502
        // is the second album, cell 1 must show it.
        LocalDataProvider.getInstance().addAudioAlbumBgImage(502L, picture().getPath(),
                LocalDataProvider.createCacheDirectory(Host.app()));
        open();
        Host.waitFor(() -> showsPicture(1));
    }

    @Test
    public void albumsMadeElsewhereShowOnRefreshAndAScrolledGridOffersTheirActions() throws Exception {
        open();
        for (int i = 1; i <= 10; i++)
            try (InputStream in = new URL(MediaScreens.vk().apiUri() + "audio.addAlbum?title=Album%20" + i
                    + "&access_token=" + MediaScreens.vk().token()).openStream()) {
                in.readAllBytes();
            }
        // Refresh reloads from the server: 2 original albums plus 10 new ones give 12 cells.
        mMedia.onOptionsItemSelected(new MenuItemWrapper(new RoboMenuItem(R.id.actionRefresh)));
        Host.waitFor(() -> mGrid.getCount() == 12);
        // a small screen shows a row or two; the grid scrolls to the last album
        MediaScreens.layout(mGrid, 480, 100);
        // Selecting position 11 scrolls the grid, so the first visible position moves past 0 while
        // row 11 still resolves to a view.
        mGrid.setSelection(11);
        assertTrue(row(mGrid, 11) != null && mGrid.getFirstVisiblePosition() > 0);
        longPressAndChoose(mGrid, 11, mActivity.getString(R.string.sRename));
        EditText name = (EditText) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.txtArtist);
        // The rename dialog for the last cell shows Album 10, so the long press reached the right
        // album even after scrolling.
        assertEquals("Album 10", name.getText().toString());
    }

    private void open() {
        mActivity = MediaScreens.start();
        mMedia = openSection(mActivity, 0, MediaFragment.class);
        // The albums grid is the list view of the AlbumPagerView page.
        mGrid = page(mMedia, AlbumPagerView.class).getAbsListView();
        // The account starts with two albums, so this count shows the first load is done.
        Host.waitFor(() -> mGrid.getCount() == 2);
    }

    private static File picture() throws Exception {
        // The picture lives in the external storage root, which later becomes the file dialog's
        // folder.
        File picture = new File(Environment.getExternalStorageDirectory(), "beach.png");
        Host.write(picture, Base64.decode(PNG, Base64.DEFAULT));
        return picture;
    }

    private Drawable shown(int cell) {
        // Drawable of the cell's imgPhoto view.
        return ((ImageView) row(mGrid, cell).findViewById(R.id.imgPhoto)).getDrawable();
    }

    /** The resource the cell shows, or -1 for a picture that is no resource. */
    private int shownResource(int cell) {
        // Reads the id through the Robolectric shadow of the drawable.
        return shadowOf(shown(cell)).getCreatedFromResId();
    }

    private boolean showsPicture(int cell) {
        // A picture means a drawable is present and was made from no resource.
        return shown(cell) != null && shownResource(cell) == -1;
    }

    private static Map<String, Object> album(long id) {
        // Server album record with that album_id, or null when none matches.
        for (Map<String, Object> a : MediaScreens.vk().albums())
            if (a.get("album_id").equals(id))
                return a;
        return null;
    }
}
