package com.solvelio.vk.player.api;

import android.content.Context;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * This class provides specific api methods
 */
public class VFacade {


	/** request runner */
    private VRunner mRunner;
    /** vCore instance */
    private VCore mVCore;
    /** request error listener */
    private RequestErrorListener mRequestErrorListener;

    /**
     * Constructor
     * @param pRequestErrorListener the instance of {@link RequestErrorListener}
     */
    public VFacade(RequestErrorListener pRequestErrorListener) {
    	// This error listener is used by most requests. getComments takes its own listener, and
    	// postComments passes none, so errors from a comment post reach no listener.
    	mRequestErrorListener = pRequestErrorListener;
    }

    /**
     * Init client data
     * @param pContext the instance of {@link Context}
     */
    public void initClientData(Context pContext) {
        // The core is created once and kept. Calling this again restores into the same VCore
        // rather than a fresh one.
        if (mVCore == null) {
            mVCore = new VCore();
        }
        
        // The restore is applied on every call, including repeat calls on an existing core.
        VSessionStore.restore(mVCore, pContext);

        // A new runner is built on each call. Until this has run, mRunner is null and every
        // request method below throws NullPointerException, so callers should check isInited
        // first.
        mRunner = new VRunner(mVCore);
    }

    /**
     * Is inited?
     * @return is inited
     */
    public boolean isInited() {
        // Nothing in this class sets mRunner back to null, so once this is true it stays true.
        return mRunner != null;
    }
    
    /**
     * Get comments
     * @param vid video object id
     * @param owner_id video owner id
     * @param count max number of comments
     * @param offset number of comment to start from
     * @param requestListener instance of {@link RequestCompleteListener}
     * @param pRequestErrorListener instance of {@link RequestErrorListener}
     */
    public void getComments(long vid, long owner_id, long offset, int count, RequestCompleteListener requestListener, RequestErrorListener pRequestErrorListener) {
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        // The format arguments fill %1$d with vid, %2$d with owner_id, %3$d with count and %4$d
        // with offset. Count and offset are therefore passed in the reverse of the parameter
        // order. For example, vid 10, owner 5, offset 20 and count 50 give "count":50 and
        // "offset":20. The loop starts at index 1, so cs[0] never becomes a comment. Each
        // remaining comment is paired with its author by scanning users for a matching uid, and
        // the scan ends early by setting indexUser to users.length.
        String code = 
        		String.format( "var cs = API.video.getComments({\"vid\":%1$d,\"owner_id\":%2$d,\"count\":%3$d,\"offset\":%4$d,\"sort\":\"desc\"});" +
        		"var users = API.users.get({\"uids\":cs@.from_id,\"fields\":\"photo_rec\"});" +
        		"var comments = [];" +
        		"var indexComment = 1;" +
        		"while(indexComment<cs.length){" +
        		"var c = cs[indexComment];" +
        		"var indexUser = 0;" +
        		"var user;" +
        		"while (indexUser < users.length) {" +
        		"if (users[indexUser].uid == c.from_id) {" +
        		"user = users[indexUser];" +
        		"indexUser = users.length;" +
        		"} else {" +
        		"indexUser = indexUser+1;" +
        		"}" +
        		"} ;" +
        		"var comment = {\"message\":c.message,\"date\":c.date,\"first_name\":user.first_name,\"last_name\":user.last_name,\"photo_rec\":user.photo_rec};" +
        		"comments=comments+[comment];" +
        		"indexComment=indexComment+1;" +
        		"};" +
        		"return comments;",
        		vid,
        		owner_id,
        		count, 
        		offset);
        		
        params.add(new BasicNameValuePair("code", code));
        
        
        
        // With executor true the runner calls "execute". "video.getComments" only reaches the
        // error listener, so a failed call can be told apart from the others.
        mRunner.request("video.getComments", true , params, requestListener, pRequestErrorListener);
        
    
    }
    
