/*
 * Backs a list of audio tracks: each row shows title, artist, duration, a web header and a saved
 * marker, and is highlighted when it is checked or is the player's current track. A tap either
 * starts playback through ServiceUtil and AudioService or, in select mode, toggles the track in
 * selectedItems. A long press opens one of two QuickAction menus, chosen by whether the track's
 * owner is the session user. Menu actions become intents to the app's own service, downloads
 * through AudioService, or dialogs. setIsSelectable(true) appends select-all and unselect-all
 * items, and startDownload or clearSelected later strip them again by reflection.
 */
package com.solvelio.vk.player.views.adapters;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.DataSetObserver;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.solvelio.vk.player.R;
import com.solvelio.vk.player.api.VSessionStore;
import com.solvelio.vk.player.core.cache.LocalDataProvider;
import com.solvelio.vk.player.core.cache.WebDataProvider;
import com.solvelio.vk.player.core.util.ServiceUtil;
import com.solvelio.vk.player.model.AudioFile;
import com.solvelio.vk.player.service.AudioService;
import com.solvelio.vk.player.views.widgets.AudioEditDialog;
import com.solvelio.vk.player.views.widgets.AudioPagerView;
import com.solvelio.vk.player.views.widgets.DurationTextView;
import com.braritec.quickaction.ActionItem;
import com.braritec.quickaction.QuickAction;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

public class AudiosAdapter extends DCTArrayAdapter<AudioFile> {

	/**
	 * Ids passed to the QuickAction menus and matched in the switches of showQuickAction; 7 and 8
	 * only appear in a menu after setIsSelectable(true).
	 */
	private static final int ID_ACTION_DELETE = 1;
	private static final int ID_ACTION_EDIT = 2;
	private static final int ID_ACTION_ADD = 3;
	private static final int ID_ACTION_SAVE = 4;
	private static final int ID_ACTION_TO_ALBUM = 5;
	private static final int ID_ACTION_SEARCH_BY_ARTIST = 6;
	private static final int ID_ACTION_SELECT_ALL = 7;
	private static final int ID_ACTION_UNSELECT_ALL = 8;
	
	/**
	 * A single dialog instance, reused for every edit; its track is set just before each show.
	 */
	private AudioEditDialog mAudioEditDialog = new AudioEditDialog();
	/**
	 * Set on each tap to the item at the tapped position, then compared by reference with the
	 * player's current track.
	 */
	private AudioFile currentTrack = new AudioFile();
	/**
	 * Menu shown for tracks whose owner equals the session user id; mOtherQuickAction serves every
	 * other track.
	 */
	private QuickAction mOwnerQuickAction;
	private QuickAction mOtherQuickAction;
	/**
	 * Last track passed to audioSave, matched by toString in isCurrentlyDownloading; a confirmed
	 * delete resets it to null.
	 */
	private AudioFile lastDownloaded;
	/**
	 * When true, a tap toggles selection instead of playing, and the playing highlight is not
	 * bound.
	 */
	private boolean isSelectable;
	/**
	 * Checked tracks gathered in select mode; startDownload saves each of them and clearSelected
	 * unchecks them.
	 */
	private List<AudioFile> selectedItems = new ArrayList<AudioFile>();
	
	/**
	 * Set only by the constructor that adds search by artist. Together with audiosAdapterAlbum it
	 * decides which menu indices clearAddedActionItems removes.
	 */
	private boolean audiosAdapterAllMusic;	// определяет что все музыки
	/**
	 * Set only by the album constructor; clearAddedActionItems checks it only when
	 * audiosAdapterAllMusic is false.
	 */
	private boolean audiosAdapterAlbum;		// определяет что альбом
	
	// сохранение объекта активности для того чтобы вызвать метод в
	// другом контексте  панельку с добавлением , сохранением и удалением...
	SherlockFragmentActivity mFragmentActivity;

	/**
	 * Only the first constructor sets this, so the search-by-artist cases check it for null before
	 * calling.
	 */
	private AudioPagerView.AudioPagerViewInterface mCallBack;

