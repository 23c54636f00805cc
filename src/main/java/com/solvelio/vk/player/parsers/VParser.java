/*
 * Turns JSON arrays of audios, albums, users, groups, videos and comments into ContentValues rows,
 * and hands each row to the registered ItemsParsedListener along with a provider uri made from
 * CONTENT_URI plus a table path. The array methods walk their array and call the matching object
 * parser for each element. They then forward the result through the private itemParsed helper.
 * Object parsers copy only the tags listed in their static map, store the id tag under
 * BaseColumns._ID, and some add a lowercased search_name. setListener must be called before
 * parsing; with no listener, rows are built and then dropped.
 */
package com.solvelio.vk.player.parsers;

import android.content.ContentValues;
import android.net.Uri;
import android.provider.BaseColumns;

import com.solvelio.vk.player.providers.VProvider;

import org.json.JSONArray;
import org.json.JSONObject;

public class VParser {
	/**
	 * Tag lists read by the object parsers; a tag is copied only when the JSON object has it, and
	 * the first tag of each list is the one stored under _id.
	 */
	private static String[] audioMap =  {"aid", "owner_id", "artist", "title", "duration", "url", "album"};
	private static String[] albumMap =  {"album_id", "owner_id", "title"};
	private static String[] userMap =  {"uid", "first_name", "last_name", "photo_rec"};
	private static String[] groupsMap =  {"gid", "name", "screen_name", "photo", "photo_medium", "photo_big"};
	private static String[] videosMap =  {"vid", "owner_id", "title", "description", "duration", "link", "image", "image_medium", "date", "album", "player"};
	private static String[] commentsMap =  {"id", "from_id", "date", "message"};
	/**
	 * Receiver of every parsed row; null until setListener is called.
	 */
	private ItemsParsedListener mListener;

    public void setListener(ItemsParsedListener listener) {
        this.mListener = listener;
    }

	public void parseAudiosArray(JSONArray jsonArray) {
		ContentValues mCurrent;
		if (jsonArray != null) {
			// Starts at index 0, so every element becomes a row; a non-object element makes
			// optJSONObject return null, which yields an empty row without search_name that is
			// still forwarded to audios.
			for (int i = 0; i < jsonArray.length(); i++) {
				mCurrent = parseAudioObject(jsonArray.optJSONObject(i));				
				itemParsed(mCurrent, "audios");
			}
		}
	}
    private void itemParsed(ContentValues pContentValues, String pPath) {
        if (mListener != null) {
            mListener.itemParsed(pContentValues, Uri.withAppendedPath(VProvider.CONTENT_URI, pPath));
        }
    }

    /**
     * Each element produces two rows in this order: the full audio row for audios, then a
     * one-column row for rec_audios whose aid is the audio's _id read back as a long.
     */
    public void parseRecommendationAudiosArray(JSONArray jsonArray){
			ContentValues mCurrent, mRec;
			if (jsonArray != null){
				for (int i = 0; i < jsonArray.length(); i++){
					mCurrent = parseAudioObject(jsonArray.optJSONObject(i));
					mCurrent.put("search_name", mCurrent.getAsString("artist").toLowerCase() + " " + mCurrent.getAsString("title").toLowerCase());
					mRec = new ContentValues();
					// getAsLong returns null when the source had no aid, so the rec row then
					// carries a null aid.
					mRec.put("aid", mCurrent.getAsLong("_id"));
					itemParsed(mCurrent, "audios");
					itemParsed(mRec, "rec_audios");
				}
			}
		}
		
		/**
		 * Only aid is read as a long; every other field is stored as a string. For artist and
		 * title, the plain copy is overwritten by one with "&amp;" turned into "&". For example,
		 * "A &amp; B" becomes "A & B".
		 */
		public ContentValues parseAudioObject(JSONObject jsonObject) {
			ContentValues mCurrent = new ContentValues();
			if (jsonObject != null){
				for (String tag : audioMap){
					if (jsonObject.has(tag)) {
						if (tag.equalsIgnoreCase("aid")) {
							mCurrent.put(BaseColumns._ID, jsonObject.optLong(tag));
						} else {
							mCurrent.put(tag, jsonObject.optString(tag));
						}
						if (tag.equalsIgnoreCase("artist")) {
							mCurrent.put("artist", jsonObject.optString(tag).replace("&amp;", "&"));
						}
						if (tag.equalsIgnoreCase("title")) {
							mCurrent.put("title", jsonObject.optString(tag).replace("&amp;", "&"));
						}
					}
				}
				// search_name joins the lowercased, already unescaped artist and title with one
				// space, so artist "Band" and title "Hit One" give "band hit one"; both must be
				// present, otherwise getAsString returns null and toLowerCase throws.
				mCurrent.put("search_name", mCurrent.getAsString("artist").toLowerCase() + " " + mCurrent.getAsString("title").toLowerCase());
			}
			return mCurrent;
		}
		