    /**
     * Post comment
     * @param vid video object id
     * @param owner_id video owner id
     * @param comment comment text
     * @param requestListener instance of {@link RequestCompleteListener}
     */
    public void postComments(String vid, String owner_id, String comment, RequestCompleteListener requestListener) {
        // The ids stay strings and are sent unchanged, under the names owner_id and video_id
        // rather than the vid/oid used elsewhere in this class.
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        		
        params.add(new BasicNameValuePair("owner_id", owner_id));
        params.add(new BasicNameValuePair("video_id", vid));
        params.add(new BasicNameValuePair("message", comment));
        
        // With a null error listener, the runner drops API and I/O failures from this call.
        mRunner.request("video.createComment", params, requestListener, null);
        
    
    }

    /**
     * Get others
     * @param pRequestCompleteListener instance of {@link RequestCompleteListener}
     */
    public void getOthers(RequestCompleteListener pRequestCompleteListener) {
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        // Friends are returned as received, in "hints" order. The groups loop starts at index 1,
        // so the first element of the groups.get result is never copied into "groups".
        String code = 
        		String.format("var friends = API.friends.get({\"fields\":\"%1$s\",\"order\":\"hints\"});" + 
        		"var groups = API.groups.get({\"extended\":1});" + 
        		"var index=1;" +
        		"var g = [];" +
        		"while(index<groups.length){" +
        		"var group = groups[index];" +
        		"g=g+[group];" +
        		"index=index+1;" +
        		"};" +
        		"var others = {\"friends\":friends,\"groups\":g};return others;",
        		"uid,first_name,last_name,photo_medium",
        		"admin,groups,publics");
        		
        params.add(new BasicNameValuePair("code", code));
        
        // "others" is only a label for the error listener; with executor true the runner calls
        // "execute".
        mRunner.request("others", true, params, pRequestCompleteListener, mRequestErrorListener);
        
    }

    /**
     * Get video
     * @param ownerId owner id: positive for a user, negative for a group
     * @param album_id Album to operate with.
     * @param count Number of items to return.
     * @param offset Result offset.
     * @param requestListener instance of {@link RequestCompleteListener}
     */
    public void getVideo(long ownerId, long album_id, int count, long offset, RequestCompleteListener requestListener) {
        List<NameValuePair> params = new ArrayList<NameValuePair>();

        // The sign of ownerId picks the key. Positive sends uid, negative sends gid with the sign
        // removed (-42 gives gid=42), and zero sends neither. Math.abs(Long.MIN_VALUE) is still
        // negative, so that one value would go out as a negative gid.
        if (ownerId > 0) {
            params.add(new BasicNameValuePair("uid", String.valueOf(ownerId)));
        } else if (ownerId < 0) {
            params.add(new BasicNameValuePair("gid", String.valueOf(Math.abs(ownerId))));
        }

        // Both 0 and -1 mean no album filter. Any other value, including other negatives, is sent
        // as aid.
        if ((album_id != 0) && (album_id != -1)) {
            params.add(new BasicNameValuePair("aid", String.valueOf(album_id)));
        }

        params.add(new BasicNameValuePair("count", String.valueOf(count)));
        params.add(new BasicNameValuePair("offset", String.valueOf(offset)));
        mRunner.request("video.get", params, requestListener, mRequestErrorListener);
        
    }

    /**
     * Get audio from album
     * @param ownerId owner id: positive for a user, negative for a group
     * @param album_id audio album id
     * @param count Number of items to return.
     * @param offset Result offset.
     * @param requestListener instance of {@link RequestCompleteListener}
     */
    public void getAudio(long ownerId, long album_id, long count, long offset, RequestCompleteListener requestListener) {
        List<NameValuePair> params = new ArrayList<NameValuePair>();

        // This uses the same owner mapping as getVideo, but here the album goes out as album_id
        // instead of aid.
        if (ownerId > 0) {
            params.add(new BasicNameValuePair("uid", String.valueOf(ownerId)));
        } else if (ownerId < 0) {
            params.add(new BasicNameValuePair("gid", String.valueOf(Math.abs(ownerId))));
        }

        if ((album_id != 0) && (album_id != -1)) {
            params.add(new BasicNameValuePair("album_id", String.valueOf(album_id)));
        }

        params.add(new BasicNameValuePair("count", String.valueOf(count)));
        params.add(new BasicNameValuePair("offset", String.valueOf(offset)));
        mRunner.request("audio.get", params, requestListener, mRequestErrorListener);
        
    }
    
