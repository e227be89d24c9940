/*
 * Gives every license-activation screen one link to its host: the attaching Context becomes the
 * listener and is cleared on detach, so getListener returns null while the fragment is detached.
 */
package com.peltatro.anpr.view;

import android.content.Context;

import androidx.fragment.app.Fragment;

import com.peltatro.anpr.view.listener.OnLicenseActivateFragmentsListener;

public class LicActivateBaseFragment extends Fragment {
    private OnLicenseActivateFragmentsListener m_Listener;

    @Override
    public void onAttach(final Context context) {
        super.onAttach(context);

        // A host without the interface makes attach throw a RuntimeException, so the mistake shows
        // as soon as the fragment is added.
        if (context instanceof OnLicenseActivateFragmentsListener) {
            m_Listener = (OnLicenseActivateFragmentsListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnLicenseActivateFragmentsListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();

        m_Listener = null;
    }

    public OnLicenseActivateFragmentsListener getListener() {
        return m_Listener;
    }

}
