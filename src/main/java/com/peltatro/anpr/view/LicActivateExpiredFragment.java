/*
 * Shows the license-expired screen, whose only action is a Close button that forwards to the host
 * listener's onLicActivateCmdClose. createInstance takes no arguments and the fragment keeps no
 * state of its own, so onSaveInstanceState only defers to the base class.
 */
package com.peltatro.anpr.view;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.annotation.Nullable;

import com.peltatro.anprservice.oem.R;

public class LicActivateExpiredFragment extends LicActivateBaseFragment {
    private View m_Root;
    private Button m_CloseButton;

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        m_Root = inflater.inflate(R.layout.fragment_license_expired, container, false);

        if (null == m_Root) {
            return null;
        }

        m_CloseButton = m_Root.findViewById(R.id.but_close);

        m_CloseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // getListener is null between onDetach and the next onAttach, so a click arriving
                // then does nothing.
                if (null != getListener()) {
                    getListener().onLicActivateCmdClose();
                }
            }
        });

        return m_Root;
    }

    public static LicActivateExpiredFragment createInstance() {
        final LicActivateExpiredFragment fragment = new LicActivateExpiredFragment();

        return fragment;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

}