    /**
     * Get audio by id
     * @param audios id of audio
     * @param requestListener instance of {@link RequestCompleteListener}
     */
    public void getAudioById(long audios, RequestCompleteListener requestListener) {
        List<NameValuePair> params = new ArrayList<NameValuePair>();

        params.add(new BasicNameValuePair("audios", String.valueOf(audios)));

        mRunner.request("audio.getById", params, requestListener, mRequestErrorListener);
        
    }

    /**
     * Get number of audio 
     * @param oid owner id
     * @param requestListener instance of {@link RequestCompleteListener}
     */
    public void getAudioCount(long oid, RequestCompleteListener requestListener) {
        List<NameValuePair> params = new ArrayList<NameValuePair>();

        params.add(new BasicNameValuePair("oid", String.valueOf(oid)));

        mRunner.request("audio.getCount", params, requestListener, mRequestErrorListener);
        
    }

    /**
     * Get words for song
     * @param lyrics_id id of song
     * @param requestListener instance of {@link RequestCompleteListener}
     */
    public void getAudioLyrics(long lyrics_id, RequestCompleteListener requestListener) {
        List<NameValuePair> params = new ArrayList<NameValuePair>();

        params.add(new BasicNameValuePair("lyrics_id", String.valueOf(lyrics_id)));

        mRunner.request("audio.getLyrics", params, requestListener, mRequestErrorListener);
        
    }

    /**
     * Save audio to VK
     * @param server server param
     * @param audio audio param
     * @param hash hash param
     * @param artist song artist
     * @param title song title
     * @param requestListener instance of {@link RequestCompleteListener}
     */
    public void audioSave(String server, String audio, String hash, String artist, String title, RequestCompleteListener requestListener) {
        List<NameValuePair> params = new ArrayList<NameValuePair>();

        // String.valueOf turns a null argument into the text "null", and that text is sent as the
        // value.
        params.add(new BasicNameValuePair("server", String.valueOf(server)));
        params.add(new BasicNameValuePair("audio", String.valueOf(audio)));
        params.add(new BasicNameValuePair("hash", String.valueOf(hash)));
        params.add(new BasicNameValuePair("artist", String.valueOf(artist)));
        params.add(new BasicNameValuePair("title", String.valueOf(title)));
        

        mRunner.request("audio.save", params, requestListener, mRequestErrorListener);
        
    }

    /**
     * Search audio (always requests 200 results from offset 0)
     * @param q Search query string.
     * @param count unused
     * @param offset unused
     * @param requestListener instance of {@link RequestCompleteListener}
     */
    public void audioSearch(String q, int count, long offset, RequestCompleteListener requestListener) {
        List<NameValuePair> params = new ArrayList<NameValuePair>();

        params.add(new BasicNameValuePair("q", String.valueOf(q)));
        // auto_complete, sort and lyrics are constants, so every search uses the same options
        // whatever the caller passes.
        params.add(new BasicNameValuePair("auto_complete", String.valueOf(1)));
        params.add(new BasicNameValuePair("sort", 2+""));
        params.add(new BasicNameValuePair("lyrics", 1+""));
        params.add(new BasicNameValuePair("count", 200+""));
        params.add(new BasicNameValuePair("offset", 0 + ""));
        

        mRunner.request("audio.search", params, requestListener, mRequestErrorListener);
        
    }
    
