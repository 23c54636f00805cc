/*
 * Lets a map of string keys to lists of JSON objects pass through Java object streams. Each object
 * is written as its JSON text and parsed back on read, in the same key and list order.
 */
package com.solvelio.vk.player.core.cache;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * mMap is transient and written by hand after the default fields, each JSON object as its text,
 * since JSONObject is not Serializable.
 */
public class SerializableJsonMap implements Serializable {

    private transient Map<String, List<JSONObject>> mMap;

    public SerializableJsonMap(Map<String, List<JSONObject>> pMap) {
        this.mMap = pMap;
    }

    public Map<String, List<JSONObject>> getMap(){
        return mMap;
    }

    private void writeObject(ObjectOutputStream oos) throws IOException {
        oos.defaultWriteObject();
        // A null map is written as a null object, so reading it back leaves mMap null.
        Map<String, List<String>> texts = null;
        if (mMap != null) {
            // LinkedHashMap keeps the source map's iteration order in the stream.
            texts = new LinkedHashMap<String, List<String>>();
            for (Map.Entry<String, List<JSONObject>> entry : mMap.entrySet()) {
                List<String> list = new ArrayList<String>();
                for (JSONObject o : entry.getValue())
                    list.add(o.toString());
                texts.put(entry.getKey(), list);
            }
        }
        oos.writeObject(texts);
    }

    @SuppressWarnings("unchecked")
    private void readObject(ObjectInputStream ois) throws ClassNotFoundException, IOException {
        ois.defaultReadObject();
        // Must mirror writeObject exactly: the default fields first, then this one extra object.
        Map<String, List<String>> texts = (Map<String, List<String>>) ois.readObject();
        if (texts != null) {
            // The restored map is always a LinkedHashMap, whatever map type was serialized.
            mMap = new LinkedHashMap<String, List<JSONObject>>();
            for (Map.Entry<String, List<String>> entry : texts.entrySet()) {
                List<JSONObject> list = new ArrayList<JSONObject>();
                for (String text : entry.getValue()) {
                    try {
                        list.add(new JSONObject(text));
                    } catch (JSONException e) {
                        // Malformed text aborts the whole deserialization as an IOException for
                        // the caller of readObject.
                        throw new IOException(e.toString());
                    }
                }
                mMap.put(entry.getKey(), list);
            }
        }
    }
}
