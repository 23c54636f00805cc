/*
 * Settings entry that edits a Last.fm login and password in a custom dialog rather than the
 * preference's single text field. The values live in the private fm_creds preferences under
 * fmlogin and fmpassword. onBindDialogView loads them into the fields, and onDialogClosed saves
 * them on a positive close and then starts the LASTFM_AUTH service action.
 */
package com.solvelio.vk.player.views.widgets;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.EditTextPreference;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.solvelio.vk.player.R;

public class LastFmCredsDialog extends EditTextPreference{

    private SharedPreferences sp;
    private EditText login,password;
    private Context mContext;

    public LastFmCredsDialog(Context context, AttributeSet attrs) {
        super( context, attrs);

        setDialogLayoutResource(R.xml.lfm_creds_dialog);

        sp=context.getSharedPreferences("fm_creds",Context.MODE_PRIVATE);
        mContext=context;
    }

    @Override
    protected void onAddEditTextToDialogView(View dialogView, EditText editText) {
        // The platform shows the keyboard for its own (unused) EditText, so it must be in the dialog.
        editText.setVisibility(View.GONE);
        ((ViewGroup) dialogView).addView(editText);
    }

    protected void onBindDialogView(View v) {

        // super runs first, and it adds the platform EditText through onAddEditTextToDialogView;
        // keys not yet stored show as empty fields.
        super.onBindDialogView(v);

        login =(EditText) v.findViewById(R.id.fmLoginText);
        password =(EditText) v.findViewById(R.id.fmPasswordText);

        login.setText(sp.getString("fmlogin", ""));
        password.setText(sp.getString("fmpassword",""));
    }

    protected void onDialogClosed(boolean positiveResult) {

        super.onDialogClosed(positiveResult);

        // Cancelling discards the edits. commit writes synchronously before the service starts,
        // and setPackage limits the intent to this app.
        if(positiveResult){

            SharedPreferences.Editor ed=sp.edit();
            ed.putString("fmlogin",login.getText().toString());
            ed.putString("fmpassword", password.getText().toString());
            ed.commit();

            mContext.startService(new Intent("com.solvelio.vk.player.intent.action.LASTFM_AUTH").setPackage(mContext.getPackageName()));
        }
    }
}
