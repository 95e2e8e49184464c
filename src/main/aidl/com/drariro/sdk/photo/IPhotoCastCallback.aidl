package com.drariro.sdk.photo;

interface IPhotoCastCallback {
    void onEnd();
}
