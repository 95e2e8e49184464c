package com.hpplay.common.asyncmanager;

/**
 * Hears the end of an http task, on the task's thread; the parameter's out holds the result.
 */
public interface AsyncHttpRequestListener {
    void onRequestResult(AsyncHttpParameter parameter);
}
