/*
 * Public player entry point that forwards every ILelinkPlayer call to a LelinkCastPlayer built in
 * the constructor. Callers hold one stable object while the casting work happens in the delegate.
 * Each method checks the delegate for null before forwarding. When the delegate is missing,
 * boolean queries answer false, getConnectLelinkServiceInfos answers null and void calls do
 * nothing. This class keeps no state of its own, so calls reach the delegate in the order they
 * arrive here.
 */
package com.hpplay.sdk.source.player;

import android.content.Context;

import com.hpplay.sdk.source.api.IConnectListener;
import com.hpplay.sdk.source.api.ILelinkPlayer;
import com.hpplay.sdk.source.api.ILelinkPlayerListener;
import com.hpplay.sdk.source.api.IRelevantInfoListener;
import com.hpplay.sdk.source.api.InteractiveAdListener;
import com.hpplay.sdk.source.api.LelinkPlayerInfo;
import com.hpplay.sdk.source.browse.api.AdInfo;
import com.hpplay.sdk.source.browse.api.LelinkServiceInfo;

import java.util.List;

public class LelinkPlayerImpl implements ILelinkPlayer {
    private static final String TAG = "LelinkPlayerImpl";
    /**
     * Sole delegate, assigned only in the constructor. release does not clear it, so calls made
     * after release still reach the same LelinkCastPlayer.
     */
    private ILelinkPlayer player;

    public LelinkPlayerImpl(Context context) {
        // The Context goes straight to the delegate; this class keeps no reference to it.
        player = new LelinkCastPlayer(context);
    }

    @Override
    public void addVolume() {
        if (player != null) {
            player.addVolume();
        }
    }

    @Override
    public boolean canPlayLocalAudio(LelinkServiceInfo info) {
        if (player != null) {
            return player.canPlayLocalAudio(info);
        }
        return false;
    }

    @Override
    public boolean canPlayLocalPhoto(LelinkServiceInfo info) {
        if (player != null) {
            return player.canPlayLocalPhoto(info);
        }
        return false;
    }

    @Override
    public boolean canPlayLocalVideo(LelinkServiceInfo info) {
        if (player != null) {
            return player.canPlayLocalVideo(info);
        }
        return false;
    }

    @Override
    public boolean canPlayOnlieAudio(LelinkServiceInfo info) {
        if (player != null) {
            return player.canPlayOnlieAudio(info);
        }
        return false;
    }

    @Override
    public boolean canPlayOnliePhoto(LelinkServiceInfo info) {
        if (player != null) {
            return player.canPlayOnliePhoto(info);
        }
        return false;
    }

    @Override
    public boolean canPlayOnlieVideo(LelinkServiceInfo info) {
        if (player != null) {
            return player.canPlayOnlieVideo(info);
        }
        return false;
    }

    @Override
    public boolean canPlayScreen(LelinkServiceInfo info) {
        if (player != null) {
            return player.canPlayScreen(info);
        }
        return false;
    }

    @Override
    public void connect(LelinkServiceInfo info) {
        if (player != null) {
            player.connect(info);
        }
    }

    /**
     * Answers false both when there is no delegate and when the delegate reports a failed
     * disconnect.
     */
    @Override
    public boolean disConnect(LelinkServiceInfo info) {
        if (player != null) {
            return player.disConnect(info);
        }
        return false;
    }

    @Override
    public List<LelinkServiceInfo> getConnectLelinkServiceInfos() {
        if (player != null) {
            return player.getConnectLelinkServiceInfos();
        }
        return null;
    }

    @Override
    public void onAdClosed(AdInfo adInfo, int duration, int closeType) {
        if (player != null) {
            player.onAdClosed(adInfo, duration, closeType);
        }
    }

    @Override
    public void onAdShow(AdInfo adInfo, int showTime) {
        if (player != null) {
            player.onAdShow(adInfo, showTime);
        }
    }

    @Override
    public void pause() {
        if (player != null)
            player.pause();
    }

    @Override
    public void release() {
        if (player != null)
            player.release();
    }

    @Override
    public void resume() {
        if (player != null)
            player.resume();
    }

    @Override
    public void seekTo(int position) {
        if (player != null)
            player.seekTo(position);
    }

    @Override
    public void sendRelevantInfo(int type, Object... info) {
        if (player != null) {
            player.sendRelevantInfo(type, info);
        }
    }

    @Override
    public void setConnectListener(IConnectListener listener) {
        if (player != null)
            player.setConnectListener(listener);
    }

    @Override
    public void setDataSource(LelinkPlayerInfo info) {
        if (player != null)
            player.setDataSource(info);
    }

    @Override
    public void setInteractiveAdListener(InteractiveAdListener interactiveAdListener) {
        if (player != null) {
            player.setInteractiveAdListener(interactiveAdListener);
        }
    }

    @Override
    public boolean setLelinkServiceInfoOption(int option, Object... info) {
        if (player != null) {
            return player.setLelinkServiceInfoOption(option, info);
        }
        return false;
    }

    @Override
    public void setOption(int option, Object... values) {
        if (player != null)
            player.setOption(option, values);
    }

    @Override
    public void setPlayerListener(ILelinkPlayerListener listener) {
        if (player != null) {
            player.setPlayerListener(listener);
        }
    }

    @Override
    public void setRelevantInfoListener(IRelevantInfoListener iRelevantInfoListener) {
        if (player != null) {
            player.setRelevantInfoListener(iRelevantInfoListener);
        }
    }

    @Override
    public void setVolume(int volume) {
        if (player != null)
            player.setVolume(volume);
    }

    @Override
    public void start() {
        if (player != null)
            player.start();
    }

    @Override
    public void stop() {
        if (player != null)
            player.stop();
    }

    @Override
    public void subVolume() {
        if (player != null)
            player.subVolume();
    }
}
