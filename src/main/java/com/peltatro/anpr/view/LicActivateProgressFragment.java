/*
 * Shows an activation progress screen with a Cancel button that forwards to the host listener's
 * onLicActivateCmdCancel. The fragment only reports the cancel request, does not stop any work
 * itself, and saves no state of its own.
 */
package com.peltatro.anpr.view;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;

import androidx.annotation.Nullable;

import com.peltatro.anprservice.oem.R;

public class LicActivateProgressFragment extends LicActivateBaseFragment {
    private View m_Root;
    private ProgressBar m_Progress;
    private Button m_CancelButton;

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        m_Root = inflater.inflate(R.layout.fragment_license_activate_progress, container, false);

        if (null == m_Root) {
            return null;
        }

        m_Progress = m_Root.findViewById(R.id.pb_activation_progress);
        m_CancelButton = m_Root.findViewById(R.id.but_cancel);

        m_CancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The null check drops a click that arrives after onDetach, when the base class
                // has cleared the listener.
                if (null != getListener()) {
                    getListener().onLicActivateCmdCancel();
                }
            }
        });

        return m_Root;
    }

    /**
     * Takes no arguments, so a recreated instance needs nothing restored.
     */
    public static LicActivateProgressFragment createInstance() {
        final LicActivateProgressFragment fragment = new LicActivateProgressFragment();

        return fragment;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

}
