package com.elravik.Util;

/**
 * Answer of an HTTP request to the pay server.
 */
public interface SdkHttpListener {

    void onResponse(String response);

    /**
     * Gets no detail; a thrown error and a non-200 answer both end here.
     */
    void onError();
}
