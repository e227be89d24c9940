/*
 * Keeps the app's settings in the default SharedPreferences and mirrors each key into a live
 * Container owned by a DeviceParams, a RecognitionParams or one of two location fields. The
 * constructor pairs every handled key with its container and a Group in a map. load() fills each
 * container from storage, choosing the reader by the runtime type of the container's current
 * value, which also serves as the default. save() writes every container back through one editor.
 * When a stored key changes, the matching container is reloaded and the SettingsChangeListener is
 * told the key, container and group, so callers must call load() after construction to get stored
 * values.
 */
package com.peltatro.anpr.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.peltatro.anpr.api.DeviceParams;
import com.peltatro.anpr.api.RecognitionParams;
import com.peltatro.anpr.api.types.Container;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

/**
* Application settings class.
*
* Contains parameters from SharedPreferences used by the app.
*
*/

public class AnprSettings implements SharedPreferences.OnSharedPreferenceChangeListener{

    // settings list
    public static final String KEY_CAMERA_TYPE = "KEY_CAMERA_TYPE";
    public static final String KEY_VIDEO_RESOLUTION = "KEY_VIDEO_RESOLUTION";
    public static final String KEY_CAMERA_ROTATION = "KEY_CAMERA_ROTATION";
    public static final String KEY_RECORD_VIDEO_ENABLE = "KEY_RECORD_VIDEO_ENABLE";
    public static final String KEY_MAX_VIDEO_FILE_LENGTH = "KEY_MAX_VIDEO_FILE_LENGTH";
    public static final String KEY_TOTAL_VIDEO_STORAGE_TIME = "KEY_TOTAL_VIDEO_STORAGE_TIME";
    public static final String KEY_RECORD_VIDEO_FOLDER_NAME = "KEY_RECORD_VIDEO_FOLDER_NAME";
    public static final String KEY_JPEG_FOLDER_NAME = "KEY_JPEG_FOLDER_NAME";

    /**
     * The video and audio profile keys, like the PREF_ screen names, get no entry in the map, so
     * load, save and change notification all pass over them.
     */
    public static final String KEY_VIDEO_PROFILE_ID = "KEY_VIDEO_PROFILE_ID";
    public static final String KEY_AUDIO_PROFILE_ID = "KEY_AUDIO_PROFILE_ID";
    public static final String KEY_BROADCAST_RESULTS = "KEY_BROADCAST_RESULTS";
    public static final String KEY_STORE_RESULTS_IMAGES = "KEY_STORE_RESULTS_IMAGES";
    public static final String KEY_ACCEPT_LOW_CONFIDENCE_RESULTS = "KEY_ACCEPT_LOW_CONFIDENCE_RESULTS";
    public static final String KEY_EXT_CAMERA_NAME = "KEY_EXT_CAMERA_NAME";


    public static final String KEY_CAPTURE_MODE = "KEY_CAPTURE_MODE";
    public static final String KEY_JPEG_GPSINFO_ENABLE = "KEY_JPEG_GPSINFO_ENABLE";
    public static final String KEY_JPEG_ANPRINFO_ENABLE = "KEY_JPEG_ANPRINFO_ENABLE";
    public static final String KEY_LOCATION_IN_RESULTS_ENABLE = "KEY_LOCATION_IN_RESULTS_ENABLE";
    public static final String KEY_INPUT_MP4_FILE = "KEY_INPUT_MP4_FILE";
    public static final String KEY_ZOOM_FACTOR  = "KEY_ZOOM_FACTOR";
    public static final String KEY_DISPLAY_INFO = "KEY_DISPLAY_INFO";
    public static final String KEY_FLASH_MODE = "KEY_FLASH_MODE";

    // recognition parameters
    public static final String KEY_RECOGNITION_AUTO_COUTRY_CODE = "KEY_RECOGNITION_AUTO_COUTRY_CODE";
    public static final String KEY_RECOGNITION_COUTRY_CODE_DOMESTIC = "KEY_RECOGNITION_COUTRY_CODE_DOMESTIC";
    public static final String KEY_RECOGNITION_COUTRY_CODES_LIST ="KEY_RECOGNITION_COUTRY_CODES_LIST";
    public static final String KEY_RECOGNITION_IGNORE_DUPLICATES_SEC = "KEY_RECOGNITION_IGNORE_DUPLICATES_SEC";
    public static final String KEY_RECOGNITION_AREA_L = "KEY_RECOGNITION_AREA_L"; // left, top, right, bottom of recognition area
    public static final String KEY_RECOGNITION_AREA_T = "KEY_RECOGNITION_AREA_T";
    public static final String KEY_RECOGNITION_AREA_R = "KEY_RECOGNITION_AREA_R";
    public static final String KEY_RECOGNITION_AREA_B = "KEY_RECOGNITION_AREA_B";

