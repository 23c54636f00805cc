/*
 * Joins the client id, requested scopes, redirect page, touch display and response_type=token into
 * REQUEST_STR, the VK authorization URL that LoginWebView loads. The two public redirect constants
 * are the URL prefixes its client watches for.
 */
package com.solvelio.vk.player.api.auth;

public class LoginBuilder {

    private static final String AUTH_URI = "https://api.vk.com/oauth/authorize?";
    private static final String PARAM_CLIENT_ID = "client_id=YOUR_VK_APP_ID";
    private static final String RESPONSE_TYPE = "response_type=token";
    private static final String SCOPE = "scope=friends,audio,video,groups,offline,status";
    public static final String REDIRECT_URI = "http://api.vk.com/blank.html";
    public static final String REDIRECT_OAUTH = "https://oauth.vk.com/blank.html";
    private static final String DISPLAY = "display=touch";
    public static final String REQUEST_STR =  AUTH_URI + PARAM_CLIENT_ID + "&" + SCOPE + "&redirect_uri=" + REDIRECT_URI + "&" + DISPLAY + "&" + RESPONSE_TYPE ;

}
