package com.hpplay.sdk.source.api;

/**
 * The log server's answer to whether logs are wanted: its raw reply, or an error.
 */
public interface IUploadLogQueryListener {
    /**
     * Receives the reply unparsed; onError carries no detail.
     */
    void onQueryResult(String result);

    void onError();
}