    // own data
    public static final String KEY_LAST_KNOWN_LOCATION_LATI= "KEY_LAST_KNOWN_LOCATION_LATI";
    public static final String KEY_LAST_KNOWN_LOCATION_LONGI = "KEY_LAST_KNOWN_LOCATION_LONGI";

    // preference screen names
    public static final String PREF_CAPTURE_STILL_SCREEN = "PREF_CAPTURE_STILL_SCREEN";
    public static final String PREF_CAPTURE_VIDEO_SCREEN = "PREF_CAPTURE_VIDEO_SCREEN";
    public static final String PREF_INPUT_MP4_SCREEN = "PREF_INPUT_MP4_SCREEN";

    // camera/input specific settings
    private Context context;
    /**
     * Taken from the default shared preferences in the constructor; each load helper returns early
     * if it is null.
     */
    private SharedPreferences preferences;
    /**
     * The setters call copyFrom on this instance instead of reassigning the field, so the object
     * whose prop containers were registered in entries stays the one held here.
     */
    private DeviceParams deviceParams;
    private SettingsChangeListener changeListener;

    // recognition parameters
    private RecognitionParams recognitionParams;

    // others
    private Container<Double> lastKnownLocationLatiValue = new Container<>(new Double(0));
    /**
     * Both start at 0.0; because the value is a Double, SettingEntry.load routes these keys to
     * loadDouble, and save stores them with toString, e.g. "0.0".
     */
    private Container<Double> lastKnownLocationLongiValue = new Container<>(new Double(0));


    // settings group
    public enum Group {
        /**
         * Sent with each change notification so the receiver can tell whether the reloaded
         * container belongs to device parameters, recognition parameters or this class's own data.
         */
        DEVICE,
        RECOGNITION,
        OWN
    };

    // setting entry

    private class SettingEntry {
        /**
         * Raw type on purpose: the class of the current value picks the load and save path, so a
         * container holding null is neither loaded nor saved.
         */
        private Container container;
        private String key;
        private Group group;

        public SettingEntry(String key, Group group, Container container) {
            this.container = container;
            this.key = key;
            this.group = group;
        }
        /**
         * Tests run in a fixed order and the first match wins; for example an Integer 5 goes to
         * loadInt, which reads the key as a string with "5" as its default. A value of any other
         * class, or a Set that is not a HashSet, is silently skipped.
         */
        public void load() {
            if( container.value() instanceof Integer) {
                loadInt(key, container);
            }
            else if ( container.value() instanceof Boolean) {
                loadBoolean(key, container);
            }
            else if ( container.value() instanceof Long) {
                loadLong(key, container);
            }
            else if ( container.value() instanceof Float) {
                loadFloat(key, container);
            }
            else if ( container.value() instanceof String) {
                loadString(key, container);
            }
            else if ( container.value() instanceof HashSet) {
                loadStringSet(key, container);
            }
            else if ( container.value() instanceof Double) {
                loadDouble(key, container);
            }
        }
        /**
         * Booleans and HashSets are written natively and every other value as its toString, e.g.
         * Integer 30 becomes "30". This is why the numeric loaders read strings and parse them.
         */
        public void save(SharedPreferences.Editor editor) {
            if( container.value() == null) {
                return;
            }
            if( container.value() instanceof Boolean) {
                saveBoolean(editor, key, (Boolean)container.value());
            }
            else if( container.value() instanceof HashSet) {
                saveStringSet(editor, key, (HashSet<String>)container.value());
            }
            else
                saveString(editor, key, container.value().toString());
        }
        public Container getContainer() {
            return container;
        }
        public Group getGroup() {
            return group;
        }
    };

    /**
     * Keyed by the preference key itself, which is what lets onSharedPreferenceChanged find the
     * entry for a changed key.
     */
    private HashMap<String, SettingEntry> entries = new HashMap<>();

    // settings change listener
    public interface SettingsChangeListener
    {
        /**
         * Called after the container has been reloaded, so the container already holds the new
         * value.
         */
        public void onSettingsKeyValueChanged(String key, Container container, Group group ); // called when changed settings parameter
    };

