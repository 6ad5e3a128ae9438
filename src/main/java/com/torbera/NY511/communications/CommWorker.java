/*
 * Runs one data-server request on its own thread, filling the response object held in a
 * MessageEnvelope and telling the CommManager when the thread ends. executeRequest checks the
 * connectivity flag captured at construction. It then calls submitAndProcess to build and send a
 * GET or form POST with Apache HttpClient, and routes the outcome. On success it may store the
 * envelope in the response cache, reports upload success to the manager when called from run, and
 * calls the requestor's success handler; on error it reports failure and calls the error handler
 * instead. submitAndProcess catches Exception, so HTTP and network failures arrive as
 * response.setError rather than as thrown exceptions.
 */
package com.torbera.NY511.communications;

import android.net.UrlQuerySanitizer;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import com.torbera.NY511.cache.DSResponseCacheManager;
import com.torbera.NY511.common.Device;
import com.torbera.NY511.common.ErrorMessage;
import com.torbera.NY511.common.User;
import com.torbera.NY511.communications.ntlm.NTLMSchemeFactory;
import com.torbera.NY511.config.BaseConfig;
import com.torbera.NY511.config.DBConfig;
import com.torbera.NY511.configobjects.AppProperty;
import com.torbera.NY511.constant.Enums;
import com.torbera.NY511.controller.AppController;
import com.torbera.NY511.data.DataServer;
import com.torbera.NY511.data.DataServerRequest;
import com.torbera.NY511.data.DataServerResponse;
import com.torbera.NY511.data.DataSyncResponse;
import com.torbera.NY511.data.MessageEnvelope;
import com.torbera.NY511.ui.ScreenFlowManager;
import com.torbera.NY511.ui.activity.R;
import com.torbera.NY511.util.Profiler;
import com.torbera.NY511.util.PyxisLog;
import com.torbera.NY511.util.Utilities;

