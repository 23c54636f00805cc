// Stand-in for the cloud storage APIs the app calls: Live (SkyDrive), Dropbox and Google Drive.
package standin;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * One seed folder tree (/standin/cloud-seed.json: a folder is an object, a file its MIME type)
 * served on a free 127.0.0.1 port through three APIs:
 * Live under /live/v5.0/: GET ID/files?filter=folders,audio&access_token= gives {data: [{id, name,
 * description, type}]} (root id me/skydrive), GET ID/content?suppress_redirects=true gives
 * {location}. Dropbox under /dropbox/1/: POST oauth2/token (form code=) gives {access_token},
 * GET metadata/auto/PATH?list=true gives {path, is_dir, contents: [{path, is_dir, mime_type,
 * bytes}]}, GET media/auto/PATH gives {url}. Google under /google/: POST o/oauth2/token as
 * Dropbox's, GET drive/v2/files?q='ID' in parents gives {items: [{id, title, mimeType,
 * downloadUrl}]} (root id root), GET drive/v2/files/ID the item, with ?alt=media its bytes.
 * Dropbox and Google take "Authorization: Bearer TOKEN". The locations and urls, /files/ID, give
 * the file's bytes. A wrong token, code or id gives the API's error reply.
 */
public class CloudServer extends StandIn {
    private static final Pattern LIVE = Pattern.compile("/live/v5\\.0/(.+)/(files|content)");
    private static final Pattern DROPBOX = Pattern.compile("/dropbox/1/(metadata|media)/auto(/.*)");
    private static final Pattern DRIVE = Pattern.compile("/google/drive/v2/files(?:/([^/]+))?");
    private static final Pattern FILE = Pattern.compile("/files/([^/]+)");

    private static class Node {
        String id, name, path, parent, mime;
        List<Node> children;
    }

    private String mCode, mToken;
    private Map<String, Node> mById;

    public static CloudServer start() {
        return open(new CloudServer());
    }

    /** Values for the live.api.uri, dropbox.api.uri, google.oauth.uri and google.drive.uri properties. */
    public String liveUri() {
        return mBase + "/live/v5.0/";
    }

    public String dropboxUri() {
        return mBase + "/dropbox/1/";
    }

    public String googleOAuthUri() {
        return mBase + "/google/o/oauth2/";
    }

    public String googleDriveUri() {
        return mBase + "/google/drive/v2/";
    }

    /** The code the sign-in pages put into their redirect; it is exchanged for token(). */
    public synchronized String code() {
        return mCode;
    }

    /** The access token: Live's sign-in page redirects with it, the token exchanges give it. */
    public synchronized String token() {
        return mToken;
    }

    /** The content of the file at PATH, e.g. "/Music/Encore.mp3". */
    public synchronized byte[] bytes(String path) {
        for (Node n : mById.values())
            if (n.path.equals(path))
                return content(n);
        return null;
    }

    public synchronized void reset() {
        JsonObject seed = seed("cloud-seed.json");
        mCode = seed.get("code").getAsString();
        mToken = seed.get("token").getAsString();
        mById = new LinkedHashMap<>();
        add("root", "", "", null, seed.getAsJsonObject("tree"));
    }

    private Node add(String id, String name, String path, String parent, JsonElement value) {
        Node n = new Node();
        n.id = id;
        n.name = name;
        n.path = path.isEmpty() ? "/" : path;
        n.parent = parent;
        mById.put(id, n);
        if (value.isJsonObject()) {
            n.children = new ArrayList<>();
            for (Map.Entry<String, JsonElement> e : value.getAsJsonObject().entrySet()) {
                String kind = e.getValue().isJsonObject() ? "folder." : "file.";
                n.children.add(add(kind + (mById.size() + 100), e.getKey(), path + "/" + e.getKey(), id, e.getValue()));
            }
        } else {
            n.mime = value.getAsString();
        }
        return n;
    }

