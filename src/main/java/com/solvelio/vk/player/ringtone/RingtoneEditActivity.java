/*
 * Builds a screen in code with the file name above a button. Tapping the button finds the file in
 * the external audio MediaStore, or registers it there if it is absent. The resulting content URI
 * becomes the default ringtone, a toast confirms it, and the activity closes.
 */
package com.solvelio.vk.player.ringtone;

import android.app.Activity;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.solvelio.vk.player.R;

import java.io.File;

/**
 * Shows the track given in the extra "trackPath" and, on its button, makes it the phone's
 * ringtone. The extra "orientation" is an ActivityInfo screen orientation.
 */
public class RingtoneEditActivity extends Activity {

    private File mTrack;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without an "orientation" extra, the screen is locked to portrait.
        setRequestedOrientation(getIntent().getIntExtra("orientation",
                ActivityInfo.SCREEN_ORIENTATION_PORTRAIT));
        // The "trackPath" extra is required, because new File throws NullPointerException when it
        // is missing.
        mTrack = new File(getIntent().getStringExtra("trackPath"));

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        TextView name = new TextView(this);
        // Only the last path segment is shown, so "/sdcard/Music/song.mp3" shows as "song.mp3".
        name.setText(mTrack.getName());
        Button button = new Button(this);
        button.setText(R.string.set_as_ringtone);
        button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                setAsRingtone();
            }
        });
        layout.addView(name);
        layout.addView(button);
        setContentView(layout);
    }

    /**
     * Uses the track's MediaStore entry, adding one marked as a ringtone when there is none.
     */
    private void setAsRingtone() {
        Uri audios = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        Uri uri = null;
        // Looks the track up by its absolute path in the DATA column and fetches only the _ID.
        Cursor c = getContentResolver().query(audios, new String[] { MediaStore.Audio.Media._ID },
                MediaStore.Audio.Media.DATA + " = ?", new String[] { mTrack.getAbsolutePath() }, null);
        if (c != null) {
            // The first matching row wins, and its id appended to the collection URI gives that
            // track's content URI.
            if (c.moveToFirst())
                uri = ContentUris.withAppendedId(audios, c.getLong(0));
            c.close();
        }
        // When there is no row or no cursor, a new entry is inserted with the path, the file name
        // as title and the ringtone flag, and the new row's URI is used. An existing entry is used
        // as it is.
        if (uri == null) {
            ContentValues values = new ContentValues();
            values.put(MediaStore.Audio.Media.DATA, mTrack.getAbsolutePath());
            values.put(MediaStore.Audio.Media.TITLE, mTrack.getName());
            values.put(MediaStore.Audio.Media.IS_RINGTONE, true);
            uri = getContentResolver().insert(audios, values);
        }
        RingtoneManager.setActualDefaultRingtoneUri(this, RingtoneManager.TYPE_RINGTONE, uri);
        Toast.makeText(this, getString(R.string.set_as_ringtone) + ": " + mTrack.getName(),
                Toast.LENGTH_SHORT).show();
        // Closes the screen once the ringtone is set.
        finish();
    }
}
