/*
 * Records each Mcs cast delegate callback as a short string in a list the caller owns, so a test
 * can wait for and assert on the events a client app would hear.
 */
package com.drariro;

import com.drariro.api.v1.aidl.IMcsDelegate;

import java.util.List;

/** A client app's cast delegate: writes each event Mcs reports into the given list. */
public class RecordingDelegate extends IMcsDelegate.Stub {
    private final List<String> mEvents;

    /**
     * Keeps the list it is given, not a copy; AirKanCastTest passes a CopyOnWriteArrayList and
     * polls it while callbacks add to it.
     */
    public RecordingDelegate(List<String> events) {
        mEvents = events;
    }

    @Override public void onConnected() { mEvents.add("connected"); }
    @Override public void onConnectedFailed() { mEvents.add("connect failed"); }
    @Override public void onDisconnected() { mEvents.add("disconnected"); }
    @Override public void onLoading() { mEvents.add("loading"); }
    @Override public void onPlaying() { mEvents.add("playing"); }
    @Override public void onPaused() { mEvents.add("paused"); }
    @Override public void onStopped() { mEvents.add("stopped"); }
    /**
     * The first/last flags are dropped, so "next audio" reads the same for either value; only
     * onVolume keeps its argument, e.g. "volume 30".
     */
    @Override public void onNextAudio(boolean last) { mEvents.add("next audio"); }
    @Override public void onPrevAudio(boolean first) { mEvents.add("prev audio"); }
    @Override public void onVolume(int volume) { mEvents.add("volume " + volume); }
}
