/*
 * Runs short background requests for the player as a started Android service. Each start intent
 * whose action has the app's action prefix is turned into an ActionType, and updateTask sends it
 * to one private method. That method hands the request to a facade, together with a
 * RequestCompleteListener that handles the reply. Replies are parsed with org.json or Gson and
 * written into the WebDataProvider or LocalDataProvider caches. Results go back through
 * ResultReceivers that earlier intents left in fields, or through toasts posted on a Handler. As a
 * RequestErrorListener it turns I/O, API and parse failures into toasts and STATUS_FINISHED
 * results, and it keeps the listeners of captcha-blocked requests so that a later
 * RESEND_REQUEST_WITH_CAPTCHA start can retry them.
 */
package com.solvelio.vk.player.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.database.sqlite.SQLiteException;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.ResultReceiver;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;

import com.solvelio.vk.player.R;
import com.solvelio.vk.player.api.ApiException;
import com.solvelio.vk.player.api.CFacade;
import com.solvelio.vk.player.api.CloudStorageFacade;
import com.solvelio.vk.player.api.LFacade;
import com.solvelio.vk.player.api.RequestCompleteListener;
import com.solvelio.vk.player.api.RequestErrorListener;
import com.solvelio.vk.player.api.StereomoodFacade;
import com.solvelio.vk.player.api.Util;
import com.solvelio.vk.player.api.VFacade;
import com.solvelio.vk.player.api.VSessionStore;
import com.solvelio.vk.player.cloud.CloudActionList;
import com.solvelio.vk.player.core.cache.LocalDataProvider;
import com.solvelio.vk.player.core.cache.WebDataProvider;
import com.solvelio.vk.player.core.util.NetworkUtil;
import com.solvelio.vk.player.model.AudioFile;
import com.solvelio.vk.player.model.Comment;
import com.solvelio.vk.player.model.MediaResponse;
import com.solvelio.vk.player.model.OwnerResponse;
import com.solvelio.vk.player.model.RadioBitrate;
import com.solvelio.vk.player.model.RadioStation;
import com.solvelio.vk.player.model.VideoFile;
import com.solvelio.vk.player.service.helpers.ActionType;
import com.solvelio.vk.player.views.activities.MyBigMediaActivity;
import com.solvelio.vk.player.views.activities.MyMediaActivity;
import com.solvelio.vk.player.views.fragments.MediaFragment;
import com.solvelio.vk.player.views.helpers.SyncDownloadedAudios;
import com.solvelio.vk.player.views.helpers.SyncDownloadedVideos;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.annotations.SerializedName;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sync service for tasks that need to be performed in background with short timing for the task.
 */
public class VQuickService extends Service implements RequestErrorListener {

    /**
     * Group identifier passed both to the membership check in isMember and to the join request in
     * joinGroup.
     */
    public final static String GROUP_ID = "38028842";
    /**
     * Fixed count and offset that the GET_RECOMMENDATIONS case passes to getRecommendations; no
     * start intent can change them.
     */
    private final static int COUNT = 1000;
    private final static int OFFSET = 0;
    
    /**
     * Log tag, the fully qualified class name, used by the Log.v and Log.d calls below.
     */
    private static final String TAG = VQuickService.class.getName();
    
    /**
     * Intent extra keys under which callers pass ResultReceivers. onStartCommand copies each one
     * present into its field. EXTRA_STATUS_RECEIVER_LOAD_SONG is not stored; it is read only by
     * the LOAD_SONG_TO_VK case for that one request.
     */
    public static final String EXTRA_STATUS_RECEIVER = "com.solvelio.vk.player.extra.STATUS_RECEIVER";
    // Vk Cloud
    public static final String EXTRA_STATUS_RECEIVER_CLOUD = "com.solvelio.vk.player.extra.STATUS_RECEIVER_CLOUD";
    public static final String EXTRA_STATUS_RECEIVER_EDIT_ALBUM = "com.solvelio.vk.player.extra.STATUS_RECEIVER_EDIT_ALBUM";
    public static final String EXTRA_STATUS_RECEIVER_SETTINGS = "com.solvelio.vk.player.extra.STATUS_RECEIVER_SETTINGS";
    // Vk Load Song
    public static final String EXTRA_STATUS_RECEIVER_LOAD_SONG = "com.solvelio.vk.player.extra.STATUS_RECEIVER_SETTINGS_LOAD_SONG";
    // LastFm
    public static final String EXTRA_STATUS_RECEIVER_LASTFM = "com.solvelio.vk.player.extra.STATUS_RECEIVER_LASTFM";
    public static final String EXTRA_STATUS_RECEIVER_LASTFM_AUTH = "com.solvelio.vk.player.extra.STATUS_RECEIVER_LASTFM_AUTH";
    
    /**
     * Result codes for ResultReceiver.send. STATUS_FINISHED ends most requests, including failed
     * ones reported by the error callbacks. The other codes carry the group membership answer, the
     * radio list update and the LASTFM_AUTH outcome.
     */
    public static final int STATUS_FINISHED = 3;
    public static final int STATUS_JOINED = 4;
    public static final int STATUS_NOT_JOINED = 5;
    public static final int STATUS_RADIOS_UPDATED = 6;
    public static final int STATUS_AUTHORIZED = 7;
    
    // Vk Cloud
    public static final String CLOUD_DATA_KEY = "cloud.data";
    /**
     * Bundle keys shared with cloud callers. The request side reads code, token, client id and
     * secret, folder, forward flag, method, file and local path from the start extras.
     * sendResultFromCloud writes method, folder, data and forward back under the same names, so a
     * caller can match a reply to its request.
     */
    public static final String CLOUD_CODE_KEY = "cloud.code";
    public static final String CLOUD_TOKEN_KEY = "cloud.token";
    public static final String CLOUD_CLIENT_ID_KEY = "cloud.clientid";
    public static final String CLOUD_CLIENT_SECRET_KEY = "cloud.clientsecret";
    public static final String CLOUD_FOLDER_KEY = "cloud.folder";
    public static final String CLOUD_FORWARD_KEY = "cloud.forward";
    public static final String CLOUD_METHOD_KEY = "cloud.method";
    public static final String CLOUD_FILE_KEY = "cloud.file";
    public static final String CLOUD_LOCALPATH_KEY = "cloud.localpath";
        
    /**
     * Handler created in onCreate, which runs on the main thread, so posted toasts show on the
     * main looper. It is set to null in onDestroy, and the posting paths check it before posting.
     */
    private Handler mHandler;
    /**
     * Listeners of requests that failed with API error 14, keyed by method name. onApiException
     * adds one only when the key is absent, and resendWithCaptcha removes it when retrying, so
     * each stored listener serves one retry.
     */
    private Map<String, RequestCompleteListener> callbacks = new HashMap<String, RequestCompleteListener>();

    /**
     * Receivers persist between starts. A field is replaced only when a later intent carries a new
     * receiver, so requests without a receiver extra report to whichever one was last supplied, or
     * to none while the field is still null.
     */
    private ResultReceiver mReceiver;
    private ResultReceiver mEditAlbumReceiver;
    private ResultReceiver mSettingsReceiver;
    private ResultReceiver mLastFmAuthReceiver;
    private ResultReceiver mCloudReceiver;
    /**
     * mFacade, cFacade, lFacade and cloudFacade are built once in onCreate. mStereomoodFacade is
     * instead rebuilt on each mood request, and mFacade is nulled in onDestroy.
     */
    private VFacade mFacade;
    private StereomoodFacade mStereomoodFacade;
    private CFacade cFacade;
    private LFacade lFacade;
    private CloudStorageFacade cloudFacade;
    /**
     * Preferences handle assigned by getLastFmToken and read again in its reply callback to store
     * the session token.
     */
    private SharedPreferences sp;

    /**
     * Builds the request objects and the handler before any start command runs. mFacade is given
     * client data by initClientData right after construction, so later calls through it find that
     * data set.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        cFacade = new CFacade();
        lFacade = new LFacade();
        cloudFacade = new CloudStorageFacade();
        mFacade = new VFacade(this);
        mFacade.initClientData(this);
        mHandler = new Handler();
    }

    /**
     * Returns null, so the service cannot be bound and is driven only through start intents.
     */
    @Override
    public IBinder onBind(Intent pIntent) {
        return null;
    }

