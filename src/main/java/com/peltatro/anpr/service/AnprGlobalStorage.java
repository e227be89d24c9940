/*
 * Saves license activation details in a private SharedPreferences file and rebuilds a LicenseInfo
 * from them. There are two sets of keys: one for the main activation and one for an upgrade
 * activation, each written as a whole by its own save method. getLienseInfo starts from defaults,
 * fills in any stored main fields, and in some states replaces the status and expiry with the
 * stored upgrade values. deleteActivationInfo removes most of the keys from both sets in one
 * commit.
 */
package com.peltatro.anpr.service;

import android.content.Context;
import android.content.SharedPreferences;

import com.peltatro.license.LicenseInfo;

import java.util.Date;

public class AnprGlobalStorage {

    /**
     * The file name and every key are fixed strings; changing any of them makes previously saved
     * values unreachable.
     */
    private static final String STORAGE_NAME = "20110023";
    private static final String STORAGE_LICENSE_KEY = "SDTANPR18161434";
    private static final String STORAGE_LICENSE_TYPE = "SDTANPR78432453";
    private static final String STORAGE_LICENSE_STATUS = "SDTANPR64580234";
    private static final String STORAGE_ACTIVATION_DATA = "SDTANPR49256043";
    private static final String STORAGE_LICENSE_EXPIRY = "SDTANPR12223459";
    private static final String STORAGE_ACTIVATION_TS = "SDTANPR63267583";
    private static final String STORAGE_UPGRADE_LICENSE_KEY = "SDTANPR77332045";
    private static final String STORAGE_UPGRADE_LICENSE_TYPE = "SDTANPR94730225";
    private static final String STORAGE_UPGRADE_LICENSE_STATUS = "SDTANPR03285036";
    private static final String STORAGE_UPGRADE_ACTIVATION_DATA = "SDTANPR95838834";
    private static final String STORAGE_UPGRADE_ACTIVATION_TS = "SDTANPR63245583";
    private static final String STORAGE_UPGRADE_LICENSE_EXPIRY = "SDTANPR46283238";
    private static final String STORAGE_LAST_TRIAL_CHECK = "SDTANPR74282218";

    public static LicenseInfo getLienseInfo(Context context) {

        LicenseInfo res = new LicenseInfo();
        // Defaults apply when nothing is stored: status 0, type 0 and an expiry equal to the
        // current time.
        res.setLicenseStatus(0);
        res.setLicenseType(0);
        res.setLicenseExpiryTs(new Date().getTime());

        SharedPreferences sharedPreferences = context.getSharedPreferences(STORAGE_NAME, Context.MODE_PRIVATE);

        if (sharedPreferences != null) {

            //fill available data
            if (sharedPreferences.contains(STORAGE_LICENSE_STATUS))
                res.setLicenseStatus(sharedPreferences.getInt(STORAGE_LICENSE_STATUS, 0));
            if (sharedPreferences.contains(STORAGE_LICENSE_TYPE))
                res.setLicenseType(sharedPreferences.getInt(STORAGE_LICENSE_TYPE, 0));
            if (sharedPreferences.contains(STORAGE_LICENSE_EXPIRY))
                res.setLicenseExpiryTs((sharedPreferences.getLong(STORAGE_LICENSE_EXPIRY, new Date().getTime())));
            if (sharedPreferences.contains(STORAGE_ACTIVATION_TS))
                res.setLicenseActivationTs((sharedPreferences.getLong(STORAGE_ACTIVATION_TS, new Date().getTime())));
            if (sharedPreferences.contains(STORAGE_LICENSE_KEY))
                res.setLicenseKey(sharedPreferences.getString(STORAGE_LICENSE_KEY, ""));

            //use a recorded upgrade when the status is 3, or 2 with an expired license
            if ((res.getLicenseStatus() == 3 ||
                    (res.getLicenseStatus() == 2 && res.getLicenseExpiryTs() < (new Date()).getTime()))
                    && sharedPreferences.contains(STORAGE_UPGRADE_LICENSE_STATUS)) {

                // For example, a stored status of 2 with yesterday's expiry and an upgrade status
                // of 2 gives status 2 with the upgrade expiry; any other upgrade status leaves the
                // main values as they are, and the type and key always come from the main set.
                int _ustatus = sharedPreferences.getInt(STORAGE_UPGRADE_LICENSE_STATUS, 0);
                if (_ustatus == 2) {
                    res.setLicenseStatus(_ustatus);
                    res.setLicenseExpiryTs((sharedPreferences.getLong(STORAGE_UPGRADE_LICENSE_EXPIRY, new Date().getTime())));
                    res.setLicenseUpgradeActivationTs((sharedPreferences.getLong(STORAGE_UPGRADE_ACTIVATION_TS, new Date().getTime())));
                }

            }

        }

        return res;
    }

