package com.solvelio.vk.player.views.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.CompoundButton;

/**
 * A button with a checked state: a click toggles it, and its drawables (state_checked) and
 * OnCheckedChangeListener follow it.
 */
public class CheckableButton extends CompoundButton {

    public CheckableButton(Context context) {
        super(context);
    }

    public CheckableButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CheckableButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
