/*
 * Reports how much external storage a cache may use. The figure is computed again from the file
 * system on each call and is not stored.
 */
package com.solvelio.vk.player.core.cache;

import android.os.Environment;
import android.os.StatFs;
import android.util.Log;

public class AudioCacheSize {

    private static AudioCacheSize ourInstance = new AudioCacheSize();

    public static AudioCacheSize getInstance() {
        return ourInstance;
    }

    /**
     * Returns 0 when external storage is not mounted. For example, 4096-byte blocks with 1,000,000
     * available give 4,000,000 KB, and a quarter of that is 1,000,000. The long casts keep the
     * block product from overflowing int.
     */
    public long getFreeCacheMemorySize() {
        StatFs stat;
        long sdAvailSize = 0;

        String state = Environment.getExternalStorageState();
        if (state.equalsIgnoreCase(Environment.MEDIA_MOUNTED)) {
            stat = new StatFs(Environment.getExternalStorageDirectory().getPath());
            // a quarter of the free external storage, in kilobytes
            sdAvailSize = ((long) stat.getBlockSize() * (long) stat.getAvailableBlocks()) / 1024l / 4l;
            Log.v("", "Cache Available MB : " + sdAvailSize);
        }
        return sdAvailSize;
    }
}
