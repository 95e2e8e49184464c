/*
 * Keeps a bounded, insertion-ordered list of PhotoInfo entries. Callers look entries up by URI
 * (ignoring case), by numeric id or by uuid, and walk them as a chain through each entry's next
 * and previous URIs. Every read and write of the list happens inside a lock on the queue itself.
 * When the list is full, adding drops the oldest entry, so chain lookups return null once a
 * neighbour has been evicted or was never added.
 */
package com.drariro.client.service.factory.common;

import android.util.Log;

import java.util.ArrayList;

public class PhotoCacheQueue {
    private static final String TAG = "PhotoCacheQueue";
    /**
     * Oldest entry is at index 0 and newest at the end; addPhoto's eviction of index 0 depends on
     * this order.
     */
    private ArrayList<PhotoInfo> mCachingPhotos = null;
    private int mMaxSize = 0;

    /**
     * The list holds up to twice cacheCount entries, while getMaxSize still reports cacheCount.
     * With cacheCount 3, six entries fit and a seventh evicts the first.
     */
    public PhotoCacheQueue(int cacheCount) {
        mMaxSize = cacheCount;
        mCachingPhotos = new ArrayList<PhotoInfo>(mMaxSize*2);
    }

    /**
     * Adds the photo only when no entry with an equal URI (ignoring case) is present, so re-adding
     * an existing URI keeps the old entry and its position.
     */
    public void addPhoto(PhotoInfo photo) {
        if (this.getPhoto(photo.getUri()) == null) {
            synchronized (this) {
                if (mCachingPhotos.size() >= mMaxSize*2) {
                    mCachingPhotos.remove(0);
                }
                mCachingPhotos.add(photo);
            }
        }
    }

    public void clear() {
        synchronized (this) {
            mCachingPhotos.clear();
        }
    }

    public int getMaxSize() {
        return mMaxSize;
    }

    /**
     * Follows next links from the entry for uri and returns the last one still held. Returns null
     * if uri itself is not held, and the starting entry if its next photo is absent.
     */
    public PhotoInfo getLastPhoto(String uri) {
        PhotoInfo photo = getPhoto(uri);
        while (photo != null && photo.getNextUri() != null) {
            PhotoInfo next = getPhoto(photo.getNextUri());
            if (next == null) {
                break;
            }
            photo = next;
        }
        return photo;
    }

    public PhotoInfo getNextPhoto(String uri) {
        PhotoInfo photo = getPhoto(uri);
        if (photo == null) {
            return null;
        }
        if (photo.getNextUri() != null) {
            return getPhoto(photo.getNextUri());
        }
        return null;
    }

    /**
     * Linear scan that returns the first match; a null uri matches nothing, because
     * equalsIgnoreCase(null) is false.
     */
    public PhotoInfo getPhoto(String uri) {
        synchronized (this) {
            for (PhotoInfo info : mCachingPhotos) {
                if (info.getUri() != null &&info.getUri().equalsIgnoreCase(uri)) {
                    return info;
                }
            }
        }
        return null;
    }

    /**
     * Matching goes through PhotoInfo.equalsId, and the earliest-added hit wins.
     */
    public PhotoInfo getPhotoById(short id) {
        synchronized (this) {
            for (PhotoInfo info : mCachingPhotos) {
                if (info.equalsId(id)) {
                    return info;
                }
            }
        }
        return null;
    }

    public PhotoInfo getPhotoByUuid(String uuid) {
        synchronized (this) {
            for (PhotoInfo info : mCachingPhotos) {
                if (info.equalsId(uuid)) {
                    return info;
                }
            }
        }
        return null;
    }

    public int getPhotoIndex(String uri) {
        synchronized (this) {
            int size = mCachingPhotos.size();
            for (int i = 0; i < size; ++i) {
                PhotoInfo info = mCachingPhotos.get(i);
                // Like getPhoto, this skips entries with a null URI.
                if (info.getUri() != null && info.getUri().equalsIgnoreCase(uri)) {
                    return i;
                }
            }
        }
        return -1;
    }

    public PhotoInfo getPrevPhoto(String uri) {
        PhotoInfo photo = getPhoto(uri);
        if (photo == null) {
            return null;
        }
        if (photo.getPrevUri() != null) {
            return getPhoto(photo.getPrevUri());
        }
        return null;
    }

    public void print() {
        synchronized (this) {
            Log.d(TAG, "---------------------");
            for (PhotoInfo info : mCachingPhotos) {
                Log.d(TAG, String.format("%d %s -> %s", info.getId(), info.getUri(), info.getStatus()));
            }
            Log.d(TAG, "---------------------");
        }
    }
}
