package com.solvelio.media.audio;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads the ICY metadata of a radio stream: StreamTitle='Artist - Title';
 */
public class IcyStreamMeta {

	private static final Pattern STREAM_TITLE = Pattern.compile("StreamTitle='(.*?)';");

	private URL mStreamUrl;
	private String mStreamTitle;

	public IcyStreamMeta(URL streamUrl) {
		mStreamUrl = streamUrl;
	}

	public void setStreamUrl(URL streamUrl) {
		mStreamUrl = streamUrl;
	}

	/**
	 * Reads the first metadata block of the stream. An empty block keeps the title read before.
	 */
	public void refreshMeta() throws IOException {
		HttpURLConnection conn = (HttpURLConnection) mStreamUrl.openConnection();
		conn.setRequestProperty("Icy-MetaData", "1");
		try {
			String metaInt = conn.getHeaderField("icy-metaint");
			if (metaInt == null)
				throw new IOException("No icy-metaint in the reply of " + mStreamUrl);
			DataInputStream in = new DataInputStream(conn.getInputStream());
			// audio bytes come first, then one length byte (in units of 16) and the metadata
			in.readFully(new byte[Integer.parseInt(metaInt.trim())]);
			byte[] meta = new byte[in.readUnsignedByte() * 16];
			in.readFully(meta);
			Matcher m = STREAM_TITLE.matcher(new String(meta, "UTF-8"));
			if (m.find())
				mStreamTitle = m.group(1);
		} finally {
			conn.disconnect();
		}
		if (mStreamTitle == null)
			throw new IOException("No StreamTitle in " + mStreamUrl);
	}

	/**
	 * The part before " - ", or "" when the title has none.
	 */
	public String getArtist() {
		int i = mStreamTitle.indexOf(" - ");
		return i < 0 ? "" : mStreamTitle.substring(0, i).trim();
	}

	/**
	 * The part after " - ", or the whole stream title.
	 */
	public String getTitle() {
		int i = mStreamTitle.indexOf(" - ");
		return i < 0 ? mStreamTitle.trim() : mStreamTitle.substring(i + 3).trim();
	}
}