    /**
     * Broadcast audio
     * @param owner_id audio owner id
     * @param audio_id audio id
     * @param requestListener instance of {@link RequestCompleteListener}
     */
    public void setAudioBroadcast(
    		String owner_id, 
    		String audio_id, 
    		
    		RequestCompleteListener requestListener) {
        List<NameValuePair> params = new ArrayList<NameValuePair>();

        // The id is built as owner_audio; owner "12" and audio "34" give "12_34". A null on either
        // side shows up as the text "null" in that place.
        params.add(new BasicNameValuePair("audio", String.valueOf(owner_id) + "_" + audio_id));
        

        mRunner.request("audio.setBroadcast", params, requestListener, mRequestErrorListener);
        
    }
    
    /**
     * Search video (always requests 200 results from offset 0)
     * @param q Search query string.
     * @param count unused
     * @param offset unused
     * @param requestListener instance of {@link RequestCompleteListener}
     */
    public void videoSearch(String q, int count, long offset, RequestCompleteListener requestListener) {
        List<NameValuePair> params = new ArrayList<NameValuePair>();

        params.add(new BasicNameValuePair("q", String.valueOf(q)));
        params.add(new BasicNameValuePair("sort", 2+""));
        // hd is fixed at 0, like the other constants in this search.
        params.add(new BasicNameValuePair("hd", 0+""));
        params.add(new BasicNameValuePair("count", 200+""));
        params.add(new BasicNameValuePair("offset", 0 + ""));
        

        mRunner.request("video.search", params, requestListener, mRequestErrorListener);
        
    }
    
    /**
     * Get audio by ids
     * @param ids ids of audio
     * @param requestListener instance of {@link RequestCompleteListener}
     */
    public void getAudioById(String ids, RequestCompleteListener requestListener) {
        List<NameValuePair> params = new ArrayList<NameValuePair>();

        // The id list goes out as one string exactly as given; formatting it is the caller's job.
        params.add(new BasicNameValuePair("audios", String.valueOf(ids)));

        mRunner.request("audio.getById", params, requestListener, mRequestErrorListener);
        
    }
    
    /**
     * Get video by ids
     * @param ids ids of video
     * @param requestListener instance of {@link RequestCompleteListener}
     */
    public void getVideoById(String ids, RequestCompleteListener requestListener) {
    	List<NameValuePair> params = new ArrayList<NameValuePair>();
    	
    	params.add(new BasicNameValuePair("videos", String.valueOf(ids)));
    	
    	// This is sent to video.get with only "videos", so no owner, album, count or offset is
    	// included.
    	mRunner.request("video.get", params, requestListener, mRequestErrorListener);
    	
    }

    /**
     * Add audio
     * @param aid audio id
     * @param oid object id
     * @param requestListener instance of {@link RequestCompleteListener}
     */
    public void audioAdd(long aid, long oid, RequestCompleteListener requestListener) {
        List<NameValuePair> params = new ArrayList<NameValuePair>();

        params.add(new BasicNameValuePair("aid", String.valueOf(aid)));
        params.add(new BasicNameValuePair("oid", String.valueOf(oid)));

        mRunner.request("audio.add", params, requestListener, mRequestErrorListener);
        
    }

    /**
     * Add video
     * @param vid video id
     * @param oid object id
     * @param requestListener instance of {@link RequestCompleteListener}
     */
    public void videoAdd(long vid, long oid, RequestCompleteListener requestListener) {
        List<NameValuePair> params = new ArrayList<NameValuePair>();

        params.add(new BasicNameValuePair("vid", String.valueOf(vid)));
        params.add(new BasicNameValuePair("oid", String.valueOf(oid)));

        mRunner.request("video.add", params, requestListener, mRequestErrorListener);
        
    }

