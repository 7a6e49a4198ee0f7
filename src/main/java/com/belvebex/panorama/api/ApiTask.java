/*
 * Runs one HTTP request off the main thread and reports the outcome as a broadcast. Callers use
 * executeRequest, or executeSignedRequest, which first adds OAuth signing with the logged-in
 * user's key and secret. Both start the task at once and return it. doInBackground builds a fresh
 * client, executes the request and packs the body or the exception into a Bundle. onPostExecute
 * then sends that Bundle as the extras of an Intent with the caller's action, so the result
 * reaches whatever receiver is registered for that action.
 */
package com.belvebex.panorama.api;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;

import oauth.signpost.commonshttp.CommonsHttpOAuthConsumer;

import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.HttpHostConnectException;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.util.EntityUtils;

/** class for async task management of API calls */
public class ApiTask extends AsyncTask<HttpUriRequest, Void, Bundle> {

    /**
     * Starts the task immediately; the caller learns the outcome from the broadcast named by
     * broadcastAction.
     */
    public static ApiTask executeRequest(HttpUriRequest request, Context c, String broadcastAction) {
        ApiTask task = new ApiTask(c, broadcastAction);
        task.execute(request);
        return task;
    }
    
    public static ApiTask executeSignedRequest(HttpUriRequest request, Context c, String broadcastAction) {
        final UserManager um = UserManager.getInstance(c);
        // Checked before anything is built, so an unauthenticated caller gets
        // IllegalStateException and no task starts.
        if (!um.isLoggedIn()) {
            throw new IllegalStateException("Signed API Requests Require an authorized user");
        }
        // The user's auth key and secret serve as the consumer credentials for signing.
        CommonsHttpOAuthConsumer mConsumer =
            new CommonsHttpOAuthConsumer(um.getAuthKey(), um.getAuthSecret());
        ApiTask task = new ApiTask(c, broadcastAction);
        try {
            // Signing adds the OAuth data to the request, so it must come before execute, which
            // sends the request from the background thread. Any failure in either step is rethrown
            // as a RuntimeException.
            mConsumer.sign(request);
            task.execute(request);
            return task;
        } catch (Exception e) {
            throw new RuntimeException("Error signing request with OAuth data");
        }
    }

    /**
     * Used only in onPostExecute to send the result broadcast.
     */
    private Context mContext;
    protected String broadcastAction;

    private ApiTask(Context context, String action) {
        mContext = context;
        broadcastAction = action;
    }

    @Override
    protected Bundle doInBackground(HttpUriRequest... requests) {
        // Declared outside the try so the finally block can shut it down whether the request
        // succeeded or threw.
        ClientConnectionManager connMgr = null;
        try {
            // Create and initialize HTTP parameters
            HttpParams params = new BasicHttpParams();
            HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
            HttpProtocolParams.setContentCharset(params, "ISO-8859-1");
            HttpProtocolParams.setUseExpectContinue(params, true);
            HttpConnectionParams.setConnectionTimeout(params, 15 * 1000); //15s
            HttpConnectionParams.setSoTimeout(params, 30 * 1000); //30s

            // Create and initialize scheme registry 
            SchemeRegistry schReg = new SchemeRegistry();
            schReg.register(
                    new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
            schReg.register(
                    new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));

            // Create an HttpClient with the ThreadSafeClientConnManager.
            // This connection manager must be used if more than one thread will
            // be using the HttpClient.
            connMgr = new ThreadSafeClientConnManager(params, schReg);
            DefaultHttpClient client = new DefaultHttpClient(connMgr, params);

            // Execute request and handle response 
            HttpResponse serverResponse = client.execute(requests[0]);
            String response;
            // Only the first request is used. Statuses below 300 go through BasicResponseHandler,
            // which throws for 300 and above. For those statuses the body is read directly
            // instead, so for example a 404 error page still arrives as an apiResponse string.
            if (serverResponse.getStatusLine().getStatusCode() < 300) {     // Success?
                BasicResponseHandler handler = new BasicResponseHandler();
                response = handler.handleResponse(serverResponse);
            } else {        // Request failed
                response = EntityUtils.toString(serverResponse.getEntity());
            }

            Bundle b = new Bundle();
            b.putString("apiResponse", response);
            return b;

        } catch (HttpHostConnectException e) { // No Internet!
            Bundle b = new Bundle();
            // A refused connection is also reported under apiResponse, but as a Serializable
            // Exception rather than a String, so receivers must check the value's type.
            b.putSerializable("apiResponse", new Exception("HttpHostConnectException"));
            return b;
        } catch (Exception e) {
            Bundle b = new Bundle();
            // Every other failure ends up here under apiException. This includes connect or read
            // timeouts (15000 ms and 30000 ms) and an empty requests array.
            b.putSerializable("apiException", e);
            return b;
        } finally {
            // The response is read by now, so the call's own connections are closed
            if (connMgr != null) {
                // Each task creates its own connection manager, so nothing is pooled across calls;
                // shutting it down releases its sockets.
                connMgr.shutdown();
            }
        }
    }

    @Override
    protected void onPostExecute(Bundle result) {
        // Runs on the main thread; the Intent carries exactly one of the two keys set above.
        Intent i = new Intent(broadcastAction);
        i.putExtras(result);
        mContext.sendBroadcast(i);
    }
}
