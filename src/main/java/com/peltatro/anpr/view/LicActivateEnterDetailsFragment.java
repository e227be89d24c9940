/*
 * Shows an editable license key field, prefilled from arguments or saved state, and sends the
 * typed text to the host listener when Activate is pressed. createInstance stores the initial key
 * under ARG_LICENSE_KEY, and onCreateView fills the field and wires the button.
 * onSaveInstanceState writes the current text back under the same key, so a recreated fragment
 * shows what the user typed rather than the original argument.
 */
package com.peltatro.anpr.view;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import androidx.annotation.Nullable;

import com.peltatro.anprservice.oem.R;

public class LicActivateEnterDetailsFragment extends LicActivateBaseFragment {
    private View m_Root;
    private EditText m_LicenseKey;
    private Button m_ActivateButton;

    public static LicActivateEnterDetailsFragment createInstance(String licenseKey) {
        final LicActivateEnterDetailsFragment fragment = new LicActivateEnterDetailsFragment();
        final Bundle args = new Bundle();
        args.putString("ARG_LICENSE_KEY", licenseKey);

        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        m_Root = inflater.inflate(R.layout.fragment_license_activate_enter, container, false);
        if (null == m_Root) {
            return null;
        }

        m_LicenseKey = m_Root.findViewById(R.id.ev_new_licence_key);

        // Saved state wins over arguments: a key passed as "A" and edited to "AB" comes back as
        // "AB" after recreation.
        if (null != savedInstanceState && savedInstanceState.containsKey("ARG_LICENSE_KEY")) {
            m_LicenseKey.setText(savedInstanceState.getString("ARG_LICENSE_KEY"));
        } else if (null != getArguments() && getArguments().containsKey("ARG_LICENSE_KEY")) {
            m_LicenseKey.setText(getArguments().getString("ARG_LICENSE_KEY"));
        }

        m_ActivateButton = m_Root.findViewById(R.id.but_activate);

        m_ActivateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (null != getListener()) {
                    // The text is read at click time, so edits made after creation are included,
                    // and the null check skips the call while detached.
                    getListener().onLicActivateCmdActivate(m_LicenseKey.getText().toString());
                }
            }
        });

        return m_Root;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putString("ARG_LICENSE_KEY", m_LicenseKey.getText().toString());
        super.onSaveInstanceState(outState);
    }
}
