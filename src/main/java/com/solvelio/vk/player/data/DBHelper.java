/*
 * Defines the SQLite schema for a local cache of audios, albums, videos, users, friends, groups
 * and comments, and creates it through SQLiteOpenHelper. The nested DataBase class builds table
 * names and DDL strings from the Constants column names. onCreate runs them, creating all eleven
 * tables before the two views that select from them. When the version rises, onUpgrade drops the
 * tables and runs onCreate again, so cached rows are discarded rather than migrated.
 */
package com.solvelio.vk.player.data;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.solvelio.vk.player.data.Constants.Albums;
import com.solvelio.vk.player.data.Constants.Audios;
import com.solvelio.vk.player.data.Constants.Comments;
import com.solvelio.vk.player.data.Constants.Friends;
import com.solvelio.vk.player.data.Constants.Groups;
import com.solvelio.vk.player.data.Constants.Users;
import com.solvelio.vk.player.data.Constants.Videos;

public class DBHelper extends SQLiteOpenHelper
{
    public static final class DataBase
    {
        public static final String DATA_BASE_NAME = "vkplayer";
        /**
         * Passed to SQLiteOpenHelper; raising it makes onUpgrade drop every table on devices that
         * already have the database.
         */
        public static final int DATA_BASE_VERSION = 1;
        public static final String AUDIOS_TABLE_NAME = "audios";
        public static final String ALBUMS_TABLE_NAME = "albums";
        public static final String VIDEOS_TABLE_NAME = "videos";
        public static final String VIDEO_ALBUMS_TABLE_NAME = "video_albums";
        public static final String USERS_TABLE_NAME = "users";
        public static final String FRIENDS_TABLE_NAME = "friends";
        public static final String GROUPS_TABLE_NAME = "groups";
        public static final String COMMENTS_TABLE_NAME = "comments";
        public static final String USER_AUDIOS_TABLE_NAME = "user_audios";
        public static final String GROUP_AUDIOS_TABLE_NAME = "group_audios";
        public static final String RECOMMENDATIONS_AUDIOS_TABLE_NAME = "recommendations_audios";
        public static final String FRIENDS_VIEW_NAME = "friends_view";
        public static final String COMMENTS_VIEW_NAME = "comments_view";

        // Database creation sql statement
        public static final String CREATE_TABLE_AUDIOS = "CREATE TABLE " + AUDIOS_TABLE_NAME
                + " (" + Audios._ID + " LONG NOT NULL PRIMARY KEY ON CONFLICT REPLACE,"
                + Audios.OWNER_ID + " LONG,"
                + Audios.ALBUM_ID + " LONG,"
                + Audios.ARTIST + " TEXT,"
                + Audios.TITLE + " TEXT,"
                + Audios.DURATION + " INTEGER,"
                + Audios.SEARCH_NAME + " TEXT,"
                + Audios.URL + " TEXT);";

        /**
         * As in the audios table, the _ID primary key uses ON CONFLICT REPLACE, so inserting a row
         * whose id already exists replaces the whole old row instead of failing. Because the
         * declared type is LONG rather than INTEGER, _ID is not an alias of the rowid: SQLite
         * gives it NUMERIC affinity and enforces uniqueness through a separate index.
         */
        public static final String CREATE_TABLE_ALBUMS= "CREATE TABLE " + ALBUMS_TABLE_NAME
                + " (" + Albums._ID + " LONG NOT NULL PRIMARY KEY ON CONFLICT REPLACE,"
                + Albums.OWNER_ID + " LONG,"
                + Albums.TITLE + " TEXT);";

        public static final String CREATE_TABLE_VIDEOS = "CREATE TABLE " + VIDEOS_TABLE_NAME
                + " (" + Videos._ID + " LONG NOT NULL PRIMARY KEY ON CONFLICT REPLACE,"
                + Videos.OWNER_ID + " LONG,"
                + Videos.TITLE + " TEXT,"
                + Videos.DESCRIPTION + " TEXT,"
                + Videos.DURATION + " INTEGER,"
                + Videos.LINK + " TEXT,"
                + Videos.IMAGE + " TEXT,"
                + Videos.IMAGE_MEDIUM + " TEXT,"
                + Videos.DATE + " LONG,"
                + Videos.ALBUM + " LONG,"
                + Videos.SEARCH_NAME + " TEXT,"
                + Videos.PLAYER + " TEXT);";

        /**
         * Built from the Albums constants, so video albums have the same three columns as audio
         * albums but are kept in their own table.
         */
        public static final String CREATE_TABLE_VIDEO_ALBUMS= "CREATE TABLE " + VIDEO_ALBUMS_TABLE_NAME
                + " (" + Albums._ID + " LONG NOT NULL PRIMARY KEY ON CONFLICT REPLACE,"
                + Albums.OWNER_ID + " LONG,"
                + Albums.TITLE + " TEXT);";