    /**
     * Delete audio
     * @param aid audio id
     * @param oid object id
     * @param requestListener instance of {@link RequestCompleteListener}
     */
    public void audioDelete(long aid, long oid, RequestCompleteListener requestListener) {
        List<NameValuePair> params = new ArrayList<NameValuePair>();

        params.add(new BasicNameValuePair("aid", String.valueOf(aid)));
        params.add(new BasicNameValuePair("oid", String.valueOf(oid)));

        mRunner.request("audio.delete", params, requestListener, mRequestErrorListener);
        
    }

    /**
     * Delete video
     * @param vid video id
     * @param oid object id
     * @param requestListener instance of {@link RequestCompleteListener}
     */
    public void videoDelete(long vid, long oid, RequestCompleteListener requestListener) {
        List<NameValuePair> params = new ArrayList<NameValuePair>();

        params.add(new BasicNameValuePair("vid", String.valueOf(vid)));
        params.add(new BasicNameValuePair("oid", String.valueOf(oid)));

        mRunner.request("video.delete", params, requestListener, mRequestErrorListener);
        
    }

    /**
     * Edit audio info
     * @param aid audio id
     * @param artist song artist
     * @param title song title
     * @param requestListener instance of {@link RequestCompleteListener}
     */
    public void audioEdit(long aid, String artist, String title, RequestCompleteListener requestListener) {
        List<NameValuePair> params = new ArrayList<NameValuePair>();

        params.add(new BasicNameValuePair("aid", String.valueOf(aid)));
        // oid always comes from the core's current user, not from the caller. mVCore is null until
        // initClientData has run.
        params.add(new BasicNameValuePair("oid", String.valueOf(mVCore.getUserId())));
        params.add(new BasicNameValuePair("artist", String.valueOf(artist)));
        params.add(new BasicNameValuePair("title", String.valueOf(title)));

        mRunner.request("audio.edit", params, requestListener, mRequestErrorListener);
        
    }

    /**
     * Restore deleted audio
     * @param aid audio id
     * @param oid object id
     * @param requestListener instance of {@link RequestCompleteListener}
     */
    public void audioRestore(long aid, long oid, RequestCompleteListener requestListener) {
        List<NameValuePair> params = new ArrayList<NameValuePair>();

        params.add(new BasicNameValuePair("aid", String.valueOf(aid)));
        params.add(new BasicNameValuePair("oid", String.valueOf(oid)));

        mRunner.request("audio.restore", params, requestListener, mRequestErrorListener);
        
    }
    
    /**
     * Get audio albums
     * @param uid id of user to operate with
     * @param gid id of group to operate with 
     * @param count Number of items to return
     * @param offset result offset
     * @param requestListener instance of {@link RequestCompleteListener}
     */
    public void getAudioAlbums(long uid, long gid, long count, long offset, RequestCompleteListener requestListener) {
        List<NameValuePair> params = new ArrayList<NameValuePair>();

        // uid is always sent, even when 0. gid is added only when positive, so a zero or negative
        // gid falls back to the uid alone.
        params.add(new BasicNameValuePair("uid", String.valueOf(uid)));

        if (gid > 0) {
            params.add(new BasicNameValuePair("gid", String.valueOf(gid)));
        }

        params.add(new BasicNameValuePair("count", String.valueOf(count)));
        params.add(new BasicNameValuePair("offset", String.valueOf(offset)));

        mRunner.request("audio.getAlbums", params, requestListener, mRequestErrorListener);
        
    }

    /**
     * Get video albums
     * @param uid id of user to operate with
     * @param gid id of group to operate with 
     * @param count Number of items to return
     * @param offset result offset
     * @param requestListener instance of {@link RequestCompleteListener}
     */
    public void getVideoAlbums(long uid, long gid, long count, long offset, RequestCompleteListener requestListener) {
        List<NameValuePair> params = new ArrayList<NameValuePair>();

        // Unlike getAudioAlbums, both uid and gid are always sent here, including zero values.
        params.add(new BasicNameValuePair("uid", String.valueOf(uid)));
        params.add(new BasicNameValuePair("gid", String.valueOf(gid)));
        params.add(new BasicNameValuePair("count", String.valueOf(count)));
        params.add(new BasicNameValuePair("offset", String.valueOf(offset)));

        mRunner.request("video.getAlbums", params, requestListener, mRequestErrorListener);
        
    }

