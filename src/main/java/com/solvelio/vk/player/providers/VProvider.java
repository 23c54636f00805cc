/*
 * Serves the app's SQLite tables through a ContentProvider, routing each uri under CONTENT_URI to
 * a table or view via a static UriMatcher. One writable database opened in onCreate is shared by
 * query, insert, delete, update and clear. Queries register the cursor for change notification on
 * the requested uri. Insert, update and delete notify that uri afterwards, so its observers see
 * the change. VParser builds its target uris from CONTENT_URI plus the same path names, so the
 * paths here and there must stay in step.
 */
package com.solvelio.vk.player.providers;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

import com.solvelio.vk.player.data.DBHelper;

public class VProvider extends ContentProvider {
    public static final String AUTHORITY = "com.solvelio.vk.player.providers.VProvider";
    public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/vk_player");
    /**
     * Uris not registered below match NO_MATCH (-1), which falls to each switch's default branch
     * and throws IllegalArgumentException.
     */
    private static final UriMatcher sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
    private SQLiteOpenHelper mDatabaseHelper;
    private SQLiteDatabase mDb;
    /**
     * Route codes only need to be distinct; they are never stored.
     */
    private static final int AUDIOS = 1;
    private static final int ALBUMS = 2;
    private static final int USERS = 3;
    private static final int GROUPS = 4;
    private static final int VIDEOS = 5;
    private static final int COMMENTS = 6;
    private static final int USER_AUDIOS = 7;
    private static final int GROUP_AUDIOS = 8;
    private static final int REC_AUDIOS = 9;
    private static final int VIDEO_ALBUMS = 10;
    private static final int FRIENDS = 11;
    private static final int CLEAR = 12;
    static {
        // Paths are matched exactly, so a uri with an appended id such as vk_player/audios/5
        // matches no route.
        sUriMatcher.addURI(AUTHORITY,  "vk_player/audios", AUDIOS);
        sUriMatcher.addURI(AUTHORITY,  "vk_player/albums", ALBUMS);
        sUriMatcher.addURI(AUTHORITY,  "vk_player/video_albums", VIDEO_ALBUMS);
        sUriMatcher.addURI(AUTHORITY,  "vk_player/users", USERS);
        sUriMatcher.addURI(AUTHORITY,  "vk_player/friends", FRIENDS);
        sUriMatcher.addURI(AUTHORITY,  "vk_player/groups", GROUPS);
        sUriMatcher.addURI(AUTHORITY,  "vk_player/videos", VIDEOS);
        sUriMatcher.addURI(AUTHORITY,  "vk_player/comments", COMMENTS);
        sUriMatcher.addURI(AUTHORITY,  "vk_player/user_audios", USER_AUDIOS);
        sUriMatcher.addURI(AUTHORITY,  "vk_player/group_audios", GROUP_AUDIOS);
        sUriMatcher.addURI(AUTHORITY,  "vk_player/rec_audios", REC_AUDIOS);
        sUriMatcher.addURI(AUTHORITY,  "vk_player/clear", CLEAR);
    }

