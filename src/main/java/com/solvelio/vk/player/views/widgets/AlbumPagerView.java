/*
 * Shows a grid of albums belonging either to the signed-in user or to another user, reading both
 * the album list and the full track list from WebDataProvider. A tap opens the album's tracks. A
 * long press opens a quick-action menu with four actions: delete, rename, change background and
 * delete background. Delete and rename are handed to a service as intents that carry
 * mAlbumViewReceiver, and the adapter is only changed once the service's result comes back through
 * onReceiveResult. Background changes are handled locally, through FileDialog or
 * LocalDataProvider.
 */
package com.solvelio.vk.player.views.widgets;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragment;
import com.solvelio.vk.player.R;
import com.solvelio.vk.player.api.Util;
import com.solvelio.vk.player.api.VSessionStore;
import com.solvelio.vk.player.core.cache.LocalDataProvider;
import com.solvelio.vk.player.core.cache.WebDataProvider;
import com.solvelio.vk.player.core.util.DetachableResultReceiver;
import com.solvelio.vk.player.core.util.FileDialog;
import com.solvelio.vk.player.model.AlbumFile;
import com.solvelio.vk.player.model.AudioFile;
import com.solvelio.vk.player.views.adapters.AlbumsAdapter;
import com.solvelio.vk.player.views.helpers.NavigationHelper;
import com.braritec.quickaction.QuickAction;

import java.io.IOException;
import java.util.List;

/**
 * Acts as its own result receiver, so service replies for album edits arrive in onReceiveResult.
 */
public class AlbumPagerView extends PagerItemView<GridView> implements DetachableResultReceiver.Receiver {

    /**
     * Action ids are passed to QuickAction together with their labels and icons, in matching
     * order, and the menu listener switches on them.
     */
    private static final int ID_ACTION_DELETE = 1;
    private static final int ID_ACTION_RENAME = 2;
    private static final int ID_ACTION_CHANGE_BACKGROUND = 3;
    private static final int ID_ACTION_DELETE_BACKGROUND = 4;

    /**
     * The Handler is created on the thread that builds this view, so service results are delivered
     * on that thread. The same receiver goes into both the delete and the rename intents.
     */
    public DetachableResultReceiver mAlbumViewReceiver = new DetachableResultReceiver(new Handler());
    private QuickAction mAlbumAction;
    /**
     * Both lists stay null if WebDataProvider has no instance or no media for the chosen owner.
     */
    private List<AlbumFile> mAlbumFiles;
    private List<AudioFile> mAudioFiles;
    private AlbumsAdapter mAdapter;
    private SherlockFragment mFragment;

    public AlbumPagerView(SherlockFragment pFragment, long pOwner) {
        super(pFragment.getSherlockActivity(), R.layout.pager_grid_view);

        mAlbumViewReceiver.setReceiver(this);

        mFragment = pFragment;

        // Owners equal to the session user read the owner media; any other id reads the user
        // media.
        if (pOwner == VSessionStore.getUserId(getContext())) {
            if (WebDataProvider.getInstance() != null && WebDataProvider.getInstance().getOwnerMedia() != null) {
                mAlbumFiles = WebDataProvider.getInstance().getOwnerMedia().getAlbumFiles();
                mAudioFiles = WebDataProvider.getInstance().getOwnerMedia().getAudioFiles();
            }
        } else {
            if(WebDataProvider.getInstance() != null && WebDataProvider.getInstance().getUserMedia() != null){
                mAlbumFiles = WebDataProvider.getInstance().getUserMedia().getAlbumFiles();
                mAudioFiles = WebDataProvider.getInstance().getUserMedia().getAudioFiles();
            }
        }

        // The adapter starts from mAlbumFiles as loaded above, which may be null.
        mAdapter = new AlbumsAdapter(mFragment.getSherlockActivity(), R.layout.row_audio_album, mAlbumFiles);

        mAlbumAction = new QuickAction(getContext(), 1,
                new int[]{ID_ACTION_DELETE, ID_ACTION_RENAME, ID_ACTION_CHANGE_BACKGROUND, ID_ACTION_DELETE_BACKGROUND},
                new String[]{getContext().getString(R.string.sDelete),
                        getContext().getString(R.string.sRename),
                        getContext().getString(R.string.sChangeBackground),
                        getContext().getString(R.string.sDeleteAlbumBackground)},
                new Drawable[]{getContext().getResources().getDrawable(R.drawable.context_menu_remove),
                        getContext().getResources().getDrawable(R.drawable.context_menu_edit),
                        getContext().getResources().getDrawable(R.drawable.context_menu_change_background),
                        getContext().getResources().getDrawable(R.drawable.context_delete_album_cover)});

        setListAdapter(mAdapter);
        setEmptyText(R.string.sNoAlbums);
    }

