/*
 * Holds a single eagerly created instance, reachable through getInstance, that carries a
 * weak-keyed map from strings to JSON object lists, a set of observers and two directory name
 * constants.
 */
package com.solvelio.vk.player.providers;

import java.util.HashSet;
import java.util.List;
import java.util.Observer;
import java.util.Set;
import java.util.WeakHashMap;

import org.json.JSONObject;

public class JsonProvider {
    /**
     * WeakHashMap lets an entry vanish once its key string is no longer strongly referenced
     * elsewhere.
     */
    private WeakHashMap<String, List<JSONObject>> mHashMap = new WeakHashMap<String, List<JSONObject>>();
    private Set<Observer> mObservers = new HashSet<Observer>();
    private static final String VMS_DIR = "vk_player";
    private static final String CAMERA_DIR = "/.VkPlayer/";
    /**
     * Created at class load; the private constructor keeps other classes from making a second
     * instance.
     */
    private static JsonProvider ourInstance = new JsonProvider();
    private JsonProvider() {

    }
    
    public static JsonProvider getInstance() {        
        return ourInstance;
    }
}