    @Override
    public boolean onCreate() {
        // The helper and the database it opens are created once here and kept for the provider's
        // lifetime; every other method works through mDb.
        mDatabaseHelper = new DBHelper(getContext());
        mDb = mDatabaseHelper.getWritableDatabase();
        return true;
    }
    
    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
            String[] selectionArgs, String sortOrder) {
        Cursor cursor;
        // Only eight routes are readable: friends reads friends_view and comments reads
        // comments_view instead of their tables, while user_audios, group_audios, rec_audios and
        // clear throw.
        switch(sUriMatcher.match(uri)) {
            case AUDIOS:                
                cursor = mDb.query("audios", projection, selection, selectionArgs, null, null, sortOrder);
                // Registers the cursor on the request uri, so a later notifyChange on that uri, as
                // sent by insert, update and delete, marks it changed.
                cursor.setNotificationUri(getContext().getContentResolver(), uri);
                return cursor;
            case ALBUMS: 
                cursor = mDb.query("albums", projection, selection, selectionArgs, null, null, sortOrder);
                cursor.setNotificationUri(getContext().getContentResolver(), uri);
                return cursor;
            case VIDEO_ALBUMS:
                cursor = mDb.query("video_albums", projection, selection, selectionArgs, null, null, sortOrder);
                cursor.setNotificationUri(getContext().getContentResolver(), uri);
                return cursor;
            case USERS:
                cursor = mDb.query("users", projection, selection, selectionArgs, null, null, sortOrder);
                cursor.setNotificationUri(getContext().getContentResolver(), uri);
                return cursor;
            case FRIENDS:
                cursor = mDb.query("friends_view", projection, selection, selectionArgs, null, null, sortOrder);
                cursor.setNotificationUri(getContext().getContentResolver(), uri);
                return cursor;
            case GROUPS:
                cursor = mDb.query("groups",
                        projection, selection, selectionArgs, null, null, sortOrder);
                cursor.setNotificationUri(getContext().getContentResolver(), uri);
                return cursor;
            case VIDEOS:
                cursor = mDb.query("videos", projection, selection, selectionArgs, null, null, sortOrder);
                cursor.setNotificationUri(getContext().getContentResolver(), uri);
                return cursor;
            case COMMENTS:
                cursor = mDb.query("comments_view", projection, selection, selectionArgs, null, null, sortOrder);
                cursor.setNotificationUri(getContext().getContentResolver(), uri);
                return cursor;
            default:
                throw new IllegalArgumentException("Unsupported uri: " + uri);

        }
    }

    @Override
    public String getType(Uri uri) {
        // No MIME type is reported for any uri.
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        long rowId;
        Uri result = null;
        // Every table write uses CONFLICT_REPLACE, so inserting a row that clashes with an
        // existing unique or primary key replaces the old row instead of failing, which lets the
        // same parsed items be sent again; clear has no insert route and throws.
        switch (sUriMatcher.match(uri)) {
            case AUDIOS:
                rowId = mDb.insertWithOnConflict("audios", null, values, SQLiteDatabase.CONFLICT_REPLACE);
                break;
            case ALBUMS: 
                rowId = mDb.insertWithOnConflict("albums", null, values, SQLiteDatabase.CONFLICT_REPLACE);
                break;
            case USERS: 
                rowId = mDb.insertWithOnConflict("users", null, values, SQLiteDatabase.CONFLICT_REPLACE);
                break;
            case GROUPS: 
                rowId = mDb.insertWithOnConflict("groups", null, values, SQLiteDatabase.CONFLICT_REPLACE);
                break;
            case VIDEOS: 
                rowId = mDb.insertWithOnConflict("videos", null, values, SQLiteDatabase.CONFLICT_REPLACE);
                break;
            case COMMENTS: 
                rowId = mDb.insertWithOnConflict("comments", null, values, SQLiteDatabase.CONFLICT_REPLACE);
                break;
            case USER_AUDIOS: 
                rowId = mDb.insertWithOnConflict("user_audios", null, values, SQLiteDatabase.CONFLICT_REPLACE);
                break;
            case GROUP_AUDIOS: 
                rowId = mDb.insertWithOnConflict("group_audios", null, values, SQLiteDatabase.CONFLICT_REPLACE);
                break;
            case VIDEO_ALBUMS:
                rowId = mDb.insertWithOnConflict("video_albums", null, values, SQLiteDatabase.CONFLICT_REPLACE);
                break;
            case REC_AUDIOS: 
                rowId = mDb.insertWithOnConflict("recommendations_audios", null, values, SQLiteDatabase.CONFLICT_REPLACE);
                break;
            case FRIENDS:
                rowId = mDb.insertWithOnConflict("friends", null, values, SQLiteDatabase.CONFLICT_REPLACE);
                break;
            default:
                throw new IllegalArgumentException("Unsupported uri:" + uri);
        }
        if (rowId > 0){
            result = ContentUris.withAppendedId(CONTENT_URI, rowId);
            getContext().getContentResolver().notifyChange(uri, null);
        }
        // A failed insert surfaces as SQLException rather than a null return.
        if (result == null) {
            throw new SQLException("Failed to insert row into " + uri);
        }
        return result;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int affectedRows;
        // friends has no delete route and throws here, although it can be inserted and queried;
        // clear empties all tables through clear and reports 0 rows.
        switch (sUriMatcher.match(uri)) {
            case AUDIOS:
                affectedRows = mDb.delete("audios", selection, selectionArgs);
                break;
            case ALBUMS: 
                affectedRows = mDb.delete("albums", selection, selectionArgs);
                break;
            case USERS: 
                affectedRows = mDb.delete("users", selection, selectionArgs);
                break;
            case GROUPS: 
                affectedRows = mDb.delete("groups", selection, selectionArgs);
                break;
            case VIDEOS: 
                affectedRows = mDb.delete("videos", selection, selectionArgs);
                break;
            case COMMENTS: 
                affectedRows = mDb.delete("comments", selection, selectionArgs);
                break;
            case USER_AUDIOS: 
                affectedRows = mDb.delete("user_audios", selection, selectionArgs);
                break;
            case GROUP_AUDIOS: 
                affectedRows = mDb.delete("group_audios", selection, selectionArgs);
                break;
            case REC_AUDIOS: 
                affectedRows = mDb.delete("recommendations_audios", selection, selectionArgs);
                break;
            case VIDEO_ALBUMS: 
                affectedRows = mDb.delete("video_albums", selection, selectionArgs);
                break;
            case CLEAR:
                clear(mDb);
                affectedRows = 0;
                break;
            default:
                throw new IllegalArgumentException("Unsupported uri:" + uri);
        }
        // Observers of the request uri are notified even when no row was deleted.
        getContext().getContentResolver().notifyChange(uri, null);
        return affectedRows;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection,
            String[] selectionArgs) {
        int affectedRows;
        // Update supports the same routes as delete except clear; friends again falls to the
        // default and throws.
        switch (sUriMatcher.match(uri)) {
            case AUDIOS:
                affectedRows = mDb.update("audios", values, selection, selectionArgs);
                break;
            case ALBUMS: 
                affectedRows = mDb.update("albums", values, selection, selectionArgs);
                break;
            case USERS: 
                affectedRows = mDb.update("users", values, selection, selectionArgs);
                break;
            case GROUPS: 
                affectedRows = mDb.update("groups", values, selection, selectionArgs);
                break;
            case VIDEOS: 
                affectedRows = mDb.update("videos", values, selection, selectionArgs);
                break;
            case COMMENTS: 
                affectedRows = mDb.update("comments", values, selection, selectionArgs);
                break;
            case USER_AUDIOS: 
                affectedRows = mDb.update("user_audios", values, selection, selectionArgs);
                break;
            case GROUP_AUDIOS: 
                affectedRows = mDb.update("group_audios", values, selection, selectionArgs);
                break;
            case REC_AUDIOS: 
                affectedRows = mDb.update("recommendations_audios", values, selection, selectionArgs);
                break;
            case VIDEO_ALBUMS: 
                affectedRows = mDb.update("video_albums", values, selection, selectionArgs);
                break;
            default:
                throw new IllegalArgumentException("Unsupported uri:" + uri);
        }
        // Notifies regardless of affectedRows, as delete does.
        getContext().getContentResolver().notifyChange(uri, null);
        return affectedRows;
    }
    
    /**
     * Runs one DELETE per table, eleven in all, as separate statements with no transaction here,
     * so a failure part way leaves the earlier tables already empty. The views are not named here.
     * The database is passed in, and delete passes mDb.
     */
    public void clear(SQLiteDatabase db) {
        db.execSQL("DELETE FROM audios");
        db.execSQL("DELETE FROM friends");
        db.execSQL("DELETE FROM albums");
        db.execSQL("DELETE FROM comments");
        db.execSQL("DELETE FROM group_audios");
        db.execSQL("DELETE FROM recommendations_audios");
        db.execSQL("DELETE FROM groups");
        db.execSQL("DELETE FROM user_audios");
        db.execSQL("DELETE FROM users");
        db.execSQL("DELETE FROM video_albums");
        db.execSQL("DELETE FROM videos");
    }
}
