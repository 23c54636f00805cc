/*
 * Makes a list of AudioTrack objects Java-serializable by writing each track as a Gson JSON
 * string. writeObject emits the count followed by one string per track. readObject reads them back
 * in the same order to rebuild a new ArrayList.
 */
package com.solvelio.vk.player.core.cache;

import com.solvelio.media.audio.AudioTrack;
import com.google.gson.Gson;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class SerializableJsonArray implements Serializable {

    private transient List<AudioTrack> mList;

    public SerializableJsonArray(List<AudioTrack> pList) {
        mList = pList;
    }

    public List<AudioTrack> getList() {
        return mList;
    }

    private void writeObject(ObjectOutputStream oos) throws IOException {
        oos.defaultWriteObject();
        // The count is written first so readObject knows how many strings follow.
        oos.writeInt(mList.size());
        Gson gson = new Gson();
        for (AudioTrack o : mList) {
            oos.writeObject(gson.toJson(o));
        }
    }

    private void readObject(ObjectInputStream ois) throws ClassNotFoundException, IOException {
        ois.defaultReadObject();
        int n = ois.readInt();
        mList = new ArrayList<AudioTrack>();
        Gson gson = new Gson();
        for(int i = 0; i < n; i++) {

            // String.valueOf turns each read object back into JSON text, and Gson then rebuilds
            // the track from it.
            mList.add(
                    gson.fromJson(
                            String.valueOf(ois.readObject()), AudioTrack.class
                    ));
        }
    }
}