		public void parseAlbumsArray(JSONArray jsonArray) {
			ContentValues mCurrent;
			if (jsonArray != null) {
					int arrLength = jsonArray.length();
					// Starts at index 1, so element 0 never becomes a row; an array of length 0 or
					// 1 emits nothing.
					for (int i = 1; i < arrLength; i++) {
						mCurrent = parseAlbumObject(jsonArray.optJSONObject(i));
						itemParsed(mCurrent, "albums");
					}
			}
		}
		
		/**
		 * album_id goes into _id as a string, whereas parseAudioObject stores aid as a long; no
		 * search_name is added.
		 */
		public ContentValues parseAlbumObject(JSONObject jsonObject) {
			ContentValues mCurrent = new ContentValues();
			if (jsonObject != null){
				for (String tag : albumMap){
					if (jsonObject.has(tag)) {
						if (tag.equalsIgnoreCase("album_id")) {
							mCurrent.put(BaseColumns._ID, jsonObject.optString(tag));
						} else {
							mCurrent.put(tag, jsonObject.optString(tag));
						}
					}
				}
			}
			return mCurrent;
		}
		
		public void parseVideoAlbumsArray(JSONArray jsonArray) {
			ContentValues mCurrent;
			if (jsonArray != null) {
					int arrLength = jsonArray.length();
					// Same index-1 start as parseAlbumsArray, with rows sent to video_albums.
					for (int i = 1; i < arrLength; i++) {
						mCurrent = parseVideoAlbumObject(jsonArray.optJSONObject(i));
						itemParsed(mCurrent, "video_albums");
					}
			}
		}
		
		/**
		 * Reads the same albumMap tags as parseAlbumObject and builds an identical row; only the
		 * path chosen by the caller differs.
		 */
		public ContentValues parseVideoAlbumObject(JSONObject jsonObject) {
			ContentValues mCurrent = new ContentValues();
			if (jsonObject != null){
				for (String tag : albumMap){
					if (jsonObject.has(tag)) {
						if (tag.equalsIgnoreCase("album_id")) {
							mCurrent.put(BaseColumns._ID, jsonObject.optString(tag));
						} else {
							mCurrent.put(tag, jsonObject.optString(tag));
						}
					}
				}
			}
			return mCurrent;
		}

		public void parseUsersArray(JSONArray jsonArray){
			ContentValues mCurrent;
			if (jsonArray != null){
				for (int i = 0; i < jsonArray.length(); i++){
					mCurrent = parseUsersObject(jsonArray.optJSONObject(i));
					itemParsed(mCurrent, "users");
				}
			}
		}
		
		/**
		 * Each user produces a full row for users followed by a row for friends holding only the
		 * same _id; getAsLong parses the string id, so "123" becomes 123L.
		 */
		public void parseFriendsArray(JSONArray jsonArray){
			ContentValues mCurrent, mFriend;
			if (jsonArray != null){
				for (int i = 0; i < jsonArray.length(); i++){
					mCurrent = parseUsersObject(jsonArray.optJSONObject(i));
					mFriend = new ContentValues();
					mFriend.put(BaseColumns._ID, mCurrent.getAsLong(BaseColumns._ID));
					itemParsed(mCurrent, "users");
					itemParsed(mFriend, "friends");
				}
			}
		}
		
		public ContentValues parseUsersObject(JSONObject jsonObject) {
			ContentValues mCurrent = new ContentValues();
			if (jsonObject != null){
				for (String tag : userMap){
					if (jsonObject.has(tag)) {
						if (tag.equalsIgnoreCase("uid")) {
							mCurrent.put(BaseColumns._ID, jsonObject.optString(tag));
						} else {
							mCurrent.put(tag, jsonObject.optString(tag));
						}
					}				
				}
				// search_name is the first and last name lowercased with a space between, so "Jo"
				// and "Doe" give "jo doe"; both names must be present or toLowerCase throws on
				// null.
				mCurrent.put("search_name", mCurrent.getAsString("first_name").toLowerCase() + " " + mCurrent.getAsString("last_name").toLowerCase()); 
			}
			return mCurrent;
		}

