// The common HTTP part of the stand-in servers: the server on 127.0.0.1, parameters, replies, Range, seed, MP3 and PNG bytes.
package standin;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.imageio.ImageIO;

/**
 * A stand-in listens on a free 127.0.0.1 port (mBase is "http://127.0.0.1:PORT") and hands every
 * request to handle(); a RuntimeException there gives 500 with its text. open() loads the seed
 * (reset()) and starts it; stop() ends it.
 */
public abstract class StandIn {
    protected final HttpServer mServer;
    protected final String mBase;

    /** A failed API call: the subclass turns code and message into its API's error reply. */
    protected static class ApiError extends RuntimeException {
        final int code;

        ApiError(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    protected StandIn() {
        try {
            mServer = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        mBase = "http://127.0.0.1:" + mServer.getAddress().getPort();
    }

    protected static <T extends StandIn> T open(T s) {
        s.mServer.createContext("/", s::serve);
        s.reset();
        s.mServer.start();
        return s;
    }

    public void stop() {
        mServer.stop(0);
    }

    /** Loads the seed again, dropping all changes. */
    public abstract void reset();

    protected abstract void handle(HttpExchange ex) throws IOException;

    private void serve(HttpExchange ex) throws IOException {
        try {
            handle(ex);
        } catch (RuntimeException e) {
            text(ex, 500, String.valueOf(e));
        } finally {
            ex.close();
        }
    }

    /** The seed /standin/FILE from the classpath. */
    protected static JsonObject seed(String file) {
        try (InputStream in = StandIn.class.getResourceAsStream("/standin/" + file)) {
            if (in == null)
                throw new IllegalStateException("/standin/" + file + " is not on the classpath");
            return JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** The URL query's parameters, with the form body's (which win) when form is true. */
    protected static Map<String, String> params(HttpExchange ex, boolean form) throws IOException {
        Map<String, String> r = query(ex.getRequestURI().getRawQuery());
        if (form)
            r.putAll(query(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1)));
        return r;
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> r = new LinkedHashMap<>();
        if (raw != null)
            for (String pair : raw.split("&")) {
                if (pair.isEmpty())
                    continue;
                int eq = pair.indexOf('=');
                r.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8),
                        eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        return r;
    }

    protected static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        ex.getResponseBody().write(body);
    }

    protected static void json(HttpExchange ex, int code, String body) throws IOException {
        send(ex, code, "application/json; charset=utf-8", body.getBytes(StandardCharsets.UTF_8));
    }

    protected static void text(HttpExchange ex, int code, String body) throws IOException {
        send(ex, code, "text/plain", body.getBytes(StandardCharsets.UTF_8));
    }

    /** Whole file, or the part a "Range: bytes=FROM-[TO]" (or "bytes=-LAST") header asks for; null gives 404. */
    protected static void media(HttpExchange ex, byte[] b, String type) throws IOException {
        if (b == null) {
            text(ex, 404, "not found");
            return;
        }
        ex.getResponseHeaders().set("Accept-Ranges", "bytes");
        String range = ex.getRequestHeaders().getFirst("Range");
        if (range == null || !range.startsWith("bytes=")) {
            send(ex, 200, type, b);
            return;
        }
        String[] r = range.substring(6).split("-", 2);
        int from = r[0].isEmpty() ? Math.max(0, b.length - Integer.parseInt(r[1].trim())) : Integer.parseInt(r[0].trim());
        int to = r[0].isEmpty() || r[1].trim().isEmpty() ? b.length - 1 : Math.min(b.length - 1, Integer.parseInt(r[1].trim()));
        if (from >= b.length || from > to) {
            ex.getResponseHeaders().set("Content-Range", "bytes */" + b.length);
            ex.sendResponseHeaders(416, -1);
            return;
        }
        ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + b.length);
        send(ex, 206, type, Arrays.copyOfRange(b, from, to + 1));
    }

    /** Silent MPEG-1 layer III frames (128 kbit/s, 44.1 kHz) and an ID3v1 tag with title and artist. */
    protected static byte[] mp3(int frames, String title, String artist) {
        byte[] b = new byte[frames * 417 + 128];
        for (int f = 0; f < frames; f++) {
            b[f * 417] = (byte) 0xFF;
            b[f * 417 + 1] = (byte) 0xFB;
            b[f * 417 + 2] = (byte) 0x90;
            b[f * 417 + 3] = (byte) 0xC4;
        }
        put(b, frames * 417, "TAG", 3);
        put(b, frames * 417 + 3, title, 30);
        put(b, frames * 417 + 33, artist, 30);
        return b;
    }

    /** Up to max bytes of s (ISO-8859-1) at b[at]. */
    protected static void put(byte[] b, int at, String s, int max) {
        byte[] v = s.getBytes(StandardCharsets.ISO_8859_1);
        System.arraycopy(v, 0, b, at, Math.min(max, v.length));
    }

    protected static byte[] png(BufferedImage img) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(img, "png", out);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return out.toByteArray();
    }

    protected static String md5(String s) {
        try {
            StringBuilder r = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8)))
                r.append(String.format("%02x", b));
            return r.toString();
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    protected static boolean blank(String s) {
        return s == null || s.trim().isEmpty();
    }

    /** Every word of the query occurs in the text, case ignored; an empty query finds nothing. */
    protected static boolean matches(String text, String q) {
        if (blank(q))
            return false;
        for (String w : q.toLowerCase().trim().split("\\s+"))
            if (!text.toLowerCase().contains(w))
                return false;
        return true;
    }
}
