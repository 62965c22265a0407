package com.lanralin.instavoip.android.softphone.service;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

/**
 * REST client over the loopj async HTTP client. Relative endpoints are resolved against the base
 * URL with getAbsoluteUrl; get sends to the URL as given.
 */
public class RestClient {

    private final String mBaseUrl;

    private final AsyncHttpClient mClient = new AsyncHttpClient();

    public RestClient(String baseUrl) {
        mBaseUrl = baseUrl;
    }

    public String getAbsoluteUrl(String relativeUrl) {
        return mBaseUrl + relativeUrl;
    }

    /**
     * params may be null for a GET with no request params.
     */
    public void get(String url, RequestParams params, AsyncHttpResponseHandler responseHandler) {
        mClient.get(url, params, responseHandler);
    }
}
