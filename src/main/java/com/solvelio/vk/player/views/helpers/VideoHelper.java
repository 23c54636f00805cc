/*
 * Downloads the HTML of a video player page and, from text markers in it, works out a URL to open
 * with an ACTION_VIEW intent. openVideo chooses a branch by the first marker it finds, checking
 * youtube, vimeo, rutube and then a flashvars param in that order. The rutube branch needs a
 * second request through getRutubeVideoLink, and the flashvars branch builds a direct MP4 link in
 * createVideoUrl. Both network helpers make a new HTTP/1.1 client for each call and return the
 * response body as a string.
 */
package com.solvelio.vk.player.views.helpers;

import android.content.Context;
import android.content.Intent;
import android.net.ParseException;
import android.net.Uri;
import android.widget.Toast;

import com.solvelio.vk.player.R;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.util.EntityUtils;

public class VideoHelper {
	
	/**
	 * Does nothing when player is null. owner and vid are used only for the page link when no_flv
	 * is 0. ParseException and IOException become a toast instead of being thrown.
	 */
	public static void openVideo(String player, long owner, long vid, Context context) {
		String urlStr = null;
		String error = null;
		if (player != null) {
			try {
				// The request runs on the calling thread, so this method blocks until the whole
				// player page is read.
				String playerHTML = getVideoPlayerHTML(player);
				if (playerHTML.contains("youtube")) {
					// Takes the text after "embed/" (the +6 skips those six characters) up to the
					// first "?" in the page. For example, ".../embed/abc123?rel=0" gives "abc123".
					urlStr = playerHTML.substring(playerHTML.indexOf("embed") + 6, playerHTML.indexOf("?"));
					urlStr = "http://www.youtube.com/watch?v=" + urlStr;
					context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(urlStr)));
				} else
				if (playerHTML.contains("vimeo")) {
					// Cuts from "vimeo" to the first "?" and then keeps what follows the last
					// "video/". For example, "vimeo.com/video/42?x" gives "42".
					urlStr = playerHTML.substring(playerHTML.indexOf("vimeo"), playerHTML.indexOf("?"));
					urlStr = urlStr.substring(urlStr.lastIndexOf("video") + 6);
					urlStr = "http://vimeo.com/" + urlStr;
					context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(urlStr)));
				} else
				if (playerHTML.contains("rutube")) {
					// Skips the 16 characters of "video.rutube.ru/" and stops one character before
					// the first comma after the host. The resulting reference is then turned into
					// a page link by getRutubeVideoLink.
					urlStr = playerHTML.substring(playerHTML.indexOf("video.rutube.ru") + 16, playerHTML.indexOf(",", playerHTML.indexOf("video.rutube.ru")) - 1);															  			  		
					urlStr = getRutubeVideoLink(urlStr);
					context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(urlStr)));
				} else
				if (playerHTML.contains("<param name=\"flashvars\"")) {
					// если видео с vk.com		    			
					String flvStr = playerHTML.substring(playerHTML.indexOf("no_flv") + 7, playerHTML.indexOf("&",playerHTML.indexOf("no_flv")));
					// The no_flv value (the +7 skips "no_flv=") picks the route. "1" sends an MP4
					// built from the flashvars to a player, "0" opens the video's web page, and
					// any other value opens nothing.
					if (flvStr.equals("1")) {
						// Takes the whole flashvars param up to its closing tag, so that
						// createVideoUrl can read host, uid, vtag and hd from it.
						flvStr = playerHTML.substring(playerHTML.indexOf("<param name=\"flashvars\""), playerHTML.indexOf("</param>", playerHTML.indexOf("<param name=\"flashvars\"")));
						// получаем на основе параметров видео ссылку и отправляем стороннему плееру для проигрывания
						urlStr = createVideoUrl(flvStr);
						Intent intent = new Intent(Intent.ACTION_VIEW);
						// Setting the MIME type lets apps registered for video/mp4 handle the
						// link.
						intent.setDataAndType(Uri.parse(urlStr), "video/mp4");
						context.startActivity(intent);
					}
					else 
					  if (flvStr.equals("0")) {
						  
						  // если запрет флв	    			 
						  urlStr = "http://vkontakte.ru/video" + owner + "_" + vid;
						  // The page path joins owner and vid with an underscore. For example,
						  // owner 5 and vid 7 give "video5_7".
						  Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(urlStr));
						  context.startActivity(intent);
					}
				}
			}
			catch (ParseException e) {
				error = context.getResources().getString(R.string.sParseError); 
				e.printStackTrace();
			} catch (IOException e) {
				error = context.getResources().getString(R.string.sIOError);
				e.printStackTrace();
			}
			finally {
				// A toast appears only when one of the two catches set a message. A successful or
				// unmatched page shows nothing.
				if (error != null)
					Toast.makeText(context, error, Toast.LENGTH_LONG).show();
			}
		}
		
	}

	// по параметрам из flashvars собирает корректную ссылку на видео
	private static String createVideoUrl(String flvStr) {
		// Each part is the text after "name=" up to the next "&", so every key must be followed by
		// another parameter. For example, host=H, uid=5, vtag=t and hd=2 give
		// "H/u5/video/t.480.mp4".
		String urlStr = flvStr.substring(flvStr.indexOf("host") + 5, flvStr.indexOf("&", flvStr.indexOf("host")));
		urlStr += "/u";
		urlStr += flvStr.substring(flvStr.indexOf("uid") + 4, flvStr.indexOf("&", flvStr.indexOf("uid")));
		urlStr += "/video/";
		urlStr += flvStr.substring(flvStr.indexOf("vtag") + 5, flvStr.indexOf("&", flvStr.indexOf("vtag")));
		urlStr += ".";
		// hd maps 0, 1, 2 and 3 to 240, 360, 480 and 720. Any other number appends nothing, which
		// leaves "..mp4".
		String hdStr = flvStr.substring(flvStr.indexOf("hd") + 3, flvStr.indexOf("&", flvStr.indexOf("hd")));
			  // заканчиваем формировать ссылку в зависимости от разрешения видео
				switch (Integer.parseInt(hdStr)) {
				case 0:
					urlStr += 240;
					break;
				case 1:
					urlStr += 360;
					break;
				case 2:
					urlStr += 480;
					break;
				case 3:
					urlStr += 720;
					break;
				}
		urlStr += ".mp4";
		return urlStr;
	}
	
	
	 /**
	  * Fetches the rutube page for the reference and takes the trimmed text between the first
	  * newline and the first comma as an id. It returns a tracks page link that carries the
	  * reference as v. For example, the body "x\n 42,..." gives the id "42".
	  */
	 public static String getRutubeVideoLink(String videoRef) throws IOException {
		    String videoUrl = "http://rutube.ru/" + videoRef;
		    HttpParams httpParameters = new BasicHttpParams();
		    HttpProtocolParams.setVersion(httpParameters, HttpVersion.HTTP_1_1);
		    HttpClient httpClient = new DefaultHttpClient(httpParameters);
		    HttpGet httpGet = new HttpGet(videoUrl);
		    HttpResponse response = httpClient.execute(httpGet);
		    String text = EntityUtils.toString(response.getEntity());	    
		    String bindId = text.substring(text.indexOf("\n"), text.indexOf(",")).trim();
		    return "http://rutube.ru/tracks/" + bindId + ".html?v=" + videoRef;
	}
		
	/**
	 * Returns the body whatever the status code, so an error page is parsed like any other page.
	 */
	public static String getVideoPlayerHTML(String playerURL) throws org.apache.http.ParseException, IOException {
        // создаем подключение
        HttpParams httpParameters = new BasicHttpParams();
        HttpProtocolParams.setVersion(httpParameters, HttpVersion.HTTP_1_1);
        HttpClient httpClient = new DefaultHttpClient(httpParameters);
        HttpGet httpGet = new HttpGet(playerURL);
        HttpResponse response = httpClient.execute(httpGet);
        return EntityUtils.toString(response.getEntity());
	}
}
