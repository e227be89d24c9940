/*
 * Hosts a three-tab ViewPager (live preview, ANPR results, license) and handles the fragments'
 * listener callbacks, most of which start other activities. Request codes connect those launches
 * to onActivityResult: returning from license activation switches to the license tab. A long
 * AUTOSTART extra equal to 1 sets autostart, and the live preview fragment receives that flag when
 * the pager creates it.
 */
package com.peltatro.anpr.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.peltatro.anpr.view.AnprLicenseContainerFragment;
import com.peltatro.anpr.view.AnprResultContainerFragment;
import com.peltatro.anpr.view.AnprTracesFragment;
import com.peltatro.anpr.view.IOptionsMenuListenerGeneral;
import com.peltatro.anpr.view.LivePreviewFragment;
import com.peltatro.anpr.view.listener.OnAnprLicenseFragmentListener;
import com.peltatro.anprservice.oem.R;

import java.nio.ByteBuffer;

public class AnprMainActivity
                extends        AppCompatActivity
                implements
                        LivePreviewFragment.OnLivePreviewListener,
                        AnprResultContainerFragment.OnAnprResultContainerFragmentListener,
                        AnprTracesFragment.OnAnprTracesFragmentListener,
                        OnAnprLicenseFragmentListener,
                        IOptionsMenuListenerGeneral {
    /** The constant SETTINGS_LAUNCH. */
    public static final int SETTINGS_LAUNCH = 2365;
    /** The Pager adapter. */
    private SectionsPagerAdapter pagerAdapter;
    /** The View pager. */
    private ViewPager viewPager;
    /** Firebase Analytics. */
    private FirebaseAnalytics analytics;
    /** Set when the activity is started with the AUTOSTART extra. */
    private boolean autostart = false;

    @Override
    public void onReportAnprResultsIssuesClick(final Uri itemUri, final String where) {
        // The item URI goes in as the intent data, and the where clause goes in as an extra for
        // the report screen.
        Intent intent = new Intent(this, ReportAnprResultsIssuesActivity.class);
        intent.setData(itemUri);
        intent.putExtra(ReportAnprResultsIssuesActivity.ARG_WHERE_CONDITION, where);
        // This request code is matched in onActivityResult, but nothing is done with the result.
        startActivityForResult(intent, 5327);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a result for request 3524 triggers any action. Results for 7634 and 1711 skip every
        // branch and go straight to super.
        if (requestCode == SETTINGS_LAUNCH) {

        } else if (requestCode == 5327) {

        } else if (requestCode == 3524) {
            // Index 2 is the license page in getItem. This switch does not depend on resultCode,
            // so a cancelled activation also lands on the license tab.
            viewPager.setCurrentItem(2);
        }
        // Called for every request code, so FragmentActivity can still pass on results for
        // requests that fragments started.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onOptionMenuSelectedSettings() {
        // The result comes back under SETTINGS_LAUNCH, and that branch in onActivityResult is
        // empty.
        startActivityForResult(new Intent(this, AnprSettingsActivity.class), SETTINGS_LAUNCH);
    }

    /**
     * A {@link FragmentPagerAdapter} that returns a fragment corresponding to
     * one of the sections/tabs/pages.
     */
    public class SectionsPagerAdapter extends FragmentPagerAdapter {

        public SectionsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        /**
         * Returns the fragment that getItem built most recently. FragmentPagerAdapter calls
         * getItem only for pages it has not created yet, so this follows creation order, not
         * necessarily the page on screen.
         */
        public Fragment getCurrentFragment() {
            return currentFragment;
        }

        private Fragment currentFragment = null;

        /**
         * A position outside 0 to 2 leaves currentFragment unchanged and returns the previous
         * fragment. getCount returning 3 keeps positions inside that range.
         */
        @Override
        public Fragment getItem(int position) {
            // getItem is called to instantiate the fragment for the given page.
            switch (position) {
                case 0:
                    // autostart is read only here, when page 0's fragment is first created, so it
                    // has to be set before the pager builds that page.
                    currentFragment = LivePreviewFragment.newInstance(autostart);
                break;
                case 1:
                    currentFragment = AnprResultContainerFragment.newInstance();
                break;
                case 2:
                    currentFragment = AnprLicenseContainerFragment.newInstance();
                break;
            }

            return currentFragment;
        }

        @Override
        public int getCount() {
            // Show 3 total pages.
            return 3;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // The titles use the same indices as getItem, and TabLayout uses them as tab labels.
            switch (position) {
                case 0:
                    return getString(R.string.live_preview_title);

                case 1:
                    return getString(R.string.anpr_results_title);

                case 2:
                    return getString(R.string.anpr_license_title);
            }
            // Reached only for positions at or beyond getCount.
            return null;
        }
    }

    @Override
    public void onLivePreviewStatus(int status) {

    }


    @Override
    public void onAnprTraceFragmentShare(ByteBuffer bytes) {

    }

    @Override
    public void onAnprLicenseFragmentCmdDoActivate() {
        Intent activateIntent = new Intent(this, LicenseActivateActivity.class);
        // Puts an empty string under the license key before the activation screen opens.
        activateIntent.putExtra("com.peltatro.anpr.license", "");
        // onActivityResult handles request 3524 by switching to the license tab.
        startActivityForResult(activateIntent, 3524);
    }

    @Override
    public void onAnprLicenseFragmentCmdDoDeactivate() {

    }

    @Override
    public void onAnprLicenseFragmentCmdDoBuyOnGooglePlay() {
        Intent buyIntent = new Intent(this, AnprGplayActivity.class);
        // Request 7634 matches no branch in onActivityResult.
        startActivityForResult(buyIntent, 7634);
    }

    @Override
    public void onAnprLicenseFragmentCmdDoBuyOnline() {
        // ACTION_VIEW lets whatever app handles the link open the order page.
        startActivity(new Intent(Intent.ACTION_VIEW, Uri
            .parse("https://www.shop.example/order.php#anpr_android")));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d("AnprMainActivity", "onCreate >>");
        setContentView(R.layout.activity_anpr_main);

        // Obtain the FirebaseAnalytics instance.
        analytics = FirebaseAnalytics.getInstance(this);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // Hide the toolbar title; the build version is shown in the subtitle
        final ActionBar actionBar = getSupportActionBar();
        // setDisplayOptions changes only the bits named in the mask. With options 0 and mask
        // DISPLAY_SHOW_TITLE, only the title flag is cleared and the other display flags keep
        // their state.
        actionBar.setDisplayOptions(0, ActionBar.DISPLAY_SHOW_TITLE);

        final TextView versionTextView = findViewById(R.id.tv_subtitle);
        // The layout might have no subtitle view, in which case the version text is skipped.
        if (versionTextView != null) {
            versionTextView.setText("2.1.127");
        }

        // Create the adapter that will return a fragment for each of the three
        // primary sections of the activity.
        pagerAdapter = new SectionsPagerAdapter(getSupportFragmentManager());

        // Set up the ViewPager with the sections adapter.
        viewPager = findViewById(R.id.container);
        viewPager.setAdapter(pagerAdapter);


        TabLayout tabLayout = findViewById(R.id.tabs);
        // Creates one tab per pager page and labels each from getPageTitle.
        tabLayout.setupWithViewPager(viewPager);

        if (getIntent() != null) {
            Intent startIntent = getIntent();
            // getLongExtra returns the default 0 when the extra is missing or stored as a type
            // other than long, so only a long value of 1 turns autostart on.
            if (startIntent.hasExtra("AUTOSTART") && startIntent.getLongExtra("AUTOSTART", 0) == 1) {
                autostart = true;
                // Selects the live preview tab explicitly for an autostart launch.
                viewPager.setCurrentItem(0);
            }
        }

        Log.d("AnprMainActivity", "onCreate <<");
    }
    @Override
    protected void onResume() {
        super.onResume();
        Log.d("AnprMainActivity", "onResume");
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
    }
    @Override
    public void onAnprResultsListItemClick(final Uri galleryFile, final String itemId) {
        Intent openPreviewIntent = new Intent(this, GalleryPreviewActivity.class);
        openPreviewIntent.setData(galleryFile);
        // Request 1711 matches no branch in onActivityResult.
        startActivityForResult(openPreviewIntent, 1711);
    }

}