	public void parseGroupsArray(JSONArray jsonArray) {
		ContentValues mCurrent;
		if (jsonArray != null){
			// Starts at index 1 like the album parsers, so element 0 is never emitted.
			for (int i = 1; i < jsonArray.length(); i++){
				mCurrent = parseGroupsObject(jsonArray.optJSONObject(i));				
				itemParsed(mCurrent, "groups");
			}
		}
	}
	
	public ContentValues parseGroupsObject(JSONObject jsonObject) {
		ContentValues mCurrent = new ContentValues();
		if (jsonObject != null){
			for (String tag : groupsMap){
				if (jsonObject.has(tag)) {
					if (tag.equalsIgnoreCase("gid")) {
						mCurrent.put(BaseColumns._ID, jsonObject.optString(tag));
					} else {
						mCurrent.put(tag, jsonObject.optString(tag));
					}
				}
			}
			// search_name is just the lowercased name; a group object without name throws here.
			mCurrent.put("search_name", mCurrent.getAsString("name").toLowerCase());
		}
		return mCurrent;
	}

	public void parseVideosArray(JSONArray jsonArray) {
		ContentValues mCurrent;
		if (jsonArray != null && jsonArray.length() > 0) {
			// Skips element 0, as the album and group parsers do.
			for (int i = 1; i < jsonArray.length(); i++){
				mCurrent = parseVideosObject(jsonArray.optJSONObject(i));
				// search_name is added here rather than in parseVideosObject, so rows built by
				// calling parseVideosObject directly lack it; title must be present.
				mCurrent.put("search_name", mCurrent.getAsString("title").toLowerCase());
				itemParsed(mCurrent, "videos");
			}
		}
	}
	
	public ContentValues parseVideosObject(JSONObject jsonObject) {
		ContentValues mCurrent = new ContentValues();
		if (jsonObject != null){
			for (String tag : videosMap){
				if (jsonObject.has(tag)) {
					if (tag.equalsIgnoreCase("vid")) {
						mCurrent.put(BaseColumns._ID, jsonObject.optString(tag));
					} else {
						mCurrent.put(tag, jsonObject.optString(tag));
					}
				}
			}
		}
		return mCurrent;
	}
	
	/**
	 * Expects an object holding a comments array and a users array; comments are emitted first,
	 * each tagged with vid, then the users array is parsed as ordinary users rows.
	 */
	public void parseCommentsArray(JSONObject response, long vid) {
		if (response != null){
			parseCommentsArray(response.optJSONArray("comments"), vid);
			parseUsersArray(response.optJSONArray("users"));
		}
	}

	public void parseCommentsArray(JSONArray jsonArray, long vid) {
		ContentValues mCurrent;
		if (jsonArray != null){
			// Sized one less than the array because element 0 is skipped, clamped at 0 so an empty
			// array gives no negative size; length 5 gives 4 slots, with elements 1 to 4 landing
			// in slots 0 to 3.
			ContentValues[] comments = new ContentValues[Math.max(jsonArray.length() - 1, 0)];
			for (int i = 1; i < jsonArray.length(); i++){
				mCurrent = parseCommentsObject(jsonArray.optJSONObject(i));
				// vid links each comment row to its video and is stored as a long, while the other
				// comment fields are strings.
				mCurrent.put("vid", vid);
				itemParsed(mCurrent, "comments");
				comments[i-1] = mCurrent;
			}
		}
	}
	
	public ContentValues parseCommentsObject(JSONObject jsonObject) {
		ContentValues mCurrent = new ContentValues();
		if (jsonObject != null){
			for (String tag : commentsMap){
				if (jsonObject.has(tag)) {
					if (tag.equalsIgnoreCase("id")) {
						// The comment id goes into _id as a string.
						mCurrent.put(BaseColumns._ID, jsonObject.optString(tag));
					} else {
						mCurrent.put(tag, jsonObject.optString(tag));
					}
				}
			}
		}
		return mCurrent;
	}
}
