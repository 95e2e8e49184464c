/*
 * Holds the listener type that UpnpAVControlPoint's poll thread calls once per observed change,
 * never for the state found at connect.
 */
package com.miui.upnp;

public class MediaRenderer {

    /**
     * Transport state changes of the connected renderer, and its volume.
     */
    public interface EventListener {

        void onLoading();

        void onPlaying();

        void onPaused();

        void onStopped();

        void onNoMediaPresent_Stopped();

        void onVolumeChanged(int volume);
    }
}
