/*
 * Receives the authentication outcome: the request and the reply on success, or an error status on
 * failure.
 */
package com.hpplay.sdk.source.browse.api;

/**
 * The answer of the authentication server: the request and the reply on success, the status on
 * failure.
 */
public interface AuthListener {
    void onAuthSuccess(String param, String result);

    void onAuthFailed(int error);
}
