/*
 * Keeps a list of remembered cast devices in memory and in a JSON array stored under one
 * preference key, capped at the latest ten. Reads from storage run on this handler's looper thread
 * after requestSync posts a message: the list is replaced from storage and passed to the
 * listener's onSync. Adds, removes and clears run on the caller's thread and act on the same list,
 * which is why it is copy-on-write. Each add first merges the device into the list and then merges
 * the whole list into the stored array, so storage keeps entries the list has dropped.
 */
package com.hpplay.sdk.source.devicemgr.handler;

import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.hpplay.sdk.source.browse.api.LelinkServiceInfo;
import com.hpplay.sdk.source.browse.discovery.DeviceBrowser;
import com.hpplay.sdk.source.browse.info.ServiceInfoParser;
import com.hpplay.sdk.source.common.store.Preference;
import com.hpplay.sdk.source.util.LogBridge;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONException;

public class LocalDeviceHandler extends Handler {
    public static final String TAG = "LocalDeviceHandler";
    /**
     * The same cap applies to the in-memory list and to the stored array.
     */
    private static final int MAX_SAVED_DEVICES = 10;
    private static final int MSG_READ = 0;
    private DeviceBrowser.DeviceListener listener;
    private Preference preference;
    private List<LelinkServiceInfo> serviceInfos;

    public LocalDeviceHandler(Looper looper) {
        super(looper);
        LogBridge.logDebug(TAG, "LocalDeviceHandler Constru");
        this.serviceInfos = new CopyOnWriteArrayList();
        this.preference = Preference.getInstance();
    }

    /**
     * Two entries match when both uids are set and equal, or else when name and IP are equal; two
     * entries with different uids still match if their name and IP agree.
     */
    private boolean isSameService(LelinkServiceInfo lelinkServiceInfo, LelinkServiceInfo lelinkServiceInfo2) {
        return (lelinkServiceInfo.getUid() != null && lelinkServiceInfo2.getUid() != null && TextUtils.equals(lelinkServiceInfo.getUid(), lelinkServiceInfo2.getUid())) || (TextUtils.equals(lelinkServiceInfo.getName(), lelinkServiceInfo2.getName()) && TextUtils.equals(lelinkServiceInfo.getIp(), lelinkServiceInfo2.getIp()));
    }

    private void writeServiceInfos(List<LelinkServiceInfo> list) {
        LogBridge.logDebug(TAG, "writeServiceInfos");
        if (list == null) {
            return;
        }
        this.preference.put("key_local_service_config", buildServiceJson(list));
    }

    /**
     * Merges the given entries into the stored array and returns the new JSON text without writing
     * it. For example, with 8 stored and 4 given, one of which matches a stored entry, the stored
     * one is dropped, leaving 7, and the 4 are appended to make 11, so the oldest stored entry
     * falls out.
     */
    private String buildServiceJson(List<LelinkServiceInfo> list) {
        JSONArray result = new JSONArray();
        // An empty stored value makes the JSONArray constructor throw, so the catch leaves
        // savedInfos empty and the first branch below applies.
        String savedJson = this.preference.get("key_local_service_config", "");
        ArrayList savedInfos = new ArrayList();
        try {
            JSONArray savedArray = new JSONArray(savedJson);
            int length = savedArray.length();
            for (int i = 0; i < length; i++) {
                savedInfos.add(ServiceInfoParser.parse(savedArray.optJSONObject(i)));
            }
        } catch (JSONException e) {
            e.printStackTrace();
            LogBridge.logInfo(TAG, "", e);
        }
        // The count is taken before matching, so the branch below depends only on whether anything
        // was stored; with nothing stored, the given entries are written in the order given.
        int savedCount = savedInfos.size();
        ArrayList addedInfos = new ArrayList();
        for (LelinkServiceInfo lelinkServiceInfo : list) {
            if (savedCount == 0) {
                result.put(lelinkServiceInfo.encode());
            } else {
                // Only the first matching stored entry is removed for each given entry.
                Iterator it = savedInfos.iterator();
                while (true) {
                    if (!it.hasNext()) {
                        break;
                    } else if (isSameService(lelinkServiceInfo, (LelinkServiceInfo) it.next())) {
                        it.remove();
                        break;
                    }
                }
                // A stored entry that matches a given one is dropped and the given one appended,
                // so the newer copy's fields are written.
                addedInfos.add(lelinkServiceInfo);
            }
        }
        if (addedInfos.size() != 0) {
            savedInfos.addAll(addedInfos);
        }
        // Only the most recent entries are kept
        int count = savedInfos.size();
        // The sublist only gives the kept count; the loop below reads the last keptCount entries
        // straight from savedInfos, oldest first.
        List subList = count > MAX_SAVED_DEVICES ? savedInfos.subList(count - MAX_SAVED_DEVICES, count) : savedInfos;
        int keptCount = subList.size();
        for (int i = count - keptCount; i < count; i++) {
            result.put(((LelinkServiceInfo) savedInfos.get(i)).encode());
        }
        return result.toString();
    }

