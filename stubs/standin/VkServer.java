// Stand-in for VK's API server (API v4 replies), used by tests and runs in place of the real one.
package standin;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Serves, on a free 127.0.0.1 port: the API at /method/NAME (GET query or form POST; the execute
 * scripts the app sends are recognised by the API calls they name), track files at
 * /media/audio/OWNER_AID.mp3 and video files at /uUID/videos/VTAG.RES.mp4 (both with HTTP Range),
 * the upload address /upload, player pages /video_ext.php with flashvars, and PNGs at /img/ and
 * /captcha.php. State lives in memory, loaded from /standin/vk-seed.json; reset() loads it again.
 * Internal fields of the records start with "_" and never leave the server.
 */
public class VkServer extends StandIn {

    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
    private static final Pattern AUDIO = Pattern.compile("/media/audio/(-?\\d+)_(\\d+)\\.mp3");
    private static final Pattern VIDEO = Pattern.compile("/u\\d+/videos?/([0-9a-f]+)\\.(\\d+)\\.mp4");
    private static final List<Integer> RESOLUTIONS = Arrays.asList(240, 360, 480, 720);
    private static final String INVALID = "One of the parameters specified was missing or invalid";

    private final ExecutorService mPool = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "vk-standin");
        t.setDaemon(true);
        return t;
    });

    private String mToken;
    private long mUserId;
    private long mNextId;
    private List<JsonObject> mUsers, mGroups, mAlbums, mTracks, mVideos, mComments, mUploads;
    private Set<Long> mMemberOf;
    private Map<String, String> mLyrics;
    private Map<String, byte[]> mUploadBytes;
    private JsonObject mPopular, mCaptcha;
    private JsonArray mRecommended;
    private boolean mCaptchaSolved;
    private String mBroadcast;
    private List<String> mCalls;

    private VkServer() {
        mServer.setExecutor(mPool);
    }

    public static VkServer start() {
        return open(new VkServer());
    }

    @Override
    public void stop() {
        super.stop();
        mPool.shutdownNow();
    }

    /** e.g. "http://127.0.0.1:PORT/method/", the value for the vk.api.uri system property. */
    public String apiUri() {
        return mBase + "/method/";
    }

    public synchronized String token() {
        return mToken;
    }

    public synchronized long userId() {
        return mUserId;
    }

    /** Loads the seed again: all changes, uploads, the call log and the solved captcha are dropped. */
    public synchronized void reset() {
        JsonObject seed = seed("vk-seed.json");
        mToken = seed.get("token").getAsString();
        mUserId = seed.get("user_id").getAsLong();
        mUsers = list(seed, "users");
        mGroups = list(seed, "groups");
        mAlbums = list(seed, "albums");
        mTracks = list(seed, "tracks");
        mVideos = list(seed, "videos");
        mComments = list(seed, "comments");
        mMemberOf = new LinkedHashSet<>();
        for (JsonObject u : mUsers)
            if (u.has("friend") && u.remove("friend").getAsBoolean())
                u.addProperty("_friend", true);
        for (JsonObject g : mGroups)
            if (g.has("member") && g.remove("member").getAsBoolean())
                mMemberOf.add(lp(g, "gid"));
        for (JsonObject t : mTracks) {
            t.addProperty("_src", lp(t, "aid"));
            t.addProperty("_tag", str(t, "artist") + " - " + str(t, "title"));
        }
        for (JsonObject v : mVideos) {
            v.addProperty("_vtag", md5(lp(v, "owner_id") + "_" + lp(v, "vid")).substring(0, 10));
            v.addProperty("_hd", v.has("hd") ? v.remove("hd").getAsInt() : 0);
        }
        mLyrics = new HashMap<>();
        for (Map.Entry<String, JsonElement> e : seed.getAsJsonObject("lyrics").entrySet())
            mLyrics.put(e.getKey(), e.getValue().getAsString());
        mPopular = seed.getAsJsonObject("popular");
        mRecommended = seed.getAsJsonArray("recommendations");
        mCaptcha = seed.has("captcha") ? seed.getAsJsonObject("captcha") : null;
        mCaptchaSolved = false;
        mBroadcast = null;
        mCalls = new ArrayList<>();
        mUploads = new ArrayList<>();
        mUploadBytes = new HashMap<>();
        mNextId = 10000;
    }

    // ---- read views for tests (copies, numbers as Long) ----

    /** All tracks of all owners as the API shows them (url included). */
    public synchronized List<Map<String, Object>> tracks() {
        List<Map<String, Object>> r = new ArrayList<>();
        for (JsonObject t : mTracks) r.add(map(track(t)));
        return r;
    }

    public synchronized List<Map<String, Object>> albums() {
        return maps(mAlbums);
    }

    /** All videos as the API shows them (player page url included). */
    public synchronized List<Map<String, Object>> videos() {
        List<Map<String, Object>> r = new ArrayList<>();
        for (JsonObject v : mVideos) r.add(map(video(v)));
        return r;
    }

    /** Adds n copies of the owner's first video after its others (new vids, titles "TITLE #k"). */
    public synchronized void addVideos(long owner, int n) {
        JsonObject first = null;
        for (JsonObject v : mVideos)
            if (first == null && lp(v, "owner_id") == owner)
                first = v;
        for (int k = 1; k <= n; k++) {
            JsonObject v = need(first).deepCopy();
            v.addProperty("vid", ++mNextId);
            v.addProperty("title", str(first, "title") + " #" + k);
            mVideos.add(v);
        }
    }

    /** All comments: id, vid, owner_id (of the video), from_id, date, message. */
    public synchronized List<Map<String, Object>> comments() {
        return maps(mComments);
    }

    /** Ids of the groups the signed-in user is a member of. */
    public synchronized List<Long> memberships() {
        return new ArrayList<>(mMemberOf);
    }

    /** Files posted to /upload: audio (key), name, size, and aid once audio.save made a track of it. */
    public synchronized List<Map<String, Object>> uploads() {
        return maps(mUploads);
    }

    /** The "owner_aid" last set by audio.setBroadcast, or null. */
    public synchronized String broadcast() {
        return mBroadcast;
    }

    /** Names of the API methods called, in order ("execute" for scripts). */
    public synchronized List<String> calls() {
        return new ArrayList<>(mCalls);
    }

    public synchronized boolean captchaSolved() {
        return mCaptchaSolved;
    }

    // ---- HTTP ----

    @Override
    protected void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        String form = path.startsWith("/method/") ? ex.getRequestHeaders().getFirst("Content-Type") : null;
        Map<String, String> q = params(ex, form != null && form.startsWith("application/x-www-form-urlencoded"));
        Matcher m;
        if (path.startsWith("/method/")) {
            json(ex, 200, api(path.substring(8), q));
        } else if (path.equals("/upload")) {
            upload(ex);
        } else if (path.equals("/video_ext.php")) {
            String page = playerPage(lp(q, "oid", 0), lp(q, "id", 0));
            media(ex, page == null ? null : page.getBytes(StandardCharsets.UTF_8), "text/html; charset=utf-8");
        } else if ((m = AUDIO.matcher(path)).matches()) {
            media(ex, audioBytes(Long.parseLong(m.group(1)), Long.parseLong(m.group(2))), "audio/mpeg");
        } else if ((m = VIDEO.matcher(path)).matches()) {
            media(ex, videoBytes(m.group(1), Integer.parseInt(m.group(2))), "video/mp4");
        } else if (path.startsWith("/img/") || path.equals("/captcha.php")) {
            send(ex, 200, "image/png", png(path));
        } else {
            media(ex, null, "text/plain");
        }
    }

    /** Multipart POST with a file part (VRunner sends it as "file"); replies {server, audio, hash}. */
    private void upload(HttpExchange ex) throws IOException {
        byte[] body = ex.getRequestBody().readAllBytes();
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        int bi = type == null ? -1 : type.indexOf("boundary=");
        if ("POST".equals(ex.getRequestMethod()) && bi >= 0) {
            String boundary = type.substring(bi + 9).split(";")[0].replace("\"", "").trim();
            byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
            byte[] next = ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
            int pos = indexOf(body, delim, 0);
            while (pos >= 0) {
                int hs = pos + delim.length + 2;
                int he = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), hs);
                int end = he < 0 ? -1 : indexOf(body, next, he + 4);
                if (end < 0)
                    break;
                String headers = new String(body, hs, he - hs, StandardCharsets.UTF_8);
                Matcher name = Pattern.compile("filename=\"([^\"]*)\"").matcher(headers);
                if (name.find()) {
                    JsonObject reply = addUpload(name.group(1), Arrays.copyOfRange(body, he + 4, end));
                    json(ex, 200, GSON.toJson(reply));
                    return;
                }
                pos = end + 2;
            }
        }
        json(ex, 400, "{\"error\":\"a multipart/form-data POST with a file part is required\"}");
    }

    private static int indexOf(byte[] b, byte[] what, int from) {
        outer:
        for (int i = Math.max(0, from); i <= b.length - what.length; i++) {
            for (int j = 0; j < what.length; j++)
                if (b[i + j] != what[j])
                    continue outer;
            return i;
        }
        return -1;
    }

    private synchronized JsonObject addUpload(String name, byte[] data) {
        String key = "upload" + (++mNextId);
        mUploadBytes.put(key, data);
        JsonObject up = new JsonObject();
        up.addProperty("audio", key);
        up.addProperty("name", name);
        up.addProperty("size", data.length);
        mUploads.add(up);
        JsonObject r = new JsonObject();
        r.addProperty("server", "1");
        r.addProperty("audio", key);
        r.addProperty("hash", uploadHash("1", key));
        return r;
    }

    private String uploadHash(String server, String audio) {
        return md5(server + "|" + audio + "|" + mToken);
    }

    private synchronized byte[] audioBytes(long owner, long aid) {
        JsonObject t = findTrack(owner, aid);
        if (t == null)
            return null;
        if (t.has("_upload"))
            return mUploadBytes.get(str(t, "_upload"));
        // MPEG-1 layer III frames (128 kbit/s, 44.1 kHz, mono, silent) and an ID3v1 tag.
        long src = lp(t, "_src");
        int frames = 8 + (int) (Math.abs(src) % 8);
        String[] at = str(t, "_tag").split(" - ", 2);
        byte[] b = mp3(frames, at[1], at[0]);
        int o = frames * 417;
        put(b, o + 63, "vk stand-in", 30);
        put(b, o + 97, "track " + src, 30);
        b[o + 127] = (byte) 255;
        return b;
    }

    private synchronized byte[] videoBytes(String vtag, int res) {
        JsonObject v = null;
        for (JsonObject x : mVideos)
            if (vtag.equals(str(x, "_vtag")))
                v = x;
        int level = RESOLUTIONS.indexOf(res);
        if (v == null || level < 0 || level > lp(v, "_hd"))
            return null;
        // An ftyp box and an mdat box of deterministic bytes; res * 40 bytes in all.
        byte[] b = new byte[res * 40];
        byte[] ftyp = "\0\0\0\u0018ftypisom\0\0\u0002\0isommp41".getBytes(StandardCharsets.ISO_8859_1);
        System.arraycopy(ftyp, 0, b, 0, ftyp.length);
        int n = b.length - 24;
        byte[] mdat = {(byte) (n >>> 24), (byte) (n >>> 16), (byte) (n >>> 8), (byte) n, 'm', 'd', 'a', 't'};
        System.arraycopy(mdat, 0, b, 24, 8);
        int h = vtag.hashCode() + res;
        for (int i = 32; i < b.length; i++)
            b[i] = (byte) (h + i * 31);
        return b;
    }

    /** The page the video's "player" url points at; VideoFlashVarParser reads its flashvars. */
    private synchronized String playerPage(long oid, long vid) {
        JsonObject v = findVideo(oid, vid);
        if (v == null)
            return null;
        return "<html><body><object><param name=\"flashvars\" value=\"uid=" + Math.abs(oid) + "&vtag=" + str(v, "_vtag")
                + "&host=" + mBase + "&vkid=" + vid + "&hd=" + lp(v, "_hd") + "&no_flv=1&\"></param></object></body></html>";
    }

    private static byte[] png(String seed) {
        BufferedImage img = new BufferedImage(32, 32, BufferedImage.TYPE_INT_RGB);
        int c = seed.hashCode() & 0xFFFFFF;
        for (int y = 0; y < 32; y++)
            for (int x = 0; x < 32; x++)
                img.setRGB(x, y, (x / 8 + y / 8) % 2 == 0 ? c : ~c & 0xFFFFFF);
        return png(img);
    }

    // ---- API ----

    private synchronized String api(String method, Map<String, String> p) {
        mCalls.add(method);
        JsonObject o = new JsonObject();
        try {
            if (!mToken.equals(p.get("access_token")))
                throw new ApiError(5, "User authorization failed: invalid access_token.");
            o.add("response", "execute".equals(method) ? execute(p) : call(method, p, p));
        } catch (ApiError e) {
            o.add("error", error(e.code, e.getMessage(), method, p));
        } catch (RuntimeException e) {
            o.add("error", error(100, INVALID + ": " + e, method, p));
        }
        return GSON.toJson(o);
    }

    private JsonObject error(int code, String message, String method, Map<String, String> p) {
        JsonObject e = new JsonObject();
        e.addProperty("error_code", code);
        e.addProperty("error_msg", message);
        JsonArray params = new JsonArray();
        params.add(kv("oauth", "1"));
        params.add(kv("method", method));
        for (Map.Entry<String, String> en : p.entrySet())
            if (!en.getKey().equals("access_token"))
                params.add(kv(en.getKey(), en.getValue()));
        e.add("request_params", params);
        if (code == 14) {
            e.addProperty("captcha_sid", str(mCaptcha, "sid"));
            e.addProperty("captcha_img", mBase + "/captcha.php?sid=" + str(mCaptcha, "sid") + "&s=1");
        }
        return e;
    }

    private static JsonObject kv(String k, String v) {
        JsonObject o = new JsonObject();
        o.addProperty("key", k);
        o.addProperty("value", v);
        return o;
    }

    /**
     * The seed's captcha applies to one method (and the params in its "when"), until a request
     * (or the execute request around it) carries the seed's captcha_sid and captcha_key.
     */
    private void checkCaptcha(String method, Map<String, String> a, Map<String, String> top) {
        if (mCaptcha == null || mCaptchaSolved || !method.equals(str(mCaptcha, "method")))
            return;
        if (mCaptcha.has("when"))
            for (Map.Entry<String, JsonElement> w : mCaptcha.getAsJsonObject("when").entrySet())
                if (!w.getValue().getAsString().equals(a.get(w.getKey())))
                    return;
        if (str(mCaptcha, "key").equals(top.get("captcha_key")) && str(mCaptcha, "sid").equals(top.get("captcha_sid")))
            mCaptchaSolved = true;
        else
            throw new ApiError(14, "Captcha needed");
    }

    /**
     * Runs the scripts of VFacade.getComments (video.getComments + users.get), getOthers
     * (friends.get + groups.get), getMedia (audio.get + audio.getAlbums + video.get) and the
     * audio/video searches of AudioPagerView, LastFmRecommended and VideoPagerView, with the
     * arguments written in the script, and builds what each script returns.
     */
    private JsonElement execute(Map<String, String> p) {
        String code = p.getOrDefault("code", "");
        Map<String, String> calls = new HashMap<>();
        for (int i = code.indexOf("API."); i >= 0; i = code.indexOf("API.", i + 1)) {
            int open = code.indexOf('(', i);
            int close = open + 1;
            boolean inString = false;
            for (int depth = 1; open >= 0 && depth > 0; close++) {
                if (close >= code.length())
                    throw new ApiError(12, "Unable to compile code");
                char c = code.charAt(close);
                if (inString) {
                    if (c == '\\')
                        close++;
                    else if (c == '"')
                        inString = false;
                } else if (c == '"') {
                    inString = true;
                } else if (c == '(') {
                    depth++;
                } else if (c == ')') {
                    depth--;
                }
            }
            if (open < 0)
                throw new ApiError(12, "Unable to compile code");
            calls.put(code.substring(i + 4, open), code.substring(open + 1, close - 1));
        }
        if (calls.containsKey("video.getComments") && calls.containsKey("users.get")) {
            JsonArray cs = call("video.getComments", args(calls.get("video.getComments")), p).getAsJsonArray();
            StringBuilder ids = new StringBuilder();
            for (int k = 1; k < cs.size(); k++)
                ids.append(k > 1 ? "," : "").append(cs.get(k).getAsJsonObject().get("from_id").getAsLong());
            Map<String, String> ua = new HashMap<>();
            ua.put("uids", ids.toString());
            ua.put("fields", "photo_rec");
            JsonArray users = call("users.get", ua, p).getAsJsonArray();
            JsonArray r = new JsonArray();
            for (int k = 1; k < cs.size(); k++) {
                JsonObject c = cs.get(k).getAsJsonObject(), o = new JsonObject();
                o.add("message", c.get("message"));
                o.add("date", c.get("date"));
                for (JsonElement u : users)
                    if (u.getAsJsonObject().get("uid").getAsLong() == c.get("from_id").getAsLong())
                        for (String f : new String[] {"first_name", "last_name", "photo_rec"})
                            o.add(f, u.getAsJsonObject().get(f));
                r.add(o);
            }
            return r;
        }
        if (calls.containsKey("friends.get") && calls.containsKey("groups.get")) {
            JsonObject r = new JsonObject();
            r.add("friends", call("friends.get", args(calls.get("friends.get")), p));
            r.add("groups", rest(call("groups.get", args(calls.get("groups.get")), p)));
            return r;
        }
        if (calls.containsKey("audio.get") && calls.containsKey("audio.getAlbums") && calls.containsKey("video.get")) {
            JsonObject r = new JsonObject();
            r.add("audio", call("audio.get", args(calls.get("audio.get")), p));
            r.add("albums", rest(call("audio.getAlbums", args(calls.get("audio.getAlbums")), p)));
            r.add("video", rest(call("video.get", args(calls.get("video.get")), p)));
            return r;
        }
        for (String search : new String[] {"audio.search", "video.search"})
            if (calls.size() == 1 && calls.containsKey(search))
                return rest(call(search, args(calls.get(search)), p));
        throw new ApiError(12, "Unable to compile code");
    }

    private static Map<String, String> args(String json) {
        Map<String, String> r = new HashMap<>();
        try {
            for (Map.Entry<String, JsonElement> e : JsonParser.parseString(json).getAsJsonObject().entrySet())
                r.put(e.getKey(), e.getValue().getAsString());
        } catch (RuntimeException e) {
            throw new ApiError(12, "Unable to compile code");
        }
        return r;
    }

    private JsonElement call(String m, Map<String, String> a, Map<String, String> top) {
        checkCaptcha(m, a, top);
        long me = mUserId;
        List<JsonElement> r = new ArrayList<>();
        switch (m) {
            case "users.get":
                for (String id : (blank(a.get("uids")) ? String.valueOf(me) : a.get("uids")).split(",")) {
                    JsonObject u = find(mUsers, "uid", id.trim());
                    if (u != null)
                        r.add(user(u));
                }
                return plain(r, a, Long.MAX_VALUE);
            case "friends.get":
                for (JsonObject u : mUsers)
                    if (u.has("_friend"))
                        r.add(blank(a.get("fields")) ? u.get("uid") : user(u));
                return plain(r, a, Long.MAX_VALUE);
            case "groups.get":
                for (JsonObject g : mGroups)
                    if (mMemberOf.contains(lp(g, "gid")))
                        r.add("1".equals(a.get("extended")) ? group(g) : g.get("gid"));
                return "1".equals(a.get("extended")) ? counted(r, a, Long.MAX_VALUE) : plain(r, a, Long.MAX_VALUE);
            case "groups.isMember":
                return new JsonPrimitive(lp(a, "uid", me) == me && mMemberOf.contains(lp(a, "gid", 0)) ? 1 : 0);
            case "groups.join":
                need(find(mGroups, "gid", lp(a, "gid", 0)));
                mMemberOf.add(lp(a, "gid", 0));
                return new JsonPrimitive(1);
            case "audio.get": {
                long owner = owner(a), album = lp(a, "album_id", 0);
                for (JsonObject t : mTracks)
                    if (lp(t, "owner_id") == owner && (album == 0 || lp(t, "album") == album))
                        r.add(track(t));
                return plain(r, a, Long.MAX_VALUE);
            }
            case "audio.getById":
                for (String id : a.getOrDefault("audios", "").split(",")) {
                    String[] oa = id.trim().split("_");
                    JsonObject t = oa.length == 2 ? findTrack(Long.parseLong(oa[0]), Long.parseLong(oa[1])) : null;
                    if (t != null)
                        r.add(track(t));
                }
                return plain(r, a, Long.MAX_VALUE);
            case "audio.search": {
                boolean lyrics = "1".equals(a.get("lyrics"));
                for (JsonObject t : mTracks)
                    if (matches(str(t, "artist") + " " + str(t, "title"), a.get("q")) && (!lyrics || t.has("lyrics_id")))
                        r.add(track(t));
                return counted(r, a, 30);
            }
            case "audio.getAlbums": {
                long owner = owner(a);
                for (JsonObject al : mAlbums)
                    if (lp(al, "owner_id") == owner)
                        r.add(al.deepCopy());
                return counted(r, a, Long.MAX_VALUE);
            }
            case "audio.add": {
                JsonObject t = need(findTrack(lp(a, "oid", me), lp(a, "aid", 0))).deepCopy();
                t.addProperty("aid", ++mNextId);
                t.addProperty("owner_id", me);
                t.remove("album");
                mTracks.add(0, t);
                return new JsonPrimitive(mNextId);
            }
            case "audio.delete":
                mTracks.remove(mine(findTrack(lp(a, "oid", me), lp(a, "aid", 0))));
                return new JsonPrimitive(1);
            case "audio.edit": {
                JsonObject t = mine(findTrack(lp(a, "oid", me), lp(a, "aid", 0)));
                if (!blank(a.get("artist")))
                    t.addProperty("artist", a.get("artist"));
                if (!blank(a.get("title")))
                    t.addProperty("title", a.get("title"));
                return new JsonPrimitive(lp(t, "lyrics_id"));
            }
            case "audio.addAlbum": {
                if (blank(a.get("title")))
                    throw new ApiError(100, INVALID + ": title");
                JsonObject al = new JsonObject();
                al.addProperty("album_id", ++mNextId);
                al.addProperty("owner_id", albumOwner(a));
                al.addProperty("title", a.get("title"));
                mAlbums.add(al);
                JsonObject o = new JsonObject();
                o.addProperty("album_id", mNextId);
                return o;
            }
            case "audio.editAlbum":
                if (blank(a.get("title")))
                    throw new ApiError(100, INVALID + ": title");
                album(a).addProperty("title", a.get("title"));
                return new JsonPrimitive(1);
            case "audio.deleteAlbum": {
                JsonObject al = album(a);
                mAlbums.remove(al);
                for (JsonObject t : mTracks)
                    if (lp(t, "owner_id") == lp(al, "owner_id") && lp(t, "album") == lp(al, "album_id"))
                        t.remove("album");
                return new JsonPrimitive(1);
            }
            case "audio.moveToAlbum": {
                long id = lp(a, "album_id", 0);
                if (id != 0)
                    album(a);
                for (String aid : a.getOrDefault("aids", "").split(",")) {
                    JsonObject t = need(findTrack(albumOwner(a), Long.parseLong(aid.trim())));
                    if (id == 0)
                        t.remove("album");
                    else
                        t.addProperty("album", id);
                }
                return new JsonPrimitive(1);
            }
            case "audio.getRecommendations":
                for (JsonElement id : mRecommended) {
                    JsonObject t = find(mTracks, "aid", id.getAsString());
                    if (t != null)
                        r.add(track(t));
                }
                return plain(r, a, 100);
            case "audio.getPopular": {
                Set<String> seen = new HashSet<>();
                for (Map.Entry<String, JsonElement> g : mPopular.entrySet())
                    if (blank(a.get("genre")) || g.getKey().equals(a.get("genre").trim()))
                        for (JsonElement id : g.getValue().getAsJsonArray()) {
                            JsonObject t = find(mTracks, "aid", id.getAsString());
                            if (t != null && seen.add(id.getAsString()))
                                r.add(track(t));
                        }
                return plain(r, a, 100);
            }
            case "audio.getLyrics": {
                String text = mLyrics.get(a.getOrDefault("lyrics_id", "").trim());
                if (text == null)
                    throw new ApiError(100, INVALID + ": lyrics_id");
                JsonObject o = new JsonObject();
                o.addProperty("lyrics_id", Long.parseLong(a.get("lyrics_id").trim()));
                o.addProperty("text", text);
                return o;
            }
            case "audio.getUploadServer": {
                JsonObject o = new JsonObject();
                o.addProperty("upload_url", mBase + "/upload");
                return o;
            }
            case "audio.save": {
                JsonObject up = find(mUploads, "audio", a.get("audio"));
                if (up == null || up.has("aid") || !uploadHash(a.get("server"), a.get("audio")).equals(a.get("hash")))
                    throw new ApiError(121, "Invalid hash");
                // Without artist/title the file name "Artist - Title.mp3" gives them, as VK did.
                String name = str(up, "name").replaceFirst("\\.[^.]*$", "");
                String[] at = name.split(" - ", 2);
                JsonObject t = new JsonObject();
                t.addProperty("aid", ++mNextId);
                t.addProperty("owner_id", me);
                t.addProperty("artist", !blank(a.get("artist")) ? a.get("artist") : at.length == 2 ? at[0] : "Unknown artist");
                t.addProperty("title", !blank(a.get("title")) ? a.get("title") : at.length == 2 ? at[1] : name);
                t.addProperty("duration", Math.max(1, mUploadBytes.get(a.get("audio")).length / 16000));
                t.addProperty("_src", mNextId);
                t.addProperty("_upload", a.get("audio"));
                up.addProperty("aid", mNextId);
                mTracks.add(0, t);
                return track(t);
            }
            case "audio.setBroadcast": {
                mBroadcast = blank(a.get("audio")) ? null : a.get("audio");
                JsonArray o = new JsonArray();
                o.add(me);
                return o;
            }
            case "video.get":
                if (!blank(a.get("videos"))) {
                    for (String id : a.get("videos").split(",")) {
                        String[] ov = id.trim().split("_");
                        JsonObject v = ov.length == 2 ? findVideo(Long.parseLong(ov[0]), Long.parseLong(ov[1])) : null;
                        if (v != null)
                            r.add(video(v));
                    }
                } else {
                    long owner = owner(a), album = lp(a, "aid", 0);
                    for (JsonObject v : mVideos)
                        if (lp(v, "owner_id") == owner && (album == 0 || lp(v, "album") == album))
                            r.add(video(v));
                }
                return counted(r, a, 100);
            case "video.search":
                for (JsonObject v : mVideos)
                    if (matches(str(v, "title") + " " + str(v, "description"), a.get("q")))
                        r.add(video(v));
                return counted(r, a, 20);
            case "video.add": {
                JsonObject v = need(findVideo(lp(a, "oid", me), lp(a, "vid", 0))).deepCopy();
                v.addProperty("vid", ++mNextId);
                v.addProperty("owner_id", me);
                mVideos.add(0, v);
                return new JsonPrimitive(mNextId);
            }
            case "video.delete":
                mVideos.remove(mine(findVideo(lp(a, "oid", me), lp(a, "vid", 0))));
                return new JsonPrimitive(1);
            case "video.getComments": {
                long owner = lp(a, "owner_id", me), vid = lp(a, "vid", 0);
                need(findVideo(owner, vid));
                List<JsonObject> cs = new ArrayList<>();
                for (JsonObject c : mComments)
                    if (lp(c, "owner_id") == owner && lp(c, "vid") == vid)
                        cs.add(c);
                cs.sort(Comparator.comparingLong(c -> lp(c, "date")));
                if ("desc".equals(a.get("sort")))
                    Collections.reverse(cs);
                for (JsonObject c : cs) {
                    JsonObject o = c.deepCopy();
                    o.remove("vid");
                    o.remove("owner_id");
                    r.add(o);
                }
                return counted(r, a, 20);
            }
            case "video.createComment": {
                long owner = lp(a, "owner_id", me), vid = lp(a, "video_id", 0);
                need(findVideo(owner, vid));
                if (blank(a.get("message")))
                    throw new ApiError(100, INVALID + ": message");
                JsonObject c = new JsonObject();
                c.addProperty("id", ++mNextId);
                c.addProperty("vid", vid);
                c.addProperty("owner_id", owner);
                c.addProperty("from_id", me);
                c.addProperty("date", System.currentTimeMillis() / 1000);
                c.addProperty("message", a.get("message"));
                mComments.add(c);
                return new JsonPrimitive(mNextId);
            }
            default:
                throw new ApiError(3, "Unknown method passed");
        }
    }

    // ---- helpers ----

    /** gid (when not 0) wins, then owner_id, oid, uid; the signed-in user by default. */
    private long owner(Map<String, String> a) {
        if (lp(a, "gid", 0) != 0)
            return -Math.abs(lp(a, "gid", 0));
        for (String k : new String[] {"owner_id", "oid", "uid"})
            if (lp(a, k, 0) != 0)
                return lp(a, k, 0);
        return mUserId;
    }

    private long albumOwner(Map<String, String> a) {
        return lp(a, "gid", 0) > 0 ? -lp(a, "gid", 0) : mUserId;
    }

    private JsonObject album(Map<String, String> a) {
        for (JsonObject al : mAlbums)
            if (lp(al, "album_id") == lp(a, "album_id", 0) && lp(al, "owner_id") == albumOwner(a))
                return al;
        throw new ApiError(100, INVALID + ": album_id");
    }

    private JsonObject findTrack(long owner, long aid) {
        for (JsonObject t : mTracks)
            if (lp(t, "owner_id") == owner && lp(t, "aid") == aid)
                return t;
        return null;
    }

    private JsonObject findVideo(long owner, long vid) {
        for (JsonObject v : mVideos)
            if (lp(v, "owner_id") == owner && lp(v, "vid") == vid)
                return v;
        return null;
    }

    private static JsonObject find(List<JsonObject> list, String key, Object value) {
        for (JsonObject o : list)
            if (o.has(key) && o.get(key).getAsString().equals(String.valueOf(value)))
                return o;
        return null;
    }

    private static JsonObject need(JsonObject o) {
        if (o == null)
            throw new ApiError(100, INVALID);
        return o;
    }

    private JsonObject mine(JsonObject o) {
        if (lp(need(o), "owner_id") != mUserId)
            throw new ApiError(15, "Access denied");
        return o;
    }

    private static List<JsonElement> slice(List<JsonElement> all, Map<String, String> a, long defCount) {
        int from = (int) Math.min(all.size(), Math.max(0, lp(a, "offset", 0)));
        long count = lp(a, "count", defCount);
        return all.subList(from, (int) Math.min(all.size(), from + Math.max(0, count)));
    }

    private static JsonArray plain(List<JsonElement> all, Map<String, String> a, long defCount) {
        JsonArray r = new JsonArray();
        for (JsonElement e : slice(all, a, defCount)) r.add(e);
        return r;
    }

    /** [total count, items of the page...] */
    private static JsonArray counted(List<JsonElement> all, Map<String, String> a, long defCount) {
        JsonArray r = new JsonArray();
        r.add(all.size());
        r.addAll(plain(all, a, defCount));
        return r;
    }

    private static JsonArray rest(JsonElement countedArray) {
        JsonArray a = countedArray.getAsJsonArray(), r = new JsonArray();
        for (int i = 1; i < a.size(); i++) r.add(a.get(i));
        return r;
    }

    private JsonObject track(JsonObject t) {
        JsonObject o = pub(t);
        o.addProperty("url", mBase + "/media/audio/" + lp(t, "owner_id") + "_" + lp(t, "aid") + ".mp3");
        return o;
    }

    private JsonObject video(JsonObject v) {
        JsonObject o = pub(v);
        long owner = lp(v, "owner_id"), vid = lp(v, "vid");
        o.addProperty("link", "video" + owner + "_" + vid);
        o.addProperty("image", mBase + "/img/video" + vid + ".png");
        o.addProperty("image_medium", mBase + "/img/video" + vid + "_m.png");
        o.addProperty("player", mBase + "/video_ext.php?oid=" + owner + "&id=" + vid + "&hash=" + str(v, "_vtag"));
        return o;
    }

    private JsonObject user(JsonObject u) {
        JsonObject o = pub(u);
        String img = mBase + "/img/user" + lp(u, "uid");
        o.addProperty("photo", img + ".png");
        o.addProperty("photo_rec", img + "_rec.png");
        o.addProperty("photo_medium", img + "_medium.png");
        return o;
    }

    private JsonObject group(JsonObject g) {
        JsonObject o = pub(g);
        String img = mBase + "/img/group" + lp(g, "gid");
        o.addProperty("photo", img + ".png");
        o.addProperty("photo_medium", img + "_medium.png");
        o.addProperty("photo_big", img + "_big.png");
        return o;
    }

    private static JsonObject pub(JsonObject o) {
        JsonObject r = new JsonObject();
        for (Map.Entry<String, JsonElement> e : o.entrySet())
            if (!e.getKey().startsWith("_"))
                r.add(e.getKey(), e.getValue().deepCopy());
        return r;
    }

    private static List<JsonObject> list(JsonObject seed, String key) {
        List<JsonObject> r = new ArrayList<>();
        if (seed.has(key))
            for (JsonElement e : seed.getAsJsonArray(key)) r.add(e.getAsJsonObject());
        return r;
    }

    private static List<Map<String, Object>> maps(List<JsonObject> list) {
        List<Map<String, Object>> r = new ArrayList<>();
        for (JsonObject o : list) r.add(map(pub(o)));
        return r;
    }

    private static Map<String, Object> map(JsonObject o) {
        Map<String, Object> r = new LinkedHashMap<>();
        for (Map.Entry<String, JsonElement> e : o.entrySet()) {
            JsonElement v = e.getValue();
            if (v.isJsonPrimitive() && v.getAsJsonPrimitive().isNumber())
                r.put(e.getKey(), v.getAsLong());
            else if (v.isJsonPrimitive() && v.getAsJsonPrimitive().isBoolean())
                r.put(e.getKey(), v.getAsBoolean());
            else
                r.put(e.getKey(), v.isJsonPrimitive() ? v.getAsString() : v.toString());
        }
        return r;
    }

    private static String str(JsonObject o, String key) {
        return o.has(key) ? o.get(key).getAsString() : "";
    }

    private static long lp(JsonObject o, String key) {
        return o.has(key) ? o.get(key).getAsLong() : 0;
    }

    private static long lp(Map<String, String> a, String key, long def) {
        return blank(a.get(key)) ? def : Long.parseLong(a.get(key).trim());
    }
}
