/*
 * Describes one photo in the cache: its URI, the URIs of its neighbours in a chain, its caching
 * status, display flags and two identities. The identities are a short id taken from a class-wide
 * counter and a random UUID string, and PhotoCacheQueue matches entries on these and on the URI.
 */
package com.drariro.client.service.factory.common;

import java.util.UUID;

public class PhotoInfo {
    public enum Status {
        NotCached,
        Caching,
        Cached
    }

    private String uri;
    private String nextUri = null;
    private String prevUri = null;
    private Status mStatus = Status.NotCached;
    private short id = 0;
    private String uuid = null;
    private long mTime = 0;
    private boolean show = false;
    private boolean isSupportGif = false;

    /**
     * Class-wide counter shared by all instances. Each constructor takes its value and then
     * increments it, wrapping from 32767 to -32768 as a short.
     */
    private static short PhotoId = 0;

    public PhotoInfo(String uri) {
        this.uri = uri;
        id = PhotoId;
        ++PhotoId;
        this.uuid = UUID.randomUUID().toString();
    }

    /**
     * Case-insensitive comparison; it is false whenever this entry's uuid has been set to null.
     */
    public boolean equalsId(String uuid) {
        if (this.uuid == null) {
            return false;
        }

        return this.uuid.equalsIgnoreCase(uuid);
    }

    public boolean equalsId(short id) {
        return this.id == id;
    }

    public short getId() {
        return this.id;
    }

    public String getNextUri() {
        return nextUri;
    }

    public String getPrevUri() {
        return prevUri;
    }

    public Status getStatus() {
        return mStatus;
    }

    public boolean getSupportGif() {
        return isSupportGif;
    }

    public long getTime() {
        return mTime;
    }

    public String getUri() {
        return uri;
    }

    public String getUuid() {
        return this.uuid;
    }

    public boolean isShow() {
        return show;
    }

    /**
     * Advances the counter only when the new id equals its current value. With the counter at 5,
     * setId(5) moves it to 6, so the next new photo gets 6, while setId(9) leaves it at 5.
     */
    public void setId(short id) {
        this.id = id;
        if (PhotoId == id) {
            ++PhotoId;
        }
    }

    public void setNextUri(String nextUri) {
        this.nextUri = nextUri;
    }

    public void setPrevUri(String prevUri) {
        this.prevUri = prevUri;
    }

    public void setShow(boolean show) {
        this.show = show;
    }

    public void setStatus(Status status) {
        this.mStatus = status;
    }

    public void setSupportGif(boolean isSupport) {
        this.isSupportGif = isSupport;
    }

    public void setTime(long time) {
        this.mTime = time;
    }

    public void setUri(String uri) {
        this.uri = uri;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }
}