    /**
     * Create audio album
     * @param title Album title.
     * @param gid id of group to operate with 
     * @param requestListener instance of {@link RequestCompleteListener}
     */
    public void addAudioAlbum(long title, long gid, RequestCompleteListener requestListener) {
        List<NameValuePair> params = new ArrayList<NameValuePair>();

        // title is a long, so the album title sent is its decimal text. createAlbum takes a String
        // title instead.
        params.add(new BasicNameValuePair("title", String.valueOf(title)));
        params.add(new BasicNameValuePair("gid", String.valueOf(gid)));

        mRunner.request("audio.addAlbum", params, requestListener, mRequestErrorListener);
        
    }

    /**
     * Edit album name
     * @param title Album title.
     * @param album_id Album ID.
     * @param gid id of group to operate with 
     * @param requestListener instance of {@link RequestCompleteListener}
     */
    public void editAlbumName(long title, long album_id, long gid, RequestCompleteListener requestListener) {
        List<NameValuePair> params = new ArrayList<NameValuePair>();

        params.add(new BasicNameValuePair("title", String.valueOf(title)));
        params.add(new BasicNameValuePair("album_id", String.valueOf(album_id)));
        params.add(new BasicNameValuePair("gid", String.valueOf(gid)));

        mRunner.request("audio.editAlbum", params, requestListener, mRequestErrorListener);
        
    }

    /**
     * Delete album
     * @param album_id Album ID.
     * @param gid id of group to operate with
     * @param requestListener instance of {@link RequestCompleteListener}
     */
    public void deleteAudioAlbum(long album_id, long gid, RequestCompleteListener requestListener) {
        List<NameValuePair> params = new ArrayList<NameValuePair>();

        params.add(new BasicNameValuePair("album_id", String.valueOf(album_id)));
        params.add(new BasicNameValuePair("gid", String.valueOf(gid)));

        mRunner.request("audio.deleteAlbum", params, requestListener, mRequestErrorListener);
        
    }

    /**
     * Move audio to album
     * @param aids id of audios
     * @param album_id Album ID.
     * @param requestListener instance of {@link RequestCompleteListener}
     */
    public void moveAudioToAlbum(long aids, long album_id, RequestCompleteListener requestListener) {
        List<NameValuePair> params = new ArrayList<NameValuePair>();

        params.add(new BasicNameValuePair("aids", String.valueOf(aids)));
        params.add(new BasicNameValuePair("album_id", String.valueOf(album_id)));

        mRunner.request("audio.moveToAlbum", params, requestListener, mRequestErrorListener);
        
    }

    /**
     * Get user groups
     * @param offset result offset
     * @param count Number of items to return
     * @param requestListener instance of {@link RequestCompleteListener}
     */
    public void getGroups(long offset, long count, RequestCompleteListener requestListener) {
        List<NameValuePair> params = new ArrayList<NameValuePair>();

        // The user id comes from the core; extended=1 asks for full group objects rather than ids.
        params.add(new BasicNameValuePair("uid", String.valueOf(mVCore.getUserId())));
        params.add(new BasicNameValuePair("extended", "1"));
        params.add(new BasicNameValuePair("filter", "admin,groups,publics"));
        params.add(new BasicNameValuePair("offset", String.valueOf(offset)));
        params.add(new BasicNameValuePair("count", String.valueOf(count)));

        mRunner.request("groups.get", params, requestListener, mRequestErrorListener);
        
    }

