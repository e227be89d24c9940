/*
 * Shared parent of the issue-report fragments that takes its listener from the hosting context on
 * attach and drops it on detach. onAttach throws RuntimeException when the context does not
 * implement OnReportIssuesFragmentsListener, so every host must implement it. Between onDetach and
 * the next onAttach, getListener returns null, which is why every click handler checks it.
 */
package com.peltatro.anpr.view.report_issues;

import android.content.Context;

import androidx.fragment.app.Fragment;

import com.peltatro.anpr.view.listener.OnReportIssuesFragmentsListener;

@SuppressWarnings("ALL")
public class ReportIssuesBaseFragment extends Fragment {

    private OnReportIssuesFragmentsListener listener;
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof OnReportIssuesFragmentsListener){
            listener  = (OnReportIssuesFragmentsListener)context;
        }
        else {
            throw new RuntimeException(context.toString() +
                    " must implement OnReportIssuesFragmentsListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    public OnReportIssuesFragmentsListener getListener() {
        return listener;
    }
}
