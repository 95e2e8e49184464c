/*
 * Keeps the top dictionary and, under their names, the arrays still being filled. An array reaches
 * the dictionary only when endArray moves it there, and build serialises whatever the dictionary
 * holds at that moment.
 */
package com.hpplay.sdk.source.protocol;

import com.dd.plist.NSArray;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSObject;

import java.util.HashMap;
import java.util.Map;

/**
 * Builds the plist body of a Lelink request: a dictionary of values, and arrays of dictionaries
 * that createArray opens, putArrayItem fills and endArray puts in under their name.
 */
public class RequestBuilder {
    private final NSDictionary mRoot = new NSDictionary();
    private final Map<String, NSArray> mArrays = new HashMap<>();

    public RequestBuilder put(String key, Object value) {
        mRoot.put(key, NSObject.fromJavaObject(value));
        return this;
    }

    public RequestBuilder createArray(String name, int size) {
        // Every slot starts as an empty dictionary, so putArrayItem needs createArray for that
        // name first and an index below size.
        NSArray array = new NSArray(size);
        for (int i = 0; i < size; i++) {
            array.setValue(i, new NSDictionary());
        }
        mArrays.put(name, array);
        return this;
    }

    public RequestBuilder putArrayItem(String name, int index, String key, Object value) {
        ((NSDictionary) mArrays.get(name).objectAtIndex(index)).put(key, NSObject.fromJavaObject(value));
        return this;
    }

    public RequestBuilder endArray(String name) {
        // Removing the array means a later endArray or putArrayItem for that name no longer finds
        // it.
        mRoot.put(name, mArrays.remove(name));
        return this;
    }

    /**
     * The XML plist text.
     */
    public String build() {
        return mRoot.toXMLPropertyList();
    }
}
