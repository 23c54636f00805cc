/*
 * Lets the user browse external storage for a JPEG, PNG or GIF file and set it as an album's
 * background image. openFileDialog lists the subdirectories and then the matching files of the
 * static CURRENT_PATH. Picking a directory or ".." updates CURRENT_PATH and reopens the list,
 * while picking a file opens PreviewDialog. In the preview, OK stores the image path through
 * LocalDataProvider for the stored album id and refreshes the adapter. Cancel starts a fresh
 * FileDialog, which reopens at the last browsed folder, because CURRENT_PATH is static and shared
 * by every FileDialog.
 */
package com.solvelio.vk.player.core.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;

import com.solvelio.vk.player.R;
import com.solvelio.vk.player.core.cache.LocalDataProvider;
import com.solvelio.vk.player.views.adapters.AlbumsAdapter;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class FileDialog extends AlertDialog {
	private static String FILENAME_FILTER_JPEG = ".jpg";
	private static String FILENAME_FILTER_PNG = ".png";
	private static String FILENAME_FILTER_GIF = ".gif";
	/**
	 * Shared by all instances and rewritten on each folder change, so a later dialog opens where
	 * the last one left off.
	 */
	private static String CURRENT_PATH = "/sdcard";
	public static String ROOT_PATH = Environment.getExternalStorageDirectory()
			.getPath();

	private Context context;
	private AlertDialog.Builder builder;
	private File dir;
	private String[] files;
	private AlertDialog dialog;
	private FilenameFilter filenameFilter;

	private Long albumId;

	private AlbumsAdapter mAdapter;

	public FileDialog(Context context, Long albumId, AlbumsAdapter mAdapter) {
		super(context);
		this.context = context;
		this.albumId = albumId;
		this.mAdapter = mAdapter;

		filenameFilter = new FilenameFilter() {
			@Override
			public boolean accept(File dir, String filename) {
				// A case-sensitive substring test: "a.JPG" is rejected while "x.png.bak" passes.
				return filename.contains(FILENAME_FILTER_JPEG)
						|| filename.contains(FILENAME_FILTER_PNG)
						|| filename.contains(FILENAME_FILTER_GIF);
			}
		};
	}

	public void openFileDialog() {
		builder = new AlertDialog.Builder(context);
		dir = new File(CURRENT_PATH);
		builder.setTitle(R.string.sChooseFile);
		// Directories come first, with ".." on top when a parent exists, then matching files; the
		// click listener reads this same array back by index.
		files = concatAll(dirs(dir), files(dir, filenameFilter));
		builder.setItems(files, listenerFileDialog);
		builder.setNegativeButton(android.R.string.cancel, null);
		dialog = builder.create();
		dialog.show();
	}

	private DialogInterface.OnClickListener listenerFileDialog = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			dialog.dismiss();
			if (files[which].equals("..")) {
				// dirs only offers ".." when the directory has a parent, so getParent is non-null
				// here.
				dir = new File(dir.getParent());
			} else {
				// Directory entries end in "/", and File drops the trailing separator: "/sdcard" +
				// "/" + "Music/" becomes "/sdcard/Music".
				dir = new File(CURRENT_PATH + "/" + files[which]);
			}
			if (dir.isFile()) {

				PreviewDialog mPreviewDialog = new PreviewDialog(context);
				mPreviewDialog.openFileDialog(dir);

			} else if (dir.isDirectory()) {

				if (!files[which].equals(".."))
					dir = new File(CURRENT_PATH + "/" + files[which]);
				// Saving the normalised path before reopening makes openFileDialog list the new
				// folder.
				CURRENT_PATH = dir.toString();
				openFileDialog();

			}
		}
	};

	public class PreviewDialog extends AlertDialog {
		private AlertDialog.Builder builder;
		private ImageView mPreviewImage;
		private AlertDialog dialog;

		protected PreviewDialog(Context context) {
			super(context);
		}

		/**
		 * Decodes the chosen image into the preview layout; Cancel returns to the browser at
		 * CURRENT_PATH and OK records the image for the album.
		 */
		public void openFileDialog(File image) {
			builder = new AlertDialog.Builder(context);
			builder.setTitle(R.string.sChooseFile);
			View localView = LayoutInflater.from(context).inflate(
					R.layout.dialog_image_preview, null);

			mPreviewImage = (ImageView) localView
					.findViewById(R.id.albumPreview);
			Bitmap myBitmap = BitmapFactory.decodeFile(image.getAbsolutePath());
			mPreviewImage.setImageBitmap(myBitmap);

			builder.setView(localView);
			builder.setNegativeButton(android.R.string.cancel,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							FileDialog mFileDialog = new FileDialog(context,
									albumId, mAdapter);
							mFileDialog.openFileDialog();
						}
					});
			builder.setPositiveButton(android.R.string.ok,
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {

							// The adapter is refreshed only when the store succeeds; on
							// IOException the trace is printed and the dialog still closes.
							try {
								LocalDataProvider
										.getInstance()
										.addAudioAlbumBgImage(
												albumId,
												image.getAbsolutePath(),
												LocalDataProvider.createCacheDirectory(getContext()));
								mAdapter.notifyDataSetChanged();
							} catch (IOException e) {
								e.printStackTrace();
							}

							dialog.dismiss();
						}
					});
			dialog = builder.create();
			dialog.show();
		}
	}

	/**
	 * Lists the non-hidden subdirectories of path with a trailing "/", preceded by ".." unless
	 * path has no parent; when the listing is null, only the ".." can appear.
	 */
	public static String[] dirs(File path) {
		List<String> files = new ArrayList<String>();
		if (path.getParent() != null)
			files.add("..");
		if (path.listFiles() != null) {
			for (File file : path.listFiles()) {
				if (file.isDirectory() && !file.getName().toString().startsWith(".")) {
					files.add("" + file.getName().toString() + "/");
				}
			}
		}
		return files.toArray(new String[files.size()]);
	}

	/**
	 * Returns the names of regular files accepted by filter; a null listing yields an empty array.
	 */
	public static String[] files(File path, FilenameFilter filter) {
		List<String> files = new ArrayList<String>();
		if (path.listFiles(filter) != null) {
			for (File a : path.listFiles(filter)) {
				if (a.isFile()) {
					files.add(a.getName().toString());
				}
			}
		}
		return files.toArray(new String[files.size()]);
	}

	/**
	 * Joins the arrays in order and skips null arrays among rest; for example, {"..","Music/"} and
	 * {"a.jpg"} give a total length of 3 and the result {"..","Music/","a.jpg"}.
	 */
	public static <T> T[] concatAll(T[] first, T[]... rest) {
		int totalLength = 0;
		if (first != null) {
			totalLength = first.length;
		}
		for (T[] array : rest) {
			if (array != null) {
				totalLength += array.length;

			}
		}
		Object[] result = copyOfFileArray(first, totalLength);
		int offset = first.length;
		for (T[] array : rest) {
			if (array != null) {
				System.arraycopy(array, 0, result, offset, array.length);
				offset += array.length;
			}
		}
		return (T[]) result;
	}

	private static <T> T[] copyOfFileArray(T[] first, int totalLength) {
		// The backing array is a String[] whatever T is, so only String elements fit; the callers
		// here pass String arrays.
		Object[] temp = new String[totalLength];
		for (int i = 0; i < first.length; i++) {
			temp[i] = first[i];
		}
		return (T[]) temp;
	}

}