    // constructor
    public AnprSettings(Context context, SettingsChangeListener changeListener ) {
        this.context = context;
        this.changeListener = changeListener;

        // preferences
        preferences = PreferenceManager.getDefaultSharedPreferences(context);

        // init
        deviceParams = new DeviceParams();
        recognitionParams = new RecognitionParams();

        // listeners
        // register listener allowing get changes in settings
        preferences.registerOnSharedPreferenceChangeListener(this);


        // The containers are fetched once here and kept by reference; later reads and writes go
        // through them. Nothing is read from storage until load() is called.
        entries.put(KEY_CAMERA_TYPE,  new SettingEntry(KEY_CAMERA_TYPE, Group.DEVICE, deviceParams.propCameraType() ));
        entries.put(KEY_VIDEO_RESOLUTION,  new SettingEntry(KEY_VIDEO_RESOLUTION, Group.DEVICE, deviceParams.propVideoResolution() ));
        entries.put(KEY_CAMERA_ROTATION,  new SettingEntry(KEY_CAMERA_ROTATION, Group.DEVICE, deviceParams.propRotation() ));
        entries.put(KEY_RECORD_VIDEO_ENABLE,  new SettingEntry(KEY_RECORD_VIDEO_ENABLE, Group.DEVICE, deviceParams.propRecordVideo() ));
        entries.put(KEY_RECORD_VIDEO_FOLDER_NAME,  new SettingEntry(KEY_RECORD_VIDEO_FOLDER_NAME, Group.DEVICE, deviceParams.propVideoFolderName() ));
        entries.put(KEY_MAX_VIDEO_FILE_LENGTH,  new SettingEntry(KEY_MAX_VIDEO_FILE_LENGTH, Group.DEVICE, deviceParams.propMaxVideoFileLengthSec() ));
        entries.put(KEY_TOTAL_VIDEO_STORAGE_TIME,  new SettingEntry(KEY_TOTAL_VIDEO_STORAGE_TIME, Group.DEVICE, deviceParams.propTotalVideoStorageLengthSec() ));
        entries.put(KEY_CAPTURE_MODE,  new SettingEntry(KEY_CAPTURE_MODE, Group.DEVICE, deviceParams.propCaptureMode() ));
        entries.put(KEY_JPEG_GPSINFO_ENABLE,  new SettingEntry(KEY_JPEG_GPSINFO_ENABLE, Group.DEVICE, deviceParams.propStoreGpsInJpeg() ));
        entries.put(KEY_JPEG_ANPRINFO_ENABLE,  new SettingEntry(KEY_JPEG_ANPRINFO_ENABLE, Group.DEVICE, deviceParams.propStoreAnprResultsInJpeg() ));
        entries.put(KEY_LOCATION_IN_RESULTS_ENABLE,  new SettingEntry(KEY_LOCATION_IN_RESULTS_ENABLE, Group.DEVICE, deviceParams.propStoreLocationInformation() ));
        entries.put(KEY_INPUT_MP4_FILE,  new SettingEntry(KEY_INPUT_MP4_FILE, Group.DEVICE, deviceParams.propInputMp4File() ));
        entries.put(KEY_ZOOM_FACTOR,  new SettingEntry(KEY_ZOOM_FACTOR, Group.DEVICE, deviceParams.propZoomFactor() ));
        entries.put(KEY_DISPLAY_INFO,  new SettingEntry(KEY_DISPLAY_INFO, Group.DEVICE, deviceParams.propShowInformation() ));
        entries.put(KEY_FLASH_MODE,  new SettingEntry(KEY_FLASH_MODE, Group.DEVICE, deviceParams.propFlashMode() ));
        entries.put(KEY_EXT_CAMERA_NAME,  new SettingEntry(KEY_EXT_CAMERA_NAME, Group.DEVICE, deviceParams.propExtCameraName() ));

        // Recognition entries; the country code list is the only set-valued setting, handled by
        // loadStringSet and saveStringSet.
        entries.put(KEY_RECOGNITION_AUTO_COUTRY_CODE,  new SettingEntry(KEY_RECOGNITION_AUTO_COUTRY_CODE, Group.RECOGNITION, recognitionParams.propAutoCountryCode() ));
        entries.put(KEY_RECOGNITION_COUTRY_CODE_DOMESTIC,  new SettingEntry(KEY_RECOGNITION_COUTRY_CODE_DOMESTIC, Group.RECOGNITION, recognitionParams.propCountryCode() ));
        entries.put(KEY_RECOGNITION_COUTRY_CODES_LIST,  new SettingEntry(KEY_RECOGNITION_COUTRY_CODES_LIST, Group.RECOGNITION, recognitionParams.propNeighbourCountryCodes() ));
        entries.put(KEY_RECOGNITION_IGNORE_DUPLICATES_SEC,  new SettingEntry(KEY_RECOGNITION_IGNORE_DUPLICATES_SEC, Group.RECOGNITION, recognitionParams.propDuplicateResultsLockTimeSec() ));
        entries.put(KEY_RECOGNITION_AREA_L,  new SettingEntry(KEY_RECOGNITION_AREA_L, Group.RECOGNITION, recognitionParams.propScanAreaLeft() ));
        entries.put(KEY_RECOGNITION_AREA_T,  new SettingEntry(KEY_RECOGNITION_AREA_T, Group.RECOGNITION, recognitionParams.propScanAreaTop() ));
        entries.put(KEY_RECOGNITION_AREA_R,  new SettingEntry(KEY_RECOGNITION_AREA_R, Group.RECOGNITION, recognitionParams.propScanAreaRight() ));
        entries.put(KEY_RECOGNITION_AREA_B,  new SettingEntry(KEY_RECOGNITION_AREA_B, Group.RECOGNITION, recognitionParams.propScanAreaBottom() ));
        entries.put(KEY_BROADCAST_RESULTS,  new SettingEntry(KEY_BROADCAST_RESULTS, Group.RECOGNITION, recognitionParams.propBroadcastResults() ));
        entries.put(KEY_STORE_RESULTS_IMAGES,  new SettingEntry(KEY_STORE_RESULTS_IMAGES, Group.RECOGNITION, recognitionParams.propStoreRecognitionResults() ));
        entries.put(KEY_ACCEPT_LOW_CONFIDENCE_RESULTS,  new SettingEntry(KEY_ACCEPT_LOW_CONFIDENCE_RESULTS, Group.RECOGNITION, recognitionParams.propAcceptLowConfidenceResults() ));

        // Own-data entries hold the last known position, stored as strings and parsed back by
        // loadDouble.
        entries.put(KEY_LAST_KNOWN_LOCATION_LATI,  new SettingEntry(KEY_LAST_KNOWN_LOCATION_LATI, Group.OWN, lastKnownLocationLatiValue ));
        entries.put(KEY_LAST_KNOWN_LOCATION_LONGI,  new SettingEntry(KEY_LAST_KNOWN_LOCATION_LONGI, Group.OWN, lastKnownLocationLongiValue ));
    }

