// Stand-in for Stereomood (www.stereomood.com): a mood's playlist pages and the track files they point at.
package standin;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Serves GET /mood/NAME/playlist.json?index=N (N from 1; page N holds the seed tracks
 * (N-1)*page_size up to N*page_size, in the seed's order, so "shuffle" is accepted but pages never
 * overlap) as {tracksTotal, trackList: [{identifier, creator, title, location}]}, and each
 * location, /audio/IDENTIFIER.mp3, as MP3 bytes. Unknown moods and tracks give 404.
 * The moods come from /standin/stereomood-seed.json.
 */
public class StereomoodServer extends StandIn {
    private static final Pattern PLAYLIST = Pattern.compile("/mood/([^/]+)/playlist\\.json");
    private static final Pattern AUDIO = Pattern.compile("/audio/(\\d+)\\.mp3");

    private int mPageSize;
    private Map<String, List<JsonObject>> mMoods;
    private List<String> mRequests;

    public static StereomoodServer start() {
        return open(new StereomoodServer());
    }

    /** The value for the stereomood.uri system property. */
    public String baseUri() {
        return mBase + "/";
    }

    public synchronized void reset() {
        JsonObject seed = seed("stereomood-seed.json");
        mPageSize = seed.get("page_size").getAsInt();
        mMoods = new LinkedHashMap<>();
        long id = 70001;
        for (Map.Entry<String, JsonElement> mood : seed.getAsJsonObject("moods").entrySet()) {
            List<JsonObject> tracks = new ArrayList<>();
            for (JsonElement t : mood.getValue().getAsJsonArray()) {
                JsonObject o = new JsonObject();
                o.addProperty("identifier", String.valueOf(id));
                o.addProperty("creator", t.getAsJsonArray().get(0).getAsString());
                o.addProperty("title", t.getAsJsonArray().get(1).getAsString());
                o.addProperty("location", mBase + "/audio/" + id++ + ".mp3");
                tracks.add(o);
            }
            mMoods.put(mood.getKey(), tracks);
        }
        mRequests = new ArrayList<>();
    }

    /** "mood index" of each playlist page asked for, in order. */
    public synchronized List<String> requests() {
        return new ArrayList<>(mRequests);
    }

    /** The tracks of a mood (identifier, creator, title, location). */
    public synchronized List<JsonObject> tracks(String mood) {
        return new ArrayList<>(mMoods.get(mood));
    }

    @Override
    protected void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        Matcher m;
        if ((m = PLAYLIST.matcher(path)).matches()) {
            byte[] page = page(m.group(1), Integer.parseInt(params(ex, false).getOrDefault("index", "1")));
            send(ex, page == null ? 404 : 200, "application/json; charset=utf-8", page == null ? new byte[0] : page);
        } else if ((m = AUDIO.matcher(path)).matches()) {
            byte[] b = audio(m.group(1));
            send(ex, b == null ? 404 : 200, "audio/mpeg", b == null ? new byte[0] : b);
        } else {
            send(ex, 404, "text/plain", new byte[0]);
        }
    }

    private synchronized byte[] page(String mood, int index) {
        mRequests.add(mood + " " + index);
        List<JsonObject> tracks = mMoods.get(mood);
        if (tracks == null || index < 1)
            return null;
        JsonArray list = new JsonArray();
        for (int i = (index - 1) * mPageSize; i < Math.min(tracks.size(), index * mPageSize); i++)
            list.add(tracks.get(i).deepCopy());
        JsonObject r = new JsonObject();
        r.addProperty("tracksTotal", String.valueOf(tracks.size()));
        r.add("trackList", list);
        return new Gson().toJson(r).getBytes(StandardCharsets.UTF_8);
    }

    /** Ten silent MP3 frames and an ID3v1 tag with the track's names. */
    private synchronized byte[] audio(String id) {
        for (List<JsonObject> tracks : mMoods.values())
            for (JsonObject t : tracks)
                if (t.get("identifier").getAsString().equals(id))
                    return mp3(10, t.get("title").getAsString(), t.get("creator").getAsString());
        return null;
    }
}
