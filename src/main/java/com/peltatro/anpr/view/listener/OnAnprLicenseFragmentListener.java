/*
 * Commands a license fragment sends to its host: activate, buy online, buy on Google Play, or
 * deactivate.
 */
package com.peltatro.anpr.view.listener;

public interface OnAnprLicenseFragmentListener {
    void onAnprLicenseFragmentCmdDoActivate();
    void onAnprLicenseFragmentCmdDoBuyOnline();
    void onAnprLicenseFragmentCmdDoBuyOnGooglePlay();
    void onAnprLicenseFragmentCmdDoDeactivate();
}
