package com.xiaomi.miplay.client;

// A running MiPlay mirror session.
interface IMiPlayConnection {
    void disconnect();
}
