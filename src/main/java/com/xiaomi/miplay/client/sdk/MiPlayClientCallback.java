/*
 * Binder stub base that apps extend to receive service callbacks.
 */
package com.xiaomi.miplay.client.sdk;

import com.xiaomi.miplay.client.IMiPlayClientCallback;

public abstract class MiPlayClientCallback extends IMiPlayClientCallback.Stub {
}
