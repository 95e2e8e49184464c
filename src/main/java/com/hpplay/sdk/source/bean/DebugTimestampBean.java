package com.hpplay.sdk.source.bean;

/**
 * The frame timestamps of a mirror session with debug timestamps on. The mirror encoders fill it
 * in; they are not in the build yet, so it has no members of its own yet.
 */
public class DebugTimestampBean {
}
