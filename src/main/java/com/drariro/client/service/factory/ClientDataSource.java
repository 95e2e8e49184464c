package com.drariro.client.service.factory;

/**
 * A callback to get data from client.
 * */
public interface ClientDataSource {
    /**
     * Returns the photo after lastFileName; isRepeatAll asks for wrapping at the end.
     */
    String getNextPhoto(String lastFileName, boolean isRepeatAll);
    String getPrevPhoto(String lastFileName, boolean isRepeatAll);
}