    /**
     * All main keys are written in one synchronous commit; the activation timestamp is the current
     * time, not a parameter.
     */
    public static void saveActivationInfo(Context context, String licenseKey, int licenseType, int licenseStatus,
                                          String activationStatusString, long licenseExpiryTs) {

        SharedPreferences sharedPreferences = context.getSharedPreferences(STORAGE_NAME, Context.MODE_PRIVATE);

        if (sharedPreferences != null) {

            SharedPreferences.Editor editor = sharedPreferences.edit();


            if (editor != null) {
                editor.putString(STORAGE_LICENSE_KEY, licenseKey);
                editor.putInt(STORAGE_LICENSE_TYPE, licenseType);
                editor.putInt(STORAGE_LICENSE_STATUS, licenseStatus);
                editor.putString(STORAGE_ACTIVATION_DATA, activationStatusString);
                editor.putLong(STORAGE_LICENSE_EXPIRY, licenseExpiryTs);
                editor.putLong(STORAGE_ACTIVATION_TS, new Date().getTime());
                editor.commit();
            }
        }
    }

    /**
     * Mirrors saveActivationInfo for the upgrade key set, stamping the upgrade activation time
     * with the current time.
     */
    public static void saveUpgradeActivation(Context context, String licenseKey, int licenseType, int licenseStatus,
                                             String licenseActivationData, long licenseExpiryTs) {

        SharedPreferences sharedPreferences = context.getSharedPreferences(STORAGE_NAME, Context.MODE_PRIVATE);

        if (sharedPreferences != null) {

            SharedPreferences.Editor editor = sharedPreferences.edit();

            if (editor != null) {
                editor.putString(STORAGE_UPGRADE_LICENSE_KEY, licenseKey);
                editor.putInt(STORAGE_UPGRADE_LICENSE_TYPE, licenseType);
                editor.putInt(STORAGE_UPGRADE_LICENSE_STATUS, licenseStatus);
                editor.putString(STORAGE_UPGRADE_ACTIVATION_DATA, licenseActivationData);
                editor.putLong(STORAGE_UPGRADE_LICENSE_EXPIRY, licenseExpiryTs);
                editor.putLong(STORAGE_UPGRADE_ACTIVATION_TS, new Date().getTime());
                editor.commit();
            }
        }

    }

    /**
     * The result only reports, before anything is removed, whether a key made of alternativeKey
     * followed by the license-key name exists.
     */
    public static boolean deleteActivationInfo(Context context, String alternativeKey) {

        boolean res = false;

        SharedPreferences sharedPreferences = context.getSharedPreferences(STORAGE_NAME, Context.MODE_PRIVATE);

        if (sharedPreferences != null) {

            res = sharedPreferences.contains(alternativeKey + STORAGE_LICENSE_KEY);

            SharedPreferences.Editor editor = sharedPreferences.edit();

            if (editor != null) {
                // The two activation timestamps and the last-trial-check key are not removed.
                editor.remove(STORAGE_LICENSE_KEY);
                editor.remove(STORAGE_LICENSE_TYPE);
                editor.remove(STORAGE_LICENSE_STATUS);
                editor.remove(STORAGE_ACTIVATION_DATA);
                editor.remove(STORAGE_LICENSE_EXPIRY);
                editor.remove(STORAGE_UPGRADE_LICENSE_KEY);
                editor.remove(STORAGE_UPGRADE_LICENSE_TYPE);
                editor.remove(STORAGE_UPGRADE_LICENSE_STATUS);
                editor.remove(STORAGE_UPGRADE_ACTIVATION_DATA);
                editor.remove(STORAGE_UPGRADE_LICENSE_EXPIRY);
                editor.commit();
            }

        }

        return res;
    }

    static public native void _a1(Context context, String licenseKey, int licenseType,
                                  int licenseStatus, String licenseActivationData,
                                  long licenseExpiryTs);

}
