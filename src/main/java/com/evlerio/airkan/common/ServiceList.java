/*
 * Keeps a shared list of discovered services and adds a copy of a service only when no entry has
 * the same full hash. Lookups work by hash, name, type, display name or first IP. Mutating methods
 * lock the ServiceList itself and then, through find, the inner synchronized list, while lookups
 * lock only the inner list. This way a check-then-add or find-then-remove cannot interleave with
 * another such call. Stored entries can also be turned into display names or parcel device
 * records.
 */
package com.evlerio.airkan.common;

import com.evlerio.airkan.common.aidl.ParcelDeviceData;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ServiceList {
    private static String TAG = "ServiceList";
    /**
     * Collections.synchronizedList makes single calls atomic, but iteration must hold the list's
     * own lock, which every loop here takes.
     */
    private List<ServiceData> sServiceDataList =
            Collections.synchronizedList(new ArrayList<ServiceData>());

    /**
     * Returns true only when the entry was new; a duplicate found through ServiceData.equals is
     * logged and yields false.
     */
    public boolean add(ServiceData data) {
        synchronized (this) {
            if (find(data) == null) {
                // Storing a copy keeps later changes to the caller's object out of the list, and
                // the copy's displayName is reset to its name.
                ServiceData toAdd = new ServiceData(data);
                toAdd.displayName = data.name;
                Log.i(TAG, "add new. name:" + toAdd.name + " type:" + toAdd.type + " ip:"
                        + toAdd.getIP());
                sServiceDataList.add(toAdd);
                return true;
            } else {
                Log.d(TAG, "already exist.");
            }

            return false;
        }
    }

    /**
     * Hands out the live list, not a snapshot, so a caller iterating it should synchronize on the
     * returned list to avoid clashing with add or remove.
     */
    public List<ServiceData> getList() {
        synchronized (this) {
            return sServiceDataList;
        }
    }

    public void clean() {
        synchronized (this) {
            sServiceDataList.clear();
        }
    }

    /**
     * Matches on the full hash, so the same name and type at a different last IP or with different
     * extra text is not found.
     */
    public ServiceData find(ServiceData data) {
        synchronized (sServiceDataList) {
            for (ServiceData entry : sServiceDataList) {
                if (entry.equals(data)) {
                    return entry;
                }
            }
        }

        return null;
    }

    /**
     * Case-insensitive match on the name, which must be non-null because it is the receiver of the
     * comparison; the first match in insertion order wins.
     */
    public ServiceData find(String name) {

        synchronized (sServiceDataList) {
            for (ServiceData entry : sServiceDataList) {
                if (name.equalsIgnoreCase(entry.name)) {
                    Log.d(TAG, "entry found for name:" + name);
                    return entry;
                }
            }
         }
            
        Log.d(TAG, "entry not found for name:" + name);
        return null;
    }

    public ServiceData find(String name, String type) {
        synchronized (sServiceDataList) {
            for (ServiceData entry : sServiceDataList) {
                if (name.equalsIgnoreCase(entry.name) && type.equalsIgnoreCase(entry.type)) {
                    Log.v(TAG, "entry found for name:" + name + " type:" + type);
                    return entry;
                }
            }
            
        }
        Log.v(TAG, "entry not found for name:" + name + " type:" + type);
        return null;
    }
    
    /**
     * The name is a case-sensitive prefix test, so "Living" matches an entry named "Living Room";
     * entries with a null name are skipped, and the type compares case-insensitively.
     */
    public ServiceData findBySimilarNameAndType(String name, String type) {
        synchronized (sServiceDataList) {
            for (ServiceData entry : sServiceDataList) {
                if (null != entry.name && entry.name.startsWith(name) && type.equalsIgnoreCase(entry.type)) {
                    Log.v(TAG, "entry found for similar name:" + name + " type:" + type);
                    return entry;
                }
            }            
        }          
        Log.v(TAG, "entry not found for name:" + name + " type:" + type);
        return null;
    }
    
    public ServiceData findByDisplayName(String dispName) {
        synchronized (sServiceDataList) {
            for (ServiceData entry : sServiceDataList) {
                Log.d(TAG, "disp:" + entry.displayName);
                if (dispName.equalsIgnoreCase(entry.displayName)) {
                    Log.d(TAG, "entry found for name:" + dispName);
                    return entry;
                 }
             }            
        }          
        Log.d(TAG, "entry not found for name:" + dispName);
        return null;
    }

    /*
     * find if the ip exists in any of services.
     */
    public ServiceData findByIp(String ip) {
        // Compares only the first element of each entry's IP array, case-insensitively, whereas
        // ServiceData.getIP returns the last element.
        synchronized (sServiceDataList) {
            for (ServiceData entry : sServiceDataList) {
                if (entry.ip[0] != null && entry.ip[0].equalsIgnoreCase(ip)) {
                    return entry;
                }
            }            
        }

        return null;
    }

    /*
     * find if the ip exists in any of services.
     */
    public ServiceData findByIp(ServiceData data) {
        synchronized (sServiceDataList) {
            for (ServiceData entry : sServiceDataList) {
                if (entry.ip[0] != null && entry.ip[0].equalsIgnoreCase(data.ip[0])) {
                    return entry;
                }
            }                
        }

        return null;
    }

    /**
     * Compares only name, type and port, so an entry is found even when its IP or extra text
     * differs.
     */
    public ServiceData findIgnoreIP(ServiceData data) {
        synchronized (sServiceDataList) {
            for (ServiceData entry : sServiceDataList) {
                if (entry.equalsIgnoreIP(data)) {
                    return entry;
                }
            }            
        }

        return null;
    }

    public void remove(ServiceData data) {
        synchronized (this) {
            ServiceData entry = find(data);
            if (entry != null) {
                Log.d(TAG, "found, remove: " + entry.displayName);
                // find returns the stored instance and ServiceData does not override
                // Object.equals, so List.remove drops exactly that instance.
                sServiceDataList.remove(entry);
            } else {
                Log.w(TAG, "not found: " + data.displayName);
            }
        }
    }

    /**
     * Removes only the first entry whose name starts with the given prefix and whose type matches.
     */
    public void remove(String name, String type) {
        synchronized (this) {
            ServiceData entry = findBySimilarNameAndType(name, type);
            if (entry != null) {
                Log.d(TAG, "found, remove: " + entry.displayName);
                sServiceDataList.remove(entry);
            } else {
                Log.w(TAG, "can not remove name:" + name + " type:" + type);
            }
        }
    }

    /**
     * Builds a fresh array under both locks, in list order; an empty list yields an empty array.
     */
    public String[] getDisplayNames() {
        synchronized (this) {
            String[] names;
            synchronized (sServiceDataList) {
                List<String> tempList = new ArrayList<String>();

                for (ServiceData entry : sServiceDataList) {
                    tempList.add(entry.displayName);
                }

                names = tempList.toArray(new String[tempList.size()]);
                Log.d(TAG, "generate name list done");
                return names;
            }            
        }

    }

    /**
     * Entries of the adb type carry their stored mac directly. Every other entry has its extra
     * text parsed, and the record is filled from getPlatformID, getBoxMac, getRID, getAPMac and
     * getOperator.
     */
    public ParcelDeviceData[] getDevices() {
        synchronized (this) {
            ParcelDeviceData[] devices;
            synchronized (sServiceDataList) {
                List<ParcelDeviceData> tempList = new ArrayList<ParcelDeviceData>();

                for (ServiceData entry : sServiceDataList) {
                    if ("_adb._airkan.".equalsIgnoreCase(entry.type)) {
                        ParcelDeviceData dData = new ParcelDeviceData(entry.displayName,
                                entry.type, entry.getIP(), null);
                        dData.mMac = entry.mac;
                        tempList.add(dData);
                    } else {
                        MdnsExtraData data = new MdnsExtraData();
                        data.parse(entry.extraText);
                        ParcelDeviceData dData = new ParcelDeviceData(entry.displayName,
                                entry.type, entry.getIP(),
                                entry.extraText, data.getPlatformID(), data.getBoxMac(),
                                data.getRID());
                        dData.tvapmac = data.getAPMac();
                        dData.operator = data.getOperator();
                        tempList.add(dData);
                    }

                }

                devices = tempList.toArray(new ParcelDeviceData[tempList.size()]);
                Log.d(TAG, "generate devices list done");
                return devices;
            }            
        }
    }

}
