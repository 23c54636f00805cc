package com.solvelio.vk.player.api;

import java.io.File;
import java.io.IOException;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

/**
 * This class runs api requests on background threads
 */
public class VRunner {

    /** vcore instance */
    private VCore mCore;

    /**
     * Constructor
     * @param vCore the instance of {@link VCore}
     */
    public VRunner(VCore vCore) {
        mCore = vCore;
    }

    /**
     * Do a request
     * @param method
     * @param parameters method parameters
     * @param pRequestCompleteListener the instance of {@link RequestCompleteListener}
     * @param pRequestErrorListener listener to get error notifications
     */
    public void request(final String method, final List<NameValuePair> parameters, final RequestCompleteListener pRequestCompleteListener, final RequestErrorListener pRequestErrorListener) {
        request(method, false, parameters, pRequestCompleteListener, pRequestErrorListener, null);
    }

    /**
     * Do a request
     * @param method
     * @param executor execute or not
     * @param parameters method parameters
     * @param pRequestCompleteListener the instance of {@link RequestCompleteListener}
     * @param pRequestErrorListener listener to get error notifications 
     */
    public void request(final String method, final boolean executor, final List<NameValuePair> parameters, final RequestCompleteListener pRequestCompleteListener, final RequestErrorListener pRequestErrorListener) {
        request(method, executor, parameters, pRequestCompleteListener, pRequestErrorListener, null);
    }

    /**
     * Do a request
     * @param method
     * @param executor execute or not
     * @param params method parameters
     * @param pRequestCompleteListener the instance of {@link RequestCompleteListener}
     * @param pRequestErrorListener listener to get error notifications 
     * @param pObject the object used to identify request in listener
     */
    public void request(final String method, final boolean executor, final List<NameValuePair> params, final RequestCompleteListener pRequestCompleteListener, final RequestErrorListener pRequestErrorListener, final Object pObject) {
        // Every call starts its own thread, so listeners run on that thread, not the caller's.
        // Nothing limits how many requests run at once.
        new Thread(new Runnable() {
            @Override
            public void run() {
				try {
					final VResponse result = mCore
							.request(executor ? "execute" : method, params);
					String response = result.getResponse();
					String error = result.getError();
					// A non-null error wins over the response. The completion listener is skipped,
					// and the response travels inside the ApiException.
					if (error != null) {
						throw new ApiException(error, response);
					}
					// pRequestCompleteListener must not be null; a NullPointerException here is
					// not caught.
					pRequestCompleteListener.onComplete(response, pObject);
				} catch (ApiException e) {
					// Without an error listener, API and I/O failures are dropped.
					if (pRequestErrorListener != null) {
						pRequestErrorListener.onApiException(e, pObject,
								method, executor, params,
								pRequestCompleteListener);
					}
				} catch (IOException e) {
					if (pRequestErrorListener != null) {
						pRequestErrorListener.onIOException(e, pObject);
					}
				}
            }
        }).start();
    }
    
    /**
     * Upload a file as multipart POST to the given url
     * @param url upload url
     * @param songPath path of the file to upload
     * @param pRequestCompleteListener the instance of {@link RequestCompleteListener}
     * @param pRequestErrorListener listener to get I/O error notifications
     */
    public void request(final String url, final String songPath, final RequestCompleteListener pRequestCompleteListener, final RequestErrorListener pRequestErrorListener) {
    
        // The File is made on the caller's thread, but a missing file only fails inside the
        // worker.
        final File file = new File(songPath);
    	new Thread(new Runnable() {
            @Override
            public void run() {
        
            	try { 
            		HttpClient client = new DefaultHttpClient();
            		HttpPost post = new HttpPost(url);
            		FileBody bin = new FileBody(file);
            		// The file goes in one part named "file" on a fresh client.
            		MultipartEntity reqEntity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
            		reqEntity.addPart("file", bin);
            		post.setEntity(reqEntity);
            		HttpResponse response = client.execute(post);
            		HttpEntity resEntity = response.getEntity();
            		
            		// When there is no response entity, the listener is never called.
            		if (resEntity != null) { 
            			
            			String sResponse = EntityUtils.toString(resEntity); 
            			
            			pRequestCompleteListener.onComplete(sResponse, null);
            		} 
            		
            	} catch (IOException ex) {
            		// A missing file or a network failure reaches the error listener.
            		ex.printStackTrace();
            		if (pRequestErrorListener != null) {
            			pRequestErrorListener.onIOException(ex, null);
            		}
            	} catch (Exception ex) { 
            		// Any other failure is only printed; neither listener hears of it.
            		ex.printStackTrace();
            	} 
            
            }
        }).start();
    }
}