    /**
     * A missing or empty stored value leaves the list as it is, yet the listener is still called
     * with it. If parsing fails partway, the entries parsed before the failure stay in the list.
     */
    private void readServiceInfos() {
        LogBridge.logDebug(TAG, "readServiceInfos");
        String savedJson = this.preference.get("key_local_service_config", null);
        if (!TextUtils.isEmpty(savedJson)) {
            this.serviceInfos.clear();
            try {
                JSONArray savedArray = new JSONArray(savedJson);
                int length = savedArray.length();
                for (int i = 0; i < length; i++) {
                    this.serviceInfos.add(ServiceInfoParser.parse(savedArray.optJSONObject(i)));
                }
            } catch (Exception e) {
                LogBridge.logWarning(TAG, e);
            }
            LogBridge.logDebug(TAG, "readServiceInfos jsonString-->" + savedJson);
        }
        // Reads the field once, so a release on another thread that nulls it between the check and
        // the call cannot cause a null dereference here.
        DeviceBrowser.DeviceListener deviceListener = this.listener;
        if (deviceListener != null) {
            deviceListener.onSync(1, this.serviceInfos);
        }
    }

    /**
     * Returns the live list itself, which this handler keeps changing; its iterators see a
     * snapshot.
     */
    public List<LelinkServiceInfo> getServiceInfos() {
        return this.serviceInfos;
    }

    public void setListener(DeviceBrowser.DeviceListener deviceListener) {
        this.listener = deviceListener;
    }

    /**
     * Only the first matching entry is handled. When the match is updated in place, the new object
     * is not stored. When neither has a browser entry under key 4, the old entry is removed and
     * the new one added in its place, at the end of the list.
     */
    public void addOrUpdateServiceInfo(LelinkServiceInfo lelinkServiceInfo) {
        boolean updatedInPlace;
        List<LelinkServiceInfo> list = this.serviceInfos;
        if (list == null) {
            return;
        }
        if (list.isEmpty()) {
            updatedInPlace = false;
        } else {
            Iterator<LelinkServiceInfo> it = this.serviceInfos.iterator();
            while (true) {
                if (!it.hasNext()) {
                    updatedInPlace = false;
                    break;
                }
                LelinkServiceInfo next = it.next();
                if (isSameService(next, lelinkServiceInfo)) {
                    // The new entry's info under key 4 is copied into the old entry when only the
                    // new one has it. When only the old one has it, every info of the new entry is
                    // copied. When both have it, the new entry's infos under 4, 1 and 3 are
                    // copied, each if present.
                    if (lelinkServiceInfo.getBrowserInfos().get(4) != null && next.getBrowserInfos().get(4) == null) {
                        next.updateByBroserInfo(3, lelinkServiceInfo.getBrowserInfos().get(4));
                    } else if (lelinkServiceInfo.getBrowserInfos().get(4) == null && next.getBrowserInfos().get(4) != null) {
                        Iterator<Integer> it2 = lelinkServiceInfo.getBrowserInfos().keySet().iterator();
                        while (it2.hasNext()) {
                            next.updateByBroserInfo(3, lelinkServiceInfo.getBrowserInfos().get(it2.next()));
                        }
                    } else if (lelinkServiceInfo.getBrowserInfos().get(4) != null && next.getBrowserInfos().get(4) != null) {
                        if (lelinkServiceInfo.getBrowserInfos().get(4) != null) {
                            next.updateByBroserInfo(3, lelinkServiceInfo.getBrowserInfos().get(4));
                        }
                        if (lelinkServiceInfo.getBrowserInfos().get(1) != null) {
                            next.updateByBroserInfo(3, lelinkServiceInfo.getBrowserInfos().get(1));
                        }
                        if (lelinkServiceInfo.getBrowserInfos().get(3) != null) {
                            next.updateByBroserInfo(3, lelinkServiceInfo.getBrowserInfos().get(3));
                        }
                    } else {
                        // Replace the stored entry with the new one
                        this.serviceInfos.remove(next);
                        updatedInPlace = false;
                        break;
                    }
                    updatedInPlace = true;
                    break;
                }
            }
        }
        // An entry without a uid is never added, so in the replace case above such an entry ends
        // up removed and not re-added.
        if (!updatedInPlace && !TextUtils.isEmpty(lelinkServiceInfo.getUid())) {
            this.serviceInfos.add(lelinkServiceInfo);
            // The list keeps the latest devices as the saved value does; a device dropped there
            // would come back from here as new on the next save.
            if (this.serviceInfos.size() > MAX_SAVED_DEVICES) {
                // Index 0 is the oldest addition, since new entries are appended.
                this.serviceInfos.remove(0);
            }
        }
        saveServiceInfos(this.serviceInfos);
    }

