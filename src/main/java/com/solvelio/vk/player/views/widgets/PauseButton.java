/*
 * A checkable button that starts the player service with a PAUSE or a PLAY intent, depending on
 * its checked state. Every constructor registers the button as both its own click listener and its
 * checked-change listener, so userPause follows the checked state and onClick reads it.
 */
package com.solvelio.vk.player.views.widgets;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CompoundButton;

public class PauseButton extends CheckableButton implements View.OnClickListener, CompoundButton.OnCheckedChangeListener{
    /**
     * Holds the last checked state reported to onCheckedChanged, and starts out false.
     */
    private boolean userPause = false;

    public PauseButton(Context context) {
        super(context);
        setOnClickListener(this);
        setOnCheckedChangeListener(this);
    }

    public PauseButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnClickListener(this);
        setOnCheckedChangeListener(this);
    }

    public PauseButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setOnClickListener(this);
        setOnCheckedChangeListener(this);
    }

    @Override
    public void onCheckedChanged(CompoundButton parent, boolean checked) {
        userPause = checked;
    }

    @Override
    public void onClick(View v) {
        // Checked sends PAUSE and unchecked sends PLAY. setPackage restricts both intents to this
        // app.
        if (userPause){
            getContext().startService(new Intent("com.solvelio.vk.player.intent.action.PAUSE").setPackage(getContext().getPackageName()));
        } else {
            getContext().startService(new Intent("com.solvelio.vk.player.intent.action.PLAY").setPackage(getContext().getPackageName()));
        }
    }

}
