/*
 * Keeps an in-memory map of audio JSON records under caller-chosen keys, stamps each with a "last"
 * time, and downloads the audio at its "url" field on a new thread. The file is saved in a cache
 * folder on external storage under the name "<owner_id>_<aid>". The download goes ahead only when
 * AudioCacheSize reports more free cache space than the server-reported content length in
 * kilobytes.
 */
package com.solvelio.vk.player.core.cache;

import android.util.Log;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;

import org.apache.http.util.ByteArrayBuffer;
import org.json.JSONException;
import org.json.JSONObject;

public class AudioCacheManager {
    private static AudioCacheManager ourInstance = new AudioCacheManager();
    /**
     * Static and shared by every caller. Each value is the caller's own JSONObject, which add
     * mutates by writing "last" into it.
     */
    private static HashMap<String, JSONObject> savedAudios = new HashMap<String, JSONObject>();
    private static final String KEY = "m-queue";

    public static AudioCacheManager getInstance() {
        return ourInstance;
    }

    private AudioCacheManager() {
    }

    private static File getCacheFolder () {
        File cacheDirectory = new File("/sdcard/vk_player/cache/");
        cacheDirectory.mkdirs();
        return  cacheDirectory;
    }

    /**
     * Returns before the download starts or ends. Download errors are only printed, so the caller
     * never learns whether the file was cached.
     */
    public void save(final String pKey, final JSONObject pValue) {
        add(pKey,pValue);
        savedAudios.put(pKey, pValue);
        new Thread(new Runnable() {
            public void run() {
                downloadFile(pValue.optString("url"), pValue.optLong("owner_id"),pValue.optLong("aid"));

            }
        }).start();
    }

    /**
     * Writes the current epoch millis into "last", then stores or replaces the entry. Returns
     * false when the key was already present and true for a new key.
     */
    private boolean add(String pKey , JSONObject pValue){
        boolean needLoad = true;
        try {
            pValue.put("last", System.currentTimeMillis());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (savedAudios.containsKey(pKey)){
            needLoad = false;
        }
        savedAudios.put(pKey, pValue);
        return needLoad;
    }

    private void  downloadFile(String pUrl,long pOwner,long pAudio) {
        FileOutputStream fos;

        try {
            if (!getCacheFolder().exists()) {
                getCacheFolder().createNewFile();
            }

            URL url = new URL(pUrl);
            URLConnection urlConnection = url.openConnection();
            // getContentLength gives -1 when the server sends no length. Integer division then
            // makes file_size_kb 0, so the check below only needs positive free space.
            int file_size = urlConnection.getContentLength();
            // Truncating division, e.g. 5,000,000 bytes / 1024 = 4882 KB.
            long file_size_kb = file_size/1024;
            if (AudioCacheSize.getInstance().getFreeCacheMemorySize() > file_size_kb) {
                Log.v("Download MP3 File: ", "empty memory on SD card OK");
                // For example, owner 12 and aid 345 give the file name "12_345".
                File audio = new File(getCacheFolder(),String.format("%s_%s",pOwner,pAudio));
                InputStream is = urlConnection.getInputStream();
                BufferedInputStream bis = new BufferedInputStream(is);
                // Grows from a capacity of 50 bytes and holds the whole file in memory before
                // anything is written.
                ByteArrayBuffer baf = new ByteArrayBuffer(50);

                int current = 0;
                try {
                    while ((current = bis.read()) != -1) {
                        baf.append((byte) current);
                    }
                } finally {
                    bis.close();
                }

                // The file is created only after the full read succeeds. A read failure jumps to
                // the catch after closing the stream, so no partial file is left.
                fos = new FileOutputStream(audio);
                fos.write(baf.toByteArray());
                fos.close();
            }else {
                Log.v("Download MP3 File: ", "not empty memory on SD card");
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

    }
}
