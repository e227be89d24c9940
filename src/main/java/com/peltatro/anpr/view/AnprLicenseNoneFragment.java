/*
 * Shows the screen for a user with no installed license and passes the user's choice of activating
 * or buying to the hosting activity. newInstance stores the LicenseInfo in the fragment arguments,
 * onCreate reads it back, and onCreateView uses it, so the field is set before the view is built.
 * The three buttons each call one listener method. The host must implement
 * OnAnprLicenseFragmentListener, and the listener is held only between onAttach and onDetach.
 */
package com.peltatro.anpr.view;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.peltatro.anpr.view.listener.OnAnprLicenseFragmentListener;
import com.peltatro.anprservice.oem.R;
import com.peltatro.license.LicenseInfo;

import java.util.Date;

/**
 * This fragment is used in cases where the user has no licenses installed.
 */
public class AnprLicenseNoneFragment extends Fragment {

    private Button activateButton;
    private Button buyViaSdtButton;
    private Button buyViaGooglePlayButton;
    private TextView trialExpiryText;
    private View rootView;

    /**
     * Stays null when the fragment was created without arguments, and onCreateView then leaves the
     * trial text unchanged.
     */
    private LicenseInfo licenseInfo;
    private OnAnprLicenseFragmentListener listener;

    public AnprLicenseNoneFragment() {
        super();
    }

    /**
     * The license travels in the arguments Bundle under "lic_info" rather than a field, so the
     * framework can rebuild the fragment with the same data after re-creation.
     */
    public static AnprLicenseNoneFragment newInstance(LicenseInfo licenseInfo) {
        AnprLicenseNoneFragment fragment = new AnprLicenseNoneFragment();
        Bundle args = new Bundle();

        args.putParcelable("lic_info", licenseInfo);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // Fails fast at attach time, so the button handlers below can call the listener without
        // checking its type.
        if (context instanceof OnAnprLicenseFragmentListener) {
            listener = (OnAnprLicenseFragmentListener) context;
        } else {
            throw new RuntimeException(context.toString() + " must implement OnAnprLicenseFragmentListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Arguments are read in onCreate, which runs before onCreateView, so licenseInfo is ready
        // when the days left are computed.
        if (getArguments() != null) {
            licenseInfo = getArguments().getParcelable("lic_info");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        rootView = inflater.inflate(R.layout.fragment_anpr_lic_none, container, false);

        trialExpiryText = rootView.findViewById(R.id.tv_licence_trial_exp);
        activateButton = rootView.findViewById(R.id.but_activate);
        buyViaSdtButton = rootView.findViewById(R.id.but_buy_via_sdt);
        buyViaGooglePlayButton = rootView.findViewById(R.id.but_buy_via_googleplay);

        activateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activateLicense();
            }
        });

        buyViaSdtButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                buyOnline();
            }
        });

        buyViaGooglePlayButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                buyOnGooglePlay();
            }
        });

        // for this licence type, display the number of days left until the licence expires
        if (licenseInfo != null && licenseInfo.getLicenseType() == 181) {
            // The result is in milliseconds and is negative once the expiry timestamp has passed.
            long millis = licenseInfo.getLicenseExpiryTs() - (new Date()).getTime();
            if (millis >= 0) {
                // Integer division truncates to whole days: 2.5 days left is 216,000,000 ms, and
                // dividing by 86,400,000 gives 2, while 10 hours left shows 0.
                millis /= (1000 * 60 * 60 * 24);
            } else {
                millis = 0;
            }

            // Appending to an empty string turns the long into its decimal text.
            trialExpiryText.setText(millis + "");
        }

        return rootView;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    /**
     * activateLicense, buyOnGooglePlay and buyOnline each forward one click to the host activity
     * and do no other work.
     */
    private void activateLicense() {
        listener.onAnprLicenseFragmentCmdDoActivate();
    }

    private void buyOnGooglePlay() {
        listener.onAnprLicenseFragmentCmdDoBuyOnGooglePlay();
    }

    private void buyOnline() {
        listener.onAnprLicenseFragmentCmdDoBuyOnline();
    }
}