    @Override
    protected void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        Map<String, String> q = params(ex, true);
        String bearer = ex.getRequestHeaders().getFirst("Authorization");
        boolean signed = ("Bearer " + token()).equals(bearer);
        Matcher m;
        if (path.equals("/dropbox/1/oauth2/token") || path.equals("/google/o/oauth2/token")) {
            if (code().equals(q.get("code")) && "authorization_code".equals(q.get("grant_type")))
                json(ex, 200, "{\"access_token\":\"" + token() + "\",\"token_type\":\"bearer\",\"expires_in\":3600}");
            else
                json(ex, 400, "{\"error\":\"invalid_grant\"}");
        } else if ((m = LIVE.matcher(path)).matches()) {
            Node n = node(m.group(1).equals("me/skydrive") ? "root" : m.group(1));
            if (!token().equals(q.get("access_token")))
                json(ex, 401, "{\"error\":{\"code\":\"request_token_invalid\",\"message\":\"The access token isn't valid.\"}}");
            else if (n == null)
                json(ex, 404, "{\"error\":{\"code\":\"resource_not_found\",\"message\":\"Not found.\"}}");
            else if (m.group(2).equals("content"))
                json(ex, 200, "{\"location\":\"" + mBase + "/files/" + n.id + "\"}");
            else
                json(ex, 200, liveList(n, q.get("filter")));
        } else if ((m = DROPBOX.matcher(path)).matches()) {
            Node n = byPath(m.group(2).equals("/") ? "/" : m.group(2).replaceAll("/$", ""));
            if (!signed)
                json(ex, 401, "{\"error\":\"The given OAuth 2 access token doesn't exist or has expired.\"}");
            else if (n == null)
                json(ex, 404, "{\"error\":\"Path not found\"}");
            else if (m.group(1).equals("media"))
                json(ex, 200, "{\"url\":\"" + mBase + "/files/" + n.id + "\",\"expires\":\"Fri, 16 Sep 2033 01:01:25 +0000\"}");
            else
                json(ex, 200, dropboxItem(n, true).toString());
        } else if ((m = DRIVE.matcher(path)).matches()) {
            Matcher parent = Pattern.compile("'([^']+)' in parents").matcher(q.getOrDefault("q", ""));
            Node n = m.group(1) != null ? node(m.group(1)) : parent.find() ? node(parent.group(1)) : null;
            if (!signed)
                json(ex, 401, "{\"error\":{\"code\":401,\"message\":\"Invalid Credentials\"}}");
            else if (n == null)
                json(ex, 404, "{\"error\":{\"code\":404,\"message\":\"File not found\"}}");
            else if (m.group(1) == null)
                json(ex, 200, driveList(n));
            else if ("media".equals(q.get("alt")))
                send(ex, 200, n.mime, content(n));
            else
                json(ex, 200, driveItem(n).toString());
        } else if ((m = FILE.matcher(path)).matches() && node(m.group(1)) != null && node(m.group(1)).mime != null) {
            Node n = node(m.group(1));
            send(ex, 200, n.mime, content(n));
        } else {
            send(ex, 404, "text/plain", new byte[0]);
        }
    }

    private synchronized Node node(String id) {
        return mById.get(id);
    }

    private synchronized Node byPath(String path) {
        for (Node n : mById.values())
            if (n.path.equals(path))
                return n;
        return null;
    }

    private synchronized String liveList(Node folder, String filter) {
        List<JsonObject> data = new ArrayList<>();
        for (Node c : folder.children) {
            String type = c.children != null ? "folder" : c.mime.startsWith("audio/") ? "audio" : "file";
            if (filter != null && !filter.contains(type))
                continue;
            JsonObject o = new JsonObject();
            o.addProperty("id", c.id);
            o.addProperty("name", c.name);
            o.addProperty("description", "");
            o.addProperty("type", type);
            o.addProperty("size", c.children != null ? 0 : content(c).length);
            data.add(o);
        }
        return "{\"data\":" + new Gson().toJson(data) + "}";
    }

    private synchronized JsonObject dropboxItem(Node n, boolean list) {
        JsonObject o = new JsonObject();
        o.addProperty("path", n.path);
        o.addProperty("is_dir", n.children != null);
        o.addProperty("bytes", n.children != null ? 0 : content(n).length);
        if (n.mime != null)
            o.addProperty("mime_type", n.mime);
        if (list && n.children != null) {
            List<JsonObject> contents = new ArrayList<>();
            for (Node c : n.children)
                contents.add(dropboxItem(c, false));
            o.add("contents", new Gson().toJsonTree(contents));
        }
        return o;
    }

    private synchronized String driveList(Node folder) {
        List<JsonObject> items = new ArrayList<>();
        for (Node c : folder.children)
            items.add(driveItem(c));
        return "{\"kind\":\"drive#fileList\",\"items\":" + new Gson().toJson(items) + "}";
    }

    private JsonObject driveItem(Node n) {
        JsonObject o = new JsonObject();
        o.addProperty("id", n.id);
        o.addProperty("title", n.name);
        o.addProperty("mimeType", n.children != null ? "application/vnd.google-apps.folder" : n.mime);
        if (n.mime != null)
            o.addProperty("downloadUrl", googleDriveUri() + "files/" + n.id + "?alt=media");
        return o;
    }

    /** Silent MP3 frames and an ID3v1 tag with the file's name, so each file differs. */
    private static byte[] content(Node n) {
        return mp3(8, n.name, "");
    }

    /** Adds a file NAME of type MIME to the folder at FOLDER, e.g. "/Music", until the next reset. */
    public synchronized void addFile(String folder, String name, String mime) {
        Node parent = byPath(folder);
        String path = (parent.path.equals("/") ? "" : parent.path) + "/" + name;
        parent.children.add(add("file." + (mById.size() + 100), name, path, parent.id, new JsonPrimitive(mime)));
    }
}
