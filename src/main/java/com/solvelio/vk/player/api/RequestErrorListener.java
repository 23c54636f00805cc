package com.solvelio.vk.player.api;

import java.io.IOException;
import java.util.List;

import org.apache.http.NameValuePair;
import org.json.JSONException;

/**
 * Per-failure callbacks. onApiException receives the method, parameters and listener, which is
 * enough to issue the same request again.
 */
public interface RequestErrorListener {   
    public void onIOException(IOException e, Object state);
    public void onApiException(ApiException e, Object state,
                            String method, 
                            boolean executor, 
                            List<NameValuePair> params, 
                            RequestCompleteListener listener
                            );
    public void onParseError(JSONException e, Object state);
}
