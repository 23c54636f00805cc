/*
 * Shows one video passed in the host activity's intent and lets the user choose a quality, play
 * it, download or delete a local copy, and post a comment. onCreate reads the VideoFile,
 * onCreateView inflates a small or big layout depending on the is_big resource flag, and
 * onActivityCreated wires the buttons. onResume registers the download receiver, checks the
 * download-queue preferences and the cache folder, and then either opens YouTube or Vimeo players
 * as plain links or fetches the player page with VideoResolutionResolver. mapVideoPlayer turns
 * that page into per-quality URLs kept as button tags and in videoURL. GetVideoFileInfo then
 * builds a confirm dialog that starts the DownloaderHelper service or runs DeleteVideoFile.
 */
package com.solvelio.vk.player.views.fragments;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.solvelio.media.audio.AudioPlayerStateListener;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.solvelio.vk.player.R;
import com.solvelio.vk.player.core.cache.LocalDataProvider;
import com.solvelio.vk.player.core.util.LogUtil;
import com.solvelio.vk.player.core.util.NetworkUtil;
import com.solvelio.vk.player.core.views.fragments.RefreshableFragment;
import com.solvelio.vk.player.model.VideoFile;
import com.solvelio.vk.player.service.AudioService;
import com.solvelio.vk.player.views.activities.VideoActivity;
import com.solvelio.vk.player.views.helpers.DownloaderHelper;
import com.solvelio.vk.player.views.helpers.VideoFlashVarParser;
import com.solvelio.vk.player.views.widgets.DurationTextView;
import com.solvelio.vk.player.views.widgets.VideoPagerView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VideoDetailFragment extends RefreshableFragment implements
        View.OnClickListener {

    /**
     * Set to the instance passed through onCreate and never cleared here; getInstance returns it
     * so other classes can reach the open details screen.
     */
    public static VideoDetailFragment mVideoDetailFragment;

    private static final String TAG = "VideoDetailFragment";
    /**
     * Name of the SharedPreferences file where a video's key such as "5_42" is stored once a
     * download is confirmed; a non-empty entry makes onResume show the button as downloading
     * instead of scanning for a finished file.
     */
    private static final String VIDEO_DOWNLOAD_QUEUE = "video_download_queue";

    /**
     * Read from the activity intent extra "video" in onCreate; every later step, from the layout
     * to the file names, depends on it.
     */
    public VideoFile mVideoFile;

    private View mView;
    private LinearLayout mFrame;
    private TextView mWarningMessage;
    private FrameLayout mCommentFrame;
    private View mLeftVerticalDivider;
    private View mRightVerticalDivider;
    DurationTextView mDuration;

    private Button mTextView240;
    private Button mTextView360;
    private Button mTextView480;
    private Button mTextView720;

    private Handler mHandler = new Handler();

    /**
     * Value last read from the download-queue preferences for the current video; an empty string
     * means nothing is queued.
     */
    private static String videoSet = "";

    /**
     * These views are static but reassigned from each newly inflated layout in onCreateView;
     * mShowHideDescription is only assigned on the big layout.
     */
    private static ImageButton mShowHideComments;
    private static Button mShowHideDescription;
    private static Button mVideoDownload;
    private static ScrollView descriptionPane;
    private static Button mVideoStop;
    /**
     * On big screens the comments pane and the description pane are shown one at a time; these two
     * flags track which of them is currently hidden.
     */
    private boolean commentsIsHide = true;
    private boolean descriptionIsHide = true;

    /**
     * Quality suffix parsed from a cached file name by getDownloadedVideo, for example "360"; it
     * is used to rebuild the file name to play, measure or delete.
     */
    private String mDownloadedResolution;
    /**
     * URL stored under key -1 by the flashvars parser, used when the page offers a single stream
     * with no quality choice.
     */
    private String mFlv;

    TextView durationView;

    private boolean mAudioIsPlaying = false;

    TextView mTitle;
    TextView mDescription;
    ImageView mVideoView;

    View mProgressContainer;

    Button addCommentBtn;

    /**
     * Cache directory path with a trailing slash, set in onResume; downloaded file names are
     * appended to it directly.
     */
    private String mDownloadingPath;

    /**
     * Created in onCreate, registered for "video_download" broadcasts in onResume and unregistered
     * in onStop.
     */
    private BroadcastReceiver mBroadcastReceiver;

    /**
     * VIEW intent started when the thumbnail is tapped; it is rebuilt depending on the video
     * source and, for streams, at each tap.
     */
    private Intent mOpenVideo;

    /**
     * Once true, mapVideoPlayer leaves the thumbnail handler from onActivityCreated in place, so a
     * tap starts the RuTube link in mOpenVideo.
     */
    private boolean isRuTube = false;

    /**
     * Parser output: keys 0 to 3 are stored on the 240, 360, 480 and 720 buttons, and key -1 holds
     * a single flv URL.
     */
    Map<Integer, String> result;
    /**
     * URL a tap on the thumbnail streams; set from the parser result and from the quality buttons'
     * handlers.
     */
    String videoURL;
    private String mYouTubeUrl;
    /**
     * Highest key among 1 to 3 present in the parser result, or 0 when only key 0 exists; used
     * only when the stored quality preference is "high".
     */
    int max_resolution = 0;

    @Override
    public void onRefresh(PullToRefreshBase pRefreshView) {

    }

    @Override
    public void onStop() {
        LogUtil.d(TAG, "onStop");
        // Pairs with the registration in onResume, so the receiver is only active while the screen
        // is resumed.
        getActivity().unregisterReceiver(mBroadcastReceiver);
        super.onStop();
    }

    @Override
    public void onResume() {

        super.onResume();

        LogUtil.d(TAG, "onResume");

        getActivity().registerReceiver(mBroadcastReceiver, new IntentFilter(
                "video_download"));

        // Both views exist only after onCreateView has run, so the queue check and layout reset
        // are skipped before that.
        if (mVideoDownload != null && mTextView240 != null) {
            SharedPreferences sp = getActivity().getSharedPreferences(
                    VIDEO_DOWNLOAD_QUEUE, Context.MODE_PRIVATE);
            // The key combines owner and video id, for example owner 5 and video 42 give "5_42".
            videoSet = sp.getString(getVideoKey(mVideoFile), "");
            // With nothing queued the cache folder is scanned, which may switch the button to its
            // delete state if a finished file exists.
            if (videoSet.equals("")) {
                mVideoDownload.setEnabled(true);
                getDownloadedVideo();
            } else {
                mVideoDownload.setText(getString(R.string.sDownloading));
                mVideoDownload.setEnabled(false);
            }
            // The quality selector and download button stay hidden until mapVideoPlayer finds a
            // flashvars player and shows them again.
            mTextView240.setVisibility(View.GONE);
            mVideoDownload.setVisibility(View.GONE);

            // Hides the loading frame and shows the video layout; VideoResolutionResolver does the
            // same when its page fetch completes.
            mView.findViewById(R.id.frame).setVisibility(View.GONE);
            mView.findViewById(R.id.videoLayout).setVisibility(View.VISIBLE);
            if (mShowHideComments != null) {
                mShowHideComments.setVisibility(View.VISIBLE);
            }
        }
        mCommentFrame = (FrameLayout) getSherlockActivity().findViewById(
                R.id.commentsView);
        // Only the big layout has the side panes and dividers, so the toggle handlers are set up
        // just there.
        if (getResources().getBoolean(R.bool.is_big)) {
            mLeftVerticalDivider = getSherlockActivity().findViewById(
                    R.id.leftVerticalDivider);
            mRightVerticalDivider = getSherlockActivity().findViewById(
                    R.id.rightVerticalDivider);
            final FrameLayout mDescriptionFrame = (FrameLayout) getSherlockActivity()
                    .findViewById(R.id.description_fragment);

            // Opening comments first closes an open description pane, then shows comments and the
            // dividers and hides both duration texts; a second tap reverses this.
            mShowHideComments.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (commentsIsHide) {
                        if (!descriptionIsHide) {
                            descriptionIsHide = true;
                            mDescriptionFrame.setVisibility(View.GONE);
                        }
                        commentsIsHide = false;
                        mCommentFrame.setVisibility(View.VISIBLE);
                        mDuration.setVisibility(View.GONE);
                        durationView.setVisibility(View.GONE);
                        mLeftVerticalDivider.setVisibility(View.VISIBLE);
                        mRightVerticalDivider.setVisibility(View.VISIBLE);
                    }
                    else {
                        commentsIsHide = true;
                        mCommentFrame.setVisibility(View.GONE);
                        mDuration.setVisibility(View.VISIBLE);
                        durationView.setVisibility(View.VISIBLE);
                        mLeftVerticalDivider.setVisibility(View.GONE);
                        mRightVerticalDivider.setVisibility(View.GONE);
                    }
                }
            });

            // Mirrors the comments toggle: opening the description closes comments first, and only
            // durationView is hidden here, not mDuration.
            mShowHideDescription.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (descriptionIsHide) {
                        if (!commentsIsHide) {
                            commentsIsHide = true;
                            mCommentFrame.setVisibility(View.GONE);
                        }
                        descriptionIsHide = false;
                        mDescriptionFrame.setVisibility(View.VISIBLE);
                        durationView.setVisibility(View.GONE);
                        mDescriptionFrame.invalidate();
                        mLeftVerticalDivider.setVisibility(View.VISIBLE);
                        mRightVerticalDivider.setVisibility(View.VISIBLE);
                    }
                    else {
                        descriptionIsHide = true;
                        mDescriptionFrame.setVisibility(View.GONE);

                        durationView.setVisibility(View.VISIBLE);
                        mLeftVerticalDivider.setVisibility(View.GONE);
                        mRightVerticalDivider.setVisibility(View.GONE);
                    }
                }
            });
        }


        String playerUrl = mVideoFile.getPlayer();
        // YouTube and Vimeo players skip the page fetch; their player URL itself is opened by
        // whatever app handles a VIEW intent.
        if (isYouTubeOrVimeo(playerUrl)) {

            if (mShowHideComments != null) {
                mShowHideComments.setVisibility(View.VISIBLE);
            }

            mOpenVideo = new Intent(Intent.ACTION_VIEW, Uri.parse(playerUrl));

            // onActivityCreated disabled the thumbnail, so it becomes tappable here only when a
            // connection exists.
            if (isOnline()) {
                mVideoView.setEnabled(true);
            }

        }
        else {
            // The "is_closed" fragment argument replaces the quality frame with a warning text.
            if (getArguments().getBoolean("is_closed")) {
                mWarningMessage.setText(getString(R.string.sVideoClosedWarn));
                mWarningMessage.setVisibility(View.VISIBLE);
            } else {
                mFrame.setVisibility(View.VISIBLE);
                mVideoDownload.setText(getString(R.string.sDownload));
            }

            // A locally saved copy can be played without a connection, so the thumbnail is enabled
            // even offline.
            if (isSavedVideo()) {
                mVideoView.setEnabled(true);
            }

            // The player page is fetched in the background; its onPostExecute hands the HTML to
            // mapVideoPlayer on the main thread.
            new VideoResolutionResolver().execute(playerUrl);
        }

        bindImage(mVideoView, mVideoFile.getImageMedium());

        mDuration.setDuration(mVideoFile.getDuration());
        // Cache directory path plus "/"; file names such as "video_5_42_360.mp4" are appended to
        // it when playing, measuring or deleting.
        mDownloadingPath = new StringBuilder(
                LocalDataProvider.createCacheDirectory(getActivity())
                        .getAbsolutePath()).append("/")
                .toString();

        // Checks the queue again here, outside the view guard above, so the download button
        // reflects a pending download on every resume.
        SharedPreferences sp = getActivity().getSharedPreferences(
                VIDEO_DOWNLOAD_QUEUE, Context.MODE_PRIVATE);
        videoSet = sp.getString(getVideoKey(mVideoFile), "");
        if (videoSet.equals("")) {
            getDownloadedVideo();
        } else {
            mVideoDownload.setText(getString(R.string.sDownloading));
            mVideoDownload.setEnabled(false);
        }

        // The flag is set when the audio service reports the Playing state; once set, each resume
        // sends the PLAY action to the service in this package.
        if (AudioService.getAudioPlayerService() != null
                && AudioService.getAudioPlayerService().getState() == AudioPlayerStateListener.State.Playing) {
            mAudioIsPlaying = true;
        }
        if(mAudioIsPlaying) {
            getActivity().startService(new Intent("com.solvelio.vk.player.intent.action.PLAY").setPackage(getActivity().getPackageName()));
        }

    }

    public boolean isYouTubeOrVimeo(String playerUrl) {
        // A plain substring test, so any player URL containing either word matches; a null URL
        // throws.
        return playerUrl.contains("youtube") || playerUrl.contains("vimeo");
    }

    @Override
    public void onUpdate() {

    }

    @Override
    public void onRefreshComplete() {

    }

    /**
     * Sends the PAUSE action only when the audio service exists and is playing; called before any
     * playback starts.
     */
    public void stopMusic() {
        if (AudioService.getAudioPlayerService() != null
                && AudioService.getAudioPlayerService().isPlaying()) {
            getActivity().startService(new Intent("com.solvelio.vk.player.intent.action.PAUSE").setPackage(getActivity().getPackageName()));
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        // Shown each time the fragment is created, before anything else runs.
        Toast.makeText(getActivity(), this.getString(R.string.sLicenseRights),
                Toast.LENGTH_SHORT).show();
        VideoDetailFragment.mVideoDetailFragment = this;
        // The "video" extra must be present; without it the next line throws a
        // NullPointerException.
        mVideoFile = (VideoFile) getActivity().getIntent().getSerializableExtra("video");
        // Builds the link from owner and video id when the model has none, for example owner 5 and
        // video 42 give "video5_42", which startSavedVideoIfOffline later rewrites into a file
        // name.
        if (mVideoFile.getLink() == null) {
            mVideoFile.setLink("video" + mVideoFile.getOwnerId() + "_" + mVideoFile.getVideoId());
        }
        mVideoFile.getTitle();
        super.onCreate(savedInstanceState);
        // On a broadcast whose "finish" extra is true, re-enables the download button and rescans
        // the cache, which switches it to the delete state once the file is present.
        mBroadcastReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent.getBooleanExtra("finish", false)) {
                    mVideoDownload.setEnabled(true);
                    if (mVideoDownload != null && mTextView240 != null) {
                        getDownloadedVideo();
                    }
                }
            }
        };
    }

    @Override
    public View onCreateView(final LayoutInflater inflater,
                             final ViewGroup container, final Bundle savedInstanceState) {

        // "<br>" tags become newlines and a heading is prefixed; an empty description gets the
        // no-description text instead, and a null description throws.
        String descrValue = mVideoFile.getDescription().replaceAll("<br>",
                "\n");

        if ("".equals(descrValue)) {
            descrValue = new StringBuilder(getString(R.string.sDescription))
                    .append(":\n\n")
                    .append(getString(R.string.sNoDescription)).toString();
        } else {
            descrValue = new StringBuilder(getString(R.string.sDescription)).append(":\n\n").append(descrValue).toString();
        }
        // The small layout shows the description inline; the big layout passes it through the
        // intent extra "descrValue" to a separate pane and shows its toggle button.
        if (!getResources().getBoolean(R.bool.is_big)) {
            mView = inflater.inflate(R.layout.video_view_content, null);
            mDescription = (TextView) mView.findViewById(R.id.txtDescription);
            mDescription.setText(descrValue);
        }
        else {
            mView = inflater.inflate(R.layout.video_view_content_big, null);
            durationView = (TextView) mView.findViewById(R.id.txtDuration);
            getActivity().getIntent().putExtra("descrValue", descrValue);
            mShowHideDescription = (Button) mView.findViewById(R.id.btnShowHideDescription);
            mShowHideDescription.setVisibility(View.VISIBLE);
        }

        mFrame = (LinearLayout) mView.findViewById(R.id.gFrame);
        mFrame.setOnClickListener(null);

        mWarningMessage = (TextView) mView.findViewById(R.id.txtWarningMessage);

        mTitle = (TextView) mView.findViewById(R.id.txtTitle);
        mDuration = (DurationTextView) mView.findViewById(R.id.songDuration);
        mVideoView = (ImageView) mView.findViewById(R.id.videoView);
        mVideoDownload = (Button) mView.findViewById(R.id.btnVideoDownload);
        mShowHideComments = (ImageButton) mView.findViewById(R.id.btnShowHideComments);
        mVideoStop = (Button) mView.findViewById(R.id.btnVideoStop);


        mTitle.setSelected(true);
        mTextView240 = (Button) mView.findViewById(R.id.txt240);
        mTextView360 = (Button) mView.findViewById(R.id.txt360);
        mTextView480 = (Button) mView.findViewById(R.id.txt480);
        mTextView720 = (Button) mView.findViewById(R.id.txt720);

        // The fragment's onClick handles the quality buttons until mapVideoPlayer or
        // DeleteVideoFile installs other handlers.
        mTextView240.setOnClickListener(this);
        mTextView360.setOnClickListener(this);
        mTextView480.setOnClickListener(this);
        mTextView720.setOnClickListener(this);


        return mView;
    }

    @Override
    public void onClick(final View v) {
        // The 240 button doubles as the collapsed selector that shows the current choice; picking
        // 360, 480 or 720 copies that label onto it and collapses the list. setVideoUri later
        // reads this label to choose the URL.
        switch (v.getId()) {
            case R.id.txt720: {
                mTextView240.setText(mTextView720.getText());
                mTextView360.setVisibility(View.GONE);
                mTextView480.setVisibility(View.GONE);
                mTextView720.setVisibility(View.GONE);
                break;
            }
            case R.id.txt480: {
                mTextView240.setText(mTextView480.getText());
                mTextView360.setVisibility(View.GONE);
                mTextView480.setVisibility(View.GONE);
                mTextView720.setVisibility(View.GONE);

                break;
            }
            case R.id.txt360: {
                mTextView240.setText(mTextView360.getText());
                mTextView360.setVisibility(View.GONE);
                mTextView480.setVisibility(View.GONE);
                mTextView720.setVisibility(View.GONE);
                break;
            }
            // When the list is collapsed, a tap expands it, resets every label to its default and
            // darkens the frame; when it is expanded, a tap collapses it and keeps the current
            // label.
            case R.id.txt240: {
                if (mTextView360.getVisibility() == View.GONE) {
                    mTextView720.setText(getString(R.string.s720));
                    mTextView480.setText(getString(R.string.s480));
                    mTextView360.setText(getString(R.string.s360));
                    mTextView240.setText(getString(R.string.s240));
                    mTextView360.setVisibility(View.VISIBLE);
                    mTextView480.setVisibility(View.VISIBLE);
                    mTextView720.setVisibility(View.VISIBLE);
                    mFrame.setBackgroundResource(R.color.black_transparent);
                }
                else {
                    mTextView240.setText(mTextView240.getText());
                    mTextView360.setVisibility(View.GONE);
                    mTextView480.setVisibility(View.GONE);
                    mTextView720.setVisibility(View.GONE);
                    mFrame.setBackgroundResource(android.R.color.transparent);
                }
                break;
            }
        }
    }


    /**
     * Blocking network call, run off the main thread by GetYouTubeTask. It searches the feed for
     * pKey and keeps the URL of the second media$content item of the first entry; an entry with
     * fewer than two items raises a JSONException. On any caught error the previous mYouTubeUrl is
     * returned, which is null if it was never set.
     */
    public String executeHttpGet(String pKey) {
        BufferedReader in = null;
        try {
            HttpClient client = new DefaultHttpClient();
            HttpGet request = new HttpGet();
            // pKey is concatenated as is, so characters not allowed in a URI, such as spaces,
            // raise the URISyntaxException caught below.
            request.setURI(new URI("http://gdata.youtube.com//feeds/mobile/videos?max-results=1&alt=json&q="+pKey+"&format=6"));
            HttpResponse response = client.execute(request);
            in = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
            // Joins the response lines with the platform line separator before parsing it as one
            // JSON object.
            StringBuffer sb = new StringBuffer("");
            String l = "";
            String nl = System.getProperty("line.separator");
            while ((l = in.readLine()) != null) {
                sb.append(l + nl);
            }
            in.close();
            String page = sb.toString();
            JSONObject root=new JSONObject(page);
            JSONObject feed=root.getJSONObject("feed");
            JSONArray entries=feed.getJSONArray("entry");
            JSONObject firstEntry=entries.getJSONObject(0);
            JSONObject mediaGroup=firstEntry.getJSONObject("media$group");
            JSONArray mediaContents=mediaGroup.getJSONArray("media$content");
            JSONObject secondContent=mediaContents.getJSONObject(1);
            mYouTubeUrl = secondContent.getString("url");
        } catch (IOException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }catch (URISyntaxException e) {
            e.printStackTrace();
        }

        return mYouTubeUrl;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mTitle.setText(mVideoFile.getTitle());

        // The thumbnail stays disabled until onResume or mapVideoPlayer finds a playable source.
        mVideoView.setEnabled(false);

        // The dialog task runs when online, or offline if the label reads delete, since removing a
        // local file needs no network; offline with the download label only shows an error toast.
        mVideoDownload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //Video download\delete block
                if (isOnline() || (!isOnline() && mVideoDownload.getText().equals(getString(R.string.sDelete)))) {
                    new GetVideoFileInfo().execute(mVideoFile);

                }
                else if (!isOnline() && (mVideoDownload.getText().equals(getString(R.string.sDownload)))) {
                    Toast.makeText(getActivity(), R.string.sIOError, Toast.LENGTH_LONG).show();
                }
            }
        });

        // Runs the same dialog task when online or while the label reads downloading; since that
        // label is not the download label, GetVideoFileInfo takes its delete branch.
        mVideoStop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                    if (isOnline() || (!isOnline() && mVideoDownload.getText().equals(getString(R.string.sDownloading)))) {
                        new GetVideoFileInfo().execute(mVideoFile);
                }
            }
        });

        // Pauses audio, then plays the local copy if one is saved, or otherwise starts mOpenVideo
        // when online. mapVideoPlayer replaces this handler unless the source is RuTube.
        mVideoView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {

                stopMusic();

                if (isSavedVideo()) {
                    startSavedVideoIfOffline();
                }

                else if (isOnline()) {
                    startActivity(mOpenVideo);
                }
            }
        });
    }

    public boolean isSavedVideo() {
        boolean isSaved = false;

        // Linear scan using VideoFile.equals over the saved list; it does not stop at the first
        // match.
        for (int i = 0; i<LocalDataProvider.getInstance().getVideos().size(); i++) {
            if (LocalDataProvider.getInstance().getVideos().get(i).equals(mVideoFile)) {
                isSaved = true;
            }
        }
        return isSaved;
    }

    public void startSavedVideoIfOffline() {
        mOpenVideo = new Intent(Intent.ACTION_VIEW);
        // A link such as "video5_42" becomes "video_5_42". The resolution and ".mp4" are appended
        // to get the same name as the downloaded file, in the folder DownloaderHelper saves to.
        String namePrefix = mVideoFile.getLink().replace("video", "video_");

            // For example, mDownloadingPath plus link "video5_42" and resolution "360" gives
            // ".../video_5_42_360.mp4", the name getDownloadedVideo parsed.
            File file = new File(mDownloadingPath + namePrefix + "_" + mDownloadedResolution + ".mp4");
            mOpenVideo.setDataAndType(Uri.fromFile(file), "video/*");
            startActivity(mOpenVideo);
            // As for a stream, the local copy starts from the beginning.
            VideoActivity.setPausePosition(0);
    }


    /**
     * list() is used only for the filter's side effects: the filter always returns false, so the
     * returned array is empty, and every matching name switches the UI to the delete state.
     */
    private void getDownloadedVideo() {
        File parentDir = new File(LocalDataProvider.createCacheDirectory(
                getActivity()).getAbsolutePath()
                + "/");
        parentDir.list(new FilenameFilter() {

            @Override
            public boolean accept(File dir, final String filename) {
                // The prefix combines owner and video id, for example "video_5_42".
                if (filename.startsWith(String.format("video_%s_%s",
                        mVideoFile.getOwnerId(), mVideoFile.getVideoId()))) {
                    LogUtil.d(TAG, "Video downloaded");
                    mVideoDownload.setText(R.string.sDelete);
                    // Takes the text after the last occurrence of the video id and its underscore,
                    // minus ".mp4": for "video_5_42_360.mp4", lastIndexOf("42") is 8, so the
                    // substring runs from 11 to 14 and gives "360".
                    mDownloadedResolution = filename.substring(filename.lastIndexOf(String.valueOf(mVideoFile.getVideoId())) + String.valueOf(mVideoFile.getVideoId()).length() + 1, filename.length()-4);
                    // The selector shows the stored quality and is disabled, so the choice cannot
                    // change while a local copy exists.
                    mTextView240.setText(mDownloadedResolution);
                    mTextView240.setOnClickListener(null);
                    mTextView240.setEnabled(false);
                }
                return false;
            }
        });
    }

    private boolean isOnline() {
        ConnectivityManager connectivityManager = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
        return NetworkUtil.connectionPresent(connectivityManager);
    }

    /**
     * Reads the 240 button's label, which mirrors the chosen quality, and copies the matching
     * button's URL tag and the resolution number into the intent. For example, the 360 label gives
     * the extra "360" and the 360 button's tag; if no label matches, the intent gets neither.
     */
    private void setVideoUri(Intent pIntent) {
        if (mTextView240.getText().equals(getString(R.string.s240))) {
            pIntent.putExtra("resolution", "240");
            pIntent.setData(Uri.parse(String.valueOf(mTextView240.getTag())));
        }
        if (mTextView240.getText().equals(getString(R.string.s360))) {
            pIntent.putExtra("resolution", "360");
            pIntent.setData(Uri.parse(String.valueOf(mTextView360.getTag())));
        }
        if (mTextView240.getText().equals(getString(R.string.s480))) {
            pIntent.putExtra("resolution", "480");
            pIntent.setData(Uri.parse(String.valueOf(mTextView480.getTag())));
        }
        if (mTextView240.getText().equals(getString(R.string.s720))) {
            pIntent.putExtra("resolution", "720");
            pIntent.setData(Uri.parse(String.valueOf(mTextView720.getTag())));
        }
    }

    private void updateSharedPreferences() {
        SharedPreferences.Editor sp = getActivity().getSharedPreferences(
                VIDEO_DOWNLOAD_QUEUE, Context.MODE_PRIVATE).edit();
        // The key is stored as both name and value so that the later lookup returns a non-empty
        // string; commit writes it synchronously.
        sp.putString(getVideoKey(mVideoFile), getVideoKey(mVideoFile)).commit();
    }

    private String getVideoKey(VideoFile pVideoFile) {
        // Formats owner and video id as "owner_video", for example "5_42"; the same key is used
        // for writing and reading the queue.
        return String.format("%s_%s", pVideoFile.getOwnerId(),
                pVideoFile.getVideoId());
    }

    /**
     * Classifies the fetched page by substring in a fixed order: rutube, then coub.com, then a
     * flashvars param. A page containing "rutube" takes the first branch even if it also has
     * flashvars, and a null page or no match shows the bad-URL toast.
     */
    private void mapVideoPlayer(final String pPlayerHTML) {
        boolean videoError = true;

        if (pPlayerHTML != null) {
            if (pPlayerHTML.contains("rutube")) {
                videoError = false;
                mVideoView.setEnabled(true);
                // The page's RuTube embed link becomes the VIEW intent the thumbnail starts.
                mOpenVideo = new Intent(Intent.ACTION_VIEW, Uri.parse(getRuTubeLink(pPlayerHTML)));
                isRuTube = true;
            }
            else if (pPlayerHTML.contains("coub.com")) {
                videoError = false;
                mVideoView.setEnabled(true);
            }
            else if (pPlayerHTML.contains("<param name=\"flashvars\"")) {
                videoError = false;
                mVideoView.setEnabled(true);
                // Only flashvars players get the quality selector and the download button.
                mTextView240.setVisibility(View.VISIBLE);
                mVideoDownload.setVisibility(View.VISIBLE);
                if (mShowHideComments != null) {
                    mShowHideComments.setVisibility(View.VISIBLE);
                }
                result = VideoFlashVarParser.createVideoUrls(pPlayerHTML);
                // Posted to the Handler created with the fragment, so the buttons are updated in a
                // later main-thread turn; the click handlers below read result only when tapped.
                mHandler.post(new Runnable() {

                    @Override
                    public void run() {
                        if (!result.isEmpty()) {
                            // Key -1 means a single flv stream with no quality choice, so the
                            // selector and download are hidden and the warning is shown.
                            if (result.containsKey(-1)) {
                                mFlv = result.get(-1);
                                mOpenVideo = new Intent(Intent.ACTION_VIEW,Uri.parse(mFlv));
                                mFrame.setVisibility(View.GONE);
                                mWarningMessage.setVisibility(View.VISIBLE);
                                mVideoDownload.setVisibility(View.GONE);
                                mVideoDownload.setText("");
                                mTextView240.setText("");
                            } else {
                                // Each key present tags its button with the URL and enables it;
                                // max_resolution ends at the highest present key from 1 to 3, so
                                // keys 0, 1 and 2 give 2.
                                if (result.containsKey(0)) {
                                    mTextView240.setTag(result.get(0));
                                    mTextView240.setEnabled(true);
                                }
                                if (result.containsKey(1)) {
                                    mTextView360.setTag(result.get(1));
                                    mTextView360.setEnabled(true);
                                    max_resolution = 1;
                                }
                                if (result.containsKey(2)) {
                                    mTextView480.setTag(result.get(2));
                                    mTextView480.setEnabled(true);
                                    max_resolution = 2;
                                }
                                if (result.containsKey(3)) {
                                    mTextView720.setTag(result.get(3));
                                    mTextView720.setEnabled(true);
                                    max_resolution = 3;
                                }

                                // Defaults to the lowest quality unless a URL was already chosen.
                                if (videoURL == null) {
                                    videoURL = result.get(0);
                                }

                                // With the "def_video_resolution" preference "video_resolution"
                                // set to "high" (default "low"), the selector jumps to the best
                                // quality found: for max_resolution 2 the 240 button shows the 480
                                // label and videoURL becomes result.get(2).
                                if (getActivity() != null && getActivity().getSharedPreferences("def_video_resolution", Context.MODE_PRIVATE)
                                        .getString("video_resolution", "low").equals("high")) {
                                    switch (max_resolution) {
                                        case 0:
                                            mTextView240.setText(mTextView240.getText());
                                            mTextView360.setVisibility(View.GONE);
                                            mTextView480.setVisibility(View.GONE);
                                            mTextView720.setVisibility(View.GONE);
                                            videoURL = result.get(0);
                                            break;
                                        case 1:
                                            mTextView240.setText(mTextView360.getText());
                                            mTextView360.setVisibility(View.GONE);
                                            mTextView480.setVisibility(View.GONE);
                                            mTextView720.setVisibility(View.GONE);
                                            videoURL = result.get(1);
                                            break;
                                        case 2:
                                            mTextView240.setText(mTextView480.getText());
                                            mTextView360.setVisibility(View.GONE);
                                            mTextView480.setVisibility(View.GONE);
                                            mTextView720.setVisibility(View.GONE);
                                            videoURL = result.get(2);
                                            break;
                                        case 3:
                                            mTextView240.setText(mTextView720.getText());
                                            mTextView360.setVisibility(View.GONE);
                                            mTextView480.setVisibility(View.GONE);
                                            mTextView720.setVisibility(View.GONE);
                                            videoURL = result.get(3);
                                            break;
                                    }
                                }

                            }
                        }
                    }
                });

                // These handlers replace the fragment's onClick and also set videoURL; the 240
                // handler resets videoURL to key 0 whether it expands or collapses the list.
                mTextView240.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (mTextView360.getVisibility() == View.GONE) {
                            mTextView720.setText(getString(R.string.s720));
                            mTextView480.setText(getString(R.string.s480));
                            mTextView360.setText(getString(R.string.s360));
                            mTextView240.setText(getString(R.string.s240));
                            mTextView360.setVisibility(View.VISIBLE);
                            mTextView480.setVisibility(View.VISIBLE);
                            mTextView720.setVisibility(View.VISIBLE);
                            mFrame.setBackgroundResource(R.color.black_transparent);
                        }
                        else {
                            mTextView240.setText(mTextView240.getText());
                            mTextView360.setVisibility(View.GONE);
                            mTextView480.setVisibility(View.GONE);
                            mTextView720.setVisibility(View.GONE);
                            mFrame.setBackgroundResource(android.R.color.transparent);
                        }
                        videoURL = result.get(0);
                    }
                });

                mTextView360.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mTextView240.setText(mTextView360.getText());
                        mTextView360.setVisibility(View.GONE);
                        mTextView480.setVisibility(View.GONE);
                        mTextView720.setVisibility(View.GONE);
                        videoURL = result.get(1);
                    }
                });

                mTextView480.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mTextView240.setText(mTextView480.getText());
                        mTextView360.setVisibility(View.GONE);
                        mTextView480.setVisibility(View.GONE);
                        mTextView720.setVisibility(View.GONE);
                        videoURL = result.get(2);
                    }
                });

                mTextView720.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mTextView240.setText(mTextView720.getText());
                        mTextView360.setVisibility(View.GONE);
                        mTextView480.setVisibility(View.GONE);
                        mTextView720.setVisibility(View.GONE);
                        videoURL = result.get(3);
                    }
                });
            }
        }
        if (videoError) {
            Toast.makeText(getActivity()
                    .getApplicationContext(), R.string.sBadUrl, Toast.LENGTH_SHORT)
                    .show();
        }
        // For every source but RuTube, the thumbnail handler is replaced with one that streams
        // videoURL.
        if (!isRuTube) {
            mVideoView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View view) {

                    stopMusic();

                    if (isSavedVideo()) {
                        startSavedVideoIfOffline();
                    }

                    else if (isOnline()) {
                        mOpenVideo = new Intent(Intent.ACTION_VIEW);
                        if(videoURL != null) {
                            if (videoURL.contains(".mp4")) {
                                mOpenVideo.setDataAndType(Uri.parse(videoURL), "video/mp4");
                                // The typed "video/mp4" intent is kept only if some activity
                                // declares a filter for it; otherwise the fallback below drops the
                                // type.
                                PackageManager pm = getActivity().getPackageManager();
                                List<ResolveInfo> lst = pm.queryIntentActivities(mOpenVideo, PackageManager.GET_INTENT_FILTERS);
                                // no player for video/mp4: fall back to a plain VIEW intent
                                if(lst.size() <= 0) {
                                    mOpenVideo = new Intent(Intent.ACTION_VIEW, Uri.parse(videoURL));
                                }
                            }
                            else {
                                mOpenVideo.setData(Uri.parse(videoURL));
                            }
                            startActivity(mOpenVideo);
                            // Playback of a newly chosen stream starts from the beginning.
                            VideoActivity.setPausePosition(0);
                        }
                        else {
                            // No URL has been chosen, for example when the page had no usable
                            // stream key.
                            Toast.makeText(getActivity()
                                    .getApplicationContext(),
                                    R.string.sBadUrl, Toast.LENGTH_SHORT)
                                    .show();
                        }
                    }
                }
            });
        }
    }

    private String getRuTubeLink(String pPlayerHTML) {
        Pattern MY_PATTERN = Pattern.compile("rutube.ru/video/embed/[0-9]*");
        Matcher m = MY_PATTERN.matcher(pPlayerHTML);
        String embedPath = null;
        while (m.find()) {
            if (m.group().contains("rutube")) {
                embedPath = m.group();
            }
        }
        return "http://" + embedPath;
    }

    /**
     * Returns the static instance set in onCreate, or null before any fragment was created.
     */
    public static VideoDetailFragment getInstance() {
        return mVideoDetailFragment;
    }

    /**
     * Each call adds a new button; addCommentBtn then refers to the newest one.
     */
    public void addCommentButton() {
        mCommentFrame.addView(getCommentButton());
    }

    public void deleteCommentButton() {
        // Removes only the button last created by getCommentButton.
        mCommentFrame.removeView(addCommentBtn);
    }

    /**
     * Builds a full-width button whose text sits at the bottom; a tap opens a new AddCommentDialog
     * each time.
     */
    public Button getCommentButton() {
        addCommentBtn = new Button(getActivity().getApplicationContext());
        addCommentBtn.setId(R.id.addVideoComment);
        addCommentBtn.setText(getResources().getString(R.string.sAddCommentHeader));
        addCommentBtn.setBackgroundResource(R.drawable.bg_show_lyrics);
        addCommentBtn.setGravity(Gravity.BOTTOM);
        addCommentBtn.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        addCommentBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AddCommentDialog dialog = new AddCommentDialog();
                dialog.showAddCommentDialog();
            }
        });
        return addCommentBtn;
    }
    /**
     * Dialog whose positive button is rewired in onShow, so an empty comment shows a toast and
     * leaves the dialog open instead of closing it.
     */
    private class AddCommentDialog implements View.OnClickListener, DialogInterface.OnShowListener {

        EditText comment;
        AlertDialog dialog;

        public void showAddCommentDialog() {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(R.string.sAddCommentHeader);
            View view = LayoutInflater.from(getActivity()).inflate(R.layout.add_comment_dialog, null);
            comment = (EditText) view.findViewById(R.id.commentVideo);

            builder.setView(view);
            // A null listener here is replaced in onShow; the negative button keeps the default
            // behaviour of closing the dialog.
            builder.setPositiveButton(R.string.sAddCommentBtn, null);
            builder.setNegativeButton(R.string.cancelAddRadio, null);

            this.dialog = builder.create();
            this.dialog.setOnShowListener(this);
            this.dialog.setCanceledOnTouchOutside(false);
            this.dialog.show();
        }

        @Override
        public void onClick(View v) {
            // length() counts the EditText's characters, so only a completely empty field is
            // rejected; whitespace passes.
            if (this.comment.length() == 0) {
                Toast.makeText(getActivity(), R.string.sEmptyComment, Toast.LENGTH_SHORT).show();
            }
            else {
                String comment = this.comment.getText().toString();
                // Sends the comment text, video id and owner id to a service in this package, then
                // closes the dialog.
                Intent postComment = new Intent("com.solvelio.vk.player.intent.action.POST_VIDEO_COMMENT").setPackage(getActivity().getPackageName());
                postComment.putExtra("vid", mVideoFile.getVideoId()).putExtra("owner_id", mVideoFile.getOwnerId());
                getActivity().startService(postComment.putExtra("comment", comment));
                dialog.dismiss();
            }
        }

        @Override
        public void onShow(DialogInterface dialog) {
            // replace the default handler so the dialog stays open on an empty comment
            Button positiveButton = this.dialog.getButton(AlertDialog.BUTTON_POSITIVE);
            positiveButton.setOnClickListener(this);
        }
    }

    /**
     * doInBackground builds the downloader intent and a confirm dialog builder; onPostExecute
     * shows the dialog on the main thread. The button label picks the branch: the download label
     * gives the download dialog, and any other label gives the delete dialog.
     */
    private class GetVideoFileInfo extends AsyncTask<VideoFile, Void, AlertDialog.Builder> {

        private AlertDialog.Builder dialogBuilder;

        @Override
        protected AlertDialog.Builder doInBackground(final VideoFile... params) {
            double fileLength = 0;
            final Intent i = new Intent(getActivity(), DownloaderHelper.class);
            // VideoFile must implement Parcelable, or this cast throws ClassCastException.
            i.putExtra("video", (Parcelable) params[0]);
            setVideoUri(i);
            if (mVideoDownload.getText().equals(getString(R.string.sDownload))) {
                try {
                    // Opens the chosen URL to read its content length; for example 5,242,880 bytes
                    // give 5.0 MB and the extra "file_length" 5. An unknown length of -1 gives
                    // about -0.000001, stored as 0, and on an exception the extra is not set and
                    // the size shows 0.0.
                    URL url = new URL(i.getData().toString());
                    URLConnection conn = url.openConnection();
                    conn.connect();
                    fileLength = conn.getContentLength()
                            / 1024.0
                            / 1024.0;
                    i.putExtra("file_length", (int) fileLength);
                } catch (MalformedURLException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }

                dialogBuilder = new AlertDialog.Builder(getActivity());
                if (dialogBuilder != null) {
                    dialogBuilder
                            .setTitle(getString(R.string.sVideoSave))
                            .setMessage(
                                    new StringBuilder()
                                            .append(getString(R.string.sAskVideoDownload))
                                            .append(getString(R.string.sSize))
                                            .append(
                                                    Math.round(100 * fileLength)
                                                            / 100.0)
                                            .append(" MB\n")
                                            .append(getString(R.string.sQuality))
                                            .append(i
                                                    .getStringExtra("resolution"))
                                            .append("p").toString())
                            .setIcon(android.R.drawable.ic_dialog_info)
                            .setPositiveButton(R.string.sYes,new DialogInterface.OnClickListener() {
                                                // Yes records the queue key, starts the
                                                // DownloaderHelper service with the intent, marks
                                                // the button as downloading, and refreshes the
                                                // saved-videos and pager adapters if those screens
                                                // exist.
                                                public void onClick( DialogInterface dialog, int id) {
                                                    LogUtil.d(TAG,"Video start downloading");
                                                    updateSharedPreferences();
                                                    getActivity().startService(i);
                                                    mVideoDownload.setText(getString(R.string.sDownloading));
                                                    mVideoDownload.setEnabled(false);
                                                    if (VideoSavedGridFragment.getVideoSavedGridFragment() != null) {
                                                        VideoSavedGridFragment.getVideoSavedGridFragment().notifySavedVideosAdapter();
                                                    }
                                                    if (VideoPagerView.getVideoPagerView() != null) {
                                                        VideoPagerView.getVideoPagerView().notifyVideoAdapter();
                                                    }
                                                }
                                            })
                            .setNegativeButton(R.string.sCancel,
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(
                                                DialogInterface dialog, int id) {
                                            dialog.cancel();
                                        }
                                    });
                }
            } else {
                // Rebuilds the cached file name, for example "video_5_42_360.mp4".
                final String key = String.format("video_%s_%s_%s.mp4", params[0].getOwnerId(), params[0].getVideoId(), mDownloadedResolution);
                File file = new File(mDownloadingPath + key);
                // File.length returns 0 for a missing file, so the dialog then shows 0.0 MB.
                fileLength = file.length() / 1024.0 / 1024.0;
                dialogBuilder = new AlertDialog.Builder(getActivity());
                dialogBuilder
                        .setTitle(getString(R.string.sVideoDelete))
                        .setMessage(
                                new StringBuilder()
                                        .append(getString(R.string.sAskVideoDelete))
                                        .append(getString(R.string.sSize))
                                        .append(Math.round(100 * fileLength) / 100.0)
                                        .append(" MB\n")
                                        .append(getString(R.string.sQuality))
                                        .append(mDownloadedResolution)
                                        .append("p").toString())
                        .setIcon(android.R.drawable.ic_dialog_info)
                        .setPositiveButton(R.string.sYes,
                                new DialogInterface.OnClickListener() {
                                    // Yes deletes the file in the background, shows the deleting
                                    // label, re-enables the selector and removes the video from
                                    // the saved list. It refreshes other screens and closes the
                                    // activity when it was opened with the "saved_video" argument.
                                    public void onClick(
                                            DialogInterface dialog, int id) {
                                        new DeleteVideoFile().execute(mDownloadingPath, key);
                                        mVideoDownload.setText(getString(R.string.sDeleting));
                                        mVideoDownload.setEnabled(false);
                                        mTextView240.setEnabled(true);
                                        LocalDataProvider.getInstance().removeDefinedVideo(params[0]);
                                        if (VideoSavedGridFragment.getVideoSavedGridFragment() != null) {
                                            VideoSavedGridFragment.getVideoSavedGridFragment().notifySavedVideosAdapter();
                                        }
                                        if (VideoPagerView.getVideoPagerView() != null) {
                                            VideoPagerView.getVideoPagerView().notifyVideoAdapter();
                                        }
                                        if (getArguments().getBoolean("saved_video")) {
                                            VideoDetailFragment.this.getActivity().finish();
                                        }
                                    }
                                })
                        .setNegativeButton(R.string.sCancel,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(
                                            DialogInterface dialog, int id) {
                                        dialog.cancel();
                                    }
                                });

            }

            return dialogBuilder;
        }

        @Override
        protected void onPostExecute(AlertDialog.Builder builder) {
            super.onPostExecute(builder);
            // The builder was made in the background but is shown here, on the main thread.
            builder.show();
        }
    }

    /**
     * Takes the directory and file name as its two parameters; on success it restores the download
     * state and makes the fragment the 240 button's click handler again, since getDownloadedVideo
     * removed it.
     */
    private class DeleteVideoFile extends AsyncTask<String, Void, Boolean> {

        @Override
        protected Boolean doInBackground(String... params) {
            return new File(params[0], params[1]).delete();
      }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            super.onPostExecute(aBoolean);
            if (aBoolean) {
                if (getActivity() != null) {
                    Toast.makeText(getActivity(), R.string.sVideoDeleted, Toast.LENGTH_SHORT).show();
                }
                mVideoDownload.setText(getString(R.string.sDownload));
                mTextView240.setText(getString(R.string.s240));
                mTextView240.setOnClickListener(VideoDetailFragment.this);
                mVideoDownload.setEnabled(true);
            } else {
                Toast.makeText(getActivity(), "Error", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * An IOException yields null, shown as a connection-error toast; any other exception yields
     * the "Bad url" marker, shown as a parse-error toast; otherwise the page HTML goes to
     * mapVideoPlayer.
     */
    private class VideoResolutionResolver extends AsyncTask<String, Integer, String> {

        @Override
        protected String doInBackground(String... strings) {
            String result = null;
            if(strings != null && strings.length > 0) {
                try {
                    result = getVideoPlayerHTML(strings[0]);
                } catch (IOException e) { }
                catch (Exception e) {
                    result = "Bad url";
                }
            }

            return result;
        }

        @Override
        protected void onPostExecute(String s) {
            mView.findViewById(R.id.frame).setVisibility(View.GONE);
            mView.findViewById(R.id.videoLayout).setVisibility(View.VISIBLE);
            // Exceptions from mapVideoPlayer or from a detached fragment are caught and only
            // logged.
            try {
                if (s == null && getActivity() != null) {
                    Toast.makeText(getActivity().getApplicationContext(), R.string.sIOError, Toast.LENGTH_SHORT).show();
                } else if ("Bad url".equals(s)) {
                    Toast.makeText(getActivity().getApplicationContext(), R.string.sParseError, Toast.LENGTH_SHORT).show();
                } else {
                    mapVideoPlayer(s);
                }
            }
            catch(Exception ex) {
                ex.printStackTrace();
            }
        }

        /**
         * Plain HTTP/1.1 GET whose entity body is returned as one string.
         */
        private String getVideoPlayerHTML(String player) throws IOException {
            HttpParams params = new BasicHttpParams();
            params.setParameter(CoreProtocolPNames.PROTOCOL_VERSION, HttpVersion.HTTP_1_1);
            DefaultHttpClient httpClient = new DefaultHttpClient(params);
            HttpGet httpGet = new HttpGet(player);
            HttpResponse response = httpClient.execute(httpGet);
            HttpEntity entity = response.getEntity();
            return EntityUtils.toString(entity);
        }
    }

    /**
     * Runs executeHttpGet off the main thread; the result is returned and also stored in
     * mYouTubeUrl.
     */
    class GetYouTubeTask extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... params) {
            return executeHttpGet(params[0]);
        }
    }
}
