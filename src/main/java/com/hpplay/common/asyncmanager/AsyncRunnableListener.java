package com.hpplay.common.asyncmanager;

/**
 * Passed along with a runnable task; no caller listens to one yet, so it has no callbacks.
 */
public interface AsyncRunnableListener {
}