    @Override
    public void onItemClick(AbsListView pAbsListView, int pPosition, long pId) {
        // The clicked album and the owner's whole track list are passed on together.
        AlbumFile itemAtPosition = (AlbumFile) pAbsListView.getItemAtPosition(pPosition);
        NavigationHelper.navigateToAudio(mFragment, itemAtPosition, mAudioFiles);
    }

    @Override
    public boolean onItemLongClick(AbsListView pAbsListView, int pPosition, long pId) {
        // getChildAt counts only visible children, so the first visible position is subtracted;
        // for example, position 12 with the first visible item at 10 gives child 2 as the popup
        // anchor. Returning true consumes the long press, so no click follows it.
        showQuickAction(pAbsListView.getChildAt(pPosition - pAbsListView.getFirstVisiblePosition()), mAlbumFiles.get(pPosition));
        return true;
    }

    @Override
    public void setListAdapter(BaseAdapter pAdapter) {
        // Sets the adapter straight on the grid.
        getAbsListView().setAdapter(pAdapter);
    }

    /**
     * Reloads the lists with the same owner rule as the constructor. If the provider has no data,
     * the previous lists are kept and loaded into the adapter again.
     */
    public void notifyDataSetChanged(long pOwner) {
        if (pOwner == VSessionStore.getUserId(getContext())) {
            if (WebDataProvider.getInstance() != null && WebDataProvider.getInstance().getOwnerMedia() != null) {
                mAlbumFiles = WebDataProvider.getInstance().getOwnerMedia().getAlbumFiles();
                mAudioFiles = WebDataProvider.getInstance().getOwnerMedia().getAudioFiles();
            }
        } else {
            if (WebDataProvider.getInstance() != null && WebDataProvider.getInstance().getUserMedia() != null) {
                mAlbumFiles = WebDataProvider.getInstance().getUserMedia().getAlbumFiles();
                mAudioFiles = WebDataProvider.getInstance().getUserMedia().getAudioFiles();
            }
        }
        mAdapter.clearAllForSearch();
        mAdapter.addForAll(mAlbumFiles);
        mAdapter.notifyDataSetChanged();
    }

    private void showQuickAction(final View v, final AlbumFile album) {

        // The single QuickAction gets a new listener on every long press, so the callbacks act on
        // the album that was just pressed.
        mAlbumAction.setOnActionItemClickListener(new QuickAction.OnActionItemClickListener() {
            @Override
            public void onItemClick(QuickAction arg0, int position, int actionId) {
                switch (actionId) {
                    case ID_ACTION_DELETE:
                        // The album stays in the grid until the service reports DELETE_ALBUM back
                        // to onReceiveResult.
                        getContext().startService(
                                new Intent("com.solvelio.vk.player.intent.action.DELETE_ALBUM").setPackage(getContext().getPackageName())
                                        .putExtra("com.solvelio.vk.player.extra.STATUS_RECEIVER_EDIT_ALBUM", mAlbumViewReceiver)
                                        .putExtra("albumId", album.getAlbumId())
                        );
                        break;

                    case ID_ACTION_RENAME:
                        showRenameDialog(album);
                        break;

                    case ID_ACTION_CHANGE_BACKGROUND:
                        // FileDialog receives the album id and the adapter.
                        new FileDialog(getContext(), album.getAlbumId(), mAdapter).openFileDialog();
                        break;

                    case ID_ACTION_DELETE_BACKGROUND:
                        try {
                            // Deletes the album's background image from the cache directory and
                            // then refreshes the grid. On IOException the trace is printed and the
                            // grid is not refreshed.
                            LocalDataProvider
                                    .getInstance()
                                    .deleteAudioAlbumBgImage(
                                            album.getAlbumId(),
                                            LocalDataProvider
                                                    .createCacheDirectory(getContext()));

                            mAdapter.notifyDataSetChanged();
                        } catch (IOException e) {
                            e.printStackTrace();

                        }
                        break;
                }
            }
        });
        mAlbumAction.show(v);
    }

