// Stand-in for the Last.fm web service (ws.audioscrobbler.com/2.0, JSON replies) and its artist images.
package standin;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Serves /2.0/ (GET query or form POST): auth.getMobileSession, track.scrobble,
 * user.getRecommendedArtists, artist.search and artist.getinfo; artist images are PNGs at
 * /img/artistN_SIZE.png. Signed methods check api_sig (the sorted name+value pairs without
 * format and api_sig, then the seed's secret, MD5). State is in memory from /standin/lastfm-seed.json.
 */
public class LastFmServer extends StandIn {
    private static final Gson GSON = new Gson();
    private static final String[] SIZES = {"small", "medium", "large", "extralarge", "mega"};

    private JsonObject mSeed;
    private Map<String, JsonObject> mSessions;
    private List<Map<String, String>> mScrobbles;
    private List<String> mCalls;

    public static LastFmServer start() {
        return open(new LastFmServer());
    }

    /** The value for the lastfm.api.uri and lastfm.api.secure.uri system properties. */
    public String apiUri() {
        return mBase + "/2.0/";
    }

    /** Loads the seed again: sessions, scrobbles and the call log are dropped. */
    public synchronized void reset() {
        mSeed = seed("lastfm-seed.json");
        mSessions = new HashMap<>();
        mScrobbles = new ArrayList<>();
        mCalls = new ArrayList<>();
    }

    public synchronized String user() {
        return firstUser().get("name").getAsString();
    }

    public synchronized String password() {
        return firstUser().get("password").getAsString();
    }

    /** Signs in the seed's first user and returns a session key, as auth.getMobileSession does. */
    public synchronized String session() {
        return newSession(firstUser());
    }

    /** Scrobbles accepted so far: user, artist, track, timestamp. */
    public synchronized List<Map<String, String>> scrobbles() {
        return new ArrayList<>(mScrobbles);
    }

    /** Names of the methods called, in order. */
    public synchronized List<String> calls() {
        return new ArrayList<>(mCalls);
    }

    private JsonObject firstUser() {
        return mSeed.getAsJsonArray("users").get(0).getAsJsonObject();
    }

    @Override
    protected void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        if (path.startsWith("/img/") && path.endsWith(".png")) {
            send(ex, 200, "image/png", png(path));
            return;
        }
        if (!path.equals("/2.0/") && !path.equals("/2.0")) {
            text(ex, 404, "not found");
            return;
        }
        Map<String, String> p = params(ex, "POST".equals(ex.getRequestMethod()));
        JsonObject reply;
        int status = 200;
        try {
            reply = api(p);
        } catch (ApiError f) {
            reply = new JsonObject();
            reply.addProperty("error", f.code);
            reply.addProperty("message", f.getMessage());
            reply.add("links", new JsonArray());
            status = f.code == 6 ? 400 : 403;
        }
        json(ex, status, GSON.toJson(reply));
    }

    private synchronized JsonObject api(Map<String, String> p) {
        String method = p.getOrDefault("method", "").toLowerCase();
        mCalls.add(method);
        if (!mSeed.get("api_key").getAsString().equals(p.get("api_key")))
            throw new ApiError(10, "Invalid API key - You must be granted a valid key by last.fm");
        switch (method) {
            case "auth.getmobilesession": {
                checkSignature(p);
                for (JsonElement u : mSeed.getAsJsonArray("users")) {
                    JsonObject user = u.getAsJsonObject();
                    if (user.get("name").getAsString().equalsIgnoreCase(p.getOrDefault("username", ""))
                            && user.get("password").getAsString().equals(p.get("password"))) {
                        JsonObject s = new JsonObject();
                        s.addProperty("name", user.get("name").getAsString());
                        s.addProperty("key", newSession(user));
                        s.addProperty("subscriber", 0);
                        return wrap("session", s);
                    }
                }
                throw new ApiError(4, "Authentication Failed - You do not have permissions to access the service");
            }
            case "track.scrobble": {
                JsonObject user = sessionUser(p);
                checkSignature(p);
                JsonArray accepted = new JsonArray();
                // This loop reads any number of indexed scrobbles, while Last.fm takes at most 50
                // per batch request.
                for (int i = 0; p.containsKey("artist[" + i + "]") || p.containsKey("track[" + i + "]"); i++) {
                    String artist = p.get("artist[" + i + "]"), track = p.get("track[" + i + "]"), ts = p.get("timestamp[" + i + "]");
                    if (blank(artist) || blank(track) || blank(ts))
                        throw new ApiError(6, "Invalid parameters - artist, track and timestamp are required");
                    Map<String, String> s = new LinkedHashMap<>();
                    s.put("user", user.get("name").getAsString());
                    s.put("artist", artist);
                    s.put("track", track);
                    s.put("timestamp", ts);
                    mScrobbles.add(s);
                    JsonObject o = new JsonObject();
                    o.add("artist", text(artist));
                    o.add("track", text(track));
                    o.addProperty("timestamp", ts);
                    accepted.add(o);
                }
                if (accepted.size() == 0)
                    throw new ApiError(6, "Invalid parameters - no track to scrobble");
                JsonObject attr = new JsonObject();
                attr.addProperty("accepted", accepted.size());
                // This stub always reports 0 ignored and stores every scrobble, while Last.fm can
                // ignore individual scrobbles and report them as ignored.
                attr.addProperty("ignored", 0);
                JsonObject r = new JsonObject();
                r.add("scrobble", accepted);
                r.add("@attr", attr);
                return wrap("scrobbles", r);
            }
            case "user.getrecommendedartists": {
                JsonObject user = sessionUser(p);
                checkSignature(p);
                JsonArray list = new JsonArray();
                for (JsonElement name : user.getAsJsonArray("recommended"))
                    list.add(artistShort(artist(name.getAsString())));
                JsonObject r = new JsonObject();
                r.add("artist", list);
                return wrap("recommendations", r);
            }
            case "artist.search": {
                String q = p.get("artist");
                if (blank(q))
                    throw new ApiError(6, "Invalid parameters - artist is required");
                JsonArray list = new JsonArray();
                for (JsonElement a : artists())
                    if (matches(a.getAsJsonObject().get("name").getAsString(), q))
                        list.add(artistShort(a.getAsJsonObject()));
                JsonObject matches = new JsonObject();
                matches.add("artist", list);
                JsonObject r = new JsonObject();
                // This stub returns every match in one reply and omits paging (page, limit, start
                // index), while Last.fm pages artist.search results.
                r.addProperty("opensearch:totalResults", String.valueOf(list.size()));
                r.add("artistmatches", matches);
                return wrap("results", r);
            }
            case "artist.getinfo": {
                JsonObject a = artist(p.getOrDefault("artist", ""));
                if (a == null)
                    throw new ApiError(6, "The artist you supplied could not be found");
                JsonObject r = artistShort(a);
                JsonArray tags = new JsonArray();
                for (JsonElement t : a.getAsJsonArray("tags")) {
                    JsonObject tag = new JsonObject();
                    tag.add("name", t);
                    tags.add(tag);
                }
                r.add("tags", wrap("tag", tags));
                JsonObject bios = a.getAsJsonObject("bio");
                String lang = p.getOrDefault("lang", "en");
                String bio = (bios.has(lang) ? bios.get(lang) : bios.get("en")).getAsString();
                JsonObject b = new JsonObject();
                b.addProperty("summary", bio);
                b.addProperty("content", bio);
                r.add("bio", b);
                return wrap("artist", r);
            }
            default:
                throw new ApiError(3, "Invalid Method - No method with that name in this package");
        }
    }

    private String newSession(JsonObject user) {
        String key = md5(user.get("name").getAsString() + ":" + mSessions.size() + ":" + System.nanoTime()).substring(0, 32);
        mSessions.put(key, user);
        return key;
    }

    private JsonObject sessionUser(Map<String, String> p) {
        JsonObject user = mSessions.get(p.getOrDefault("sk", ""));
        if (user == null)
            throw new ApiError(9, "Invalid session key - Please re-authenticate");
        return user;
    }

    private void checkSignature(Map<String, String> p) {
        StringBuilder s = new StringBuilder();
        for (Map.Entry<String, String> e : new TreeMap<>(p).entrySet())
            if (!e.getKey().equals("format") && !e.getKey().equals("callback") && !e.getKey().equals("api_sig"))
                s.append(e.getKey()).append(e.getValue());
        if (!md5(s + mSeed.get("secret").getAsString()).equals(p.get("api_sig")))
            throw new ApiError(13, "Invalid method signature supplied");
    }

    private JsonArray artists() {
        return mSeed.getAsJsonArray("artists");
    }

    private JsonObject artist(String name) {
        for (JsonElement a : artists())
            if (a.getAsJsonObject().get("name").getAsString().equalsIgnoreCase(name.trim()))
                return a.getAsJsonObject();
        return null;
    }

    /** name, listeners, url and the five image sizes (empty texts when the artist has no image). */
    private JsonObject artistShort(JsonObject a) {
        int n = 0;
        while (artists().get(n) != a) n++;
        String name = a.get("name").getAsString();
        JsonObject r = new JsonObject();
        r.addProperty("name", name);
        r.addProperty("listeners", String.valueOf(a.get("listeners").getAsLong()));
        r.addProperty("url", mBase + "/music/" + name.replace(' ', '+'));
        JsonArray images = new JsonArray();
        for (String size : SIZES) {
            JsonObject img = new JsonObject();
            img.addProperty("#text", a.has("no_image") ? "" : mBase + "/img/artist" + (n + 1) + "_" + size + ".png");
            img.addProperty("size", size);
            images.add(img);
        }
        r.add("image", images);
        return r;
    }

    private static JsonObject wrap(String key, JsonElement value) {
        JsonObject o = new JsonObject();
        o.add(key, value);
        return o;
    }

    private static JsonObject text(String value) {
        JsonObject o = new JsonObject();
        o.addProperty("corrected", "0");
        o.addProperty("#text", value);
        return o;
    }

    /** A 48x48 PNG with stripes coloured from the path. */
    private static byte[] png(String path) {
        BufferedImage img = new BufferedImage(48, 48, BufferedImage.TYPE_INT_RGB);
        int c = path.hashCode() & 0xFFFFFF;
        for (int y = 0; y < 48; y++)
            for (int x = 0; x < 48; x++)
                img.setRGB(x, y, (x + y) / 6 % 2 == 0 ? c : 0xFFFFFF - c);
        return png(img);
    }
}
