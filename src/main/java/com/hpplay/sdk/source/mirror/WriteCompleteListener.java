/*
 * Called once by the encoder when its output stops after a quit or resize.
 */
package com.hpplay.sdk.source.mirror;

public interface WriteCompleteListener {

    void onWriteComplate();
}
