/*
 * Drives license activation through fragments in one container. onCreate takes the key from an
 * intent extra, or else from a deep-link URI with the expected scheme and host. It then shows the
 * trial or enter-details fragment, or the expired fragment for a trial already flagged as expired.
 * When a fragment asks to activate, the key is remembered, a progress fragment is shown and a
 * LicenseChecker activates the key asynchronously. Its callback shows success, expired or failure
 * and then releases the checker; retry returns to the details fragment with the remembered key.
 */
package com.peltatro.anpr.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;

import com.peltatro.anpr.service.AnprNotifyService;
import com.peltatro.anpr.view.LicActivateBaseFragment;
import com.peltatro.anpr.view.LicActivateEnterDetailsFragment;
import com.peltatro.anpr.view.LicActivateExpiredFragment;
import com.peltatro.anpr.view.LicActivateFailureFragment;
import com.peltatro.anpr.view.LicActivateProgressFragment;
import com.peltatro.anpr.view.LicActivateSuccessFragment;
import com.peltatro.anpr.view.LicActivateTrialFragment;
import com.peltatro.anpr.view.listener.OnLicenseActivateFragmentsListener;
import com.peltatro.anprservice.oem.R;
import com.peltatro.license.LicenseChecker;
import com.peltatro.license.LicenseError;
import com.peltatro.license.LicenseInfo;
import com.peltatro.license.LicenseResult;

public class LicenseActivateActivity extends AppCompatActivity implements OnLicenseActivateFragmentsListener {
    /**
     * Name of the intent extra that carries the key; the value "TRIAL" selects trial mode.
     */
    public static final String  LICENSE_KEY_TO_ACTIVATE = "com.peltatro.anpr.license";
    public static final boolean TEST_LICENSE = false;
    /**
     * Used as the name of a boolean intent extra that marks the license as expired.
     */
    public static final String  LICENSE_EXP = "14562";

    public static final String PRODUCT_NAME = "SDTANPR";
    /**
     * A view URI is accepted only when both its scheme and host match these two values.
     */
    public static final String URL_SCHEME = "sdtlic";
    public static final String URL_HOST = "licensing.vendor.example";

    /**
     * Saved on each activation request so a retry reopens the details fragment with the same key.
     */
    private String              pendingLicenseKey = "";
    private boolean             trialMode = false;
    private boolean             expiredFlag = false;

    //=================================
    private void activateLicense( final String licenseKey ){
        // A new checker is built for each activation and released at the end of its own callback,
        // so each request owns one checker.
        final LicenseChecker licenseChecker = new LicenseChecker(this, AnprNotifyService.class.getName());
        licenseChecker.activateLicense(PRODUCT_NAME, licenseKey, new LicenseChecker.ActivationListener() {
            @Override
            public void onActivationComplete(LicenseResult licenseResult) {
                // Only a result equal to NO_ERROR that carries license info is examined further.
                // Status 2 shows the success fragment and status 3 the expired fragment; any other
                // status leaves the progress fragment in place.
                if (licenseResult.equals(LicenseError.NO_ERROR)) {
                    LicenseInfo licenseInfo = licenseResult.getLicenseInfo();
                    if (licenseInfo != null) {
                        if (licenseInfo.getLicenseStatus() == 2) {
                            showSuccess();

                        } else if (licenseInfo.getLicenseStatus() == 3) {
                            showExpired();
                        }

                    } else {
                        // Without license info, the result's error description goes to the failure
                        // view.
                        showFailure(licenseResult.getErrorDesc());
                    }

                } else {
                    showFailure(licenseResult.getErrorDesc());
                }

                licenseChecker.release();
            }
        });
    }