        /**
         * full_name is stored here, yet both views compute their own full_name from first_name and
         * last_name instead of reading this column.
         */
        public static final String CREATE_TABLE_USERS= "CREATE TABLE " + USERS_TABLE_NAME
                + " (" + Users._ID + " LONG NOT NULL PRIMARY KEY ON CONFLICT REPLACE,"
                + Users.FIRST_NAME + " TEXT,"
                + Users.LAST_NAME + " TEXT,"
                + Users.FULL_NAME + " TEXT,"
                + Users.SEARCH_NAME + " TEXT,"
                + Users.PHOTO_REC + " TEXT);";

        /**
         * from_id is the key the comments view matches against users._ID.
         */
        public static final String CREATE_TABLE_COMMENTS= "CREATE TABLE " + COMMENTS_TABLE_NAME
                + " (" + Comments._ID + " LONG NOT NULL PRIMARY KEY ON CONFLICT REPLACE,"
                + Comments.FROM_ID + " LONG,"
                + Comments.DATE + " LONG,"
                + Comments.VIDEO_ID + " LONG,"
                + Comments.MESSAGE + " TEXT);";

        /**
         * Holds only ids; friend details come from users through friends_view, so a friend id with
         * no matching users row is absent from the view.
         */
        public static final String CREATE_TABLE_FRIENDS= "CREATE TABLE " + FRIENDS_TABLE_NAME
                + " (" + Friends._ID + " LONG NOT NULL PRIMARY KEY ON CONFLICT REPLACE);";

        public static final String CREATE_TABLE_GROUPS= "CREATE TABLE " + GROUPS_TABLE_NAME
                + " (" + Groups._ID + " LONG NOT NULL PRIMARY KEY ON CONFLICT REPLACE,"
                + Groups.NAME + " TEXT,"
                + Groups.SCREEN_NAME + " TEXT,"
                + Groups.PHOTO + " TEXT,"
                + Groups.PHOTO_MEDIUM + " TEXT,"
                + Groups.SEARCH_NAME + " TEXT,"
                + Groups.PHOTO_BIG + " TEXT);";

        /**
         * A comma join with a WHERE clause is an inner join, keeping only users whose _ID is also
         * in friends. Aliases give the columns the same names as the Users constants. full_name is
         * first_name || ' ' || last_name; for example, "A" and "B" give "A B". If either part is
         * NULL, the || result is NULL.
         */
        public static final String CREATE_VIEW_FRIENDS = "CREATE VIEW IF NOT EXISTS " + FRIENDS_VIEW_NAME
                + " AS "
                + "SELECT " + USERS_TABLE_NAME + "." + Users._ID + " AS " + Users._ID
                + ","
                + USERS_TABLE_NAME + "." + Users.FIRST_NAME + " AS " + Users.FIRST_NAME
                + ","
                + USERS_TABLE_NAME + "." + Users.LAST_NAME + " AS " + Users.LAST_NAME
                + ","
                + "(" + USERS_TABLE_NAME + "." +  Users.FIRST_NAME + "||' '||" + USERS_TABLE_NAME + "." + Users.LAST_NAME + ")" + " AS " + Users.FULL_NAME
                + ","
                + USERS_TABLE_NAME + "." + Users.PHOTO_REC + " AS " + Users.PHOTO_REC
                + ","
                + USERS_TABLE_NAME + "." + Users.SEARCH_NAME + " AS " + Users.SEARCH_NAME
                + " FROM " + USERS_TABLE_NAME
                + "," + FRIENDS_TABLE_NAME
                + " WHERE " + USERS_TABLE_NAME + "." + Users._ID + "=" +  FRIENDS_TABLE_NAME + "." + Friends._ID
                + ";";

        /**
         * Pairs each comment with its author by from_id = users._ID, which drops comments whose
         * author has no users row. The rows are ordered by date descending, newest first, and the
         * view adds the author's computed full_name and photo.
         */
        public static final String CREATE_VIEW_COMMENTS = "CREATE VIEW IF NOT EXISTS " + COMMENTS_VIEW_NAME
                + " AS "
                + "SELECT " + COMMENTS_TABLE_NAME + "." + Comments._ID + " AS " + Comments._ID
                + ","
                + "(" + USERS_TABLE_NAME + "." +  Users.FIRST_NAME + "||' '||" + USERS_TABLE_NAME + "." + Users.LAST_NAME + ")" + " AS " + Users.FULL_NAME
                + ","
                + USERS_TABLE_NAME + "." + Users.PHOTO_REC + " AS " + Users.PHOTO_REC
                + ","
                + COMMENTS_TABLE_NAME + "." + Comments.MESSAGE  + " AS " + Comments.MESSAGE
                + ","
                + COMMENTS_TABLE_NAME + "." + Comments.VIDEO_ID + " AS " + Comments.VIDEO_ID
                + ","
                +  COMMENTS_TABLE_NAME + "." + Comments.DATE + " AS " + Comments.DATE
                + " FROM " + COMMENTS_TABLE_NAME
                + "," + USERS_TABLE_NAME
                + " WHERE " + COMMENTS_TABLE_NAME + "." + Comments.FROM_ID + "=" +  USERS_TABLE_NAME + "." + Users._ID
                + " ORDER BY " + COMMENTS_TABLE_NAME + "." + Comments.DATE
                +  " DESC;";

