// Stand-in for the device's MediaStore (audio media, playlists and their members) under authority "media".
package standin;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * An in-memory SQLite database whose table follows the URI path: external/audio/media[/ID] is
 * the audio table, external/audio/playlists[/ID] the playlists and
 * external/audio/playlists/PID/members[/ID] the members of playlist PID. Inserts return the URI
 * with the new row id appended.
 */
public class MediaStoreProvider extends ContentProvider {

    private SQLiteDatabase mDb;

    /** Creates the provider and registers it for MediaStore's authority (a Robolectric run). */
    public static MediaStoreProvider register() {
        try {
            return (MediaStoreProvider) Class.forName("org.robolectric.Robolectric")
                    .getMethod("setupContentProvider", Class.class, String.class)
                    .invoke(null, MediaStoreProvider.class, MediaStore.AUTHORITY);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Adds a music track as the media scanner would; returns its id. */
    public long addTrack(File file, String title, String artist, long durationMs) {
        ContentValues values = new ContentValues();
        values.put(MediaStore.Audio.Media.DATA, file.getAbsolutePath());
        values.put(MediaStore.Audio.Media.TITLE, title);
        values.put(MediaStore.Audio.Media.ARTIST, artist);
        values.put(MediaStore.Audio.Media.DURATION, durationMs);
        values.put(MediaStore.Audio.Media.IS_MUSIC, 1);
        return ContentUris.parseId(insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values));
    }

    @Override
    public boolean onCreate() {
        // Rows live only in this in-memory database, which starts empty on each onCreate, unlike
        // the device's MediaStore, which keeps them on disk.
        mDb = SQLiteDatabase.create(null);
        // Only these columns exist, so a projection or selection naming another MediaStore column,
        // such as album or mime_type, fails in SQLite here, while MediaStore has those columns.
        mDb.execSQL("CREATE TABLE media (_id INTEGER PRIMARY KEY AUTOINCREMENT, _data TEXT, title TEXT,"
                + " artist TEXT, duration INTEGER, is_music INTEGER DEFAULT 0, is_ringtone INTEGER DEFAULT 0)");
        mDb.execSQL("CREATE TABLE playlists (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT)");
        mDb.execSQL("CREATE TABLE members (_id INTEGER PRIMARY KEY AUTOINCREMENT, playlist_id INTEGER,"
                + " audio_id INTEGER, play_order INTEGER)");
        return true;
    }

    /** [table, where, args...]: the table the path names and the row filter its ids add. */
    private static List<String> target(Uri uri, String selection, String[] selectionArgs) {
        List<String> path = uri.getPathSegments();
        if (path.size() < 3 || !path.get(1).equals("audio")
                || !(path.get(2).equals("media") || path.get(2).equals("playlists")))
            throw new IllegalArgumentException("Unknown URI " + uri);
        List<String> target = new ArrayList<String>();
        target.add(path.size() > 4 ? "members" : path.get(2));
        String where = selection == null ? "1" : "(" + selection + ")";
        if (path.size() == 4 || path.size() == 6)
            where += " AND _id = ?";
        if (path.size() > 4)
            where += " AND playlist_id = ?";
        target.add(where);
        if (selectionArgs != null)
            target.addAll(Arrays.asList(selectionArgs));
        if (path.size() == 4 || path.size() == 6)
            target.add(path.get(path.size() - 1));
        if (path.size() > 4)
            target.add(path.get(3));
        return target;
    }

    private static String[] args(List<String> target) {
        return target.subList(2, target.size()).toArray(new String[0]);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        List<String> t = target(uri, selection, selectionArgs);
        return mDb.query(t.get(0), projection, t.get(1), args(t), null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        List<String> t = target(uri, null, null);
        values = new ContentValues(values);
        if (t.get(0).equals("members"))
            values.put(MediaStore.Audio.Playlists.Members.PLAYLIST_ID, Long.parseLong(uri.getPathSegments().get(3)));
        long id = mDb.insert(t.get(0), null, values);
        return id < 0 ? null : ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        List<String> t = target(uri, selection, selectionArgs);
        return mDb.update(t.get(0), values, t.get(1), args(t));
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        List<String> t = target(uri, selection, selectionArgs);
        return mDb.delete(t.get(0), t.get(1), args(t));
    }

    /** Audio rows are taken as MP3 (RingtoneManager wants an audio type). */
    @Override
    public String getType(Uri uri) {
        // Every single audio row reports audio/mpeg whatever its file is, and every other URI
        // gives null, unlike MediaStore, which reports the row's stored MIME type and a directory
        // type for collection URIs.
        return target(uri, null, null).get(0).equals("media") && uri.getPathSegments().size() == 4 ? "audio/mpeg" : null;
    }

    /** The file of an audio row. */
    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        Cursor c = query(uri, new String[] { MediaStore.Audio.Media.DATA }, null, null, null);
        String path = c.moveToFirst() ? c.getString(0) : null;
        c.close();
        if (path == null)
            throw new FileNotFoundException(uri.toString());
        return ParcelFileDescriptor.open(new File(path), ParcelFileDescriptor.parseMode(mode));
    }
}
