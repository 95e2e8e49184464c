/*
 * A loop waits on the thread's own monitor for a wake or quit flag, runs one startBrowse outside
 * the lock for each wake, and calls stopBrowse once on its way out.
 */
package com.hpplay.sdk.source.process;

/**
 * Runs the browse requests that reach the SDK service, off its binder threads: each wakeUp
 * starts a browse, quit stops browsing and ends the thread.
 */
class BrowseThread extends Thread {

    private final boolean mSpecialNet;
    private final boolean mUsePrivateLink;
    private boolean mWoken;
    private boolean mQuit;

    BrowseThread(boolean specialNet, boolean usePrivateLink) {
        super("BrowseThread");
        mSpecialNet = specialNet;
        mUsePrivateLink = usePrivateLink;
    }

    @Override
    public void run() {
        while (true) {
            synchronized (this) {
                // Several wakeUp calls before the loop comes round give a single browse, since
                // mWoken is a flag, not a count.
                while (!mWoken && !mQuit) {
                    try {
                        wait();
                    } catch (InterruptedException e) {
                        // An interrupt counts as quit, so the thread still stops browsing as it
                        // ends.
                        mQuit = true;
                    }
                }
                // Quit is checked after the wait, so a quit that arrives with a wake still pending
                // ends the thread without that browse.
                if (mQuit) {
                    break;
                }
                mWoken = false;
            }
            LelinkManager.getInstance().startBrowse(mSpecialNet, mUsePrivateLink);
        }
        LelinkManager.getInstance().stopBrowse();
    }

    synchronized void wakeUp() {
        mWoken = true;
        notifyAll();
    }

    synchronized void quit() {
        mQuit = true;
        notifyAll();
    }
}
