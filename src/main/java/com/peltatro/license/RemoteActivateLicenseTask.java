/*
 * Runnable that makes one activation call on the worker thread and hands the outcome to the
 * listener. Any exception from the call, including one caused by a null service, is reported as
 * GENERIC_ERROR. Otherwise the listener receives exactly what the service returned, which can be
 * null.
 */
package com.peltatro.license;

import android.util.Log;

public class RemoteActivateLicenseTask extends RemoteServiceTask
{
    private String licenseKey;
    private String productName;
    private LicenseChecker.ActivationListener listener;
    
    public RemoteActivateLicenseTask(final String licenseKey, final String productName, final ILicService service, final LicenseChecker.ActivationListener listener) {
        super(service);
        this.licenseKey = licenseKey;
        this.productName = productName;
        this.listener = listener;
    }
    
    @Override
    public void run() {
        LicenseResult result = LicenseError.NO_ERROR;
        try {
            result = this.getService().activateLicense(this.licenseKey, this.productName);
        }
        catch (Exception e) {
            Log.e("ContentValues", "Failed to get license info. Exception: " + e);
            e.printStackTrace();
            if (this.listener != null) {
                this.listener.onActivationComplete(LicenseError.GENERIC_ERROR);
            }
            return;
        }
        if (this.listener != null) {
            this.listener.onActivationComplete(result);
        }
    }
}
