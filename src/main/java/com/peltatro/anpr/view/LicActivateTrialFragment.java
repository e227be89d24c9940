/*
 * Shows the trial screen and, on Activate, passes a license key fixed at creation to the host
 * listener; unlike the enter-details screen, the user cannot edit it. createInstance puts the key
 * under ARG_LICENSE_KEY, and onCreateView loads it into m_LicenseKey, preferring saved state over
 * arguments. onSaveInstanceState writes it back, so recreation keeps the same key.
 */
package com.peltatro.anpr.view;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.annotation.Nullable;

import com.peltatro.anprservice.oem.R;

public class LicActivateTrialFragment extends LicActivateBaseFragment {
    private View m_Root;
    /**
     * Held as a plain string rather than a view, so it is only set in onCreateView and read by the
     * click handler and onSaveInstanceState.
     */
    private String m_LicenseKey;
    private Button m_ActivateButton;

    public static LicActivateTrialFragment createInstance(String licenseKey) {
        final LicActivateTrialFragment fragment = new LicActivateTrialFragment();
        final Bundle args = new Bundle();
        args.putString("ARG_LICENSE_KEY", licenseKey);

        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        m_Root = inflater.inflate(R.layout.fragment_license_activate_trial, container, false);
        if (null == m_Root) {
            return null;
        }

        if (null != savedInstanceState && savedInstanceState.containsKey("ARG_LICENSE_KEY")) {
            m_LicenseKey = savedInstanceState.getString("ARG_LICENSE_KEY");
        } else if (null != getArguments() && getArguments().containsKey("ARG_LICENSE_KEY")) {
            m_LicenseKey = getArguments().getString("ARG_LICENSE_KEY");
        }

        m_ActivateButton = m_Root.findViewById(R.id.but_activate);

        m_ActivateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (null != getListener()) {
                    // Sends the stored string unchanged; if neither bundle held the key, this is
                    // null.
                    getListener().onLicActivateCmdActivate(m_LicenseKey);
                }
            }
        });


        return m_Root;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putString("ARG_LICENSE_KEY", m_LicenseKey);

        super.onSaveInstanceState(outState);
    }

}
