/*
 * Runnable that fetches license info for one key on the worker thread and passes it to the
 * listener. The listener gets null both when the service returns null and when the call throws.
 */
package com.peltatro.license;

import android.util.Log;

public class RemoteGetLicenseInfoTask extends RemoteServiceTask
{
    private String licenseKey;
    private LicenseChecker.GetLicenseInfoListener listener;
    
    public RemoteGetLicenseInfoTask(final String licenseKey, final ILicService service, final LicenseChecker.GetLicenseInfoListener listener) {
        super(service);
        this.licenseKey = licenseKey;
        this.listener = listener;
    }
    
    @Override
    public void run() {
        LicenseInfo licenseInfo = null;
        try {
            licenseInfo = this.getService().getLicenseInfo(this.licenseKey);
        }
        catch (Exception e) {
            Log.e("ContentValues", "Failed to get license info. Exception: " + e);
            e.printStackTrace();
            if (this.listener != null) {
                this.listener.onLicenseInfo(null);
            }
            return;
        }
        if (this.listener != null) {
            this.listener.onLicenseInfo(licenseInfo);
        }
    }
}
