package com.solvelio.vk.player.core.cache;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * mMap is transient and written by hand after the default fields.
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
        oos.writeObject(mMap);
    }

    @SuppressWarnings("unchecked")
    private void readObject(ObjectInputStream ois) throws ClassNotFoundException, IOException {
        ois.defaultReadObject();
        // Must read in the same order writeObject wrote: default fields first, then the map.
        mMap = (Map<String, List<JSONObject>>) ois.readObject();
    }
}
