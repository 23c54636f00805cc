/*
 * A settings entry that edits an amount of reserved disk space. The value is stored as an int
 * under "reserved_space" in its own preferences file, not in this preference's own storage. The
 * dialog layout brings its own field, filled with the saved value or 200. OK saves that field and
 * sets the summary; cancel closes the dialog.
 */
package com.solvelio.vk.player.views.widgets;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.EditTextPreference;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import com.solvelio.vk.player.R;

public class ReservedDiscSpaceDialog extends EditTextPreference {

	EditText reservedSpace;
	SharedPreferences sp;
	Context mContext;

	public ReservedDiscSpaceDialog(Context context, AttributeSet attrs) {
		super(context, attrs);

		setDialogLayoutResource(R.xml.reserved_disc_space_dialog);
		// The value lives in "reserved_disc_space_settings", separate from the preference's
		// default storage.
		sp = context.getSharedPreferences("reserved_disc_space_settings", Context.MODE_PRIVATE);
		mContext = context;
	}

	@Override
	protected void onAddEditTextToDialogView(View dialogView, EditText editText) {
		// The platform shows the keyboard for its own (unused) EditText, so it must be in the dialog.
		editText.setVisibility(View.GONE);
		((ViewGroup) dialogView).addView(editText);
	}

	@Override
	protected void onBindDialogView(View view) {
		super.onBindDialogView(view);

		reservedSpace = (EditText) view.findViewById(R.id.reserved_space_edit_text);
		// 200 is used when nothing has been saved yet.
		int reservedSpaceValue = sp.getInt("reserved_space", 200);
		reservedSpace.setText(String.valueOf(reservedSpaceValue));
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {

		// The parent records which button was pressed before the custom handling below.
		super.onClick(dialog, which);

		switch (which) {
		case DialogInterface.BUTTON_POSITIVE:
			// An empty field only shows a toast and saves nothing.
			if ("".equals(reservedSpace.getText().toString())) {
				Toast.makeText(mContext, "фу таким быть", Toast.LENGTH_SHORT).show();
			} else {
				SharedPreferences.Editor editor = sp.edit();
				editor.putInt("reserved_space", Integer.valueOf(reservedSpace.getText().toString()));
				editor.commit();
				EditTextPreference preference = (EditTextPreference) getPreferenceManager().findPreference("reserved_disc_space_dialog_key");
				// With 500 saved, the summary becomes the sReservedSpaceSummary text, then " 500
				// Mb".
				preference.setSummary(mContext.getResources().getString(R.string.sReservedSpaceSummary) + " " + reservedSpace.getText().toString() + " Mb");
				dialog.dismiss();
			}
			break;
		case DialogInterface.BUTTON_NEGATIVE:
			dialog.dismiss();
			break;
		}
	}
}
