/*
 * Shows a two-button AlertDialog. Each button forwards to the matching method of the listener
 * taken from the activity in onAttach, passing this fragment.
 */
package com.solvelio.vk.player.views.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.solvelio.vk.player.R;

/**
 * Asks the user to join the VK group. The answer goes to the hosting activity, which implements
 * VGroupDialogListener (the activity sends JOIN_GROUP on yes).
 */
public class VGroupDialogFragment extends DialogFragment {

    public interface VGroupDialogListener {
        public void onDialogPositiveClick(DialogFragment dialog);

        public void onDialogNegativeClick(DialogFragment dialog);
    }

    private VGroupDialogListener mListener;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host activity must implement VGroupDialogListener, or this cast throws
        // ClassCastException when the fragment attaches.
        mListener = (VGroupDialogListener) activity;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Dismissing the dialog with back or a touch outside calls neither listener method.
        return new AlertDialog.Builder(getActivity())
                .setMessage(R.string.sJoinVGroup)
                .setPositiveButton(R.string.sYes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The fragment itself is passed so the listener knows which dialog
                        // answered.
                        mListener.onDialogPositiveClick(VGroupDialogFragment.this);
                    }
                })
                .setNegativeButton(R.string.sNo, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        mListener.onDialogNegativeClick(VGroupDialogFragment.this);
                    }
                })
                .create();
    }
}
