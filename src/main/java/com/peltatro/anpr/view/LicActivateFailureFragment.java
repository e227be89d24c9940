/*
 * Shows why an activation failed and lets the user close or retry, each button forwarding to a
 * separate listener method. createInstance stores the error text under ARG_ERROR_DESC, and
 * onCreateView copies it into the details view. onSaveInstanceState writes the displayed text into
 * the saved bundle under that same key.
 */
package com.peltatro.anpr.view;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.peltatro.anprservice.oem.R;

public class LicActivateFailureFragment extends LicActivateBaseFragment {
    private View m_Root;
    private TextView m_ErrorDetails;
    private Button m_CloseButton;
    private Button m_RetryButton;

    public static LicActivateFailureFragment createInstance(String errorDesc) {
        final LicActivateFailureFragment fragment = new LicActivateFailureFragment();
        final Bundle args = new Bundle();
        args.putString("ARG_ERROR_DESC", errorDesc);

        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        m_Root = inflater.inflate(R.layout.fragment_license_activate_failure, container, false);

        if (null == m_Root) {
            return null;
        }

        m_ErrorDetails = m_Root.findViewById(R.id.tv_activation_failure_details);

        // Without the key the details view keeps the text its layout gives it.
        if (getArguments().containsKey("ARG_ERROR_DESC")) {
            m_ErrorDetails.setText(getArguments().getString("ARG_ERROR_DESC"));
        }

        m_CloseButton = m_Root.findViewById(R.id.but_close);

        m_CloseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (null != getListener()) {
                    // Close on error has its own callback, separate from the plain close used by
                    // the success and expired screens, so the host can tell the two apart.
                    getListener().onLicActivateCmdCloseOnError();
                }
            }
        });

        m_RetryButton = m_Root.findViewById(R.id.but_retry);

        m_RetryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (null != getListener()) {
                    // Retry only notifies the host; this fragment does not start activation
                    // itself.
                    getListener().onLicActivateCmdRetryOnError();
                }
            }
        });

        return m_Root;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putString("ARG_ERROR_DESC", m_ErrorDetails.getText().toString());

        super.onSaveInstanceState(outState);
    }

}
