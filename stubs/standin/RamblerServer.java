// Stand-in for the Rambler radio station list (audio.rambler.ru/json/stations.js), its bitrate addresses and the ICY streams they lead to.
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * /json/stations.js (any method) gives the listed seed stations as stations([{id, name, icon,
 * bitrates: {label: address}}]); each bitrate address, /resolve/ID/LABEL, answers with the stream
 * address /stream/ID/LABEL; a stream asked for with "Icy-MetaData: 1" sends icy-metaint and, after
 * that many silent bytes, StreamTitle='Artist - Title'; with the station's current seed title,
 * which moves on to the next one when nextTitle is called (the song changes). /icon/ID.png is the
 * station icon. The seed is
 * /standin/rambler-seed.json; unknown stations give 404.
 */
public class RamblerServer extends StandIn {
    private int mMetaInt;
    private Map<String, JsonObject> mStations;
    private final Map<String, Integer> mPlayed = new HashMap<>();
    private final List<String> mRequests = new ArrayList<>();

    public static RamblerServer start() {
        return open(new RamblerServer());
    }

    /** The value for the rambler.radio.uri system property. */
    public String listUri() {
        return mBase + "/json/stations.js";
    }

    /** The stream address of a seed station's bitrate (for the fixed stations' settings). */
    public String streamUri(String id, String bitrate) {
        return mBase + "/stream/" + id + "/" + bitrate;
    }

    public synchronized void reset() {
        JsonObject seed = seed("rambler-seed.json");
        mMetaInt = seed.get("metaint").getAsInt();
        mStations = new LinkedHashMap<>();
        for (JsonElement s : seed.getAsJsonArray("stations"))
            mStations.put(s.getAsJsonObject().get("id").getAsString(), s.getAsJsonObject());
        mPlayed.clear();
        mRequests.clear();
    }

    /** "METHOD path" of each request, in order. */
    public synchronized List<String> requests() {
        return new ArrayList<>(mRequests);
    }

    /** The station's stream moves on to its next seed title (cycling). */
    public synchronized void nextTitle(String id) {
        mPlayed.merge(id, 1, Integer::sum);
    }

    /** The seed titles of a station, in the order its stream sends them. */
    public synchronized List<String> titles(String id) {
        List<String> r = new ArrayList<>();
        for (JsonElement t : mStations.get(id).getAsJsonArray("titles"))
            r.add(t.getAsString());
        return r;
    }

    @Override
    protected synchronized void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        mRequests.add(ex.getRequestMethod() + " " + path);
        String[] p = path.substring(1).split("/");
        if (path.equals("/json/stations.js")) {
            send(ex, 200, "application/javascript", ("stations(" + list() + ");").getBytes(StandardCharsets.UTF_8));
        } else if (p.length == 3 && p[0].equals("resolve") && hasBitrate(p[1], p[2])) {
            text(ex, 200, streamUri(p[1], p[2]) + "\n");
        } else if (p.length == 3 && p[0].equals("stream") && hasBitrate(p[1], p[2])) {
            stream(ex, p[1]);
        } else if (p.length == 2 && p[0].equals("icon") && mStations.containsKey(p[1].replace(".png", ""))) {
            send(ex, 200, "image/png", png(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB)));
        } else {
            text(ex, 404, "not found");
        }
    }

    private String list() {
        JsonArray list = new JsonArray();
        for (JsonObject s : mStations.values()) {
            if (s.has("listed") && !s.get("listed").getAsBoolean())
                continue;
            JsonObject o = new JsonObject();
            String id = s.get("id").getAsString();
            o.addProperty("id", id);
            o.addProperty("name", s.get("name").getAsString());
            o.addProperty("icon", mBase + "/icon/" + id + ".png");
            JsonObject bitrates = new JsonObject();
            for (JsonElement b : s.getAsJsonArray("bitrates"))
                bitrates.addProperty(b.getAsString(), mBase + "/resolve/" + id + "/" + b.getAsString());
            o.add("bitrates", bitrates);
            list.add(o);
        }
        return list.toString();
    }

    private boolean hasBitrate(String id, String bitrate) {
        if (!mStations.containsKey(id))
            return false;
        for (JsonElement b : mStations.get(id).getAsJsonArray("bitrates"))
            if (b.getAsString().equals(bitrate))
                return true;
        return false;
    }

    /** Silent audio with, when asked for, one metadata block after every metaint bytes. */
    private void stream(HttpExchange ex, String id) throws IOException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        boolean meta = "1".equals(ex.getRequestHeaders().getFirst("Icy-MetaData"));
        body.write(new byte[mMetaInt]);
        if (meta) {
            List<String> titles = titles(id);
            int n = mPlayed.getOrDefault(id, 0);
            byte[] text = ("StreamTitle='" + titles.get(n % titles.size()) + "';").getBytes(StandardCharsets.UTF_8);
            int blocks = (text.length + 15) / 16;
            body.write(blocks);
            body.write(text);
            body.write(new byte[blocks * 16 - text.length]);
            ex.getResponseHeaders().add("icy-metaint", String.valueOf(mMetaInt));
        }
        body.write(new byte[mMetaInt]);
        ex.getResponseHeaders().add("icy-name", mStations.get(id).get("name").getAsString());
        send(ex, 200, "audio/mpeg", body.toByteArray());
    }
}
