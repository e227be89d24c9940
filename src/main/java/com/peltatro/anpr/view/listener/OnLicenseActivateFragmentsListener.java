/*
 * Commands from the license activation fragments: submit an activation code, retry or close after
 * an error, close, or cancel.
 */
package com.peltatro.anpr.view.listener;

public interface OnLicenseActivateFragmentsListener {
    void onLicActivateCmdActivate(String activationCode);
    void onLicActivateCmdRetryOnError();
    void onLicActivateCmdCloseOnError();
    void onLicActivateCmdClose();
    void onLicActivateCmdCancel();
}
