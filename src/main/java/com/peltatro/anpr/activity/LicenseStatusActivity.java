/*
 * Hosts the license status screen and turns its fragment's commands into navigation. Activate
 * opens LicenseActivateActivity with an empty key, buying online opens the shop page through
 * ACTION_VIEW, and the store option starts AnprGplayActivity for a result.
 */
package com.peltatro.anpr.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.peltatro.anpr.view.listener.OnAnprLicenseFragmentListener;
import com.peltatro.anprservice.oem.R;

public class LicenseStatusActivity extends AppCompatActivity implements OnAnprLicenseFragmentListener {

    //========== Implementation
    private void setupHomeUp() {
        final ActionBar actionBar = getSupportActionBar();
        if( actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    //==========
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_license_status);
        setupHomeUp();

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        if( super.onOptionsItemSelected(item) ) {
            return true;
        }

        // Up finishes with RESULT_CANCELED.
        if (item.getItemId() == android.R.id.home) {
            setResult(RESULT_CANCELED);
            finish();
            return true;
        }

        return false;
    }

    // Implementation of OnAnprLicenseFragmentListener
    @Override
    public void onAnprLicenseFragmentCmdDoActivate() {
        Intent activateIntent = new Intent( LicenseStatusActivity.this, LicenseActivateActivity.class );
        // Because the extra is present, LicenseActivateActivity takes its extra branch with an
        // empty key rather than reading a URI, and trial mode stays off since "" is not "TRIAL".
        activateIntent.putExtra(LicenseActivateActivity.LICENSE_KEY_TO_ACTIVATE, "");
        startActivityForResult(activateIntent, 3524);
    }

    @Override
    public void onAnprLicenseFragmentCmdDoDeactivate() {

    }

    @Override
    public void onAnprLicenseFragmentCmdDoBuyOnline() {
        // ACTION_VIEW hands the shop address to whichever app handles web links; no result is
        // expected, so plain startActivity is used.
        Intent buyLicenseIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://shop.vendor.example/order.php#anpr_android"));
        startActivity(buyLicenseIntent);
    }

    @Override
    public void onAnprLicenseFragmentCmdDoBuyOnGooglePlay() {
        Intent gPlayOrderIntent = new Intent(this, AnprGplayActivity.class);
        // Started for a result under its own request code, which differs from the one used for
        // activation.
        startActivityForResult(gPlayOrderIntent, 7634);
    }
}
