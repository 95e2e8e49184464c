package com.hpplay.sdk.source;

// The service only hands it on to the manager (setOption 65539); nothing is called on it yet.
interface OnlineCheckCallback {
}
