/*
 * Caches SerializableJsonArray values in two layers: a weak-keyed in-memory map in front of
 * Java-serialized files, one file per key, in a directory the caller passes in. save writes to
 * both layers. restore checks memory first, then reads the file and keeps whatever it got in
 * memory. Two static helpers turn a JSONArray into a list of its JSONObject elements, one of them
 * skipping index 0.
 */
package com.solvelio.vk.player.core.cache;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInput;
import java.io.ObjectInputStream;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.WeakHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class CacheManager {

    private static CacheManager ourInstance = new CacheManager();
    /**
     * Keys are held weakly. Once a key string has no other strong reference, its entry can be
     * dropped by garbage collection, and the next restore rereads the file.
     */
    private WeakHashMap<String, SerializableJsonArray> mCacheMap = new WeakHashMap<String, SerializableJsonArray>();

    private CacheManager() {
    }

    public static CacheManager getInstance() {
        return ourInstance;
    }

    public void save(File pDirectory, String pKey, SerializableJsonArray pList) {
        mCacheMap.put(pKey, pList);
        write(pDirectory, pKey, pList);
    }

    public SerializableJsonArray restore(File pDirectory, String pKey) {
        SerializableJsonArray array;
        if (mCacheMap.containsKey(pKey)) {
            array = mCacheMap.get(pKey);
        } else {
            // read never returns null. A missing or unreadable file yields an empty array, and
            // that empty array is cached here until a save or collection replaces it.
            array = read(pDirectory, pKey);
            mCacheMap.put(pKey, array);
        }
        return array;
    }

    private void write(File pDirectory, String pKey, SerializableJsonArray pList) {
        try {
            // pKey is used directly as the file name, and an existing file is overwritten.
            OutputStream file = new FileOutputStream(new File(pDirectory, pKey));
            OutputStream buffer = new BufferedOutputStream(file);
            ObjectOutput output = new ObjectOutputStream(buffer);
            try {
                output.writeObject(pList);
            } finally {
                // Closing the object stream flushes the buffered layers and closes the file. An
                // IOException is only printed, and the in-memory copy stored by save stays in
                // place.
                output.close();
            }
        } catch (IOException ex) {
            ex.printStackTrace();

        }
    }

    public SerializableJsonArray read(File pDirectory, String pKey) {
        // Default result returned when the file is absent (FileNotFoundException is an
        // IOException) or fails to deserialize.
        SerializableJsonArray saved = new SerializableJsonArray(new ArrayList<JSONObject>());
        try {
            InputStream file = new FileInputStream(new File(pDirectory, pKey));
            InputStream buffer = new BufferedInputStream(file);
            ObjectInput input = new ObjectInputStream(buffer);
            try {
                saved = (SerializableJsonArray) input.readObject();
            } finally {
                input.close();
            }
        } catch (ClassNotFoundException ex) {
            ex.printStackTrace();
        } catch (IOException ex) {
            ex.printStackTrace();
        }
        return saved;
    }

    public static List<JSONObject> readToJson(JSONArray pJSONArray) {
        List<JSONObject> jsonObjects = new ArrayList<JSONObject>();
        if (pJSONArray != null) {
            for (int i = 0; i < pJSONArray.length(); i++) {
                // optJSONObject yields null for non-object elements, and those are dropped. For
                // example, [{"a":1}, 5, {"b":2}] gives two objects.
                JSONObject jsonObject = pJSONArray.optJSONObject(i);
                if (jsonObject != null) {
                    jsonObjects.add(jsonObject);
                }
            }
        }
        return jsonObjects;
    }

    public static List<JSONObject> readToJsonSkip(JSONArray pJSONArray) {
        List<JSONObject> jsonObjects = new ArrayList<JSONObject>();
        if (pJSONArray != null) {
            // Index 0 is skipped whatever its type. For example, [3, {"a":1}, {"b":2}] gives two
            // objects, and arrays of length 0 or 1 give an empty list.
            for (int i = 1; i < pJSONArray.length(); i++) {
                JSONObject jsonObject = pJSONArray.optJSONObject(i);
                if (jsonObject != null) {
                    jsonObjects.add(jsonObject);
                }
            }
        }
        return jsonObjects;
    }
}
