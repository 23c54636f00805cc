package com.solvelio.vk.player.views.fragments;

import android.content.Intent;
import android.media.RingtoneManager;
import android.os.Environment;
import android.widget.Button;
import android.view.ViewGroup;
import com.solvelio.vk.player.AppTestRunner;
import com.solvelio.vk.player.ringtone.RingtoneEditActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import java.io.File;
import java.io.FileOutputStream;
import standin.MediaStoreProvider;

@RunWith(AppTestRunner.class)
public class H11ScratchTest {
    @Test
    public void ringtone() throws Exception {
        MediaStoreProvider store = MediaStoreProvider.register();
        File f = new File(Environment.getExternalStorageDirectory(), "r.mp3");
        f.getParentFile().mkdirs();
        try (FileOutputStream o = new FileOutputStream(f)) { o.write(new byte[]{1,2,3}); }
        RingtoneEditActivity a = Robolectric.buildActivity(RingtoneEditActivity.class, new Intent().putExtra("trackPath", f.getPath())).setup().get();
        ViewGroup root = (ViewGroup) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
        ((Button) root.getChildAt(1)).performClick();
        System.out.println("H11 uri=" + RingtoneManager.getActualDefaultRingtoneUri(a, RingtoneManager.TYPE_RINGTONE)
            + " toast=" + org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
    }
}