    /**
     * Get audio recommendations by user preferences
     * @param count Number of items to return
     * @param offset result offset
     * @param requestListener instance of {@link RequestCompleteListener}
     */
    public void getRecommendations(long count, long offset, RequestCompleteListener requestListener) {
        List<NameValuePair> params = new ArrayList<NameValuePair>();

        params.add(new BasicNameValuePair("uid", String.valueOf(mVCore.getUserId())));
        params.add(new BasicNameValuePair("count", String.valueOf(count)));
        params.add(new BasicNameValuePair("offset", String.valueOf(offset)));

        mRunner.request("audio.getRecommendations", params, requestListener, mRequestErrorListener);
        
    }
    
    /**
     * Get audio, audio albums and video of an owner in one execute call
     * @param pOwnerId owner id: positive for a user, negative for a group
     * @param pRequestCompleteListener instance of {@link RequestCompleteListener}
     */
    public void getMedia(long pOwnerId, RequestCompleteListener pRequestCompleteListener) {
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        
        
        // The key is "uid" unless the owner is negative, so an owner of 0 goes out as uid 0.
        String ownerKey = "uid";
        
        if ( pOwnerId < 0)
        	ownerKey = "gid";

        // With Math.abs, owner -7 gives {"gid":7} in all three calls. If audio.length is zero or
        // less, audio is replaced by an empty array. Albums and video are copied from index 1 on,
        // so their first elements are left out of the result.
        String code = 
        		String.format( "var audio = API.audio.get({\"%1$s\":%2$d});var albums = API.audio.getAlbums({\"%1$s\":%2$d});var video = API.video.get({\"%1$s\":%2$d});if(parseInt(audio.length)<=0){audio =[];}var index=1;var a = [];while(index<parseInt(albums.length)){var album = albums[index];a=a+[album];index=index+1;};index=1;var v = [];while(index<parseInt(video.length)){var vf = video[index];v=v+[vf];index=index+1;}var media = {\"audio\":audio,\"albums\":a,\"video\":v};return media;",
        		ownerKey,
        		Math.abs(pOwnerId));
        
        params.add(new BasicNameValuePair("code", code));
        
        // "media" is only a label; the runner calls "execute".
        mRunner.request("media", true, params, pRequestCompleteListener, mRequestErrorListener);
        
    }
    
    /**
     * Join to vgroup
     * @param gid id of group
     */
    public void joinToVGroup(String gid, RequestCompleteListener requestListener) {
        List<NameValuePair> params = new ArrayList<NameValuePair>();

        params.add(new BasicNameValuePair("gid", String.valueOf(gid)));

        mRunner.request("groups.join", params, requestListener, mRequestErrorListener);
        
    }
    
    /**
     * get if user is member of VGroup
     * @param gid id of group
     * @param uid id of user
     */
    public void isVGroupMember(String gid, long uid, RequestCompleteListener requestListener) {
    	List<NameValuePair> params = new ArrayList<NameValuePair>();
    	
    	// gid is sent exactly as the given string, without conversion.
    	params.add(new BasicNameValuePair("gid", gid));
    	params.add(new BasicNameValuePair("uid", String.valueOf(uid)));
    	
    	mRunner.request("groups.isMember", params, requestListener, mRequestErrorListener);
    	
    }
    
    /**
     * Get the audio upload server
     * @param requestListener instance of {@link RequestCompleteListener}
     */
	public void loadSong_getUploadURL(RequestCompleteListener requestListener) {
	    List<NameValuePair> params = new ArrayList<NameValuePair>();


	    // This request is sent with an empty parameter list.
	    mRunner.request("audio.getUploadServer", params, requestListener, mRequestErrorListener);
	    
	}
	 
	/**
	 * This is not an API method call. It posts the file at songPath as multipart to uploadURL, and
	 * the reply text goes to the listener with a null tag. An I/O failure of the upload reaches
	 * mRequestErrorListener's onIOException.
	 */
	public void loadSong_sendPOST(String uploadURL, String songPath, RequestCompleteListener requestListener) {
		mRunner.request(uploadURL, songPath, requestListener, mRequestErrorListener);
	    
	}
	
