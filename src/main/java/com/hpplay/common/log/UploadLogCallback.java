/*
 * A single callback that reports the outcome of a log upload as one integer status.
 */
package com.hpplay.common.log;

/**
 * The outcome of a log upload: the server's code, -1 for an unreadable reply, 5 when no archive
 * could be made, 6 while another upload runs.
 */
public interface UploadLogCallback {
    void uploadStatus(int status);
}
