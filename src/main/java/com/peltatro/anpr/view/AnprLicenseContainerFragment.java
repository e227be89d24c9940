/*
 * Each refresh binds a new LicenseChecker to the service class, asks it for the product's license
 * and switches the view on the main thread when the answer comes. The answer either hides the info
 * panel and puts a new none fragment in the placeholder, or fills the three texts from format
 * strings and removes any none fragment. A resume and a pager hint can both refresh, and each
 * checker is released by its own answer.
 */
package com.peltatro.anpr.view;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.peltatro.anpr.service.AnprNotifyService;
import com.peltatro.anprservice.oem.R;
import com.peltatro.license.LicenseChecker;
import com.peltatro.license.LicenseInfo;

import java.text.DateFormat;
import java.util.Date;

/**
 * The license tab. Reads the stored license through LicenseChecker and AnprNotifyService each
 * time it is resumed or shown again in the pager, then shows AnprLicenseNoneFragment when there is
 * no valid license or it is a trial, else the license's type, status and expiry. The child
 * fragment sends its commands straight to the host activity.
 */
public class AnprLicenseContainerFragment extends Fragment {
    /**
     * Found once in onCreateView; showLicenseInfo touches them only while getView() is non-null.
     */
    private View licenseInfoPanel;
    private TextView licenseTypeText;
    private TextView licenseStatusText;
    private TextView licenseExpiryText;

    /**
     * Main-thread handler onto which the checker's answer is posted.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public static AnprLicenseContainerFragment newInstance() {
        return new AnprLicenseContainerFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_anpr_license_container, container, false);

        licenseInfoPanel = rootView.findViewById(R.id.lic_info_panel);
        licenseTypeText = rootView.findViewById(R.id.tv_license_type);
        licenseStatusText = rootView.findViewById(R.id.tv_license_status);
        licenseExpiryText = rootView.findViewById(R.id.tv_license_expiry);

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        refreshLicenseInfo();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        // In a pager the tab can become visible again without a new onResume; hints that come
        // before resume are skipped because onResume refreshes then.
        if (isVisibleToUser && isResumed()) {
            refreshLicenseInfo();
        }
    }

    private void refreshLicenseInfo() {
        final Context context = getContext();
        // There is no context once detached, so nothing is asked.
        if (null == context) {
            return;
        }

        // The application context keeps the binding valid if the activity goes away first.
        final LicenseChecker licenseChecker = new LicenseChecker(context.getApplicationContext(), AnprNotifyService.class.getName());
        licenseChecker.getLicenseInfo(AnprNotifyService.PRODUCT_NAME, new LicenseChecker.GetLicenseInfoListener() {
            @Override
            public void onLicenseInfo(final LicenseInfo info) {
                // Called on the checker's worker thread; released from the main thread, because
                // release() called on the worker thread leaves that thread running.
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        licenseChecker.release();
                        showLicenseInfo(info);
                    }
                });
            }
        });
    }

    private void showLicenseInfo(LicenseInfo info) {
        // The answer can come after the fragment has left its activity or lost its view; it is
        // then dropped, with the checker already released.
        if (!isAdded() || null == getView()) {
            return;
        }

        final FragmentManager fragmentManager = getChildFragmentManager();
        // Looked up before either transaction, so the valid branch can remove a none fragment
        // placed by an earlier answer.
        final Fragment noneFragment = fragmentManager.findFragmentById(R.id.lic_none_placeholder);

        try {
            // A null answer, an inactive license and a trial all lead to the none fragment, which
            // receives the info as it is, null included.
            if (null == info || !info.isActivated() || info.getLicenseType() == LicenseInfo.LIC_TYPE_ANDROID_TRIAL) {
                licenseInfoPanel.setVisibility(View.GONE);
                fragmentManager.beginTransaction()
                        .replace(R.id.lic_none_placeholder, AnprLicenseNoneFragment.newInstance(info))
                        .commit();

            } else {
                // Each text fills a format string with a name; the expiry is a millisecond
                // timestamp shown as a date in the default locale.
                licenseTypeText.setText(getString(R.string.lic_type_fmt, getLicenseTypeName(info.getLicenseType())));
                licenseStatusText.setText(getString(R.string.lic_status_fmt, getLicenseStatusName(info.getLicenseStatus())));
                licenseExpiryText.setText(getString(R.string.lic_expiry_fmt,
                        DateFormat.getDateInstance().format(new Date(info.getLicenseExpiryTs()))));
                licenseInfoPanel.setVisibility(View.VISIBLE);

                if (null != noneFragment) {
                    fragmentManager.beginTransaction().remove(noneFragment).commit();
                }
            }
        } catch (IllegalStateException e) {
            // The state is already saved; the next resume reads the license again.
        }
    }

    /**
     * Known types map to strings; an unknown one is shown as its number.
     */
    private String getLicenseTypeName(int type) {
        switch (type) {
            case LicenseInfo.LIC_TYPE_ANDROID_SINGLE_DEVELOPER:
                return getString(R.string.lic_type_single_developer);
            case LicenseInfo.LIC_TYPE_ANDROID_TEAM_DEVELOPER:
                return getString(R.string.lic_type_team_developer);
            case LicenseInfo.LIC_TYPE_ANDROID_RUNTIME:
                return getString(R.string.lic_type_runtime);
            case LicenseInfo.LIC_TYPE_ANDROID_TRIAL:
                return getString(R.string.lic_type_trial);
            default:
                return Integer.toString(type);
        }
    }

    private String getLicenseStatusName(int status) {
        final String[] names = getResources().getStringArray(R.array.lic_status_names);
        // The status indexes lic_status_names; a value outside the array, e.g. 7 with five names,
        // is shown as "7".
        return (status >= 0 && status < names.length) ? names[status] : Integer.toString(status);
    }
}
