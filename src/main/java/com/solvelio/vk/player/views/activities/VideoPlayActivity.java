/*
 * Hosts a VideoDetailFragment in the videoView container and a SlidingDrawer for
 * CommentsListFragment, both given the launching intent's extras. The comments fragment is created
 * in onCreate but only placed into commentsView when the drawer opens. Opening and closing the
 * drawer both replay one arrow animation and swap the arrow image and label text.
 */
package com.solvelio.vk.player.views.activities;

import android.os.Bundle;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.SlidingDrawer;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.solvelio.vk.player.R;
import com.solvelio.vk.player.views.fragments.CommentsListFragment;
import com.solvelio.vk.player.views.fragments.VideoDetailFragment;
import com.flurry.android.FlurryAgent;

public class VideoPlayActivity extends SherlockFragmentActivity {

    private TextView btnTextComments;
    private ImageButton btnShowComments;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.video_view);

        // The analytics session is started once here in onCreate and ended in onStop.
        FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");

        VideoDetailFragment detailFragment = new VideoDetailFragment();
        detailFragment.setArguments(getIntent().getExtras());
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.videoView, detailFragment)
                .commit();

        final CommentsListFragment commentsFragment = new CommentsListFragment();
        commentsFragment.setArguments(getIntent().getExtras());

        btnShowComments = (ImageButton) findViewById(R.id.btnShowComments);
        btnTextComments = (TextView) findViewById(R.id.btnTextComments);

        // setFillAfter(true) keeps the rotated end state after the animation runs; the same
        // Animation object is replayed on both open and close.
        final Animation animationArrow = AnimationUtils.loadAnimation(this, R.anim.arrow_rotate);
        animationArrow.setFillAfter(true);

        SlidingDrawer slidingDrawer = (SlidingDrawer) findViewById(R.id.slidingDrawer);
        slidingDrawer.setOnDrawerOpenListener(new SlidingDrawer.OnDrawerOpenListener() {
            public void onDrawerOpened() {
                // The replace runs on every open; any exception from it is swallowed so the arrow
                // and label below still update.
                try {
                    getSupportFragmentManager().beginTransaction()
                            .replace(R.id.commentsView, commentsFragment)
                            .commit();
                } catch (Exception e) {
                }

                btnShowComments.startAnimation(animationArrow);
                btnShowComments.setImageResource(R.drawable.btn_arrow_hide);
                btnTextComments.setText(R.string.sHideComments);
            }
        });
        slidingDrawer.setOnDrawerCloseListener(new SlidingDrawer.OnDrawerCloseListener() {
            public void onDrawerClosed() {
                btnShowComments.startAnimation(animationArrow);
                btnShowComments.setImageResource(R.drawable.btn_arrow_show);
                btnTextComments.setText(R.string.sShowComments);
            }
        });
    }


    @Override
    protected void onStop() {
        FlurryAgent.onEndSession(this);
        super.onStop();
    }
}
