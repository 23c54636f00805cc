/*
 * Runs each HTTP request on a new thread. request builds a GET, POST, PUT or DELETE from the
 * parameter and header lists and executes it with a freshly configured client. It then reads the
 * whole body as UTF-8 text and passes it, with the method name, to the listener on that worker
 * thread. Failures are not thrown: the exception's message, prefixed with its type, goes through
 * the same onComplete call, so listeners must tell it apart from a real body. Calls share no
 * state, because each request creates its own client.
 */
package com.solvelio.vk.player.api;

import android.net.Proxy;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.List;

import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.params.ConnRoutePNames;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HTTP;

public class Runner {
	public enum Method {
		GET, POST, PUT, DELETE
	}
	
	/**
	 * Short form used by CFacade and LFacade: a POST with no extra headers.
	 */
	public void request(final String method, 
						final List<BasicNameValuePair> parameters, 
						final String url, 
						final RequestCompleteListener mRequestCompleteListener) {
		request(method, parameters, null, url, Method.POST, mRequestCompleteListener);
	}

    /**
     * Returns at once. The listener runs on the new thread, not the caller's, so code that touches
     * views must hand the result over to the main thread.
     */
    public void request(final String method,
    					final List<BasicNameValuePair> parameters, 
    					final List<BasicNameValuePair> headers, 
    					final String url,
    					final Method httpMethod,
    					final RequestCompleteListener mRequestCompleteListener) {
        
        (new Thread(new Runnable() {			
            @Override
            public void run() {
                // Stays empty only if the body has no lines; otherwise it holds either the body or
                // the error text.
                String result = "";
                HttpResponse response = null;
                HttpClient client = getNewHttpClient();
                
                try {
                	switch (httpMethod) {
                	case GET: {
                		String gurl = url;
                		if(!gurl.endsWith("?") && parameters != null) {
                			gurl += "?";
                		}
                		if(parameters != null) {
                			String prmts = "";
                        	int iterator = 0;
                        	for(BasicNameValuePair param : parameters) {
                        		iterator++;
                        		prmts += param.getName() + "=" + param.getValue();
                        		// Adds "&" after every pair except the last.
                        		if(iterator != parameters.size()) {
                        			prmts += "&";
                        		}
                        	}
                        	gurl += prmts;
                		}
                		
                		HttpGet getRequest = new HttpGet(gurl);
                		if(headers != null)
                			for(BasicNameValuePair h : headers) {
                				getRequest.addHeader(h.getName(), h.getValue());
                			}
                        response = client.execute(getRequest);
                        break;  
                	}                    
                	case POST: {
                		HttpPost postRequest = new HttpPost(url);
                		if(parameters != null) {
                			// The form body encodes names and values as UTF-8, unlike the GET
                			// query string.
                			postRequest.setEntity(new UrlEncodedFormEntity(parameters, HTTP.UTF_8));
                		}
                		if(headers != null)
                			for(BasicNameValuePair h : headers) {
                				postRequest.addHeader(h.getName(), h.getValue());
                			}
                		response = client.execute(postRequest);
                		break;
                	}
                	case PUT: {
                		HttpPut putRequest = new HttpPut(url);
                		if(parameters != null) {
                			putRequest.setEntity(new UrlEncodedFormEntity(parameters, HTTP.UTF_8));
                		}
                		if(headers != null)
                			for(BasicNameValuePair h : headers) {
                				putRequest.addHeader(h.getName(), h.getValue());
                			}
                		response = client.execute(putRequest);
                		break;
                	}
                	case DELETE: {
                		HttpDelete deleteRequest = new HttpDelete(url);
                		if(parameters != null) {
                			HttpParams deleteParams = new BasicHttpParams();
                			for(BasicNameValuePair p : parameters) {
                				deleteParams.setParameter(p.getName(), p.getValue());
                			}
                			deleteRequest.setParams(deleteParams);
                		}
                		if(headers != null)
                			for(BasicNameValuePair h : headers) {
                				deleteRequest.addHeader(h.getName(), h.getValue());
                			}
                		response = client.execute(deleteRequest);
                		break;
                	}
                	// All four enum values are handled above, so this branch leaves response null,
                	// and the read below then throws into the generic catch.
                	default: {
                		break;
                	}
                	}
                    // The status code is not checked, so error bodies reach the listener like any
                    // other text. Each line gets the platform line separator appended, so the
                    // result ends with one.
                    BufferedReader reader = new BufferedReader(new InputStreamReader(
                            response.getEntity().getContent(), "utf-8"));
                    String line = null;
                    StringBuilder sb = new StringBuilder();
                    while ((line = reader.readLine()) != null) {
                        sb.append(line + System.getProperty("line.separator"));
                    }
                    result = sb.toString();
                } catch (ClientProtocolException e) {
                    result = "ClientProtocolException: " + e.getMessage();
                } catch (IOException e) {
                    result = "IOException: " + e.getMessage();
                } catch (Exception e) {
                    result = "Exception: " + e.getMessage();
                }
                
                // A null listener is allowed: the request still runs and the result is dropped.
                if (mRequestCompleteListener != null) {
                    mRequestCompleteListener.onComplete(result, method);
                }
            }
        })).start();
    }
    
    public void sendMultipartFile() {
        
    }
    
    /**
     * Also used by CloudStorageFacade.saveFile. Sets HTTP/1.1 and a UTF-8 content charset,
     * registers http on port 80 and https on port 443, and applies the system proxy if there is
     * one. If any step throws, it falls back to a plain DefaultHttpClient with no proxy setting.
     */
    public HttpClient getNewHttpClient() {
        try {
            // Default socket factory: verifies certificates and host names
            SSLSocketFactory sf = SSLSocketFactory.getSocketFactory();

            HttpParams params = new BasicHttpParams();
            HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
            HttpProtocolParams.setContentCharset(params, HTTP.UTF_8);

            SchemeRegistry registry = new SchemeRegistry();
            registry.register(new Scheme("http", PlainSocketFactory
                    .getSocketFactory(), 80));
            registry.register(new Scheme("https", sf, 443));

            // The thread-safe connection manager allows the client to be shared across threads,
            // though request creates a new client each time.
            ClientConnectionManager ccm = new ThreadSafeClientConnManager(
                    params, registry);

            DefaultHttpClient client =  new DefaultHttpClient(ccm, params);
            
        	// A port above zero means a system proxy is set; otherwise the client connects
        	// directly.
        	int portOfProxy = Proxy.getDefaultPort();
        	if (portOfProxy > 0) {
	        	HttpHost proxy = new HttpHost(Proxy.getDefaultHost(), portOfProxy);  
	        	client.getParams().setParameter(ConnRoutePNames.DEFAULT_PROXY, proxy);
        	}
 
            return client;
        } catch (Exception e) {
            return new DefaultHttpClient();
        }
    }
}