	/**
	 * All-music variant: four owner items and three other items, followed by the two selection
	 * items once select mode is on.
	 */
	public AudiosAdapter(SherlockFragmentActivity context, int resource,
			List<AudioFile> objects, AudioPagerView.AudioPagerViewInterface mCallback) {
		super(context, resource, objects);
		this.audiosAdapterAllMusic = true;
		this.mCallBack = mCallback;
		this.mFragmentActivity = context;
		mOwnerQuickAction = new QuickAction(getContext(),
				1,
				new int[] { ID_ACTION_DELETE, ID_ACTION_SAVE, ID_ACTION_TO_ALBUM, ID_ACTION_SEARCH_BY_ARTIST },
				new String[] { getContext().getString(R.string.sDelete),
						getContext().getString(R.string.sAudioSave),
						getContext().getString(R.string.sMoveToAlbum),
						getContext().getString(R.string.sSearchByArtist) },
				new Drawable[] {
						getContext().getResources().getDrawable(R.drawable.context_menu_remove),
						getContext().getResources().getDrawable(R.drawable.context_menu_save),
						getContext().getResources().getDrawable(R.drawable.context_menu_add),
						getContext().getResources().getDrawable(R.drawable.context_menu_search_by_artist) });
		mOtherQuickAction = new QuickAction(getContext(),
				1,
				new int[] { ID_ACTION_ADD, ID_ACTION_SAVE, ID_ACTION_SEARCH_BY_ARTIST },
				new String[] { getContext().getString(R.string.sAudioAdd),
						getContext().getString(R.string.sAudioSave),
						getContext().getString(R.string.sSearchByArtist) },
				new Drawable[] {
						getContext().getResources().getDrawable(R.drawable.context_menu_add),
						getContext().getResources().getDrawable(R.drawable.context_menu_save),
						getContext().getResources().getDrawable(R.drawable.context_menu_search_by_artist) });
	}
						 
	/**
	 * Album variant without search: the owner menu has 3 items and the other menu has 2. The
	 * removal indices for this case are the ones under audiosAdapterAlbum.
	 */
	public AudiosAdapter(SherlockFragmentActivity context, int resource,
			List<AudioFile> objects) {
		super(context, resource, objects);
		this.audiosAdapterAlbum = true;
		this.mFragmentActivity = context;
		mOwnerQuickAction = new QuickAction(getContext(),
				1,
				new int[] { ID_ACTION_DELETE, ID_ACTION_SAVE, ID_ACTION_TO_ALBUM },
				new String[] { getContext().getString(R.string.sDelete),
						getContext().getString(R.string.sAudioSave),
						getContext().getString(R.string.sMoveToAlbum) },
				new Drawable[] {
						getContext().getResources().getDrawable(R.drawable.context_menu_remove),
						getContext().getResources().getDrawable(R.drawable.context_menu_save),
						getContext().getResources().getDrawable(R.drawable.context_menu_add) });
		mOtherQuickAction = new QuickAction(
				getContext(),
				1,
				new int[] { ID_ACTION_ADD, ID_ACTION_SAVE },
				new String[] { getContext().getString(R.string.sAudioAdd),
						getContext().getString(R.string.sAudioSave) },
				new Drawable[] {
						getContext().getResources().getDrawable(R.drawable.context_menu_add),
						getContext().getResources().getDrawable(R.drawable.context_menu_save) });
	}

	/**
	 * The flag is not read. Both menus have save as their single item, and neither variant flag is
	 * set.
	 */
	public AudiosAdapter(SherlockFragmentActivity context, int resource,
			List<AudioFile> objects, boolean flag) {
		super(context, resource, objects);
		mOtherQuickAction = new QuickAction(getContext(),
				1,
				new int[] { ID_ACTION_SAVE },
				new String[] { getContext().getString(R.string.sAudioSave) },
				new Drawable[] {
				getContext().getResources().getDrawable(
						R.drawable.context_menu_save) });
		mOwnerQuickAction = new QuickAction(getContext(),
				1,
				new int[] { ID_ACTION_SAVE },
				new String[] { getContext().getString(R.string.sAudioSave) },
				new Drawable[] {
				getContext().getResources().getDrawable(
						R.drawable.context_menu_save) });
	}

