package com.drariro.api.v1.aidl;

// Photos of a slideshow, pulled from the app that started it.
interface IMcsDataSource {
    String getNextPhoto(String current, boolean preload);
    String getPrevPhoto(String current, boolean preload);
}
