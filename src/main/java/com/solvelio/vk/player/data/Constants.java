/*
 * Column names for the local SQLite cache, with one nested class per entity. Every class
 * implements BaseColumns, so each also carries the inherited _ID column that DBHelper uses as the
 * primary key.
 */
package com.solvelio.vk.player.data;

import android.provider.BaseColumns;

public class Constants
{
	/**
	 * AUDIO_ID names the audio column of the user, group and recommendation link tables; rows in
	 * the audios table itself are keyed by _ID.
	 */
	public static final class Audios implements BaseColumns
	{
		// db fields
		public static final String AUDIO_ID = "aid";
		public static final String OWNER_ID = "owner_id";
		public static final String ALBUM_ID = "album";
		public static final String ARTIST = "artist";
		public static final String TITLE = "title";
		public static final String DURATION = "duration";
		/**
		 * SEARCH_NAME also appears in Videos, Users and Groups; DBHelper stores it as a TEXT
		 * column next to the display fields.
		 */
		public static final String SEARCH_NAME = "search_name";
		public static final String URL = "url";
	}

	public static final class Albums implements BaseColumns
	{
		// db fields
		public static final String ALBUM_ID = "album_id";
		public static final String OWNER_ID = "owner_id";
		public static final String TITLE = "title";
	}

	/**
	 * ID holds "id", which is distinct from the inherited _ID that DBHelper uses as the videos
	 * key.
	 */
	public static final class Videos implements BaseColumns
	{
		// db fields
		public static final String ID = "id";
		public static final String VIDEO_ID = "vid";
		public static final String OWNER_ID = "owner_id";
		public static final String ALBUM = "album";
		public static final String TITLE = "title";
		public static final String SEARCH_NAME = "search_name";
		public static final String DESCRIPTION = "description";
		public static final String DURATION = "duration";
		public static final String LINK = "link";
		public static final String IMAGE = "image";
		public static final String IMAGE_MEDIUM = "image_medium";
		public static final String PLAYER = "player";
		public static final String DATE = "date";
	}

	public static final class Comments implements BaseColumns
	{
		// db fields
		public static final String COMMENTS_ID = "id";
		public static final String FROM_ID ="from_id";
		public static final String VIDEO_ID ="vid";
		public static final String MESSAGE = "message";
		public static final String DATE = "date";
	}

	public static final class Users implements BaseColumns
	{
		// db fields
		public static final String USER_ID = "uid";
		public static final String FIRST_NAME = "first_name";
		public static final String LAST_NAME = "last_name";
		/**
		 * FULL_NAME is a users column and also the alias under which both views return first_name
		 * and last_name joined by a space.
		 */
		public static final String FULL_NAME = "full_name";
		public static final String SEARCH_NAME = "search_name";
		public static final String PHOTO_MEDIUM = "photo_medium";
		public static final String PHOTO_REC = "photo_rec";
	}

	/**
	 * Friends adds no columns: its table holds only _ID values, which the friends view matches
	 * against users._ID.
	 */
	public static final class Friends implements BaseColumns
	{
	}

	public static final class Groups implements BaseColumns
	{
		// db fields
		public static final String GROUP_ID = "gid";
		public static final String NAME = "name";
		public static final String SCREEN_NAME = "screen_name";
		public static final String PHOTO = "photo";
        public static final String PHOTO_MEDIUM = "photo_medium";
		public static final String PHOTO_BIG = "photo_big";
		public static final String SEARCH_NAME = "search_name";
	}
}
