/*
 * Lists audio files stored on the device and binds each row to its title, artist and duration. The
 * row whose track id matches the track AudioService is playing is highlighted. A tap hands the
 * whole list and the tapped position to ServiceUtil to start playback. A long press opens one of
 * two QuickAction menus, chosen by switchQuickActionTo, whose entries add the song to a playlist,
 * remove it from the current playlist, open the ringtone editor, or send the file to a service
 * that loads it to VK. Observers registered on the adapter are also registered with AudioService,
 * so track changes redraw the highlight.
 */
package com.solvelio.vk.player.views.adapters;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.DataSetObserver;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.solvelio.vk.player.R;
import com.solvelio.vk.player.core.cache.DeviceMediaDataProvider;
import com.solvelio.vk.player.core.util.ServiceUtil;
import com.solvelio.vk.player.model.OfflineAudioFile;
import com.solvelio.vk.player.ringtone.RingtoneEditActivity;
import com.solvelio.vk.player.service.AudioService;
import com.solvelio.vk.player.views.widgets.AddSongToPlaylistDialog;
import com.solvelio.vk.player.views.widgets.DurationTextView;
import com.braritec.quickaction.QuickAction;

import java.util.List;

public class DeviceMusicAdapter extends DCTArrayAdapter<OfflineAudioFile> {
	/**
	 * Accepted by switchQuickActionTo: 5 picks the menu for all device audios and 6 the menu for a
	 * playlist's audios.
	 */
	public final static int SET_PLAYLIST_AUDIOS_QUICK_ACTION = 6;
	public final static int SET_ALL_AUDIOS_QUICK_ACTION = 5;
	private QuickAction mQuickAction;
	private SherlockFragmentActivity mContext;
	/**
	 * Action ids passed to QuickAction and handed back in onItemClick, where showQuickAction
	 * dispatches on them.
	 */
	private static final int ID_ACTION_ADD_TO_PLAYLIST = 1;
	private static final int ID_ACTION_EDIT_RINGTONE = 2;
	private static final int ID_ACTION_LOAD_SONG_TO_VK = 3;
	private static final int ID_ACTION_REMOVE_SONG_FROM_PLAYLIST = 4;

	private QuickActionHolder mActionHolder = new QuickActionHolder();

	public DeviceMusicAdapter(SherlockFragmentActivity context, int resource,
			List<OfflineAudioFile> objects) {
		super(context, resource, objects);
		mContext = context;
		// The menus must exist before the all-audios menu can be picked as the default.
		initializeQuickActions();
		mQuickAction = mActionHolder.mQuickActionAllAudios;
	}

	/**
	 * Empties the adapter and refills it from DeviceMediaDataProvider's current audio list, so a
	 * change made through the provider shows up in the rows.
	 */
	public void notifyDeviceMusicAdapter() {
		clear();
		addAll(DeviceMediaDataProvider.getInstance().getAudioList(getContext()));
	}

	public void switchQuickActionTo(int id) {
		// Any other id leaves the current menu in place.
		switch (id) {
		case SET_ALL_AUDIOS_QUICK_ACTION:
			mQuickAction = mActionHolder.mQuickActionAllAudios;
			break;
		case SET_PLAYLIST_AUDIOS_QUICK_ACTION:
			mQuickAction = mActionHolder.mQuickActionPlaylistAudios;
			break;
		}
	}

