/*
 * Places the comments, description and video detail fragments on screen together, with no drawer.
 * The comments and detail fragments receive the launching intent's extras; the description
 * fragment receives none, and its text is filled in onResume from the "descrValue" extra.
 */
package com.solvelio.vk.player.views.activities;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.solvelio.vk.player.R;
import com.solvelio.vk.player.views.fragments.CommentsListFragment;
import com.solvelio.vk.player.views.fragments.DescriptionFragment;
import com.solvelio.vk.player.views.fragments.VideoDetailFragment;
import com.flurry.android.FlurryAgent;

public class VideoPlayBigActivity extends SherlockFragmentActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.video_view_big);

        final CommentsListFragment commentsFragment = new CommentsListFragment();
        commentsFragment.setArguments(getIntent().getExtras());
        // Commits a separate transaction for each fragment, each replacing whatever its container
        // already holds.
        getSupportFragmentManager().beginTransaction().replace(R.id.commentsView, commentsFragment).commit();

        Fragment descriptionFragment = new DescriptionFragment();
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.replace(R.id.description_fragment, descriptionFragment);
        ft.commit();


        Fragment detailFragment = new VideoDetailFragment();
        detailFragment.setArguments(getIntent().getExtras());
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.videoView, detailFragment)
                .commit();

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Looks up the description fragment placed in onCreate and writes the "descrValue" extra
        // into its txtDescription view; when the extra is absent the TextView is given null and
        // shows empty text.
        Fragment descriptionFragment = getSupportFragmentManager().findFragmentById(R.id.description_fragment);
        TextView txtDescription = (TextView) descriptionFragment.getView().findViewById(R.id.txtDescription);
        txtDescription.setText(getIntent().getStringExtra("descrValue"));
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
}