    /**
     * Merges into the stored value through buildServiceJson instead of overwriting it, so stored
     * devices absent from the list survive.
     */
    public void saveServiceInfos(List<LelinkServiceInfo> list) {
        String buildServiceJson = buildServiceJson(list);
        LogBridge.logDebug(TAG, "updateDevices save jsonString " + buildServiceJson);
        this.preference.put("key_local_service_config", buildServiceJson);
    }

    /**
     * Forgets devices: drops them from the list and from the saved value, which the save above
     * would only merge into.
     */
    public void removeServiceInfos(LelinkServiceInfo... removed) {
        JSONArray kept = new JSONArray();
        try {
            // Each stored object is kept as stored, not re-encoded. If parsing fails, only the
            // objects copied before the failure are written back below.
            JSONArray saved = new JSONArray(this.preference.get("key_local_service_config", "[]"));
            for (int i = 0; i < saved.length(); i++) {
                if (!isAnyOf(ServiceInfoParser.parse(saved.optJSONObject(i)), removed)) {
                    kept.put(saved.optJSONObject(i));
                }
            }
        } catch (JSONException e) {
            LogBridge.logWarning(TAG, e);
        }
        // The list's iterator is a snapshot, so removing matched entries while looping does not
        // disturb it.
        for (LelinkServiceInfo info : this.serviceInfos) {
            if (isAnyOf(info, removed)) {
                this.serviceInfos.remove(info);
            }
        }
        this.preference.put("key_local_service_config", kept.toString());
    }

    private boolean isAnyOf(LelinkServiceInfo info, LelinkServiceInfo[] infos) {
        for (LelinkServiceInfo other : infos) {
            if (isSameService(info, other)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The read runs later on the looper thread, not in this call.
     */
    public void requestSync(boolean z) {
        Message message = Message.obtain();
        message.obj = Boolean.valueOf(z);
        message.what = MSG_READ;
        sendMessage(message);
    }

    /**
     * Clears memory only; the stored value is kept, and the next sync reloads it.
     */
    public void clearServiceInfos() {
        LogBridge.logDebug(TAG, "removeAllLocalServiceInfo");
        List<LelinkServiceInfo> list = this.serviceInfos;
        if (list != null) {
            list.clear();
        }
    }

    /**
     * Pending messages are dropped first, so a queued read cannot run after the listener is
     * cleared. quitSafely exists only from API 18, hence the version check.
     */
    public void release() {
        if (this.listener != null) {
            this.listener = null;
        }
        removeCallbacksAndMessages(null);
        if (Build.VERSION.SDK_INT >= 18) {
            getLooper().quitSafely();
        } else {
            getLooper().quit();
        }
    }

    @Override // android.os.Handler
    public void handleMessage(Message message) {
        if (message.what == MSG_READ) {
            readServiceInfos();
        }
        super.handleMessage(message);
    }
}
