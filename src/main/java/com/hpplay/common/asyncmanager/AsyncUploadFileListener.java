/*
 * A single callback that receives, when the upload ends, the same parameter object the task was
 * given.
 */
package com.hpplay.common.asyncmanager;

/**
 * Hears the end of an upload task, on the task's thread; the parameter's out holds the reply.
 */
public interface AsyncUploadFileListener {
    void onRequestResult(AsyncUploadFileParameter parameter);
}
