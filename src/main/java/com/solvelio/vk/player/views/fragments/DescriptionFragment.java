/*
 * Builds its view in code as a ScrollView holding one TextView. The TextView's id is set so the
 * hosting activity can find it and set the text.
 */
package com.solvelio.vk.player.views.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import com.solvelio.vk.player.R;

/**
 * Description pane of VideoPlayBigActivity: a scrolling R.id.txtDescription, which the activity
 * fills from its "descrValue" extra.
 */
public class DescriptionFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ScrollView scrollView = new ScrollView(getActivity());
        TextView txtDescription = new TextView(getActivity());
        txtDescription.setId(R.id.txtDescription);
        // A ScrollView takes a single child, and long text scrolls vertically inside it.
        scrollView.addView(txtDescription);
        return scrollView;
    }
}
