package com.elravik.framework;

/**
 * Outcome of a plugin's SDK initialisation, given as a pay result code and message.
 */
public interface ILoginCallback {

    void onFailed(int ret, String msg);

    /**
     * GoogleWrapper passes 5 here and 6 to onFailed.
     */
    void onSuccessed(int ret, String msg);
}
