package com.solvelio.vk.player.api;

import java.io.IOException;
import java.util.List;

import org.apache.http.NameValuePair;
import org.json.JSONException;

/**
 * Per-failure callbacks. onApiException receives the url, parameters and listener, which is enough
 * to issue the same request again.
 */
public interface RequestErrorListener {   
    public void onIOException(IOException e, Object method);
    public void onApiException(ApiException e, Object method,
                            String url, 
                            boolean secure, 
                            List<NameValuePair> params, 
                            RequestCompleteListener listener
                            );
    public void onParseError(JSONException e, Object method);
}