    /**
     * The current value is the default, so a key that was never stored leaves the container
     * unchanged.
     */
    private void loadBoolean(String key, Container<Boolean> value) {
        if(preferences==null)
            return;
        Boolean ret = preferences.getBoolean(key, value.value().booleanValue());
        try {
            value.set(ret);
        }
        catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The stored set is cast to HashSet because the container is typed that way; the current set
     * is passed as the default for a missing key.
     */
    private void loadStringSet(String key, Container<HashSet<String>> value) {
        if(preferences== null) {
            return;
        }
        Set<String> defSet = value.value();
        HashSet<String> ret = (HashSet<String>)preferences.getStringSet(key, defSet);
        if(ret==null)
            return;
        value.set(ret);
    }

    /**
     * String.valueOf turns a null current value into "null", though SettingEntry.load never routes
     * a null value here.
     */
    private void loadString(String key, Container<String> value) {
        if(preferences==null)
            return;
        String defValue = String.valueOf(value.value());
        String ret = preferences.getString(key, defValue);
        if(ret==null)
            return;
        value.set(ret);
    }

    /**
     * A stored string that does not parse, e.g. "abc", throws NumberFormatException, which is
     * caught and printed, leaving the container at its previous value.
     */
    private void loadDouble(String key, Container<Double> value) {
        if(preferences==null)
            return;
        String defValue = String.valueOf(value.value());
        String sret=preferences.getString(key, defValue);
        if(sret==null)
            return;
        try {
            Double ret = Double.valueOf(sret).doubleValue();
            value.set(ret);
        }
        catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same string-then-parse path as loadDouble, so "1.5" gives 1.5f and an unparsable string
     * leaves the value untouched.
     */
    private void loadFloat(String key, Container<Float> value) {
        if(preferences==null)
            return;
        String defValue = String.valueOf(value.value());
        String sret=preferences.getString(key, defValue);
        if(sret==null)
            return;
        try {
            Float ret = Float.valueOf(sret).floatValue();
            value.set(ret);
        }
        catch(Exception e) {
            e.printStackTrace();
        }
    }

    private void loadInt(String key, Container<Integer> value) {
        if(preferences==null)
            return;
        // Numbers are stored as strings, matching save, which writes every non-Boolean, non-set
        // value with toString; reading them with getInt would throw on such a key.
        String defValue = String.valueOf(value.value());
        String sret=preferences.getString(key, defValue);
        if(sret==null)
            return;
        try {
            // Integer.valueOf rejects decimals, so a stored "2.5" fails here and the old value is
            // kept.
            Integer ret = Integer.valueOf(sret).intValue();
            value.set(ret);
        }
        catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Parses like loadInt; a stored value beyond the long range throws and is ignored.
     */
    private void loadLong(String key, Container<Long> value) {
        if(preferences==null)
            return;
        String defValue = String.valueOf(value.value());
        String sret=preferences.getString(key, defValue);
        if(sret==null)
            return;
        try {
            Long ret = Long.valueOf(sret).longValue();
            value.set(ret);
        }
        catch(Exception e) {
            e.printStackTrace();
        }
    }


    // *** PUBLIC ***

    // load all settings
    public boolean load() {

        // HashMap iteration order is unspecified, but each entry loads independently, so order
        // does not change the result. The method returns true whatever happens to the individual
        // entries.
        for( SettingEntry entry : entries.values()) {
            entry.load();
        }
        return true;
    }

    /**
     * A key with no entry, including a null key since HashMap.get(null) finds none here, is
     * ignored and produces no notification.
     */
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // reload changed entry and notify about update
        SettingEntry entry = entries.get(key);
        // Only mapped keys are reloaded, one entry at a time, using the same type dispatch as
        // load().
        if(entry != null) {
            entry.load();

            if(changeListener!=null) {
                changeListener.onSettingsKeyValueChanged(key, entry.getContainer(), entry.getGroup());
            }
        }

    }

    // write given data to provided editor
    private void saveBoolean(SharedPreferences.Editor editor, String key, Boolean value) {
        // Counterpart of loadBoolean, the only scalar kept in its native type.
        editor.putBoolean(key, value.booleanValue() );
    }
    private void saveStringSet(SharedPreferences.Editor editor, String key, HashSet<String> value) {
        // Counterpart of loadStringSet; the same set object is handed to the editor.
        editor.putStringSet(key, value);
    }
    private void saveString(SharedPreferences.Editor editor, String key, String value) {
        // Used for every numeric and string value, which keeps all of them readable by the
        // string-based loaders.
        editor.putString(key, value);
    }

    /**
     * Saves all settings data
     *
     */
    public boolean save() {
        // All entries go into one editor and are committed together, so other readers see one
        // update rather than a partial one.
        SharedPreferences.Editor editor = preferences.edit();

        // save all data form entry table
        for( SettingEntry entry : entries.values()) {
            // Entries whose container holds null return before writing, so their stored value, if
            // any, is kept.
            entry.save(editor);
        }

        // commit writes synchronously; its success flag is not checked and true is returned.
        // Registered listeners, this object included, can then receive onSharedPreferenceChanged
        // for changed keys and reload them.
        editor.commit();
        return true;
    }


    // setters

    public synchronized void setDeviceParams(DeviceParams params) {
        // Synchronized with the matching getter; the values go into the existing instance, so the
        // containers in entries keep seeing updates.
        deviceParams.copyFrom(params);
    }

    public synchronized void setRecogntionParams(RecognitionParams params) {
        // Same copy-into-existing-instance approach as setDeviceParams, keeping the recognition
        // containers in entries tied to this object.
        recognitionParams.copyFrom(params);
    }

    // getters


    public synchronized DeviceParams getDeviceParams() {
        // Returns the live instance, not a snapshot; later loads and change callbacks update its
        // containers in place.
        return deviceParams;
    }

    /**
     * Unlike the params getters this is not synchronized, and it hands out the live container that
     * load fills.
     */
    public Container<Double> getLastKnownLocationLati() {
        return lastKnownLocationLatiValue;
    }

    public Container<Double> getLastKnownLocationLongi() {
        return lastKnownLocationLongiValue;
    }

    public synchronized RecognitionParams getRecogntionParams() {
        // Returns the live instance whose containers load and onSharedPreferenceChanged keep
        // updating.
        return recognitionParams;
    }
}