    private void setupHomeUp() {
        final ActionBar actionBar = getSupportActionBar();
        if( actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    // Fragments handling
    private void showDetails(String licenseKey, boolean trialMode ){
        LicActivateBaseFragment currentFragment;
        // Trial mode picks the trial fragment and any other mode the enter-details fragment; both
        // receive the key.
        if( trialMode ){
            currentFragment = LicActivateTrialFragment.createInstance(licenseKey);

        } else {
            currentFragment = LicActivateEnterDetailsFragment.createInstance(licenseKey);
        }

        final FragmentManager fragmentManager = getSupportFragmentManager();

        try {
            // Every show method replaces the same container with plain commit. A transaction
            // attempted after state was saved throws IllegalStateException, which is ignored, so
            // that step is not shown.
            fragmentManager.beginTransaction()
                    .replace(R.id.lic_pogress_container, currentFragment)
                    .setCustomAnimations(R.anim.fade_in, R.anim.fade_out)
                    .commit();

        } catch (IllegalStateException e) {

        }
    }

    private void showFailure( String desc ){
        LicActivateFailureFragment currentFragment = LicActivateFailureFragment.createInstance(desc);

        final FragmentManager fragmentManager = getSupportFragmentManager();
        try {
            fragmentManager.beginTransaction()
                    .replace(R.id.lic_pogress_container, currentFragment)
                    .setCustomAnimations(R.anim.fade_in, R.anim.fade_out)
                    .commit();

        } catch (IllegalStateException e) {

        }
    }

    private void showExpired(){
        LicActivateExpiredFragment currentFragment = LicActivateExpiredFragment.createInstance();

        final FragmentManager fragmentManager = getSupportFragmentManager();
        try {
            fragmentManager.beginTransaction()
                    .replace(R.id.lic_pogress_container, currentFragment)
                    .setCustomAnimations(R.anim.fade_in, R.anim.fade_out)
                    .commit();

        } catch (IllegalStateException e) {

        }
    }

    private void showProgress(){
        LicActivateProgressFragment currentFragment = LicActivateProgressFragment.createInstance();

        final FragmentManager fragmentManager = getSupportFragmentManager();
        try {
            fragmentManager.beginTransaction()
                    .replace(R.id.lic_pogress_container, currentFragment)
                    .setCustomAnimations(R.anim.fade_in, R.anim.fade_out)
                    .commit();

        } catch (IllegalStateException e) {

        }
    }

    private void showSuccess(){
        LicActivateSuccessFragment currentFragment = LicActivateSuccessFragment.createInstance();

        final FragmentManager fragmentManager = getSupportFragmentManager();
        try {
            fragmentManager.beginTransaction()
                    .replace(R.id.lic_pogress_container, currentFragment)
                    .setCustomAnimations(R.anim.fade_in, R.anim.fade_out)
                    .commit();

        } catch (IllegalStateException e) {

        }
    }

    //=================================
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_license_activate);
        setupHomeUp();

        String licenseKey = "";
        Intent dataIntent = getIntent();
        trialMode = false;
        // An explicit key extra takes precedence. Only without it is the data URI checked, and a
        // URI with the expected scheme and host supplies the value of its license query parameter.
        if( dataIntent != null && dataIntent.hasExtra(LICENSE_KEY_TO_ACTIVATE) ){
            licenseKey = dataIntent.getStringExtra(LICENSE_KEY_TO_ACTIVATE);
            trialMode = licenseKey.equals("TRIAL") ;

        } else if (dataIntent != null) {
            final Uri data = dataIntent.getData();
            if( data != null && URL_SCHEME.equals(data.getScheme()) && URL_HOST.equals(data.getHost())){
                licenseKey = data.getQueryParameter("license");
            }
        }

        // expiredFlag keeps its false default when the extra is absent.
        if( dataIntent != null && dataIntent.hasExtra(LICENSE_EXP) ){
            expiredFlag = dataIntent.getBooleanExtra(LICENSE_EXP, false);
        }

        // The expired view is shown only when both flags hold; an expired non-trial start still
        // goes to the details fragment.
        if( trialMode && expiredFlag ){
            // Trial license is expired already
            showExpired();

        } else {
            showDetails(licenseKey, trialMode);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        if( super.onOptionsItemSelected(item) ) {
            return true;
        }

        if( item.getItemId() == android.R.id.home){
            // Up returns RESULT_CANCELED, while the cancel and close commands return RESULT_OK.
            setResult(RESULT_CANCELED);
            finish();
            return true;
        }

        return false;
    }

    // Implementation of OnLicenseActivateFragmentsListener
    @Override
    public void onLicActivateCmdActivate(String licenseKey) {
        pendingLicenseKey = licenseKey;
        // The progress view is placed before activation starts, so the callback's result fragment
        // replaces it.
        showProgress();
        activateLicense(licenseKey);
    }

    @Override
    public void onLicActivateCmdCancel() {
        setResult(RESULT_OK);
        finish();
    }

    @Override
    public void onLicActivateCmdClose() {
        setResult(RESULT_OK);
        finish();
    }

    @Override
    public void onLicActivateCmdCloseOnError() {
        setResult(RESULT_OK);
        finish();
    }

    @Override
    public void onLicActivateCmdRetryOnError() {
        // trialMode still holds the value from onCreate, so a retry shows the same kind of details
        // fragment.
        showDetails(pendingLicenseKey, trialMode);
    }
}
