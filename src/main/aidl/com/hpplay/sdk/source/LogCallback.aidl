package com.hpplay.sdk.source;

// The service only hands it on to the manager; nothing is called on it yet.
interface LogCallback {
}