import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.util.List;
import java.util.Random;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.NTCredentials;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class CommWorker extends Thread {

    /**
     * Two minutes in milliseconds (120 * 1000 = 120000), used when the configured upload timeout
     * works out to zero or less.
     */
    private static final int UPLOAD_DEFAULT_TIMEOUT = 120 * 1000;
    /**
     * Two minutes in milliseconds, used when the configured download timeout works out to zero or
     * less.
     */
    private static final int DOWNLOAD_DEFAULT_TIMEOUT = 120 * 1000;
    /**
     * Constant true, so every request carries Accept-Encoding: gzip, and a gzip Content-Encoding
     * on the reply marks the body as compressed.
     */
    public static final boolean ACCEPT_GZIP = true;
    public static String IMAGE_TYPE = "image/png";

    protected static Random random = new Random();
    private Profiler myProfiler;
    /**
     * Profiler key; the constructor replaces it with one that includes the cache key, so timings
     * of different requests are kept apart.
     */
    private String myTask = "CommWorkerGet";
    private MessageEnvelope envelope = null;
    private CommManager manager;
    /**
     * Connectivity snapshot taken once in the constructor; a change between construction and run
     * is not seen by executeRequest.
     */
    private boolean commIsAvailable;

    public CommWorker(MessageEnvelope envelope, CommManager manager) {
        this.envelope = envelope;
        this.myProfiler = new Profiler();
        // The thread name carries the request's message digest, which identifies this worker among
        // other threads.
        this.setName("CommWorker For: " + envelope.getDataServerRequest().getMessageDigest());
        this.manager = manager;
        this.commIsAvailable = Device.getInstance().isCommAvailable();
        myTask = "CommWorkerGet" + ":" + envelope.getCacheKey();
    }

    /**
     * Thread body: times the whole request under myTask and then tells the manager the worker is
     * done, after the requestor callbacks have already run. Passing true makes executeRequest
     * report upload success or failure to the manager.
     */
    @Override
    public void run() {
        myProfiler.start(myTask);
        executeRequest(true);
        myProfiler.stop(myTask);
        myProfiler.logStats(myTask);
        manager.notifyCommMgr();
    }

    /**
     * Returns true only when the response carries no error after sending. run passes true; a
     * direct caller passing false gets the outcome only from the return value and the requestor
     * callbacks, and the manager's setUploadSucceeded and setUploadFailed are skipped.
     */
    public boolean executeRequest(boolean isCommManagerPending) {
        boolean succeeded = false;

        DataServerRequest request = envelope.getDataServerRequest();
        DataServerResponse response = envelope.getDataServerResponse();

        // Without connectivity nothing is sent; error code 1 with the no-connection text sends the
        // flow down the error branch below.
        if (!commIsAvailable) {
            ErrorMessage noComEr = new ErrorMessage(1, AppController.getString(R.string.no_comm_error));
            response.setError(noComEr);
        }
        else
            submitAndProcess();

        // The envelope is marked as a live, non-cached response before either callback runs, on
        // both branches.
        envelope.setResponseFromCache(false);
        ICommunicable requestor = request.getRequestor();
        ErrorMessage msg = response.getError();
        // An error set by either the connectivity check or submitAndProcess chooses this branch.
        if (msg != null) {
            PyxisLog.w("Pyxis", "Encountered error: " + msg);
            if (isCommManagerPending) {
                PyxisLog.w("Pyxis", "Asynchronous Upload Failed!");
                manager.setUploadFailed(envelope);
            } else {
                PyxisLog.w("Pyxis", "Synchronous Upload Failed!");
            }
            // Set before the requestor is called, on the error path as on the success path.
            request.setLiveRequestReturned(true);
            // A null or disposed requestor gets no callback; the outcome is still recorded with
            // the manager above.
            if (requestor != null && !requestor.isDisposed()) {
                requestor.onDataResponseError(envelope);
            }
        } else {
            // A successful round trip resets the data guard tick count to 0 while data guard is
            // enabled.
            if (AppController.getInstance().isDataGuardEnabled()) {
                AppController.getInstance().setDataguardTickCount(0);
            }
            // Only downloads whose cache policy is not NO_CACHE are cached. An UP request whose
            // response names a non-empty view ID goes to the confirmation check instead, and any
            // other success is not cached.
            if (request.getCachePolicy() != Enums.ECachePolicy.NO_CACHE && request.getDirection() == Enums.EDataDirection.DOWN) {
                PyxisLog.v("Pyxis", "Adding response to cache.");
                DSResponseCacheManager.Instance().addCacheResponse(envelope);
            } else if (request.getDirection() == Enums.EDataDirection.UP && response.getResponseViewID() != null && !response.getResponseViewID().equals("")) {
                // confirmation of a successful upload that points at another view
                if (request.getViewId() != response.getResponseViewID() || request.getScreenID() != response.getResponseScreenID()) {
                    // The upload's reply is stored as a cached download of the URL that the server
                    // returned with it.
                    handleConfirmationCase(response);
                }
            }
            if (isCommManagerPending) {
                PyxisLog.w("Pyxis", "Asynchronous Upload Succeeded!");
                manager.setUploadSucceeded(envelope);
            } else {
                PyxisLog.w("Pyxis", "Synchronous Upload Succeeded!");
            }
            request.setLiveRequestReturned(true);
            if (requestor != null && !requestor.isDisposed()) {
                requestor.onDataResponseSuccess(envelope);
            }
            // Reached only when no error was set, so the return value matches which callback was
            // chosen.
            succeeded = true;
        }

        return succeeded;
    }

    /**
     * Builds a DOWN request with CACHE policy. Its service is parsed from the response URL, and
     * its parameters are the name/value pairs Utilities.getAttributesFromURL extracts from that
     * URL. The unchanged response is then cached under the new request's message digest, with its
     * screen ID as the cache category.
     */
    private void handleConfirmationCase(DataServerResponse response) {
        // take the URL returned in the response (with its returned data) and
        // cache it as if it were the response to a normal cachable download

        String responseURL = response.getResponseURL();

        DataServerRequest confirmRequest = new DataServerRequest(Utilities.parseServiceFromURL(responseURL), Enums.ERequestType.MDM, Enums.EDataDirection.DOWN,
                Enums.EMessagePriority.USER, Enums.ECachePolicy.CACHE, false, false, false, null);

        // pull out each URL attribute, and send it to the parameter
        // input list of a newly-created request
        for (UrlQuerySanitizer.ParameterValuePair par : Utilities.getAttributesFromURL(responseURL)) {
            // Null entries in the attribute list are skipped.
            if (par != null)
                confirmRequest.addRequestParam(par.mParameter, par.mValue);
        }

        // The same response object is wrapped, so the cache key and category set next are written
        // onto the response this worker's own envelope also holds.
        MessageEnvelope myEnvelope = new MessageEnvelope(confirmRequest, response);

        response.setCachekey(confirmRequest.getMessageDigest());
        response.setCacheCategory(confirmRequest.getScreenID());

        DSResponseCacheManager.Instance().addCacheResponse(myEnvelope);

    }

    /**
     * Creates a fresh DefaultHttpClient on each call, sends the request, and turns the status code
     * into either response data or an ErrorMessage on the envelope's response. Any exception on
     * the way, such as a malformed URI or an I/O failure, becomes error code -1, which is apart
     * from HTTP status codes and the no-connection code 1, with the connection-failed text plus
     * the exception message.
     */
    private void submitAndProcess() {
        DataServerRequest dsr = envelope.getDataServerRequest();
        String urlString = dsr.getFullURL();
        String legacyString = dsr.getLegacyURL();

        DefaultHttpClient connClient = new DefaultHttpClient();
        HttpParams params = connClient.getParams();
        // Timeouts are put on the client's parameters before any request is executed with it.
        setUpConnectionParameters(params);

        try {
            if (BaseConfig.getAuthType() == Enums.EAuthType.INTEGRATED) {
                // The user ID is split on a backslash: "DOM\name" gives domain "DOM" and username
                // "name", "name" alone leaves the domain empty, and anything after a second
                // backslash is ignored.
                String[] userIDandDomain = (User.Current().getUserID()).split("\\\\");
                String domain = "";
                String username = "";
                if (userIDandDomain.length > 1) {
                    domain = userIDandDomain[0];
                    username = userIDandDomain[1];
                } else {
                    username = userIDandDomain[0];
                }
                // NTLM is registered on this client so it can answer an NTLM challenge with the
                // credentials set below.
                connClient.getAuthSchemes().register("ntlm", new NTLMSchemeFactory());
                // The credentials are scoped to the host and port of the request URL.
                URI targetUri = new URI(urlString);
                int targetPort = targetUri.getPort();
                if (targetPort < 0) {
                    targetPort = "https".equalsIgnoreCase(targetUri.getScheme()) ? 443 : 80;
                }
                connClient.getCredentialsProvider().setCredentials(new AuthScope(targetUri.getHost(), targetPort),
                        new NTCredentials(username, User.Current().getPassword(), BaseConfig.getBaseURI(), domain));
            }

            HttpRequestBase httpRequest;
            List<BasicNameValuePair> postParams = dsr.getPostParmeters();
            // A POST is chosen only when there is at least one post parameter; a null or empty
            // list sends a GET to the URL as it is.
            final boolean isPostRequest = postParams != null && postParams.size() > 0;
            if (isPostRequest) {
                HttpPost postRequest = new HttpPost(urlString);
                // Turns off the Expect: 100-continue handshake, so the body is sent without
                // waiting for an interim reply from the server.
                postRequest.getParams().setBooleanParameter("http.protocol.expect-continue", false);
                // add parameters to POST
                try {
                    // Parameters are form-encoded as UTF-8 into the body.
                    UrlEncodedFormEntity entity = new UrlEncodedFormEntity(postParams, "UTF-8");
                    postRequest.setEntity(entity);
                } catch (UnsupportedEncodingException e) {
                    PyxisLog.e("Pyxis", "Error sending POST data, Unsupported encoding: " + e.getMessage());
                }
                httpRequest = postRequest;
            } else {
                httpRequest = new HttpGet(urlString);
            }

            // add parameters to header
            List<BasicNameValuePair> headerParams = dsr.getHeaderParameters();
            // setHeader replaces an earlier header of the same name, so for repeated names the
            // last value in the list wins; the list must not be null.
            for (BasicNameValuePair param : headerParams) {
                httpRequest.setHeader(param.getName(), param.getValue());
            }

            if (ACCEPT_GZIP) {
                httpRequest.setHeader("Accept-Encoding", "gzip");
            }

            // Cookies that the Android CookieManager holds for this URL are sent, including ones
            // stored from earlier responses below.
            CookieManager cm = CookieManager.getInstance();
            String cookie = cm.getCookie(urlString);
            if (cookie != null && cookie.length() > 0) {
                httpRequest.addHeader("Cookie", cookie);
            }

            long start = System.currentTimeMillis();
            final HttpResponse httpResponse = connClient.execute((HttpUriRequest) httpRequest);

            // Received cookies are stored only while the app enables cookies, but stored cookies
            // are sent above either way.
            if (AppController.getInstance().areCookiesEnabled()) {
                CookieManager cookieManager = CookieManager.getInstance();
                Header[] responseCookiesVersion0 = httpResponse.getHeaders("Set-Cookie");
                for (Header header : responseCookiesVersion0) {
                    cookieManager.setCookie(urlString, header.getValue());
                }
                Header[] responseCookiesVersion1 = httpResponse.getHeaders("Set-Cookie2");
                for (Header header : responseCookiesVersion1) {
                    cookieManager.setCookie(urlString, header.getValue());
                }
                // A sync is requested only when at least one Set-Cookie or Set-Cookie2 header
                // arrived.
                if (responseCookiesVersion0.length > 0 || responseCookiesVersion1.length > 0) {
                    CookieSyncManager.getInstance().sync();
                }
            }

            final HttpEntity httpEntity = httpResponse.getEntity();
            final InputStream respStream = httpResponse.getEntity().getContent();
            // Size is logged in kilobytes, so 2048 bytes prints as 2.000 kb, and an unknown length
            // of -1 prints as -0.001 kb.
            PyxisLog.i("Pyxis", String.format("[%.3f kb/%d ms]-GotHTTP: %s",
                    httpEntity.getContentLength() / 1024d,
                    System.currentTimeMillis() - start, legacyString));

            // Process the response - the response CODE
            final StatusLine status = httpResponse.getStatusLine();
            int responseCode = status.getStatusCode();
            // Only 200 counts as success; any other status that reaches here, including other 2xx
            // codes, becomes an error.
            switch (responseCode) {

                case HttpStatus.SC_OK:
                    // getContentLength is -1 when the length is unknown, and that -1 is passed on
                    // as len.
                    final int len = (int) httpEntity.getContentLength();
                    Header contentEncoding = httpEntity.getContentEncoding();
                    boolean isCompressed = false;
                    if (contentEncoding != null) {
                        isCompressed = "gzip".equalsIgnoreCase(contentEncoding.getValue());
                    }
                    // A 200 clears DataServer's flag set through setSendEulaResponse.
                    DataServer.setSendEulaResponse(false);
                    // The open stream goes to the response with its length and gzip flag; nothing
                    // in this method closes it.
                    envelope.getDataServerResponse().setResponse(respStream, len, isCompressed);
                    break;
                case HttpStatus.SC_REQUEST_TIMEOUT:
                    envelope.getDataServerResponse().setError(new ErrorMessage(responseCode, AppController.getString(R.string.connection_timed_out)));
                    break;
                case HttpStatus.SC_UNAUTHORIZED:
                    // A 401 on a request whose post parameters contain logoff=true sets no error,
                    // so executeRequest reports it as success. Any other 401 is passed to the
                    // screen flow and becomes an error with the server's reason phrase.
                    boolean isLogoutRequest = postParams != null && postParams.contains(new BasicNameValuePair("logoff", "true"));
                    if (!isLogoutRequest) {
                        // For a data-sync response the sync-attempt flag is set before the
                        // unauthorized handling runs; DataSyncCommunicable clears it again on
                        // success.
                        if (envelope.getDataServerResponse() instanceof DataSyncResponse) {
                            ScreenFlowManager.setDataSyncAttemptInProgress(true);
                        }
                        ScreenFlowManager.getInstance().handleUnauthorizedResponse(false, true);
                        envelope.getDataServerResponse().setError(new ErrorMessage(responseCode, status.getReasonPhrase()));
                    }
                    break;
                case HttpStatus.SC_NOT_FOUND:
                    envelope.getDataServerResponse().setError(new ErrorMessage(responseCode, AppController.getString(R.string.file_not_found)));
                    break;
                default:
                    envelope.getDataServerResponse().setError(new ErrorMessage(responseCode, status.getReasonPhrase()));
                    break;
            }
        } catch (final Exception ex) {
            envelope.getDataServerResponse().setError(new ErrorMessage(-1, AppController.getString(R.string.connection_failed) + ":\n" + ex.getMessage()));
            PyxisLog.w("Pyxis", "Exception for URL: " + urlString, ex);
        }
    }

    /**
     * Configured values are in seconds, so 30 gives 30000 ms, while 0 or any value whose product
     * is not positive falls back to 120000 ms. The same value bounds both connecting and waiting
     * for data on the socket.
     */
    private void setUpConnectionParameters(HttpParams params) {
        int timeout;
        // upload vs download timeouts
        if (envelope.getDataServerRequest().getDirection() == Enums.EDataDirection.UP) {
            timeout = DBConfig.getInstance().getAppPropertyInt(AppProperty.CONNECTION_TIMEOUT_UPLOAD) * 1000;
            if (timeout <= 0) {
                timeout = UPLOAD_DEFAULT_TIMEOUT;
            }
        } else {
            timeout = DBConfig.getInstance().getAppPropertyInt(AppProperty.CONNECTION_TIMEOUT_DOWNLOAD) * 1000;
            if (timeout <= 0) {
                timeout = DOWNLOAD_DEFAULT_TIMEOUT;
            }
        }

        params.setIntParameter(HttpConnectionParams.CONNECTION_TIMEOUT, timeout);
        params.setIntParameter(HttpConnectionParams.SO_TIMEOUT, timeout);
    }

}
