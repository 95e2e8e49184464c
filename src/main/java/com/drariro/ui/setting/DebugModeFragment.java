/*
 * Builds its preference screen in code. Three switches mirror bits of a system integer setting and
 * write them back on each change; three test options are ordinary persisted preferences, greyed
 * out unless the test switch is on. The static getters let other code read the options without
 * this screen, and each checks the live test-mode flag first, so options left set in preferences
 * have no effect once test mode is off. A change reads the setting afresh before flipping its bit,
 * so bits set elsewhere are kept.
 */
package com.drariro.ui.setting;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.preference.SwitchPreference;
import android.provider.Settings;

import com.drariro.ui.DrariRoApplication;
import com.drariro.util.Log;

/**
 * Debug switches. Test, MiPlay and log modes are bits of the system setting drariro_debug_mode,
 * which DrariRoApplication reads; the test-mode options are kept in the default preferences and
 * count only while test mode is on. Texts are not translated: this screen is for developers.
 */
public class DebugModeFragment extends PreferenceFragment implements Preference.OnPreferenceChangeListener {
    private static final String TAG = "ML::DebugModeFragment";
    private static final String DEBUG_MODE = "drariro_debug_mode";
    // The bits of DEBUG_MODE as DrariRoApplication defines them.
    private static final int DEBUG_MODE_TEST = 0x1;
    private static final int DEBUG_MODE_MIPLAY = 0x1 << 1;
    private static final int DEBUG_MODE_LOG = 0x1 << 2;

    private static final String KEY_TEST = "debug_mode_test";
    private static final String KEY_MIPLAY = "debug_mode_miplay";
    private static final String KEY_LOG = "debug_mode_log";
    private static final String KEY_SINGLE_PROTOCOL = "debug_single_protocol";
    private static final String KEY_LIFT_WAIT_DIALOG = "debug_lift_wait_dialog";
    private static final String KEY_DEVICE_LIST_DEBUG = "debug_device_list";

    // ProtocolManager's CODE_* values; 0 scans all of them.
    private static final String[] PROTOCOL_NAMES = {"All", "Miracast", "MiPlay", "AirKan", "Lelink", "DLNA"};
    /**
     * Stored as strings because ListPreference keeps the chosen entry value as a String;
     * getSingleProtocol parses it back into a number.
     */
    private static final String[] PROTOCOL_CODES = {"0", "1", "2", "4", "8", "16"};

    /**
     * The single protocol mask that scanning is limited to; 0 for no limit.
     */
    public static int getSingleProtocol() {
        if (!DrariRoApplication.isTestDebugMode()) {
            return 0;
        }
        // Example: choosing MiPlay stores "2", which comes back as 2. With test mode off, the
        // stored choice is ignored and 0 comes back.
        return Integer.parseInt(getPreferences().getString(KEY_SINGLE_PROTOCOL, "0"));
    }

    /**
     * The device list is shown at once, without the scanning dialog.
     */
    public static boolean isLiftWaitDialog() {
        return DrariRoApplication.isTestDebugMode()
                && getPreferences().getBoolean(KEY_LIFT_WAIT_DIALOG, false);
    }

    /**
     * The device list shows each device's protocol, key, addresses and sort key.
     */
    public static boolean isDeviceListDebug() {
        return DrariRoApplication.isTestDebugMode()
                && getPreferences().getBoolean(KEY_DEVICE_LIST_DEBUG, false);
    }

    /**
     * MiPlay is offered whatever the device and build.
     */
    public static boolean isLiftMiPlayLimit() {
        return DrariRoApplication.isMiPlayDebugMode();
    }

    private static SharedPreferences getPreferences() {
        // The default preferences are where the fragment's persisted options are saved, so the
        // getters see what the screen stored.
        return PreferenceManager.getDefaultSharedPreferences(DrariRoApplication.getAppContext());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Context context = getActivity();
        PreferenceScreen screen = getPreferenceManager().createPreferenceScreen(context);
        setPreferenceScreen(screen);

        // Switch states are read from the setting each time the screen is built, never from
        // preferences; a missing setting counts as 0.
        int mode = Settings.System.getInt(context.getContentResolver(), DEBUG_MODE, 0);
        addModeSwitch(screen, KEY_TEST, "Test mode", (mode & DEBUG_MODE_TEST) != 0);
        addModeSwitch(screen, KEY_MIPLAY, "Lift MiPlay limit", (mode & DEBUG_MODE_MIPLAY) != 0);
        addModeSwitch(screen, KEY_LOG, "Log private info (after restart)", (mode & DEBUG_MODE_LOG) != 0);

        ListPreference protocol = new ListPreference(context);
        protocol.setKey(KEY_SINGLE_PROTOCOL);
        protocol.setTitle("Single protocol");
        protocol.setEntries(PROTOCOL_NAMES);
        protocol.setEntryValues(PROTOCOL_CODES);
        // The default "0" is filled in only when no value has been stored yet.
        protocol.setDefaultValue("0");
        // %s makes the summary show the name of the chosen entry.
        protocol.setSummary("%s");
        screen.addPreference(protocol);

        SwitchPreference liftWait = new SwitchPreference(context);
        liftWait.setKey(KEY_LIFT_WAIT_DIALOG);
        liftWait.setTitle("Skip scanning dialog");
        screen.addPreference(liftWait);

        SwitchPreference deviceList = new SwitchPreference(context);
        deviceList.setKey(KEY_DEVICE_LIST_DEBUG);
        deviceList.setTitle("Device list debug info");
        screen.addPreference(deviceList);

        // Dependencies are resolved against the screen, so they are set after adding.
        protocol.setDependency(KEY_TEST);
        liftWait.setDependency(KEY_TEST);
        deviceList.setDependency(KEY_TEST);
    }

    private void addModeSwitch(PreferenceScreen screen, String key, String title, boolean checked) {
        SwitchPreference preference = new SwitchPreference(screen.getContext());
        // The bits live in the system setting, not in the preferences.
        preference.setPersistent(false);
        preference.setKey(key);
        preference.setTitle(title);
        preference.setChecked(checked);
        // With persistence off, a switch takes its new state only when onPreferenceChange returns
        // true.
        preference.setOnPreferenceChangeListener(this);
        screen.addPreference(preference);
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        int bit;
        // Only the three mode switches have this listener, so any key other than test or MiPlay is
        // the log switch.
        switch (preference.getKey()) {
            case KEY_TEST:
                bit = DEBUG_MODE_TEST;
                break;
            case KEY_MIPLAY:
                bit = DEBUG_MODE_MIPLAY;
                break;
            default:
                bit = DEBUG_MODE_LOG;
                break;
        }
        Context context = getActivity();
        int mode = Settings.System.getInt(context.getContentResolver(), DEBUG_MODE, 0);
        // Example: mode 0b101 (test and log) with MiPlay turned on gives 0b111; turning test off
        // from 0b111 gives 0b110.
        mode = (Boolean) newValue ? mode | bit : mode & ~bit;
        Log.i(TAG, "debug mode: " + Integer.toBinaryString(mode));
        // The switch takes its new state only when putInt reports that the value was stored.
        return Settings.System.putInt(context.getContentResolver(), DEBUG_MODE, mode);
    }
}