    private void showRenameDialog(final AlbumFile album){

        // Used to force the keyboard open when the dialog appears and to hide it again from either
        // button.
        final InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle(getContext().getString(R.string.sRenameAlbum));

        View v = LayoutInflater.from(getContext()).inflate(R.layout.dialog_audio_edit, null);

        // Reuses the track-edit layout: the artist field holds the album name and the title field
        // is hidden.
        final EditText nameEditText = (EditText) v.findViewById(R.id.txtArtist);
        final EditText titleEditText = (EditText) v.findViewById(R.id.txtTitle);

        nameEditText.setHint("");
        nameEditText.setText(album.getTitle());
        nameEditText.setSingleLine(true);

        titleEditText.setVisibility(View.GONE);

        // Places the caret after the current name so the user can type straight on.
        nameEditText.setSelection(nameEditText.getText().length(), nameEditText.getText().length());

        builder.setView(v);
        builder.setNegativeButton(getContext().getString(R.string.sCancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                imm.hideSoftInputFromWindow(nameEditText.getWindowToken(), 0);
            }
        });
        builder.setPositiveButton(getContext().getString(R.string.sRename), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Only an exactly empty name is rejected with a toast; a name made only of spaces
                // still goes to the service.
                if (!"".equals(nameEditText.getText().toString())) {
                    getContext().startService(
                            new Intent("com.solvelio.vk.player.intent.action.RENAME_ALBUM").setPackage(getContext().getPackageName())
                                    .putExtra("com.solvelio.vk.player.extra.STATUS_RECEIVER_EDIT_ALBUM", mAlbumViewReceiver)
                                    .putExtra("albumId", album.getAlbumId())
                                    .putExtra("albumName", nameEditText.getText().toString())
                    );
                } else {
                    Toast.makeText(getContext(),
                            getContext().getString(R.string.sNamelessAlbumError),
                            Toast.LENGTH_SHORT).show();
                }
                imm.hideSoftInputFromWindow(nameEditText.getWindowToken(), 0);
            }
        });

        // The keyboard is shown before the dialog, and both buttons hide it afterwards.
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);

        builder.show();
    }

    @Override
    public void onReceiveResult(int resultCode, Bundle resultData) {
        // The album id is read for either result code; any other code falls through the switch
        // with no change.
        long albumId = resultData.getLong("albumId");

        switch (resultCode) {
            // album renamed
            case Util.RENAME_ALBUM:
                String albumName = resultData.getString("albumName");

                // Linear search through the adapter, stopping at the first album whose id matches.
                for (int i = 0; i < mAdapter.getCount(); i++) {
                    if (mAdapter.getItem(i).getAlbumId() == albumId) {
                        AlbumFile album = mAdapter.getItem(i);
                        album.setTitle(albumName);
                        // The renamed item is removed and inserted again at index i, so it keeps
                        // its place in the grid.
                        mAdapter.remove(mAdapter.getItem(i));
                        mAdapter.insert(album, i);
                        mAdapter.notifyDataSetChanged();
                        break;
                    }
                }
                break;

            // album deleted
            case Util.DELETE_ALBUM:
                // Removes only the first matching album, then refreshes the grid.
                for (int i = 0; i < mAdapter.getCount(); i++) {
                    if (mAdapter.getItem(i).getAlbumId() == albumId) {
                        mAdapter.remove(mAdapter.getItem(i));
                        mAdapter.notifyDataSetChanged();
                        break;
                    }
                }
                break;
        }
    }

}
