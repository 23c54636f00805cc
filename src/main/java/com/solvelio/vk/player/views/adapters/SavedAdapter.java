/*
 * Binds saved audio tracks to list rows and connects each row to the player service. A tap hands
 * the whole list and the tapped position to the player as the saved playlist. A long press opens a
 * five-entry menu that deletes one or all tracks, opens the ringtone editor on the cached file, or
 * starts rearranging through the listener passed in. The menu can also upload a track: it copies
 * the cached file to a second directory, starts a service with this adapter as the result
 * receiver, and deletes the copy once the service reports it finished. Rows highlight the track
 * the service is playing, and observers registered here also follow the service's track changes.
 */
package com.solvelio.vk.player.views.adapters;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.DataSetObserver;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.solvelio.media.audio.AudioTrack;
import com.solvelio.vk.player.R;
import com.solvelio.vk.player.core.cache.LocalDataProvider;
import com.solvelio.vk.player.core.util.DetachableResultReceiver;
import com.solvelio.vk.player.core.util.ServiceUtil;
import com.solvelio.vk.player.model.AudioFile;
import com.solvelio.vk.player.ringtone.RingtoneEditActivity;
import com.solvelio.vk.player.service.AudioService;
import com.solvelio.vk.player.service.VQuickService;
import com.solvelio.vk.player.views.fragments.SavedListFragment;
import com.solvelio.vk.player.views.widgets.DurationTextView;
import com.flurry.android.FlurryAgent;
import com.braritec.quickaction.QuickAction;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SavedAdapter extends DCTArrayAdapter<AudioFile> implements DetachableResultReceiver.Receiver {

	/**
	 * Action ids for the long-press menu; each one is matched in the switch in showQuickAction.
	 */
	private static final int ID_ACTION_DELETE = 1;
	private static final int ID_ACTION_DELETE_ALL = 2;
	private static final int ID_ACTION_EDIT_RINGTONE= 3;
	private static final int ID_ACTION_LOAD_SONG_TO_VK= 4;
	private static final int ID_ACTION_REARRANGE= 5;
	
	
	/**
	 * Listener supplied by the owner, called with the pressed row view after the rearrange entry
	 * has stored the row position in SavedListFragment.
	 */
	private View.OnClickListener rearrangeBtnListener;
	private QuickAction mQuickAction;
	private DetachableResultReceiver mLoadSongToVKReceiver;
	Context mContext;
	private List<AudioFile> mAudioFileList;
	public SavedAdapter(Context context, int resource, List<AudioFile> objects,View.OnClickListener pListener) {
		super(context, resource, objects);
		mContext=context;
		mAudioFileList=objects;
		rearrangeBtnListener = pListener;
		
		// The id, label and icon arrays are parallel: entry k of each describes one menu item, so
		// a new action must be added to all three at the same index.
		mQuickAction = new QuickAction(
				getContext(),
				QuickAction.VERTICAL,
				new int[] { 
						ID_ACTION_DELETE,
						ID_ACTION_DELETE_ALL,
						ID_ACTION_EDIT_RINGTONE,
						ID_ACTION_LOAD_SONG_TO_VK,
						ID_ACTION_REARRANGE},
			    new String[]{
					getContext().getString(R.string.sDelete), 
					getContext().getString(R.string.sAudioDeleteAll), 
					getContext().getString(R.string.set_as_ringtone),
					getContext().getString(R.string.sLoadSongToVK),
					getContext().getString(R.string.sRearrange)},
				new Drawable[]{
					getContext().getResources().getDrawable(R.drawable.context_menu_remove),
					getContext().getResources().getDrawable(R.drawable.context_menu_clear),
					getContext().getResources().getDrawable(R.drawable.context_menu_ringtone),
					getContext().getResources().getDrawable(R.drawable.context_menu_load_song),
					getContext().getResources().getDrawable(R.drawable.context_menu_sort)});
		
		// new Handler() binds to the constructing thread's looper, so results reach
		// onReceiveResult on that thread and the adapter must be built on a thread that has a
		// looper.
		mLoadSongToVKReceiver=new DetachableResultReceiver(new Handler());
		mLoadSongToVKReceiver.setReceiver(this);
	}
	public View getView(final int position, View convertView, ViewGroup parent) {
		final AudioTrack audio = getItem(position);
		ViewHolder holder;

		// Inflates and caches the four child views once per row view; recycled views reuse the
		// holder stored in their tag.
		if (convertView == null) {
			convertView = LayoutInflater.from(getContext()).inflate(R.layout.row_audio_saved,null, false);

			holder = new ViewHolder();
			holder.txtTitle = (TextView) convertView.findViewById(R.id.txtTitle);
			holder.txtArtist = (TextView) convertView.findViewById(R.id.txtArtist);
			holder.txtDuration = (DurationTextView) convertView.findViewById(R.id.txtDuration);
			holder.pFrame = (RelativeLayout) convertView.findViewById(R.id.pFrame);
			
			convertView.setTag(holder);
		} else
			holder = (ViewHolder) convertView.getTag();

		// Listeners are set again on every bind because a recycled view still carries closures for
		// its previous position.
		convertView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The size is checked again at click time, since the list can shrink after the row
				// was bound; a stale position shows a toast instead of playing.
				if(getObjects().size() > position){
					ServiceUtil.changePlayList(getContext(), getObjects(),position);
					// Marks the saved list as the current playlist, which deleteIfListIsEqual
					// tests before it mirrors deletions into the player.
					AudioService.getAudioPlayerService().getPlayerWrapper().setCurrentPlaylist(AudioService.PLAYLIST_SAVED);
				} else { 
					Toast.makeText(getContext(), R.string.sCantPlay, Toast.LENGTH_LONG).show();
				}
			}
		});
		bindPlaying(audio, holder);
		holder.txtArtist.setText(audio.getTrackArtist());
		holder.txtTitle.setText(audio.getTrackTitle());

		if (audio.getTrackDuration() > 0) {
			holder.txtDuration.setDuration(audio.getTrackDuration());
		} else {
			holder.txtDuration.setVisibility(View.GONE);
		}

		// Returning true consumes the long press so the click listener does not also fire.
		convertView.setOnLongClickListener(new View.OnLongClickListener(){
			@Override
			public boolean onLongClick(View v) {
				showQuickAction(v, position);
				return true;
			}
		});

		return convertView;
	}

	/**
	 * Highlights the row whose track has the same UUID as the service's current track; with no
	 * service or no current track the background is not touched.
	 */
	private void bindPlaying(AudioTrack audioTrack, ViewHolder pHolder){
		if(AudioService.getAudioPlayerService()!=null && AudioService.getAudioPlayerService().getCurrentTrack()!=null){
			if (AudioService.getAudioPlayerService().getCurrentTrack().getUUID() == audioTrack.getUUID()){
				pHolder.pFrame.setBackgroundResource(R.drawable.playing_audiolist_selector);
			} else  { 
				pHolder.pFrame.setBackgroundResource(R.drawable.audiolist_selector);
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
		// Mirrors registration, so the observer is also dropped from the service's track
		// observers.
		super.unregisterDataSetObserver(observer);
		AudioService.unregisterTrackObserver(observer);
	}

	/**
	 * Caches child views per row so getView skips findViewById on recycled rows.
	 */
	private static class ViewHolder {
		RelativeLayout pFrame;
		DurationTextView txtDuration;
		TextView txtArtist;
		TextView txtTitle;
	}

	private void showQuickAction(final View v, final int pPosition){
		// The listener is replaced on every show so it closes over the pressed row's position and
		// view, because one QuickAction instance is shared by all rows.
		mQuickAction.setOnActionItemClickListener(
				new QuickAction.OnActionItemClickListener() {
					public void onItemClick(QuickAction source, int pos, int actionId) {
						switch(actionId){
						case ID_ACTION_DELETE:
							// The player's list is updated first, while the item is still at this
							// position, because deleteIfListIsEqual reads getItem(position) before
							// the local store removes it.
							deleteIfListIsEqual(pPosition);
							LocalDataProvider.getInstance().removeDefined(getContext(), pPosition);
							break;
						case ID_ACTION_DELETE_ALL:
							onCreateDialog();
							break;
						case ID_ACTION_EDIT_RINGTONE:
							setAsRingtone(pPosition);
							break;
						case ID_ACTION_LOAD_SONG_TO_VK:
							loadSongToVK(pPosition);
							break;
						case	ID_ACTION_REARRANGE:
							SavedListFragment.setClickPosition(pPosition);
							rearrangeBtnListener.onClick(v);
							break;	
						}
					}
				});
		mQuickAction.show(v);
	}

	private void loadSongToVK(final int pPosition){
		// The source is the cached track in one directory and the copy goes to a second directory,
		// both named by the same owner_id key.
		File fileOriginal=LocalDataProvider.getInstance().createCacheDirectory(mContext);

		File fileCopy=LocalDataProvider.getInstance().createOldCacheDirectory(mContext);

		// Example: owner 5 and id 77 give key 5_77, so 5_77.da0 is copied to 5_77.mp3.
		String key = String.format("%s_%s",getItem(pPosition).getTrackOwner(),getItem(pPosition).getTrackId());
		String pathWithDA0 = fileOriginal.getAbsolutePath()+'/'+key+".da0";
		String pathWithMP3 = fileCopy.getAbsolutePath()+'/'+key+".mp3";
		// No intent is sent when the cached file is missing or the copy fails.
		if(copyFile(pathWithDA0, pathWithMP3)){
			final Intent i = new Intent("com.solvelio.vk.player.intent.action.LOAD_SONG_TO_VK").setPackage(getContext().getPackageName());
			// The receiver travels with the intent; when the service finishes it returns songPath
			// and onReceiveResult deletes this copy.
			i.putExtra("com.solvelio.vk.player.extra.STATUS_RECEIVER_SETTINGS_LOAD_SONG", mLoadSongToVKReceiver)
			.putExtra("songPath", pathWithMP3)
			.putExtra("artist", getItem(pPosition).getTrackArtist())
			.putExtra("title", getItem(pPosition).getTrackTitle());
			getContext().startService(i);
		}
	}

	/**
	 * Copies byte for byte in 1024-byte chunks and returns true only when the source is a regular
	 * file and every read and write succeeded; a missing source, a directory or an I/O error
	 * returns false after the stack trace is printed.
	 */
	public static boolean copyFile(final String from,final String to) {
		try {
			File fFrom=new File(from);
			if(fFrom.isFile()){
				int len;
				File fTo=new File(to);
				InputStream in = new FileInputStream(fFrom);
				OutputStream out = new FileOutputStream(fTo);
				byte[] buf = new byte[1024];
				// read returns -1 at end of stream, so the loop stops there.
				while ((len = in.read(buf)) > 0) {
					out.write(buf, 0, len);
				}
				in.close();
				out.close();
				return true;
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return false;
	}

	@Override
	public void onReceiveResult(int resultCode, Bundle resultData) {
		// The upload has finished, so the temporary copy can go
		if (resultCode == VQuickService.STATUS_FINISHED) {
			// The path arrives in the result bundle under the key loadSongToVK put in the intent,
			// so no per-upload state is kept here.
			final String songPath=resultData.getString("songPath");
			File f=new File(songPath);
			if(!f.delete()){
				Log.e("TAG", "Failed to delete file: "+songPath);
			}
		}
	}

	/**
	 * Opens the editor directly on the cached .da0 file, without the copy that loadSongToVK makes.
	 */
	private void setAsRingtone(final int pPosition){
		File fileOriginal=LocalDataProvider.getInstance().createCacheDirectory(mContext);

		final String key = String.format("%s_%s",getItem(pPosition).getTrackOwner(),getItem(pPosition).getTrackId());
		String path = fileOriginal.getAbsolutePath()+'/'+key+".da0";
		Intent i = new Intent(mContext.getApplicationContext(),RingtoneEditActivity.class);
		i.putExtra("trackPath", path);

		// Orientation extra: landscape on screens where is_big is set, portrait otherwise.
		if(mContext.getResources().getBoolean(R.bool.is_big)){
			i.putExtra("orientation",ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		}else{
			i.putExtra("orientation",ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
		// Playback is paused and the player flagged before the editor starts, and only when both
		// the service and its player wrapper exist.
		if(AudioService.getAudioPlayerService()!=null && AudioService.getAudioPlayerService().getPlayerWrapper()!=null){
			mContext.startService(new Intent("com.solvelio.vk.player.intent.action.PAUSE").setPackage(mContext.getPackageName()));
			AudioService.getAudioPlayerService().getPlayerWrapper().setRingtoneEditorLaunched(true);
		}
		mContext.startActivity(i);
	}
	
	private void deleteIfListIsEqual(int position){
		// This only acts when the active playlist is the saved list, so the player's own list
		// stays in step with this one.
		if(AudioService.getAudioPlayerService()!=null && AudioService.getAudioPlayerService().getPlayerWrapper().getCurrentPlaylist() == AudioService.PLAYLIST_SAVED){
			// When the deleted row is the current track, the player is told it lost its current
			// track before the track is removed.
			if(AudioService.getAudioPlayerService().getCurrentTrack()!=null && getItem(position)!=null){
				if(AudioService.getAudioPlayerService().getCurrentTrack().getUUID().equals(getItem(position).getUUID())){
					AudioService.getAudioPlayerService().getPlayerWrapper().setJustDeletedCurrent();
				}
			}else{
				// A null current track or item is reported as an analytics event with the values
				// involved; the deletion below still runs.
				Map<String, String> params = new HashMap<String, String>();
				params.put("AudioService.getAudioPlayerService().getCurrentTrack()", String.valueOf(AudioService.getAudioPlayerService().getCurrentTrack()));
				params.put("getItem(position)", String.valueOf(getItem(position)));
				params.put("position", String.valueOf(position));
				params.put("getObjects", String.valueOf(getObjects()));
				FlurryAgent.logEvent("Null in SavedAdapter",params);
			}
			AudioService.getAudioPlayerService().getPlayerWrapper().deleteTrack(position);
		}
	}

	/**
	 * Asks for confirmation: only the positive button clears all saved audio, and the negative one
	 * just closes the dialog.
	 */
	private void onCreateDialog(){
		new AlertDialog.Builder(getContext())
		.setTitle(R.string.sAudioDeleteAll)
		.setMessage(R.string.sAskDeleteAll)
		.setIcon(android.R.drawable.ic_dialog_info)
		.setPositiveButton(R.string.sYes, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				LocalDataProvider.getInstance().deleteAllAudio(getContext());

			}
		})
		.setNegativeButton(R.string.sCancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				dialog.cancel();	
			}
		})
		.show();
	}
}
