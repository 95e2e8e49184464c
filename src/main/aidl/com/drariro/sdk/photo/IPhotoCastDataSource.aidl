package com.drariro.sdk.photo;

interface IPhotoCastDataSource {
    String getNextPhoto(String current, boolean preload);
    String getPrevPhoto(String current, boolean preload);
}
