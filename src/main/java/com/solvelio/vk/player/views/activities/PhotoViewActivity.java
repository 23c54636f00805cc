/*
 * Shows artist photos as full images from a list of URLs passed as the artist_photos string array
 * extra. A thumbnail strip at the bottom uses the image loader with memory and disk caching.
 * Selecting a thumbnail records its position and starts a background download of that URL over
 * HTTP, and the decoded bitmap is then shown in the image switcher. Horizontal swipes move the
 * strip's selection, which starts the next download. A tap that is not a swipe shows or hides the
 * strip. The static isFlingable and mCurrentPosition fields are shared by the download task, the
 * gesture listener and the selection callback.
 */
package com.solvelio.vk.player.views.activities;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.Gallery;
import android.widget.ImageSwitcher;
import android.widget.ImageView;
import android.widget.ViewSwitcher;

import com.solvelio.vk.player.R;
import com.flurry.android.FlurryAgent;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class PhotoViewActivity extends Activity implements AdapterView.OnItemSelectedListener,
        ViewSwitcher.ViewFactory {
    private ImageSwitcher mSwitcher;
    private Gallery mGallery;
    /**
     * Reset to false on each touch down. It becomes true only when onFling detects a swipe, and it
     * decides whether the touch-up counts as a tap.
     */
    private boolean isFlingDone = true;
    /**
     * Stays false until the first download starts. Until then, swipes are ignored and treated as
     * taps.
     */
    private static boolean isFlingable;
    private ImageAdapter mAdapter;
    /**
     * Index of the selected photo. onFling uses it to stop at the first and last photos.
     */
    private static int mCurrentPosition;

    /**
     * Options for the gallery thumbnails
     */
    private static DisplayImageOptions options = new DisplayImageOptions.Builder()
            .showStubImage(R.drawable.photo_placeholder)
            .showImageForEmptyUri(R.drawable.no_image)
            .cacheInMemory()
            .cacheOnDisc()
            .build();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        /** Init data*/
        mAdapter = new ImageAdapter(this, getIntent().getStringArrayExtra("artist_photos"));
        /** Disable title for image view */
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // requestWindowFeature is called before setContentView because window features must be
        // requested before content is added.
        setContentView(R.layout.gallery_view);

        /** Init instances */
        mSwitcher         = (ImageSwitcher) findViewById(R.id.switcher);
        // The image switcher asks makeView for the views it alternates between.
        mSwitcher.setFactory(this);
        mGallery          = (Gallery) findViewById(R.id.gallery);

        mGallery.setAdapter(mAdapter);
        // Selection changes, including those made through key events, reach onItemSelected and
        // load the full image.
        mGallery.setOnItemSelectedListener(this);

    }

    /*
     * (non-Javadoc)
     * @see android.widget.ViewSwitcher.ViewFactory#makeView()
     */
    @Override
    public View makeView() {

        /** Initialize ImageView object */
        ImageView i = new ImageView(this);
        // Each full-size view is black and fills the switcher. FIT_CENTER keeps the photo's aspect
        // ratio.
        i.setBackgroundColor(0xFF000000);
        i.setScaleType(ImageView.ScaleType.FIT_CENTER);
        i.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.FILL_PARENT));
        return i;
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {

        mCurrentPosition  = position;

        // Reads the URL at this position from the same intent array the adapter was built with,
        // and downloads it off the main thread.
        new GetBitmapFromURL().execute(getIntent().getStringArrayExtra("artist_photos")[position]);
    }

    @Override
    public void onNothingSelected(AdapterView<?> arg0) {
    }

    // The analytics session starts in onStart and ends in onStop, so a return to the screen
    // starts it again.
    @Override
    protected void onStart() {
        super.onStart();
        FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
    }

    @Override
    protected void onStop() {
        FlurryAgent.onEndSession(this);
        super.onStop();
    }

    /** Defining Listener object */
    private final GestureDetector gdt = new GestureDetector(new GestureListener());

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // A new gesture starts as "no swipe yet", so a touch-up without a fling counts as a tap.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            isFlingDone = false;
        }
        // The detector runs before the touch-up check, so onFling can set isFlingDone for this
        // gesture first.
        gdt.onTouchEvent(event);
        // On touch-up with no swipe detected, the strip toggles between visible and invisible.
        if (event.getAction() == MotionEvent.ACTION_UP) {
            if (!isFlingDone) {
                // a tap toggles the gallery strip
                if (mGallery.getVisibility() == View.INVISIBLE) {
                    mGallery.setVisibility(View.VISIBLE);
                } else {
                    mGallery.setVisibility(View.INVISIBLE);
                }
            }
        }
        // Always returns false, so the touch is not reported as consumed.
        return false;
    }

    /** The gesture listener */
    class GestureListener extends GestureDetector.SimpleOnGestureListener {
        /**
         * A swipe needs more than 120 pixels of horizontal travel and a horizontal speed above
         * 200.
         */
        private static final int SWIPE_MIN_DISTANCE = 120;
        private static final int SWIPE_THRESHOLD_VELOCITY = 200;

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            // Before any download has started, every fling falls through and is treated as a tap.
            if (isFlingable != false) {
                if (e1 == null || e2 == null) {
                    isFlingDone = false;
                    return false;
                }
                // Finger moving left, for example from x = 400 to x = 200 at speed 500, goes to
                // the next photo unless the current one is last.
                if (e1.getX() - e2.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
                    if (mCurrentPosition + 1 < mAdapter.getCount()) {
                        // A simulated right D-pad key moves the gallery selection by one.
                        mGallery.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, null);
                    }

                    isFlingDone = true;
                    return false;
                } else if (e2.getX() - e1.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
                    // Finger moving right goes to the previous photo unless the first is already
                    // selected.
                    if (mCurrentPosition - 1 >= 0) {
                        mGallery.onKeyDown(KeyEvent.KEYCODE_DPAD_LEFT, null);
                    }

                    isFlingDone = true;
                    return false;
                }
            }
            // Any motion that is too short, too slow or mostly vertical counts as no swipe.
            isFlingDone = false;
            return false;
        }
    }

    /**
     * Supplies one thumbnail per URL. Items and ids are just their positions.
     */
    public class ImageAdapter extends BaseAdapter {
        private final String[] mArtistPhotoUrls;
        private Context mContext;

        public ImageAdapter(Context context, String[] artistPhotos) {
            mContext = context;
            mArtistPhotoUrls = artistPhotos;
        }

        @Override
        public int getCount() {
            // The count is the length of the URL array.
            return mArtistPhotoUrls.length;
        }

        public Object getItem(int position) {
            return position;
        }

        public long getItemId(int position) {
            return position;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            // A new ImageView is created for every call. convertView is not reused.
            ImageView view = new ImageView(this.mContext);
            view.setAdjustViewBounds(true);
            view.setLayoutParams(new Gallery.LayoutParams(Gallery.LayoutParams.WRAP_CONTENT, Gallery.LayoutParams.WRAP_CONTENT));
            bindImage(view, mArtistPhotoUrls[position]);

            return view;
        }

        /**
         * Loads the image from the given url into the view through ImageLoader.
         */
        public void bindImage(final ImageView iv, final String url) {
            // The image loader fetches and caches the thumbnail, showing the placeholder while
            // loading and the no_image drawable for an empty URL.
            ImageLoader.getInstance().displayImage(url, iv, options);
        }
    }

    class GetBitmapFromURL extends AsyncTask<String, Void, Bitmap> {
        public GetBitmapFromURL() {
            super();
        }

        @Override
        protected Bitmap doInBackground(String... args) {
            Bitmap bitmap = null;
            try {
                // Set as soon as any download begins, which enables swipe navigation for the rest
                // of the screen's life.
                isFlingable = true;
                // Download image to Bitmap

                URL url = new URL(args[0]);

                HttpURLConnection connection  = (HttpURLConnection)
                        url.openConnection();
                connection.setDoInput(true);
                connection.connect();

                InputStream input = connection.getInputStream();

                // Returns null when an IOException is caught or the stream cannot be decoded.
                bitmap = BitmapFactory.decodeStream(input);
            } catch (IOException e) {
                e.printStackTrace();
            }

            return bitmap;
        }

        protected void onPostExecute(Bitmap loadedBitmap) {
            // Load Bitmap to ImageSwitcher
            Drawable bitmapDraw = new BitmapDrawable(loadedBitmap);

            // Runs on the main thread, replacing the displayed image with the latest finished
            // download.
            mSwitcher.setImageDrawable(bitmapDraw);
        }
    }
}