	private void initializeQuickActions() {
		// Both menus are built once per adapter. The id, title and icon arrays are parallel, so
		// the n-th id goes with the n-th string and drawable. The playlist menu is the all-audios
		// menu with the remove entry inserted second.
		mActionHolder.mQuickActionAllAudios = new QuickAction(getContext(),
				1, new int[] { ID_ACTION_ADD_TO_PLAYLIST,
						ID_ACTION_EDIT_RINGTONE, ID_ACTION_LOAD_SONG_TO_VK },
				new String[] {
						getContext().getString(R.string.sAddToPlaylist),
						getContext().getString(R.string.set_as_ringtone),
						getContext().getString(R.string.sLoadSongToVK) },
				new Drawable[] {
						getContext().getResources().getDrawable(
								R.drawable.context_menu_add_playlist),
						getContext().getResources().getDrawable(
								R.drawable.context_menu_ringtone),
						getContext().getResources().getDrawable(
								R.drawable.context_menu_load_song) });
		mActionHolder.mQuickActionPlaylistAudios = new QuickAction(
				getContext(), 1, new int[] {
						ID_ACTION_ADD_TO_PLAYLIST,
						ID_ACTION_REMOVE_SONG_FROM_PLAYLIST,
						ID_ACTION_EDIT_RINGTONE, ID_ACTION_LOAD_SONG_TO_VK },
				new String[] {
						getContext().getString(R.string.sAddToPlaylist),
						getContext().getString(R.string.sRemoveFromPlaylist),
						getContext().getString(R.string.set_as_ringtone),
						getContext().getString(R.string.sLoadSongToVK) },
				new Drawable[] {
						getContext().getResources().getDrawable(
								R.drawable.context_menu_add_playlist),
						getContext().getResources().getDrawable(
								R.drawable.context_menu_remove_playlist),
						getContext().getResources().getDrawable(
								R.drawable.context_menu_ringtone),
						getContext().getResources().getDrawable(
								R.drawable.context_menu_load_song) });
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		final OfflineAudioFile audio = getItem(position);

		ViewHolder holder;
		if (convertView == null) {
			convertView = LayoutInflater.from(getContext()).inflate(
					R.layout.row_audio_saved, null, false);
			holder = new ViewHolder();

			holder.txtTitle = (TextView) convertView
					.findViewById(R.id.txtTitle);
			holder.txtArtist = (TextView) convertView
					.findViewById(R.id.txtArtist);
			holder.txtDuration = (DurationTextView) convertView
					.findViewById(R.id.txtDuration);
			holder.pFrame = (RelativeLayout) convertView
					.findViewById(R.id.pFrame);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		// Listeners are set on every bind because a recycled row view must act on the position it
		// now shows, not the one it was inflated for.
		convertView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				ServiceUtil.changePlayList(getContext(), getObjects(), position);
				AudioService.getAudioPlayerService().getPlayerWrapper()
						.setCurrentPlaylist(2);
				// Redraws the rows so the highlight follows the newly started track.
				notifyDataSetChanged();
			}
		});
		convertView.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				showQuickAction(v, position);
				// Returning true consumes the long press, so the click that would start playback
				// does not fire as well.
				return true;
			}
		});

		holder.txtArtist.setText(audio.getTrackArtist());
		holder.txtTitle.setText(audio.getTrackTitle());
		holder.txtDuration.setDuration(audio.getTrackDuration());

		bindPlaying(audio, holder);

		return convertView;
	}

	/**
	 * The row gets the playing selector when the playing track's id equals this row's id, and the
	 * normal selector otherwise. With no service or no current track, the background is left
	 * unchanged.
	 */
	private void bindPlaying(OfflineAudioFile audioTrack, ViewHolder pHolder) {
		if (AudioService.getAudioPlayerService() != null
				&& AudioService.getAudioPlayerService().getCurrentTrack() != null) {
			Log.d("TAG", AudioService.getAudioPlayerService().getCurrentTrack()
					.getTrackId()
					+ " == " + audioTrack.getTrackId());
			if ((AudioService.getAudioPlayerService().getCurrentTrack()
					.getTrackId()) == (audioTrack.getTrackId()))
				pHolder.pFrame
						.setBackgroundResource(R.drawable.playing_audiolist_selector);
			else
				pHolder.pFrame
						.setBackgroundResource(R.drawable.audiolist_selector);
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
		// Removes the observer from both places, matching registerDataSetObserver, so AudioService
		// stops calling an observer the list has dropped.
		super.unregisterDataSetObserver(observer);
		AudioService.unregisterTrackObserver(observer);
	}

	private void showQuickAction(View v, final int pPosition) {
		// The one shared menu gets a new listener on every long press, so its actions always apply
		// to the row pressed last.
		mQuickAction
				.setOnActionItemClickListener(new QuickAction.OnActionItemClickListener() {

					@Override
					public void onItemClick(QuickAction source, int pos,
							int actionId) {
						switch (actionId) {
						case ID_ACTION_ADD_TO_PLAYLIST:
							openAlertDialog(pPosition);
							break;
						case ID_ACTION_EDIT_RINGTONE:
							setAsRingtone(pPosition);
							break;
						case ID_ACTION_LOAD_SONG_TO_VK:
							loadSongToVK(pPosition);
							break;
						case ID_ACTION_REMOVE_SONG_FROM_PLAYLIST:
							removeSongFromPlaylist(pPosition);
						default:
							break;
						}
					}
				});
		mQuickAction.show(v);
	}

	private void removeSongFromPlaylist(int position) {
		// Both the song's id within the playlist and the playlist id come from
		// DeviceMediaDataProvider. After the removal the adapter reloads from the provider, so the
		// row disappears.
		int songId = DeviceMediaDataProvider.getInstance()
				.getAudioList(getContext()).get(position).getAidWithinPlaylist();
		int playlistId = DeviceMediaDataProvider.getInstance()
				.getCurrentPlaylistId();
		DeviceMediaDataProvider.getInstance().removeSongFromPlaylist(songId,
				playlistId, getContext());
		notifyDeviceMusicAdapter();
	}

	private void openAlertDialog(int position) {
		Bundle b = new Bundle();
		// The dialog receives only the row position, under "songPosition", not the track itself.
		b.putInt("songPosition", position);
		AddSongToPlaylistDialog dialog = new AddSongToPlaylistDialog();
		dialog.setArguments(b);
		dialog.show(mContext.getSupportFragmentManager(), "playlist_dialog");
	}

	private void loadSongToVK(int pPosition) {
		String trackPath = getObjects().get(pPosition).getTrackPath(null);
		// Only a path ending in ".mp3" is sent. For example, "/sdcard/a.b/song.mp3" yields ".mp3"
		// and passes, while "/sdcard/song.MP3" fails because the match is case-sensitive. A path
		// with no dot gives -1 and goes to the error dialog.
		int dotIndex = trackPath.lastIndexOf(".");
		if (dotIndex >= 0 && trackPath.substring(dotIndex).equals(
				".mp3")) {
			// setPackage keeps this service intent inside the app's own package.
			Intent i = new Intent("com.solvelio.vk.player.intent.action.LOAD_SONG_TO_VK").setPackage(getContext().getPackageName());
			i.putExtra("songPath", getObjects().get(pPosition).getTrackPath(null))
			.putExtra("artist", getItem(pPosition).getTrackArtist())
			.putExtra("title", getItem(pPosition).getTrackTitle());
			getContext().startService(i);
		} else {
			showExtensionErrorDialog();
		}
	}

	private void showExtensionErrorDialog() {
		new AlertDialog.Builder(getContext())
				.setTitle(R.string.sFileExtensionError)
				.setMessage(R.string.sFileExtensionErrorText)
				.setIcon(android.R.drawable.ic_dialog_info)
				.setNegativeButton(R.string.alert_ok_button,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.cancel();
							}
						}).show();
	}

	private void setAsRingtone(int pPosition) {
		Intent i = new Intent(getContext().getApplicationContext(),
				RingtoneEditActivity.class);
		i.putExtra("trackPath",
				getObjects().get(pPosition).getTrackPath(null));
		// The editor opens in landscape when the is_big resource flag is set, and in portrait
		// otherwise.
		if (getContext().getResources().getBoolean(R.bool.is_big))
			i.putExtra("orientation",
					ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		else
			i.putExtra("orientation",
					ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		// When the player is running, playback is paused with a PAUSE service intent, and the
		// player wrapper is told the ringtone editor was launched, before the editor starts.
		if (AudioService.getAudioPlayerService() != null
				&& AudioService.getAudioPlayerService().getPlayerWrapper() != null) {
			getContext().startService(
					new Intent("com.solvelio.vk.player.intent.action.PAUSE").setPackage(getContext().getPackageName()));

			AudioService.getAudioPlayerService().getPlayerWrapper()
					.setRingtoneEditorLaunched(true);
		}

		getContext().startActivity(i);
	}

	private static class ViewHolder {
		TextView txtArtist;
		TextView txtTitle;
		DurationTextView txtDuration;
		RelativeLayout pFrame;
	}

	private static class QuickActionHolder {
		QuickAction mQuickActionAllAudios;
		QuickAction mQuickActionPlaylistAudios;
	}
}