        /**
         * This link table has no primary key. Uniqueness is on the (uid, aid) pair with REPLACE,
         * so inserting (5, 7) twice leaves one row, while (5, 7) and (6, 7) both stay.
         */
        public static final String CREATE_TABLE_USER_AUDIOS= "CREATE TABLE " + USER_AUDIOS_TABLE_NAME
                + " (" + Users.USER_ID + " LONG,"
                + Audios.AUDIO_ID +  " LONG, UNIQUE(" + Users.USER_ID + ", " + Audios.AUDIO_ID + ") ON CONFLICT REPLACE);";

        /**
         * Follows the same pair rule as user_audios, on group id and audio id.
         */
        public static final String CREATE_TABLE_GROUP_AUDIOS= "CREATE TABLE " + GROUP_AUDIOS_TABLE_NAME
                + " (" + Groups.GROUP_ID + " LONG,"
                + Audios.AUDIO_ID +  " LONG, UNIQUE(" + Groups.GROUP_ID + ", " + Audios.AUDIO_ID + ") ON CONFLICT REPLACE);";

        /**
         * A set of audio ids: re-inserting an id replaces its row, so each id appears once.
         */
        public static final String CREATE_TABLE_RECOMMENDATIONS_AUDIOS= "CREATE TABLE " + RECOMMENDATIONS_AUDIOS_TABLE_NAME
                + " (" + Audios.AUDIO_ID +  " LONG NOT NULL PRIMARY KEY ON CONFLICT REPLACE);";
    }

    /**
     * Only records the name and version; SQLiteOpenHelper opens or creates the file on the first
     * getReadableDatabase or getWritableDatabase call.
     */
    public DBHelper(Context context)
    {
        super(context, DataBase.DATA_BASE_NAME, null, DataBase.DATA_BASE_VERSION);
    }

    /**
     * Runs when the database is first created. All tables come first and the two views last, after
     * the tables they select from.
     */
    @Override
    public void onCreate(SQLiteDatabase db)
    {
        db.execSQL( DataBase.CREATE_TABLE_AUDIOS );
        db.execSQL( DataBase.CREATE_TABLE_ALBUMS );
        db.execSQL( DataBase.CREATE_TABLE_VIDEO_ALBUMS);
        db.execSQL( DataBase.CREATE_TABLE_USERS );
        db.execSQL( DataBase.CREATE_TABLE_FRIENDS );
        db.execSQL( DataBase.CREATE_TABLE_GROUPS);
        db.execSQL( DataBase.CREATE_TABLE_VIDEOS );
        db.execSQL( DataBase.CREATE_TABLE_COMMENTS );
        db.execSQL( DataBase.CREATE_TABLE_USER_AUDIOS );
        db.execSQL( DataBase.CREATE_TABLE_GROUP_AUDIOS );
        db.execSQL( DataBase.CREATE_TABLE_RECOMMENDATIONS_AUDIOS);
        db.execSQL( DataBase.CREATE_VIEW_COMMENTS);
        db.execSQL( DataBase.CREATE_VIEW_FRIENDS);
    }

    /**
     * Runs when the stored version is lower than DATA_BASE_VERSION. It drops all eleven tables,
     * losing every cached row. The views are not dropped.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int old_version, int new_version)
    {
        db.execSQL( "DROP TABLE IF EXISTS " + DataBase.AUDIOS_TABLE_NAME);
        db.execSQL( "DROP TABLE IF EXISTS " + DataBase.ALBUMS_TABLE_NAME );
        db.execSQL( "DROP TABLE IF EXISTS " + DataBase.VIDEO_ALBUMS_TABLE_NAME);
        db.execSQL( "DROP TABLE IF EXISTS " + DataBase.USERS_TABLE_NAME );
        db.execSQL( "DROP TABLE IF EXISTS " + DataBase.FRIENDS_TABLE_NAME );
        db.execSQL( "DROP TABLE IF EXISTS " + DataBase.GROUPS_TABLE_NAME);
        db.execSQL( "DROP TABLE IF EXISTS " + DataBase.VIDEOS_TABLE_NAME );
        db.execSQL( "DROP TABLE IF EXISTS " + DataBase.COMMENTS_TABLE_NAME);
        db.execSQL( "DROP TABLE IF EXISTS " + DataBase.USER_AUDIOS_TABLE_NAME);
        db.execSQL( "DROP TABLE IF EXISTS " + DataBase.GROUP_AUDIOS_TABLE_NAME);
        db.execSQL( "DROP TABLE IF EXISTS " + DataBase.RECOMMENDATIONS_AUDIOS_TABLE_NAME);

        // Recreates the tables empty. The views still exist, so CREATE VIEW IF NOT EXISTS keeps
        // their earlier definitions.
        onCreate(db);
    }
}