	/**
	 * Rows are recycled through a ViewHolder kept in the view tag, so every field must be set
	 * again on each call.
	 */
	@SuppressLint("NewApi")
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {

		final AudioFile audio = getItem(position);

		ViewHolder holder;

		// A new row is inflated and its child views are looked up once, then cached in the tag for
		// later reuse.
		if (convertView == null) {
			convertView = LayoutInflater.from(getContext()).inflate(
			R.layout.row_audio, null, false);

			holder = new ViewHolder();
			holder.txtTitle = (TextView) convertView.findViewById(R.id.txtTitle);
			holder.txtArtist = (TextView) convertView.findViewById(R.id.txtArtist);
			holder.txtDuration = (DurationTextView) convertView.findViewById(R.id.txtDuration);
			holder.txtHeader = (TextView) convertView.findViewById(R.id.txtHeader);
			holder.gFrame = (RelativeLayout) convertView.findViewById(R.id.gFrame);
			holder.imgSavedIndicator = (ImageView) convertView.findViewById(R.id.savedIndicator);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		// checkSelected sets the background first and bindPlaying may then replace it, so outside
		// select mode the playing highlight wins.
		bindHeader(audio.isWeb(), holder);
		checkSelected(audio, holder);
		if (!isSelectable) {
			bindPlaying(audio, holder);
		}
		// Clears any click listener the header kept from a recycled row.
		holder.txtHeader.setOnClickListener(null);
		holder.txtArtist.setText(audio.getTrackArtist());
		holder.txtTitle.setText(audio.getTrackTitle());
		// A duration of zero or less hides the duration field instead of showing it.
		if (audio.getTrackDuration() > 0)
			holder.txtDuration.setDuration(audio.getTrackDuration());
		else
			holder.txtDuration.setVisibility(View.GONE);

		// The listener captures position and reads the item again when clicked, so it acts on
		// whatever is at that index at that moment.
		convertView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				currentTrack = getObjects().get(position);
				if (isSelectable) {
					if (selectedItems.contains(currentTrack)) {
						currentTrack.setIsChecked(false);
						selectedItems.remove(currentTrack);
					} else {
						currentTrack.setIsChecked(true);
						selectedItems.add(currentTrack);
					}
				} else {
					// Tapping the track that is already playing, the same object, returns early
					// and skips the refresh.
					if (AudioService.getAudioPlayerService().getCurrentTrack() == currentTrack)
						return;
					// Replaces the player's list with this adapter's items, starting at the tapped
					// index, and then tags it 0 for the user's own tracks or 1 otherwise.
					// deleteIfListIsEqual and addIfListIsNotEqual test these same numbers.
					ServiceUtil.changePlayList(getContext(), getObjects(),
							position);
					if (audio.getTrackOwner() == VSessionStore
							.getUserId(getContext()))
						AudioService.getAudioPlayerService().getPlayerWrapper()
								.setCurrentPlaylist(0);
					else
						AudioService.getAudioPlayerService().getPlayerWrapper()
								.setCurrentPlaylist(1);
				}
				// Redraws the rows so the new checked or playing highlight shows.
				notifyDataSetChanged();
			}
		});

		// Returning true consumes the long press, so the click listener does not also fire.
		convertView.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				showQuickAction(v, audio, position);
				return true;
			}
		});

		// Saved tracks are matched by toString against local storage, and the marker is set either
		// way so recycled rows stay correct.
		if (LocalDataProvider.getInstance().isAudioInSaved(audio.toString()))
			holder.imgSavedIndicator.setVisibility(View.VISIBLE);
		else
			holder.imgSavedIndicator.setVisibility(View.GONE);

		return convertView;
	}

	/*
	 * показывает меню действий для трека
	 */
	private void showQuickAction(View v, final AudioFile audio,
			final int pPosition) {
		// The listener is set again on every long press, so the captured audio and position always
		// belong to the row just pressed.
		if (audio.getTrackOwner() == VSessionStore.getUserId(getContext())) {
			/*
			 * если треки принадлежат владельцу
			 */
			mOwnerQuickAction
					.setOnActionItemClickListener(new QuickAction.OnActionItemClickListener() {
						public void onItemClick(QuickAction source, int pos,
								int actionId) {
							switch (actionId) {
								case ID_ACTION_EDIT: {
									mAudioEditDialog.setAudioFile(audio);
									mAudioEditDialog
											.show(mFragmentActivity.getSupportFragmentManager(),
													"dialog");
								}
									break;
								// Deletion waits for the confirmation dialog before it runs.
								case ID_ACTION_DELETE: {
									onCreateDeleteDialog(audio, pPosition);
								}
									break;
								case ID_ACTION_SAVE: {
									// Gives AudioPagerView this adapter together with a fresh
									// SavedNotifyHandler, whose messages refresh these rows, and
									// then starts the save.
									AudioPagerView.setAdapter(AudiosAdapter.this);
									AudioPagerView.getAdapter().setHandler();
									audioSave(audio);
								}
									break;
								case ID_ACTION_TO_ALBUM:
									onCreateMoveDialog(audio);
									break;
								case ID_ACTION_SEARCH_BY_ARTIST: {
									if(mCallBack != null) {
										mCallBack.search(audio.getTrackArtist());
									}
								} break;
								// Marks every item checked and fills selectedItems with the whole
								// list.
								case ID_ACTION_SELECT_ALL: {
									for (int i = 0; i < getObjects().size(); i++) {
										getObjects().get(i).setIsChecked(true);
									}
									// Tracks already selected are taken out first, so each is
									// held once and one tap deselects it.
									selectedItems.removeAll(getObjects());
									selectedItems.addAll(getObjects());
									notifyDataSetChanged();
								} break;
								// Unchecks every item and empties the selection.
								case ID_ACTION_UNSELECT_ALL: {
									for (int i = 0; i < getObjects().size(); i++) {
										getObjects().get(i).setIsChecked(false);
									}
									selectedItems.clear();
									notifyDataSetChanged();
								} break;
							}
						}
					});
			mOwnerQuickAction.show(v);

		} else {

			mOtherQuickAction
					.setOnActionItemClickListener(new QuickAction.OnActionItemClickListener() {
						public void onItemClick(QuickAction source, int pos,
								int actionId) {
							switch (actionId) {
								// prepareToAdd sends AUDIO_ADD only when WebDataProvider accepts
								// the track; the player's list gets a copy unless playlist 1 is
								// the one playing.
								case ID_ACTION_ADD: {
									prepareToAdd(audio);
									addIfListIsNotEqual(audio, 1);
								}
									break;
								case ID_ACTION_SAVE: {
									AudioPagerView.setAdapter(AudiosAdapter.this);
									AudioPagerView.getAdapter().setHandler();
									audioSave(audio);
								}
									break;
								case ID_ACTION_SEARCH_BY_ARTIST: {
									if(mCallBack != null) {
										mCallBack.search(audio.getTrackArtist());
									}
								} break;
								case ID_ACTION_SELECT_ALL: {
									for (int i = 0; i < getObjects().size(); i++) {
										getObjects().get(i).setIsChecked(true);
									}
									selectedItems.removeAll(getObjects());
									selectedItems.addAll(getObjects());
									notifyDataSetChanged();
								} break;
								case ID_ACTION_UNSELECT_ALL: {
									for (int i = 0; i < getObjects().size(); i++) {
										getObjects().get(i).setIsChecked(false);
									}
									selectedItems.clear();
									notifyDataSetChanged();
								} break;
							}
						}
					});
			mOtherQuickAction.show(v);
		}
	}

	/*
	 * диалоговое окно с подтверждением удаления трека
	 */
	private void onCreateDeleteDialog(final AudioFile audio, final int pos) {
		// On confirmation the player's copy is removed first, then the delete is sent to the
		// service.
		new AlertDialog.Builder(getContext())
				.setTitle(R.string.sAudioDeleteTrack)
				.setMessage(R.string.sAskDeleteTrack)
				.setIcon(android.R.drawable.ic_dialog_info)
				.setPositiveButton(R.string.sYes,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								// Dropping lastDownloaded means a later save of the same track is
								// not reported as already loading.
								lastDownloaded = null;
								deleteIfListIsEqual(pos, 0);
								prepareToDelete(audio);
							}
						})
				.setNegativeButton(R.string.sCancel,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.cancel();
							}
						}).show();
	}

	/*
	 * диалоговое окно переноса трека в альбом
	 */
	private void onCreateMoveDialog(final AudioFile audio) {
		// Lists the owner's album titles in the order of getAlbumFiles(), so the index picked maps
		// back to that same list.
		final AlertDialog.Builder builderSingle = new AlertDialog.Builder(
				getContext());
		builderSingle.setIcon(android.R.drawable.ic_dialog_info);
		builderSingle.setTitle(R.string.sMoveAudioToAlbum);

		final ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(
				getContext(), android.R.layout.select_dialog_singlechoice);
		for (int i = 0; i < WebDataProvider.getInstance().getOwnerMedia()
				.getAlbumFiles().size(); i++) {
			arrayAdapter.add(WebDataProvider.getInstance().getOwnerMedia()
					.getAlbumFiles().get(i).getTitle());
		}

		builderSingle.setNegativeButton(R.string.sCancel,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});

		// The positive button does not move the track; it opens the dialog for creating a new
		// album.
		builderSingle.setPositiveButton(getContext().getString(R.string.sCreate),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						onCreateAddAlbumDialog(audio);
					}
				});

		builderSingle.setAdapter(arrayAdapter,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// which is the row index in the dialog list, and since titles were added
						// in list order it selects the matching album id.
						long selectedAlbumId = WebDataProvider.getInstance()
								.getOwnerMedia().getAlbumFiles().get(which)
								.getAlbumId();
						audio.setAlbumId(selectedAlbumId);
						prepareToMove(audio, selectedAlbumId);
					}
				});
		builderSingle.show();
	}

	/*
	 * диалоговое окно добавления трека в альбом
	 */
	private void onCreateAddAlbumDialog(final AudioFile audio) {
		// Reuses the audio edit layout: the artist field holds the album name and the title field
		// is hidden.
		final InputMethodManager imm = (InputMethodManager) getContext()
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
		builder.setTitle(getContext().getString(R.string.sCreateAlbum));
		View v = LayoutInflater.from(getContext()).inflate(
				R.layout.dialog_audio_edit, null);
		final EditText nameEditText = (EditText) v.findViewById(R.id.txtArtist);
		final EditText titleEditText = (EditText) v.findViewById(R.id.txtTitle);
		nameEditText.setHint("");
		nameEditText.setSingleLine(true);
		titleEditText.setVisibility(View.GONE);
		builder.setView(v);

		builder.setNegativeButton(getContext().getString(R.string.sCancel),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						imm.hideSoftInputFromWindow(nameEditText.getWindowToken(), 0);
					}
				});
		builder.setPositiveButton(getContext().getString(R.string.sCreate),
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						// An empty name shows an error toast and sends nothing; the keyboard is
						// hidden in both cases.
						if (!"".equals(nameEditText.getText().toString())) {
							startService(new Intent(
									"com.solvelio.vk.player.intent.action.CREATE_ALBUM")
									.putExtra("aids", audio.getTrackId())
									.putExtra("albumName", nameEditText.getText()
											.toString()));
						} else
							Toast.makeText(
									getContext(),
									getContext().getString(
											R.string.sNamelessAlbumError),
									Toast.LENGTH_SHORT).show();
						imm.hideSoftInputFromWindow(nameEditText.getWindowToken(), 0);

					}
				});
		// Forces the soft keyboard open before the dialog appears; both buttons hide it again.
		imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
		builder.show();
	}

	/*
	 * подготовка трека к перемещению
	 */
	private void prepareToMove(AudioFile pAudio, long pAlbumId) {
		// Asks the service to move the track, passing the track id as aids and the chosen album as
		// album_id.
		startService(new Intent(
				"com.solvelio.vk.player.intent.action.MOVE_AUDIO_TO_ALBUM")
				.putExtra("aids", pAudio.getTrackId()).putExtra("album_id",
						pAlbumId));
	}

	/*
	 * удаляем трек проверяя на присуствие его в списке воспроизведения
	 */
	private void deleteIfListIsEqual(int position, int playlist) {
		// Acts only when the service exists and the player's list is the given one. For example,
		// deleting position 3 while playlist 0 is playing marks a just-deleted current track if
		// row 3 is playing, then deletes index 3 from the player.
		if (AudioService.getAudioPlayerService() != null
				&& AudioService.getAudioPlayerService().getPlayerWrapper()
				.getCurrentPlaylist() == playlist) {
			if (AudioService.getAudioPlayerService().getCurrentTrack()
					.getUUID().equals(this.getItem(position).getUUID()))
				AudioService.getAudioPlayerService().getPlayerWrapper()
						.setJustDeletedCurrent();
			AudioService.getAudioPlayerService().getPlayerWrapper()
					.deleteTrack(position);
		}
	}

	/*
	 * добавляем трек в текущий список воспроизведения, если это другой список
	 */
	private void addIfListIsNotEqual(AudioFile audio, int playlist) {
		// Appends only when some list is active (number above -1) and it is not the given one; for
		// example, while playlist 0 plays, adding from another user's list (1) puts the track into
		// the playing list.
		if (AudioService.getAudioPlayerService().getPlayerWrapper()
				.getCurrentPlaylist() > -1
				&& AudioService.getAudioPlayerService().getPlayerWrapper()
						.getCurrentPlaylist() != playlist) {
			AudioService.getAudioPlayerService().getPlayerWrapper()
					.addTrack(audio);
		}
	}

	/*
	 * качаем трек в память устройства
	 */
	private void audioSave(AudioFile audio) {
		// Three outcomes: already in local storage, already the last requested download, or a new
		// download through AudioService, each reported with a toast.
		boolean isFile = false;
		/*
		 * проверяем существует ли такая музыка в загрузках
		 */
		for (AudioFile tmp : LocalDataProvider.getInstance().getAudios()) {
			if (tmp.toString().equals(audio.toString())) {
				isFile = true;
				break;
			}
		}
		if (!isFile) {
			// не существует
			if (!isCurrentlyDownloading(audio)) {
				Toast.makeText(getContext(), R.string.sStartDownload,
						Toast.LENGTH_SHORT).show();
				// загрузка данной аудиозаписи
				AudioService.getAudioPlayerService().loadAudio(audio);
			} else {
				Toast.makeText(getContext(), R.string.sAudioIsLoading,
						Toast.LENGTH_SHORT).show();
			}
		} else {
			Toast.makeText(getContext(), R.string.sAlreadyDownload,
					Toast.LENGTH_SHORT).show();
		}
		// Recorded in every outcome, including when the file already exists.
		lastDownloaded = audio;
	}

	/*
	 * проверка на повтор загрузки
	 */
	private boolean isCurrentlyDownloading(AudioFile audio) {
		// Only one track is remembered: after saving A and then B, saving A again starts a new
		// download.
		return (lastDownloaded != null && audio.toString().equals(
				lastDownloaded.toString()));
	}

	/**
	 * Sets the app's own package on the intent, so only this app's service receives it; does
	 * nothing when there is no context.
	 */
	public void startService(Intent pIntent) {
		if (getContext() != null) {
			getContext().startService(pIntent.setPackage(getContext().getPackageName()));
		}
	}

	/**
	 * The item is first marked for deletion in WebDataProvider, then the service is sent
	 * AUDIO_DELETE with its aid and owner_id.
	 */
	private void prepareToDelete(AudioFile pAudio) {
		WebDataProvider.getInstance().prepareAudioItemToDelete(pAudio);
		startService(new Intent("com.solvelio.vk.player.intent.action.AUDIO_DELETE")
				.putExtra("aid", pAudio.getTrackId()).putExtra("owner_id",
						pAudio.getTrackOwner()));
	}

	private void prepareToAdd(AudioFile pAudio) {
		if (WebDataProvider.getInstance().prepareAudioItemToInsert(
				getContext(), pAudio)) {

			startService(new Intent("com.solvelio.vk.player.intent.action.AUDIO_ADD")
					.putExtra("aid", pAudio.getTrackId()).putExtra("owner_id",
							pAudio.getTrackOwner()));
		}
	}

	/*
	 * выбор воспроизводимого трека
	 */
	private void bindPlaying(AudioFile audioFile, ViewHolder pHolder) {

		// With no service or no current track, the background from checkSelected stays as it is.
		if (AudioService.getAudioPlayerService() != null
				&& AudioService.getAudioPlayerService().getCurrentTrack() != null) {
			if (AudioService.getAudioPlayerService().getCurrentTrack()
					.getUUID() == audioFile.getUUID()) {
				pHolder.gFrame
						.setBackgroundResource(R.drawable.playing_audiolist_selector);
			} else {
				pHolder.gFrame
						.setBackgroundResource(R.drawable.audiolist_selector);
			}
		}
	}

	/**
	 * A list showing these rows is also told of each change of the player's track, so the playing
	 * row is bound again.
	 */
	@Override
	public void registerDataSetObserver(DataSetObserver observer) {
		super.registerDataSetObserver(observer);
		AudioService.registerTrackObserver(observer);
	}

	@Override
	public void unregisterDataSetObserver(DataSetObserver observer) {
		super.unregisterDataSetObserver(observer);
		// Mirrors registerDataSetObserver so the observer leaves both the adapter and the track
		// notifications.
		AudioService.unregisterTrackObserver(observer);
	}

	/*
	 * подставляем заголовок на элемент листа
	 */
	private void bindHeader(Boolean pNeedSeparator, ViewHolder pHolder) {
		// Called with audio.isWeb(), so only web tracks show the header.
		if (pNeedSeparator) {
			pHolder.txtHeader.setVisibility(View.VISIBLE);
		} else {
			pHolder.txtHeader.setVisibility(View.GONE);
		}
	}

	/**
	 * Each call with true appends two more items to both menus; startDownload and clearSelected
	 * remove exactly two.
	 */
	public void setIsSelectable(boolean value) {
		if (value)
			addActionItemsToQuickAction();
		isSelectable = value;
	}

	private void addActionItemsToQuickAction() {
		// The same two ActionItem objects are added to both menus.
		ActionItem selectAll = new ActionItem(ID_ACTION_SELECT_ALL,
				getContext().getString(R.string.sSelectAll), getContext()
						.getResources().getDrawable(
								android.R.drawable.checkbox_on_background));
		ActionItem unSelectAll = new ActionItem(ID_ACTION_UNSELECT_ALL,
				getContext().getString(R.string.sUnSelectAll), getContext()
						.getResources().getDrawable(
								android.R.drawable.checkbox_off_background));
		mOwnerQuickAction.addActionItem(selectAll);
		mOwnerQuickAction.addActionItem(unSelectAll);
		mOtherQuickAction.addActionItem(selectAll);
		mOtherQuickAction.addActionItem(unSelectAll);
	}

	/*
	 * проверяем какой элемент выбран если выбран то подсвечиваем его
	 */
	private void checkSelected(AudioFile audioFile, ViewHolder pHolder) {
		// Checked rows use the same drawable as the playing row.
		if (audioFile.isChecked()) {
			pHolder.gFrame
					.setBackgroundResource(R.drawable.playing_audiolist_selector);
		} else {
			pHolder.gFrame
					.setBackgroundResource(R.drawable.audiolist_selector);
		}
	}

	/*
	 * качаем выбранные элементы
	 */
	public void startDownload() {
		// Each selected track is unchecked and then saved, so toast and download checks run per
		// track.
		for (AudioFile audio : selectedItems) {
			audio.setIsChecked(false);
			audioSave(audio);
		}
		selectedItems.clear();
		// 1 stands for the owner menu and 2 for the other menu, the codes clearAddedActionItems
		// branches on.
		clearAddedActionItems(mOwnerQuickAction, 1);
		clearAddedActionItems(mOtherQuickAction, 2);
		notifyDataSetChanged();
	}

	/*
	 * убираем отметку выбранности с элементов
	 */
	public void clearSelected() {
		for (AudioFile file : selectedItems) {
			file.setIsChecked(false);
		}
		selectedItems.clear();
		clearAddedActionItems(mOwnerQuickAction, 1);
		clearAddedActionItems(mOtherQuickAction, 2);
		notifyDataSetChanged();
	}

	/**
	 * Reaches into QuickAction's private mTrack view group, its actionItems list and its mChildPos
	 * and mInsertPos counters to undo addActionItemsToQuickAction. The higher index is removed
	 * first so the lower one still points at the right entry. For example, the all-music owner
	 * menu has 4 items plus 2, at indices 0 to 5, so 5 and then 4 go.
	 */
	private void clearAddedActionItems(QuickAction quickAction,
			int whatQuickAction) {
		try {
			// удаляем нижние две кнопки.
			Field mTrack = quickAction.getClass().getDeclaredField("mTrack");
			mTrack.setAccessible(true);
			ViewGroup mTrackField = (ViewGroup) mTrack.get(quickAction);
			if(audiosAdapterAllMusic  == true) {
				if (whatQuickAction == 1) {
					mTrackField.removeViewAt(5);
					mTrackField.removeViewAt(4);
				} else if (whatQuickAction == 2) {
					mTrackField.removeViewAt(4);
					mTrackField.removeViewAt(3);				
				}
			} else if(audiosAdapterAlbum == true) {
				if (whatQuickAction == 1) {
					mTrackField.removeViewAt(4);
					mTrackField.removeViewAt(3);
				} else if (whatQuickAction == 2) {
					mTrackField.removeViewAt(3);
					mTrackField.removeViewAt(2);
				}
			}
			// удаляем из списка
			Field actionItems = quickAction.getClass().getDeclaredField(
					"actionItems");
			actionItems.setAccessible(true);
			List<ActionItem> actionItemsField = (List<ActionItem>) actionItems
					.get(quickAction);
			if(audiosAdapterAllMusic  == true) {
				if (whatQuickAction == 1) {
					actionItemsField.remove(5);
					actionItemsField.remove(4);
				} else if (whatQuickAction == 2) {
					actionItemsField.remove(4);
					actionItemsField.remove(3);				
				}
			} else if(audiosAdapterAlbum == true) {
				if (whatQuickAction == 1) {
					actionItemsField.remove(4);
					actionItemsField.remove(3);
				} else if (whatQuickAction == 2) {
					actionItemsField.remove(3);
					actionItemsField.remove(2);
				}
			}

			Field mChildPos = quickAction.getClass().getDeclaredField(
					"mChildPos");
			mChildPos.setAccessible(true);
			int mChildPosField = mChildPos.getInt(quickAction);
			// Both counters drop by two to match the two items removed above.
			mChildPosField = mChildPosField - 1 - 1;
			mChildPos.setInt(quickAction, mChildPosField);

			Field mInsertPos = quickAction.getClass().getDeclaredField(
					"mInsertPos");
			mInsertPos.setAccessible(true);
			int mInsertPosField = mInsertPos.getInt(quickAction);
			mInsertPosField = mInsertPosField - 1 - 1;
			mInsertPos.setInt(quickAction, mInsertPosField);
		} catch (NoSuchFieldException e) {
			Log.d("MY", "" + e);
		} catch (IllegalArgumentException e) {
			Log.d("MY", "" + e);
		} catch (IllegalAccessException e) {
			Log.d("MY", "" + e);
		}
	}

	/**
	 * Child views of one row, found once at inflation and reused through the row's tag.
	 */
	private static class ViewHolder {
		RelativeLayout gFrame;
		ImageView imgSavedIndicator;
		TextView txtTitle;
		TextView txtArtist;
		TextView txtHeader;
		DurationTextView txtDuration;
	}

	/**
	 * Null until setHandler runs, which happens on each save action from the menu.
	 */
	private Handler handler;

	public Handler getHandler() {
		return handler;
	}

	public void setHandler() {
		this.handler = new SavedNotifyHandler(this);
	}

	/**
	 * Holds the adapter only weakly, so the handler does not keep it alive; once it is gone,
	 * messages are ignored.
	 */
	private static class SavedNotifyHandler extends Handler {

		WeakReference<AudiosAdapter> audiosAdapter;

		private SavedNotifyHandler(AudiosAdapter audiosAdapter) {
			this.audiosAdapter = new WeakReference<AudiosAdapter>(audiosAdapter);
		}

		@Override
		public void handleMessage(Message msg) {
			if (audiosAdapter.get() != null) {
				audiosAdapter.get().notifyDataSetChanged();
			}
		}
	}
}