	public void loadSong_sendAudioSave(String server, String audio, String hash, String artist, String title, RequestCompleteListener requestListener) {
	    List<NameValuePair> params = new ArrayList<NameValuePair>();

	    // Unlike audioSave, these values are passed as they are, so a null stays null instead of
	    // becoming the text "null".
	    params.add(new BasicNameValuePair("server", server));
	    params.add(new BasicNameValuePair("audio", audio));
	    params.add(new BasicNameValuePair("hash", hash));
	    params.add(new BasicNameValuePair("artist", artist));
	    params.add(new BasicNameValuePair("title", title));
	    

	    mRunner.request("audio.save", params, requestListener, mRequestErrorListener);
	    
	}
	
	public void getPopular(int genreId, int onlyEnglish, RequestCompleteListener requestListener) {
        List<NameValuePair> params = new ArrayList<NameValuePair>();

        // A genreId of -1 leaves out the genre; onlyEnglish is always sent as its number.
        if (genreId != -1)
           params.add(new BasicNameValuePair("genre", String.valueOf(genreId)));

        params.add(new BasicNameValuePair("only_eng", String.valueOf(onlyEnglish)));
        mRunner.request("audio.getPopular", params, requestListener, mRequestErrorListener);
        
    }
	
	/**
	 * This rebuilds a call from a Bundle. The "method" and "executor" keys become request
	 * settings, "v", "format" and "access_token" are dropped, and every other key is copied as a
	 * string parameter.
	 */
	public void resendRequestWithCaptcha(Bundle params, RequestCompleteListener listener) {
		List<NameValuePair> par = new ArrayList<NameValuePair>();
		Set<String> keys = params.keySet();
		String method = null;
		boolean executor = false;
		for( String key : keys) {
			if (key.equals("method")) {
				method = params.getString(key);
				continue;
			}
			
			if (key.equals("executor")) {
				// getBoolean returns false when the value is not a boolean, so a bad value falls
				// back to a direct method call.
				executor = params.getBoolean(key);
				continue;
			}
			
			if (key.equals("v")||key.equals("format")||key.equals("access_token"))
				continue;
			
			// getString yields null for a value that isn't a String, so such keys are resent with
			// a null value. Bundle key order is not defined, so parameter order may differ from
			// the first attempt.
			par.add(new BasicNameValuePair(key, params.getString(key)));
		}
		// With no "method" key, method stays null. With executor false, that null goes to the core
		// as the method name.
		mRunner.request(method, executor, par, listener, mRequestErrorListener);
	}
    
	/**
     * Create audio album
     * @param albumName Album title.
     * @param listener instance of {@link RequestCompleteListener}
     */
    public void createAlbum(String albumName, RequestCompleteListener listener) {
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        
        // Only the title is sent; no group id is given.
        params.add(new BasicNameValuePair("title", albumName));
        
    	mRunner.request("audio.addAlbum", params, listener, mRequestErrorListener);
    
    }
    
    /**
     * Delete audio album
     * @param albumId Album ID.
     * @param listener instance of {@link RequestCompleteListener}
     */
    public void deleteAlbum(long albumId, RequestCompleteListener listener) {
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        
        // Only album_id is sent, unlike deleteAudioAlbum, which also sends gid.
        params.add(new BasicNameValuePair("album_id", String.valueOf(albumId)));
        
    	mRunner.request("audio.deleteAlbum", params, listener, mRequestErrorListener);
    
    }
    
    /**
     * Edit album name
     * @param albumId Album ID.
     * @param albumName Album title.
     * @param listener instance of {@link RequestCompleteListener}
     */
    public void renameAlbum(long albumId, String albumName, RequestCompleteListener listener) {
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        
        params.add(new BasicNameValuePair("title", albumName));
        params.add(new BasicNameValuePair("album_id", String.valueOf(albumId)));
        
    	mRunner.request("audio.editAlbum", params, listener, mRequestErrorListener);
    
    }

}