    /**
     * Filters start intents by action prefix, stores any receivers they carry, then dispatches.
     * Any exception thrown by the dispatch, such as calling getLong on a missing extras Bundle, is
     * printed and swallowed, so one bad intent does not stop the service.
     */
    @Override
    public int onStartCommand(Intent pIntent, int pFlags, int pStartId) {
        // A null intent, which the system passes when it restarts a service after its process was
        // killed, is ignored apart from the return value, as is an action without the prefix.
        if (pIntent != null) {
            String action = pIntent.getAction();
            if (action != null && action.startsWith("com.solvelio.vk.player.intent.action")) {
                // Each receiver check reads the extra twice, once to test it and once to store it.
                // A missing extra leaves the field's previous receiver in place.
                if (pIntent.getParcelableExtra(EXTRA_STATUS_RECEIVER) != null) {
                    mReceiver = (ResultReceiver) pIntent.getParcelableExtra(EXTRA_STATUS_RECEIVER);
                }
                if (pIntent.getParcelableExtra(EXTRA_STATUS_RECEIVER_SETTINGS) != null) {
                    mSettingsReceiver = (ResultReceiver) pIntent.getParcelableExtra(EXTRA_STATUS_RECEIVER_SETTINGS);
                }
                if (pIntent.getParcelableExtra(EXTRA_STATUS_RECEIVER_EDIT_ALBUM) != null) {
                    mEditAlbumReceiver = (ResultReceiver) pIntent.getParcelableExtra(EXTRA_STATUS_RECEIVER_EDIT_ALBUM);
                }
                // The LASTFM receiver key is stored in mReceiver, not in a field of its own.
                // Because it is checked after EXTRA_STATUS_RECEIVER, it wins when an intent
                // carries both.
                if (pIntent.getParcelableExtra(EXTRA_STATUS_RECEIVER_LASTFM) != null) {
                    mReceiver = (ResultReceiver) pIntent.getParcelableExtra(EXTRA_STATUS_RECEIVER_LASTFM);
                }
                if (pIntent.getParcelableExtra(EXTRA_STATUS_RECEIVER_CLOUD) != null) {
                    mCloudReceiver = (ResultReceiver) pIntent.getParcelableExtra(EXTRA_STATUS_RECEIVER_CLOUD);
                }
                if (pIntent.getParcelableExtra(EXTRA_STATUS_RECEIVER_LASTFM_AUTH) != null) {
                    mLastFmAuthReceiver = (ResultReceiver) pIntent.getParcelableExtra(EXTRA_STATUS_RECEIVER_LASTFM_AUTH);
                }
                // ActionType.parse is given the full action string, and updateTask skips dispatch
                // when the result is null.
                try {
                    updateTask(ActionType.parse(action), pIntent);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        // Returns the default start mode of Service. Nothing in this class calls stopSelf, so the
        // service stays up after a request until the system stops it.
        return super.onStartCommand(pIntent, pFlags, pStartId);
    }

    /**
     * Routes one parsed action to its request method, reading that action's arguments from the
     * extras under fixed key names. Absent numeric or boolean extras read as 0 or false and absent
     * strings as null. Only SQLiteException is caught here; other exceptions propagate to
     * onStartCommand.
     */
    void updateTask(ActionType pAction, Intent pIntent) {
        Bundle extras = pIntent.getExtras();
        if (pAction != null) {
            try {
                Log.v(TAG, pAction.name());
                switch (pAction) {
                    case GET_COMMENTS:
                        // Comments are fetched from offset 0 with 20 items; postVideoComment
                        // reloads with the same values.
                        getComments(extras.getLong("vid"), extras.getLong("owner_id"), 0, 20);
                        break;
                    case GET_AUDIO_BY_ID:
                        getAudioById(extras.getString("ids"));
                        break;
                    case GET_VIDEO_BY_ID:
                    	getVideoById(extras.getString("ids"));
                        break;
                    case AUDIO_ADD:
                        addAudio(extras.getLong("aid"), extras.getLong("owner_id"));
                        break;
                    case AUDIO_DELETE:
                        deleteAudio(extras.getLong("aid"));
                        break;
                    case AUDIO_EDIT:
                        editAudio(extras.getLong("aid"), extras.getString("artist"), extras.getString("title"));
                        break;
                    case CREATE_ALBUM:
                        // "aids" carries a single audio id. The album is created first, and the
                        // audio is moved into it once the new album id comes back.
                        createAlbumWithSong(extras.getLong("aids"), extras.getString("albumName"));
                        break;
                    case DELETE_ALBUM:
                        deleteAlbum(extras.getLong("albumId"));
                        break;
                    case RENAME_ALBUM:
                        renameAlbum(extras.getLong("albumId"), extras.getString("albumName"));
                        break;
                    case MOVE_AUDIO_TO_ALBUM:
                        // This case reads the album under "album_id", while the album cases above
                        // use "albumId", so senders must use the key each case expects.
                        moveAudioToAlbum(extras.getLong("aids"), extras.getLong("album_id"));
                        break;
                    case GET_OTHERS:
                        getOthers();
                        break;
                    case GET_RECOMMENDATIONS:
                        getRecommendations(COUNT, OFFSET);
                        break;
                    case GET_MEDIA:
                        getMedia(extras.getLong("owner_id"));
                        break;
                    case IS_IN_GROUP:
                        isMember();
                        break;
                    case JOIN_GROUP:
                        joinGroup();
                        break;
                    case LASTFM_AUTH:
                        getLastFmToken();
                        break;
                    case LASTFM_SCROBBLE:
                        scrobbleTrack(extras.getString("artist"), extras.getString("track"),
                                extras.getLong("timestamp"));
                        break;
                    case RELOAD_AUDIO_URL_BY_ID:
                        reloadAudioById(pIntent);
                        break;
                    case LOAD_SONG_TO_VK:
                        // The upload receiver is taken from this intent rather than from a stored
                        // field, so each upload reports to the receiver that started it.
                        loadSong_GetUploadURL(extras.getString("songPath"), extras.getString("artist"), extras.getString("title"), (ResultReceiver) pIntent.getParcelableExtra(EXTRA_STATUS_RECEIVER_LOAD_SONG));
                        break;
                    case GET_POPULAR:
                        getPopular(extras.getInt("genreId"), extras.getInt("only_eng"));
                        break;
                    case GET_RAMBLER_STATIONS:
                        getRamblerRadioStations();
                        break;
                    case VIDEO_ADD:
                        addVideo(extras.getLong("vid"), extras.getLong("owner_id"));
                        break;
                    case VIDEO_DELETE:
                        deleteVideo(extras.getLong("vid"));
                        break;
                    case RESEND_REQUEST_WITH_CAPTCHA:
                        resendWithCaptcha(extras);
                        break;
                    case GET_MOOD:
                        getMood(extras.getString("moodName"));
                        break;
                    case UPDATE_MOOD:
                        // The query count is read under the key "numbeOfQueries", exactly as
                        // spelled here, so senders must use the same spelling.
                        updateMood(extras.getString("moodName"), extras.getInt("numbeOfQueries"));
                        break;
                    case GET_LASTFM_RECOMMENDED:
                        getLastFMRecommended();
                        break;
                    case SET_AUDIO_BROADCAST:
                        setAudioBroadcast(extras.getLong("owner_id"), extras.getLong("audio_id"));
                        break;
                    case POST_VIDEO_COMMENT:
                        postVideoComment(extras.getLong("vid"), extras.getLong("owner_id"), extras.getString("comment"));
                        break;
                    case SHOW_TOAST:
                        // Shown directly rather than through mHandler, because onStartCommand
                        // calls updateTask on the main thread.
                        Toast.makeText(getApplicationContext(), getResources().getString
                                (R.string.sChooseMenuItem), Toast.LENGTH_LONG).show();
                        break;
                    case CLOUD_DROPBOX:
                    	dropBoxRequest(extras);
                    	break;
                    case CLOUD_GOOGLEDRIVE:
                    	googleDriveRequest(extras);
                    	break;
                    case CLOUD_SKYDRIVE:
                    	skyDriveRequest(extras);
                    	break;
                    case GET_MORE_VIDEO:
                    	getMoreVideo(extras.getLong("owner_id"), extras.getInt("offset"));
                    	break;
                    default:
                        break;
                }
            } catch (SQLiteException e) {
                e.printStackTrace();
            }
        }
    }
    
    /**
     * Handles CLOUD_DROPBOX with three actions: token exchange, folder listing and file download.
     * The token defaults to an empty string when the extras carry none. Replies go to
     * mCloudReceiver through sendResultFromCloud, except for GET_FILE, which saves to disk and
     * reports nothing.
     */
    private void dropBoxRequest(Bundle params) {
    	// CLOUD_METHOD_KEY must be set, because switching on a null enum throws and lands in the
    	// catch in onStartCommand.
    	final CloudActionList method = (CloudActionList)params.getSerializable(CLOUD_METHOD_KEY); 
    	String token = params.getString(CLOUD_TOKEN_KEY, "");
    	switch(method)
    	{
    	// Exchanges the authorization code plus client id and secret for a token. The raw reply
    	// JSON is passed on untouched, so extracting the token is left to the receiving side.
    	case REQUEST_ACCESS_TOKEN:
	    	{
		    	String code = params.getString(CLOUD_CODE_KEY);
		    	String id = params.getString(CLOUD_CLIENT_ID_KEY);
		    	String secret = params.getString(CLOUD_CLIENT_SECRET_KEY);
		    	cloudFacade.getDropBoxToken(code, id, secret, new RequestCompleteListener() {
					
					@Override
					public void onComplete(String pJson, Object pState) {
						sendResultFromCloud(method, pJson);						
					}
				});
	    	}
    		break;
    	// The folder path and forward flag are echoed back with the listing, so the receiver can
    	// tell which navigation step the reply answers.
    	case GET_FOLDER:
    		{
    			final String folder = params.getString(CLOUD_FOLDER_KEY);
    			final boolean forward = params.getBoolean(CLOUD_FORWARD_KEY);
    			cloudFacade.getDropBoxFolder(folder, token, new RequestCompleteListener() {
    				@Override
    				public void onComplete(String pJson, Object pState) {
    					sendResultFromCloud(method, pJson, folder, forward);
    				}
    			});
    		}
    		break;
    	// Asks for a link to the file; saveCloudFile then reads the link's "url" field and
    	// downloads it with a null token.
    	case GET_FILE:
    		cloudFacade.getDropBoxLink(params.getString(CLOUD_FILE_KEY), token,
    				saveCloudFile("url", null, params.getString(CLOUD_LOCALPATH_KEY)));
    		break;
    	default:
    		break;
	    }
    }
    
    /**
     * Same three actions as dropBoxRequest, for CLOUD_GOOGLEDRIVE. Here GET_FILE passes the access
     * token to saveCloudFile, so the download is made with it.
     */
    private void googleDriveRequest(Bundle params) {
    	final CloudActionList method = (CloudActionList)params.getSerializable(CLOUD_METHOD_KEY);
    	String token = params.getString(CLOUD_TOKEN_KEY, "");
    	switch(method)
    	{
    	case REQUEST_ACCESS_TOKEN:
    		cloudFacade.getGoogleDriveToken(params.getString(CLOUD_CODE_KEY), params.getString(CLOUD_CLIENT_ID_KEY),
    				params.getString(CLOUD_CLIENT_SECRET_KEY), new RequestCompleteListener() {
    			@Override
    			public void onComplete(String pJson, Object pState) {
    				sendResultFromCloud(method, pJson);
    			}
    		});
    		break;
    	case GET_FOLDER:
    		{
    			final String folder = params.getString(CLOUD_FOLDER_KEY);
    			final boolean forward = params.getBoolean(CLOUD_FORWARD_KEY);
    			cloudFacade.getGoogleDriveFolder(folder, token, new RequestCompleteListener() {
    				@Override
    				public void onComplete(String pJson, Object pState) {
    					sendResultFromCloud(method, pJson, folder, forward);
    				}
    			});
    		}
    		break;
    	// The link reply's "downloadUrl" field is fetched with the token passed along to saveFile.
    	case GET_FILE:
    		cloudFacade.getGoogleDriveLink(params.getString(CLOUD_FILE_KEY), token,
    				saveCloudFile("downloadUrl", token, params.getString(CLOUD_LOCALPATH_KEY)));
    		break;
    	default:
    		break;
    	}
    }
    
    /**
     * Reads the download address under linkKey from the link reply and saves its bytes at
     * localPath, sending the token only when one is given.
     */
    private RequestCompleteListener saveCloudFile(final String linkKey, final String token, final String localPath) {
    	// Any failure is printed, and this listener sends nothing to a receiver: a reply that is
    	// not JSON, a reply without linkKey, or an exception from saveFile. Example: with linkKey
    	// "url" and the reply {"url":"x"}, saveFile gets "x", the token and localPath.
    	return new RequestCompleteListener() {
    		@Override
    		public void onComplete(String pJson, Object pState) {
    			try {
    				cloudFacade.saveFile(new JSONObject(pJson).getString(linkKey), token, localPath);
    			} catch (Exception e) {
    				e.printStackTrace();
    			}
    		}
    	};
    }
    
    /**
     * Handles CLOUD_SKYDRIVE. Instead of a token exchange it offers GET_FREE_SPACE, so a
     * REQUEST_ACCESS_TOKEN method falls to default and does nothing.
     */
    private void skyDriveRequest(Bundle params) {
    	final CloudActionList method = (CloudActionList)params.getSerializable(CLOUD_METHOD_KEY);
    	String token = params.getString(CLOUD_TOKEN_KEY, "");
    	switch(method)
    	{
    	case GET_FREE_SPACE:
    		// The space query targets a fixed path and hands the raw reply to mCloudReceiver.
    		cloudFacade.getSkyDriveSpace("me/skydrive", token, 
	    			new RequestCompleteListener() {
				
						@Override
						public void onComplete(String pJson, Object pState) {
							sendResultFromCloud(method, pJson);						
						}
					});
    		break;
    	case GET_FOLDER:
    		{
    			final String folder = params.getString(CLOUD_FOLDER_KEY);
    			final boolean forward = params.getBoolean(CLOUD_FORWARD_KEY);
    			cloudFacade.getSkyDriveFolder(folder, token, 
    	    			new RequestCompleteListener() {
    				
    						@Override
    						public void onComplete(String pJson, Object pState) {
    							sendResultFromCloud(method, pJson, folder, forward);						
    						}
    					});
    		}
    		break;
    	case GET_FILE:
    		{
    			final String file = params.getString(CLOUD_FILE_KEY);
    			final String localPath = params.getString(CLOUD_LOCALPATH_KEY);
    			// The link reply names the file's address; its bytes are saved at localPath.
    			cloudFacade.getSkyDriveLink(file, token, saveCloudFile("location", null, localPath));
    		}
    		break;
    	default:
    		break;
    	}
    }
    
    /**
     * Sends the method and raw reply with STATUS_FINISHED. While no cloud receiver has been
     * supplied, the reply is dropped.
     */
    private void sendResultFromCloud(CloudActionList method, String jsonValue) {
    	if(mCloudReceiver != null) {
			Bundle b = new Bundle();
			b.putSerializable(CLOUD_METHOD_KEY, method);
			b.putString(CLOUD_DATA_KEY, jsonValue);
			mCloudReceiver.send(STATUS_FINISHED, b);
		}
    }
    
    /**
     * Variant for folder listings that also echoes the requested path under CLOUD_FOLDER_KEY and
     * the forward flag, so back and forward navigation can be told apart.
     */
    private void sendResultFromCloud(CloudActionList method, String jsonValue, String path, boolean forward) {
    	if(mCloudReceiver != null) {
			Bundle b = new Bundle();
			b.putSerializable(CLOUD_METHOD_KEY, method);
			b.putString(CLOUD_FOLDER_KEY, path);
			b.putString(CLOUD_DATA_KEY, jsonValue);
			b.putBoolean(CLOUD_FORWARD_KEY, forward);
			mCloudReceiver.send(STATUS_FINISHED, b);
		}
    }
    
    /**
     * Renames an album. When the reply's "response" equals 1, it sends Util.RENAME_ALBUM with the
     * id and the new name to mEditAlbumReceiver. A reply that is not JSON ends silently, and one
     * without an integer "response" is printed.
     */
    private void renameAlbum(final long albumId, final String albumName) {
        mFacade.renameAlbum(albumId, albumName, new RequestCompleteListener() {

            @Override
            public void onComplete(String pJson, Object pState) {
                JSONObject pJSON = null;
                try {
                    // Parse failures are swallowed and leave pJSON null, which skips the report
                    // below.
                    pJSON = new JSONObject(pJson);
                } catch (JSONException e) {}                
                try {                    
                    if(pJSON != null) {
                        if(pJSON.getInt("response")==1) {
                            Bundle b = new Bundle();
                            b.putLong("albumId", albumId);
                            b.putString("albumName", albumName);
                            mEditAlbumReceiver.send(Util.RENAME_ALBUM, b);
                        }
                    }                             
                } catch (JSONException e) {
                    e.printStackTrace();
                }                               
            }            
        });
    }
    
    /**
     * Deletes an album. Only a "response" of 1 sends Util.DELETE_ALBUM with the id to
     * mEditAlbumReceiver; any other value sends nothing.
     */
    private void deleteAlbum(final long albumId) {
        mFacade.deleteAlbum(albumId, new RequestCompleteListener() {

            @Override
            public void onComplete(String pJson, Object pState) {
                JSONObject pJSON = null;
                try {
                    pJSON = new JSONObject(pJson);
                } catch (JSONException e) {}                
                try {                    
                    if(pJSON != null) {
                        if(pJSON.getInt("response")==1) {
                            Bundle b = new Bundle();
                            b.putLong("albumId", albumId);
                            mEditAlbumReceiver.send(Util.DELETE_ALBUM, b);
                        }
                    }                             
                } catch (JSONException e) {
                    e.printStackTrace();
                }                               
            }            
        });
    }
    
    /**
     * Two-step chain. createAlbum returns the new album under response.album_id, which is read as
     * a string, turned into a long and handed to moveAudioToAlbum. Example:
     * {"response":{"album_id":"42"}} moves aid into album 42. If the first reply cannot be read,
     * the audio stays where it was.
     */
    private void createAlbumWithSong(final long aid, String albumName) {
        mFacade.createAlbum(albumName, new RequestCompleteListener() {

            @Override
            public void onComplete(String pJson, Object pState) {
                JSONObject pJSON = null;
                try {
                    pJSON = new JSONObject(pJson);
                } catch (JSONException e) {}                
                if(pJSON != null) {
                    try {
                        JSONObject mResponse = pJSON.getJSONObject("response");
                        String albumId = mResponse.getString("album_id");
                        moveAudioToAlbum(aid, Long.valueOf(albumId));                                                
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }                    
                }
            }            
        });
    }

    /**
     * Retries a request held in callbacks after a captcha has been answered. The Bundle's "method"
     * must match the key that onApiException stored. The listener is removed before the retry,
     * which frees that key for another captcha error.
     */
    private void resendWithCaptcha(Bundle b) {
        String method = b.getString("method");
        if (method != null) {
            if (callbacks.containsKey(method)) {
                RequestCompleteListener l = callbacks.remove(method);
                if (l != null) {
                    mFacade.resendRequestWithCaptcha(b, l);
                }
            }
        }
    }

    private void showToast(final String message) {
        // Posting lets network callbacks show toasts on the main looper whatever thread they run
        // on. Once onDestroy has cleared mHandler nothing is shown.
        if(mHandler != null) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
                }            
            });
        }
    }

    /**
     * Refreshes one audio's stream address for a caller that passes its own receiver under
     * "receiver" and the audio id under "id". Intents without these are ignored, and mReceiver is
     * not involved.
     */
    private void reloadAudioById(Intent pIntent) {
        if (pIntent != null && pIntent.getExtras() != null && pIntent.getParcelableExtra("receiver") != null) {
            final ResultReceiver receiver = (ResultReceiver) pIntent.getParcelableExtra("receiver");
            mFacade.getAudioById(pIntent.getExtras().getString("id"), new RequestCompleteListener() {

                @Override
                public void onComplete(String pJson, Object pState) {
                    Gson gson = new Gson();
                    AudioFilesListWrapper audioFileListWrapper = null;
                    try {
                        audioFileListWrapper = gson.fromJson(pJson, AudioFilesListWrapper.class);
                    } catch (JsonSyntaxException je) {
                        showToast(getString(R.string.sParseError));
                    }
                    if (receiver != null) {
                        Bundle b = new Bundle();
                        int status = 0;
                        // Sends status 1 with the first item's url when the reply holds at least
                        // one audio; otherwise sends status 0 with an empty Bundle. Example: a
                        // response list of two audios sends 1 and the first audio's url, while a
                        // parse error shows a toast and sends 0.
                        if (audioFileListWrapper != null && audioFileListWrapper.mResponse != null
                                && audioFileListWrapper.mResponse.size() > 0) {
                            status = 1;
                            b.putString("url", audioFileListWrapper.mResponse.get(0).getUrl());
                        }
                        receiver.send(status, b);
                    }                    
                }            
            });
        }
    }

    /**
     * Fetches popular audio for a genre and the only_eng flag and stores the list in
     * WebDataProvider. It sends STATUS_FINISHED to mReceiver even when parsing failed, so the
     * receiver hears back in both cases.
     */
    private void getPopular(int genreId, int only_eng) {
        mFacade.getPopular(genreId, only_eng, new RequestCompleteListener() {

            @Override
            public void onComplete(String pJson, Object pState) {
                Gson gson = new Gson();
                AudioFilesListWrapper audioFileListWrapper = null;
                try {
                    audioFileListWrapper = gson.fromJson(pJson, AudioFilesListWrapper.class);
                } catch (JsonSyntaxException je) {
                    showToast(getString(R.string.sParseError));
                }
                if (audioFileListWrapper != null) {
                    // mResponse is null when the reply has no "response" member, and it is stored
                    // as it is.
                    WebDataProvider.getInstance().setPopular(audioFileListWrapper.mResponse);
                }
                if (mReceiver != null) {
                    mReceiver.send(STATUS_FINISHED, null);
                }
            }            
        });
    }

    /**
     * First of three upload steps: get an upload address from response.upload_url, POST the file
     * there, then save the uploaded audio with artist and title. A failure at any step stops the
     * chain and only prints the error.
     */
    private void loadSong_GetUploadURL(final String songPath, final String artist, final String title, final ResultReceiver receiver) {
        mFacade.loadSong_getUploadURL(new RequestCompleteListener() {

            @Override
            public void onComplete(String pJson, Object pState) {
                JSONObject pJSON = null;
                try {
                    pJSON = new JSONObject(pJson);
                } catch (JSONException e) {}
                if (pJSON != null) {
                    try {
                        JSONObject mResponse = pJSON.getJSONObject("response");
                        String responseURL = mResponse.getString("upload_url");
                        loadSong_SendPOSTRequest(responseURL, songPath, artist, title, receiver);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }            
        });
    }

    private void loadSong_SendPOSTRequest(String responseURL, final String songPath,
            final String artist, final String title, final ResultReceiver receiver) {
        mFacade.loadSong_sendPOST(responseURL, songPath, new RequestCompleteListener() {

            @Override
            public void onComplete(String pJson, Object pState) {
                JSONObject pJSON = null;
                try {
                    pJSON = new JSONObject(pJson);
                } catch (JSONException e) {}
                if (pJSON != null) {
                    try {
                        // The POST reply must carry server, audio and hash. All three are read
                        // before the receiver is told, so a reply missing any of them notifies
                        // nobody and skips the save.
                        String server = pJSON.getString("server");
                        String audio = pJSON.getString("audio");
                        String hash = pJSON.getString("hash");
                        Bundle bund = new Bundle();
                        bund.putString("songPath", songPath);
                        // The receiver gets songPath as soon as the file is uploaded, before the
                        // save step has answered.
                        if (receiver != null) {
                            receiver.send(STATUS_FINISHED, bund);
                        }
                        loadSong_AudioSave(server, audio, hash, artist, title);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }                
            }
        });
    }

    private void loadSong_AudioSave(String server, String audio, String hash,
            String artist, String title) {
        mFacade.loadSong_sendAudioSave(server, audio, hash, artist, title, new RequestCompleteListener() {
            
            @Override
            public void onComplete(String pJson, Object pState) {
                // The completion toast is shown for any save reply, without inspecting it.
                showToast(getString(R.string.sLoadSongToVKComplete));
            }
        });        
    }
    
    /**
     * Joins the group and shows the done toast for any reply; membership is not checked again
     * here.
     */
    private void joinGroup() {
        mFacade.joinToVGroup(GROUP_ID, new RequestCompleteListener() {

            @Override
            public void onComplete(String pJson, Object pState) {
                showToast(getString(R.string.sDialogDone));                                                         
            }            
        });
    }
    
    /**
     * Checks whether the current user belongs to the group. A "response" of "0" sends
     * STATUS_NOT_JOINED to both mReceiver and mSettingsReceiver. Any other value sends
     * STATUS_JOINED to the settings receiver only.
     */
    private void isMember() {
        mFacade.isVGroupMember(GROUP_ID, VSessionStore.getUserId(this), new RequestCompleteListener() {

            @Override
            public void onComplete(String pJson, Object pState) {
                JSONObject pJSON = null;
                try {
                    pJSON = new JSONObject(pJson);
                } catch (JSONException e) {}
                if (pJSON != null) {
                    try {
                        // Android's getString turns a numeric 0 into "0", so {"response":0} and
                        // {"response":"0"} both count as not joined, while {"response":1} counts
                        // as joined.
                        if("0".equals(pJSON.getString("response"))) {
                            if (mReceiver != null) {
                                mReceiver.send(STATUS_NOT_JOINED, null);
                            }
                            if (mSettingsReceiver != null) {
                                mSettingsReceiver.send(STATUS_NOT_JOINED, null);
                            }
                        }
                        else {
                            if(mSettingsReceiver!=null) {
                                mSettingsReceiver.send(STATUS_JOINED, null);
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }                    
                }                                               
            }            
        });
    }

    /**
     * Fetches audios for the ids string and hands them to SyncDownloadedAudios with a success
     * toast. A parse error shows its toast and skips the sync.
     */
    private void getAudioById(String pIds) {
        mFacade.getAudioById(pIds, new RequestCompleteListener() {

            @Override
            public void onComplete(String pJson, Object pState) {
                Gson gson = new Gson();
                AudioFilesListWrapper audioFileListWrapper = null;
                try {
                    audioFileListWrapper = gson.fromJson(pJson, AudioFilesListWrapper.class);
                } catch (JsonSyntaxException je) {
                    showToast(getString(R.string.sParseError));
                }
                if (audioFileListWrapper != null) {
                    SyncDownloadedAudios.getInstance().addAudiosById(getApplicationContext(),
                            audioFileListWrapper.mResponse);
                    showToast(getString(R.string.sAudioSynchronized));
                }
            }            
        });
    }
    
	/**
	 * Same flow for videos, but the reply is parsed by hand with org.json and each item goes
	 * through VideoFile.parse.
	 */
	private void getVideoById(String pIds) {
        mFacade.getVideoById(pIds, new RequestCompleteListener() {

            @Override
            public void onComplete(String pJson, Object pState) {
                JSONObject root = null;
                try {
					root = new JSONObject(pJson);
				} catch (JSONException e1) {					
					e1.printStackTrace();
				}
                if(root != null) {                	
                	// optJSONArray gives null when "response" is missing or is not an array. An
                	// empty list is then still synced and the toast still shown.
                	JSONArray array = root.optJSONArray("response");
                	ArrayList<VideoFile> videos = new ArrayList<VideoFile>();
                	if(array != null) {
                		// the first array element is skipped, items start at index 1
                		for(int i = 1; i < array.length(); i++) {
                			try {
								JSONObject o = (JSONObject)array.get(i);
								VideoFile vfile = VideoFile.parse(o);
								videos.add(vfile);
							} catch (JSONException e) {								
								e.printStackTrace();
							}
                		}                		
                	}
                	// Example: a response of [N, v1, v2] syncs v1 and v2. An item whose parsing
                	// throws JSONException is printed and left out.
                	SyncDownloadedVideos.getInstance().addVideosById(getApplicationContext(),
                            videos);
                    showToast(getString(R.string.sVideoSynchronized));
                }
            }            
        });
    }

    /**
     * Adds the given owner's audio to the user's list. The new id is read with optLong, which
     * yields 0 when "response" is missing or not a number, and that id is inserted into
     * WebDataProvider. Example: {"response":123} inserts 123.
     */
    private void addAudio(long pAid, long pOwnerId) {
        mFacade.audioAdd(pAid, pOwnerId, new RequestCompleteListener() {

            @Override
            public void onComplete(String pJson, Object pState) {
                JSONObject o = null;
                try {
                    o = new JSONObject(pJson);
                } catch (JSONException e) {
                }
                if (o != null) {
                    long audioId = o.optLong("response");
                    WebDataProvider.getInstance().insertAudio(VQuickService.this, audioId);
                    showToast(getString(R.string.sAudioAdded));
                } else {
                    showToast(getString(R.string.sParseError));
                }
            }
        });
    }

    /**
     * Deletes the audio for the current user id. The cache update and the toast follow any reply,
     * with no check of its content. deleteAudio takes no id, so which entry it drops is decided
     * inside WebDataProvider.
     */
    private void deleteAudio(final long pAid) {
        mFacade.audioDelete(pAid, VSessionStore.getUserId(this), new RequestCompleteListener() {

            @Override
            public void onComplete(String pJson, Object pState) {
                WebDataProvider.getInstance().deleteAudio();
                showToast(getString(R.string.sAudioDeleted));
            }            
        });
    }

    /**
     * Edits artist and title. The cache gets the pair passed in here, not values read back from
     * the reply.
     */
    private void editAudio(final long pAid, final String pArtist, final String pTitle) {
        mFacade.audioEdit(pAid, pArtist, pTitle, new RequestCompleteListener() {

            @Override
            public void onComplete(String pJson, Object pState) {
                WebDataProvider.getInstance().updateAudio(pTitle, pArtist);
                showToast(getString(R.string.sAudioEdited));
            }            
        });
    }
    
    /**
     * Video counterpart of addAudio: optLong gives the new video id, or 0 when it is absent, and
     * that id is inserted into the cache.
     */
    private void addVideo(long pVid, long pOwnerId) {
        mFacade.videoAdd(pVid, pOwnerId, new RequestCompleteListener() {

            @Override
            public void onComplete(String pJson, Object pState) {
                JSONObject o = null;
                try {
                    o = new JSONObject(pJson);
                } catch (JSONException e) {
                }
                if (o != null) {
                    long videoId = o.optLong("response");
                    WebDataProvider.getInstance().insertVideo(VQuickService.this, videoId);
                    showToast(getString(R.string.sVideoAdded));
                } else {
                    showToast(getString(R.string.sParseError));
                }                
            }            
        });        
    }
    
    /**
     * Video counterpart of deleteAudio: the cache and the toast follow any reply.
     */
    private void deleteVideo(long pVid) {
        mFacade.videoDelete(pVid, VSessionStore.getUserId(this), new RequestCompleteListener() {

            @Override
            public void onComplete(String pJson, Object pState) {
                WebDataProvider.getInstance().deleteVideo();
                showToast(getString(R.string.sVideoDeleted));
            }            
        });
    }

    /**
     * Moves the audio, then updates the cache, shows a toast and calls onUpdate on
     * MediaFragment.getInstance() from this callback.
     */
    private void moveAudioToAlbum(long pAids, long pAlbum_id) {
        mFacade.moveAudioToAlbum(pAids, pAlbum_id, new RequestCompleteListener() {

            @Override
            public void onComplete(String pJson, Object pState) {
                WebDataProvider.getInstance().moveAudio();
                showToast(getString(R.string.sAudioMovedToAlbum));
                MediaFragment.getInstance().onUpdate();
            }            
        });
    }

    /**
     * Fetches owner data into an OwnerResponse, stores it in WebDataProvider, and sends
     * STATUS_FINISHED whether or not parsing worked.
     */
    private void getOthers() {
        mFacade.getOthers(new RequestCompleteListener() {

            @Override
            public void onComplete(String pJson, Object pState) {
                Gson gson = new Gson();
                OthersResponseWrapper otherResponseWrapper = null;
                try {
                    otherResponseWrapper = gson.fromJson(pJson, OthersResponseWrapper.class);
                } catch (JsonSyntaxException je) {
                    showToast(getString(R.string.sParseError));
                }
                if (otherResponseWrapper != null) {
                    WebDataProvider.getInstance().setOwnerResponse(otherResponseWrapper.mOtherResponse);
                }
                if (mReceiver != null) {
                    mReceiver.send(STATUS_FINISHED, null);
                }
            }            
        });
    }
    
    /**
     * Loads the next page of videos from offset for the given owner, passing the fixed arguments
     * -1 and 100. The page is stored as owner video when the owner is the current user, and as
     * user video otherwise.
     */
    private void getMoreVideo(final long pOwnerId, int offset) {
    	mFacade.getVideo(pOwnerId, -1L, 100, offset, new RequestCompleteListener() { 
    		
			@Override
			public void onComplete(String pJson, Object pState) {
				Gson gson = new Gson();
                VideoResponseWrapper root = null;
                // drop the leading item count from the response array
                String s = pJson.replaceAll("\\[[0-9]+,", "[");
                // Example of the replacement: {"response":[250,{"vid":1}]} becomes
                // {"response":[{"vid":1}]}. replaceAll rewrites each match in the text.
                try {
                	root = gson.fromJson(s, VideoResponseWrapper.class);
                } catch (JsonSyntaxException je) {
                    // A reply Gson cannot read is reported as no more videos, and the receiver is
                    // still told below.
                    showToast(getString(R.string.sNoMoreVideo));
                }
                if (root != null) {
                	// Comparing with the session user id decides which cache list this page
                	// extends.
                	if(pOwnerId == VSessionStore.getUserId(VQuickService.this)) {
                		WebDataProvider.getInstance().updateOwnerVideo(root.mVideoFiles);
                	}
                	else {
                		WebDataProvider.getInstance().updateUserVideo(root.mVideoFiles);
                	}                    
                }
                if (mReceiver != null) {
                    mReceiver.send(STATUS_FINISHED, null);
                }
			}			
		});
    }

    /**
     * Fetches an owner's media summary. Like getMoreVideo, it stores owner media when the id is
     * the current user and user media otherwise, and sends STATUS_FINISHED whether or not parsing
     * worked.
     */
    private void getMedia(final long pOwnerId) {
        mFacade.getMedia(pOwnerId, new RequestCompleteListener() {

            @Override
            public void onComplete(String pJson, Object pState) {
                Gson gson = new Gson();
                MediaResponseWrapper mediaResponseWrapper = null;
                try {
                    mediaResponseWrapper = gson.fromJson(pJson, MediaResponseWrapper.class);
                } catch (JsonSyntaxException je) {
                    showToast(getString(R.string.sParseError));
                }
                if (mediaResponseWrapper != null) {
                    if(pOwnerId == VSessionStore.getUserId(VQuickService.this)) {
                        WebDataProvider.getInstance().setOwnerMedia(mediaResponseWrapper.mMediaResponse);
                    }
                    else {
                        WebDataProvider.getInstance().setUserMedia(mediaResponseWrapper.mMediaResponse);
                    }
                    
                }
                if (mReceiver != null) {
                    mReceiver.send(STATUS_FINISHED, null);
                }
            }            
        });
    }

    /**
     * Fetches a page of comments and forwards them through sendJsonArray as a Parcelable list
     * under "items". The trailing null argument is passed to the facade as given.
     */
    private void getComments(long vid, long owner_id, long offset, int count) {
        mFacade.getComments(vid, owner_id, offset, count, new RequestCompleteListener() {

            @Override
            public void onComplete(String pJson, Object pState) {
                Gson gson = new Gson();
                try {
                    CommentsResponseWrapper commentsWrapper = gson.fromJson(pJson, CommentsResponseWrapper.class);
                    sendJsonArray(commentsWrapper.mComments);
                } catch (JsonSyntaxException je) {
                    showToast(getString(R.string.sParseError));
                }
            }            
        }, null);
    }

    /**
     * Gson targets: each wrapper maps the reply's top-level "response" member onto one field,
     * typed for its request.
     */
    class CommentsResponseWrapper {
        @SerializedName("response")
        private List<Comment> mComments;
    }
    
    class OthersResponseWrapper {
        @SerializedName("response")
        private OwnerResponse mOtherResponse;
    }
    
    class VideoResponseWrapper {
        @SerializedName("response")
        public List<VideoFile> mVideoFiles;
    }

    class AudioFilesListWrapper {
        @SerializedName("response")
        private List<AudioFile> mResponse;
    }

    class MediaResponseWrapper {
        @SerializedName("response")
        private MediaResponse mMediaResponse;
    }

    /**
     * Gson fills List fields with ArrayList, which this cast relies on. The Bundle is built even
     * when no receiver exists and is then dropped.
     */
    private void sendJsonArray(List<Comment> pList) {        
        Bundle b = new Bundle();
        b.putParcelableArrayList("items", (ArrayList<Comment>) pList);             
        if (mReceiver != null) {
            mReceiver.send(STATUS_FINISHED, b);
        }
    }
    
    /**
     * Fetches the station list, builds RadioStation objects with sorted bitrates, appends the
     * fixed and saved stations, stores them in WebDataProvider and sends STATUS_RADIOS_UPDATED.
     */
    private void getRamblerRadioStations() {
    	cFacade.getRamblerRadioStations(new RequestCompleteListener() {
			
			@Override
			public void onComplete(String pJson, Object pState) {
				if(pJson != "" && pJson != null)
				{
					try {
						// Keeps the text from the first "[" to the last "]" inclusive, so a
						// wrapped reply such as cb([{...}]); becomes [{...}]. A reply without
						// brackets makes substring throw, and the catch below shows the fixed and
						// saved stations alone.
						String formatted = pJson.substring(pJson.indexOf("["), pJson.lastIndexOf("]") + 1);
						formatted = formatted.trim();
						JSONArray radios = new JSONArray(formatted);
						ArrayList<RadioStation> stations = new ArrayList<RadioStation>();
						for(int i = 0; i < radios.length(); i++) {
							JSONObject radioObject = radios.getJSONObject(i);							
							// Each station's "bitrates" object maps a key to an address, and every
							// pair becomes one RadioBitrate. Example: {"128":"a","64":"b"} yields
							// two entries, which are then sorted by BitrateComparatorByBitrate. A
							// station without id, name, icon or bitrates throws, and the whole
							// fetched list is replaced by the fallback.
							JSONObject bitrateObject = radioObject.getJSONObject("bitrates");
							ArrayList<RadioBitrate> brList = new ArrayList<RadioBitrate>();
							Iterator<String> bitrateIterator = bitrateObject.keys();
							while(bitrateIterator.hasNext()) {
								String index = bitrateIterator.next();
								brList.add(new RadioBitrate(index, bitrateObject.getString(index)));
							}
							Collections.sort(brList, new RadioBitrate.BitrateComparatorByBitrate());
							stations.add(new RadioStation(radioObject.getString("id"), radioObject.getString("name"), radioObject.getString("icon"), brList));
						}
						// The final list order is fetched stations, then the fixed ones, then the
						// saved ones. When the list fails, the fixed and saved ones are shown alone.
						// A null reply sends nothing.
						addCustomRadioStations(stations);
						WebDataProvider.getInstance().setRadioStations(stations);
						if(mReceiver != null) {
							mReceiver.send(STATUS_RADIOS_UPDATED, null);
						}
					} catch(Exception e) {
						WebDataProvider.getInstance().setRadioStations(addCustomRadioStations(new ArrayList<RadioStation>()));
						if (mReceiver != null) {
		                    mReceiver.send(STATUS_RADIOS_UPDATED, null);
		                }
					}					
				}
			}
		});
    }
    
    /**
     * Appends five fixed stations, each built with the flag false, then the saved stations, to the
     * list it is given, and returns that same list. Callers can therefore use either the argument
     * or the result.
     */
    public ArrayList<RadioStation> addCustomRadioStations(ArrayList<RadioStation> stations) {
		ArrayList<RadioBitrate> brList = new ArrayList<RadioBitrate>();
		brList.add(new RadioBitrate("64", "http://online-kissfm.tavrmedia.ua:8000/kissACC"));
		brList.add(new RadioBitrate("128", "http://stream.kissfm.ua:8000/kiss"));
        stations.add(new RadioStation("dctKissFM", "Kiss FM", "http://cdn7.droidmill.com/media/market-media/com.warptec.kissfm_icon.png", brList, false));
        
		ArrayList<RadioBitrate> brList2 = new ArrayList<RadioBitrate>();
		brList2.add(new RadioBitrate("32", "http://online-hitfm.tavrmedia.ua:8000/HitFM_32"));
		// This address, and the one for the fourth station, can be replaced through a system
		// property; without it the default given here is used.
		brList2.add(new RadioBitrate("128", System.getProperty("radio.hitfm.uri", "http://195.95.206.17/HitFM")));
		ArrayList<RadioBitrate> brList3 = new ArrayList<RadioBitrate>();
		stations.add(new RadioStation("dctHitFM", "Hit FM", "http://tvx.com.ua/img/radio/hit-fm.jpg", brList2, false));
		
		brList3.add(new RadioBitrate("64", "http://cast.europaplus.ua/europaplus"));
		stations.add(new RadioStation("dctEuropaPlus", "Europa Plus", "http://cs418522.vk.me/v418522989/68a2/VDkeoDxXRuY.jpg", brList3, false));
		
		ArrayList<RadioBitrate> brList4 = new ArrayList<RadioBitrate>();
		brList4.add(new RadioBitrate("64", System.getProperty("radio.europa.uri", "mms://193.138.87.253/wmtencoder/europe")));
		stations.add(new RadioStation("dctEuropa", "Europa", "http://online-television.net/uploads/uploads/c21c6ef6425bdb14ee73a1a72359f4e4.png", brList4, false));
		ArrayList<RadioBitrate> brList5 = new ArrayList<RadioBitrate>();
		brList5.add(new RadioBitrate("128", "http://comedy.hostingradio.ru:8012/comedy"));
		stations.add(new RadioStation("dctComedy", "Comedy Radio", "https://pbs.twimg.com/profile_images/2722089959/58f9944d1b56e90e93ca394119abf2b0_normal.jpeg", brList5, false));
		// Saved stations are appended last, after the fixed ones.
		loadSavedRadioStations(stations);
		return stations;
	}
	
	/**
	 * Reads saved stations from the cache directory and appends them. Any failure, such as an
	 * unreadable cache, is logged at debug level and leaves the list as it was.
	 */
	private void loadSavedRadioStations(ArrayList<RadioStation> stations){
		List<RadioStation> savedRadioList;
		try {
			savedRadioList = LocalDataProvider.getInstance().getSavedRadioStations(LocalDataProvider.createCacheDirectory(getApplicationContext()));
			if(savedRadioList.size() > 0)
				stations.addAll(savedRadioList);
		} catch (Exception e) {
			Log.d(TAG, e.toString());
		}
	}
	
	/**
	 * Exchanges the login and password stored in the "fm_creds" preferences for a session key. The
	 * key is saved there as "fmtoken", a success toast is shown and STATUS_AUTHORIZED is sent.
	 * Empty strings are sent when no credentials were saved.
	 */
	private void getLastFmToken() {
		sp = getSharedPreferences("fm_creds", Context.MODE_PRIVATE);
		String fmLogin = sp.getString("fmlogin", "");
		String fmPassword = sp.getString("fmpassword", "");		
		lFacade.getMobileSession(fmLogin, fmPassword, new RequestCompleteListener() {
			
			@Override
			public void onComplete(String pJson, Object pState) {
                JSONObject pJSON = null;
                try {            
                    pJSON = new JSONObject(pJson);
                } catch (JSONException e) {}                
                if(pJSON != null) {                	
                    try {
                        // A reply without session or key throws and ends in onLastFmAuthError.
                        // Example: {"session":{"key":"k"}} stores "k".
                        String lFmToken = pJSON.getJSONObject("session").get("key").toString();
                        Editor ed = sp.edit();
                        ed.putString("fmtoken", lFmToken);
                        // commit writes synchronously, so getFmToken sees the new token as soon as
                        // this returns.
                        ed.commit();
                        showToast(getString(R.string.sLastFmAuthSuccess));
                        if(mLastFmAuthReceiver != null) {
                        	mLastFmAuthReceiver.send(STATUS_AUTHORIZED, null);
                        }
                    } catch (Exception jse) {
                    	onLastFmAuthError();
                    }                                        
                }
                else {
                	onLastFmAuthError();
                }
			}			
		});
	}
	
	/**
	 * With a connection, sends this scrobble right away and then flushes any queued offline
	 * tracks. Without one, it only queues this track.
	 */
	private void scrobbleTrack(String artist, String track, long timestamp) {
	    if(isConnectionPresent()) {
	        addOnlineScrobbleTrack(artist, track, timestamp);      
	        // The flush runs only after an online scrobble, so queued tracks wait until a track is
	        // played while a connection exists.
	        if(!isOfflineScrobbleListEmpty()) {
	            scrobbleAllOfflineTracks();          
	        }
	    } else {	       
	        addOfflineScrobbleTrack(artist, track, timestamp); 
	    }	    
	}
	
	/**
	 * Asks NetworkUtil whether the ConnectivityManager reports a connection.
	 */
	boolean isConnectionPresent() {
	    ConnectivityManager connManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);     
	    return NetworkUtil.connectionPresent(connManager);        
	}
	
	/**
	 * Sends one track with the stored token, which is an empty string if no login ever succeeded.
	 */
	void addOnlineScrobbleTrack(final String artist, final String track, long timestamp) {
	    lFacade.trackScrobble(artist, track, timestamp, getFmToken(), getRequestCompleteListener());
	}
	
	/**
	 * Reads "fmtoken" from "fm_creds", returning an empty string until getLastFmToken has stored
	 * one.
	 */
	String getFmToken() {
	    SharedPreferences sp = getSharedPreferences("fm_creds", Context.MODE_PRIVATE);
	    return sp.getString("fmtoken", "");
	}
	
	/**
	 * Shared result check for single and batch scrobbles. A reply with a "scrobbles" object counts
	 * as success. Anything else, including text that is not JSON, sets "is_scrobbled" to false in
	 * the default preferences and shows an error toast.
	 */
	RequestCompleteListener getRequestCompleteListener() {
	    return new RequestCompleteListener() {            
            @Override
            public void onComplete(String pJson, Object pState) {
                try {
                    new JSONObject(pJson).getJSONObject("scrobbles");
                } catch (JSONException jse) {
                    Editor ed = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit();
                    ed.putBoolean("is_scrobbled", false);
                    ed.commit();
                    showToast(getString(R.string.sLastFmScrobbleError));
                }
            }
        };
	}
	
	/**
	 * A size of 0 or less counts as empty.
	 */
	private boolean isOfflineScrobbleListEmpty() {	    
	    return getOfflineScrobbleTracks().size() <= 0;
	}
	
	/**
	 * Loads queued tracks from the cache directory. On failure it logs and returns null.
	 */
	private List<AudioFile> getOfflineScrobbleTracks() {
	    List<AudioFile> offlineScrobbledTracks = null;
	    try {
	        offlineScrobbledTracks = LocalDataProvider.getInstance().getOfflineScrobbleTracks(
	                LocalDataProvider.createCacheDirectory(getApplicationContext()));	       	        
	    } catch (Exception e) {
	        Log.v(TAG, "getOfflineScrobbleTracks error " + e.toString());
	    }
	    return offlineScrobbledTracks;
	}
	
	/**
	 * The queue is read, cleared, then sent. Because it is cleared before any reply, these tracks
	 * leave the store whatever the batch's outcome, and the next flush will not repeat them.
	 */
	void scrobbleAllOfflineTracks() {
	    List<AudioFile> offlineScrobbleTracks = getOfflineScrobbleTracks();
	    deleteAllOfflineScrobbleTracks();
	    lFacade.tracksScrobble(offlineScrobbleTracks, getFmToken(), getRequestCompleteListener());
	}

	/**
	 * Queues one track in the cache directory with its artist, title and play timestamp; failures
	 * are only logged.
	 */
	private void addOfflineScrobbleTrack(String artist, String track, long timestamp) {
	    try {
	        LocalDataProvider.getInstance().addOfflineScrobbleTrack(LocalDataProvider.createCacheDirectory(getApplicationContext()),
	                new AudioFile(artist, track, timestamp));
	    } catch (Exception e) {
	        Log.v(TAG, "addOfflineScrobbleTrack error " + e.toString());
	    }	    
	}
	
	private void deleteAllOfflineScrobbleTracks() {
	    try {
	        LocalDataProvider.getInstance().deleteAllOfflineScrobbleTracks(
	                LocalDataProvider.createCacheDirectory(getApplicationContext()));
	    } catch (Exception e) {
	        Log.v(TAG, "deleteAllOfflineScrobbleTracks error " + e.toString());
	    }
	}

	/**
	 * Fetches recommended audio and stores it in WebDataProvider. Unlike getPopular, a parse error
	 * skips the STATUS_FINISHED send.
	 */
	private void getRecommendations(long count, long offset) {
        mFacade.getRecommendations(count, offset, new RequestCompleteListener() {

            @Override
            public void onComplete(String pJson, Object pState) {
                Gson gson = new Gson();
                try {
                    AudioFilesListWrapper wrapper = gson.fromJson(pJson, AudioFilesListWrapper.class);
                    WebDataProvider.getInstance().setRecommendation(wrapper.mResponse);
                    if (mReceiver != null) {
                        mReceiver.send(STATUS_FINISHED, null);
                    }
                } catch (JsonSyntaxException je) {
                    showToast(getString(R.string.sParseError));
                }                 
            }            
        });
    }
    
    /**
     * Posts the auth error toast while the handler still exists. No receiver is told of the
     * failure.
     */
    private void onLastFmAuthError() {
    	if(mHandler != null) {
    		mHandler.post(new Runnable() {
                @Override
                public void run() {
                	Toast.makeText(VQuickService.this, getString(R.string.sLastFmAuthError), Toast.LENGTH_LONG).show();
                }
            });
    	}
    	
    }

    /**
     * Called on I/O failures. Shows a toast and sends STATUS_FINISHED with an empty Bundle, so a
     * waiting receiver ends its request.
     */
    @Override
    public void onIOException(IOException pException, Object pState) {
        if(mHandler != null) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(VQuickService.this, getString(R.string.sIOError), Toast.LENGTH_SHORT).show();
                }
            });
        }
        if (mReceiver != null) {
            mReceiver.send(STATUS_FINISHED, Bundle.EMPTY);
        }
    }

    /**
     * Maps API error codes to UI reactions, then sends STATUS_FINISHED with an empty Bundle to
     * mReceiver. Once onDestroy has cleared mHandler, that send is the only effect.
     */
    @Override
    public void onApiException(ApiException pException, Object pState, final String method,
            boolean pExecutor, List<NameValuePair> pParams,
            RequestCompleteListener pRequestCompleteListener) {
        if(mHandler != null) {
            // Code 5 logs the user out through whichever media activity exists, checked in that
            // order, and asks for reauthorization.
            if (pException.getErrorCode() == 5) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (MyMediaActivity.getMyMediaActivity() != null) {
                            MyMediaActivity.getMyMediaActivity().onLogoutClick();
                        } else if (MyBigMediaActivity.getMyBigMediaActivity() != null) {
                            MyBigMediaActivity.getMyBigMediaActivity().onLogoutClick();
                        }
                        Toast.makeText(VQuickService.this, R.string.sReAuthorize, Toast.LENGTH_LONG).show();
                    }
                });
            }
            // Code 7 shows a no-permission toast.
            if (pException.getErrorCode() == 7) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(VQuickService.this, R.string.sNoPermission, Toast.LENGTH_LONG)
                                .show();
                    }
                });
            }
            // Code 14 is handled on the calling thread, not through the handler. The listener is
            // stored under method, and each existing media activity is asked for a captcha with
            // the full error, method, executor flag and parameters. If both activities exist, both
            // get the dialog. resendWithCaptcha later uses the stored listener.
            if (pException.getErrorCode() == 14) {
                if (MyMediaActivity.getMyMediaActivity() != null) {
                    if (!callbacks.containsKey(method)) {
                        callbacks.put(method, pRequestCompleteListener);
                    }
                    MyMediaActivity.getMyMediaActivity().showCaptchaDialog(pException.getFullError(),
                            method, pExecutor, pParams);
                }
                if (MyBigMediaActivity.getMyBigMediaActivity() != null) {
                    if (!callbacks.containsKey(method)) {
                        callbacks.put(method, pRequestCompleteListener);
                    }
                    MyBigMediaActivity.getMyBigMediaActivity()
                            .showCaptchaDialog(pException.getFullError(), method, pExecutor, pParams);
                }
            } else {           
               // Every code other than 14, including 5 and 7, also gets the generic API error
               // toast.
               mHandler.post(new Runnable() {
                   @Override
                   public void run() {
                       Toast.makeText(VQuickService.this, R.string.sApiError, Toast.LENGTH_LONG).show();
                   }
               });                        
            }
        }
        if (mReceiver != null) {
            mReceiver.send(STATUS_FINISHED, Bundle.EMPTY);
        }
    }

    /**
     * Parse failures reported by a facade: a toast, plus STATUS_FINISHED with an empty Bundle.
     */
    @Override
    public void onParseError(JSONException pException, Object pState) {
        showToast(getString(R.string.sParseError));
        if (mReceiver != null) {
            mReceiver.send(STATUS_FINISHED, Bundle.EMPTY);
        }
    }
    
    /**
     * Only builds a StereomoodFacade with the current mReceiver; nothing else is called on it
     * here, and the field keeps the latest instance.
     */
    private void getMood(String moodName) {
        mStereomoodFacade = new StereomoodFacade("mood", moodName, mReceiver);        
    }
    
    /**
     * Same as getMood, with the number of queries also passed to the constructor.
     */
    private void updateMood(String moodName, int numberOfQueries) {
        mStereomoodFacade = new StereomoodFacade("mood", moodName, mReceiver, numberOfQueries);
    }
    
    /**
     * Asks for artists recommended for the stored token and sends their names under "recommended".
     */
    private void getLastFMRecommended() {
        final ResultReceiver receiver = mReceiver;
        lFacade.getRecommendedArtists(getFmToken(), new RequestCompleteListener() {            
            @Override
            public void onComplete(String pJson, Object pState) {
                JSONArray array = null;
                List<String> recommended = null;
                
                try {
                    array = new JSONObject(pJson).getJSONObject("recommendations").getJSONArray("artist");
                    recommended = new ArrayList<String>();
                    // Example: {"recommendations":{"artist":[{"name":"A"},{"name":"B"}]}} gives
                    // ["A","B"]. If an item without "name" follows some that were read, the list
                    // is already non-null, so the names read so far are sent.
                    for(int i = 0; i < array.length(); i++) {
                        recommended.add(array.getJSONObject(i).getString("name"));
                    }
                } catch(JSONException jse) {
                    Log.v(TAG, jse.toString());
                }            
                // Both branches send to the receiver current when the request started, so a
                // receiver must have been supplied by some start.
                if(recommended != null) {
                    Bundle result = new Bundle();
                    result.putStringArrayList("recommended", (ArrayList<String>) recommended);
                    receiver.send(STATUS_FINISHED, result);
                }
                else {
                    receiver.send(STATUS_FINISHED, null);
                    showToast(getApplicationContext().getResources().getString(R.string.sLastFmAuthError));
                }                                
            }
        });
    }
    
    /**
     * Sends the owner and audio ids as strings and ignores the reply.
     */
    private void setAudioBroadcast(long owner_id, long audio_id) {
        mFacade.setAudioBroadcast(Long.toString(owner_id), Long.toString(audio_id), 
                new RequestCompleteListener() {

                    @Override
                    public void onComplete(String pJson, Object pState) {}
                });
    }
    
    
    /**
     * Posts a comment and picks the toast by whether the raw reply text contains "error" anywhere.
     * It then reloads the first 20 comments, which reach mReceiver through getComments.
     */
    private void postVideoComment(final long vid, final long owner_id, String comment) {
    	mFacade.postComments(Long.toString(vid), Long.toString(owner_id), comment, new RequestCompleteListener() {
			
			@Override
			public void onComplete(String pJson, Object pState) {
				if(pJson.contains("error")) {
					showToast(getResources().getString(R.string.sApiError));
				}
				else {
					showToast(getResources().getString(R.string.sAddCommentSuccess));
				}
				getComments(vid, owner_id, 0, 20);
			}
		});
    }

    /**
     * Drops the handler and mFacade references before the base Service cleanup.
     */
    @Override
    public void onDestroy() {
        // After this, callbacks skip their toasts because they check mHandler.
        mHandler = null;
        mFacade = null;
        super.onDestroy();
    }

}
