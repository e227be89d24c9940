/*
 * Fragment shown while an issue report runs, with a progress bar and a cancel button that sends
 * onReportIssuesCmdCancel to the listener from the base class. The caller moves the bar by calling
 * setProgress once the view exists.
 */
package com.peltatro.anpr.view.report_issues;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.peltatro.anprservice.oem.R;

public class ReportIssueProgressFragment extends ReportIssuesBaseFragment {


    /*
     * Public interface.
     */
    @SuppressWarnings("EmptyMethod")
    public static ReportIssueProgressFragment createInstance() {
        ReportIssueProgressFragment fragment =  new ReportIssueProgressFragment();
        return fragment;
    }

    /*
     * Private members.
     */
    private ProgressBar  progressBar;
    private View         rootView;
    private Button cancelButton;


    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_report_issues_progress,container,false);
        if (rootView==null)
            return null;

        progressBar = rootView.findViewById(R.id.pb_activation_progress);
        cancelButton = rootView.findViewById(R.id.but_cancel);

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                // The listener is null after detach, so a late click sends nothing.
                if (getListener()!=null)
                    getListener().onReportIssuesCmdCancel();
            }
        });

        return rootView;
    }


    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    /**
     * Both values are truncated to int, so progress 42.9 of max 100.0 shows as 42 of 100. Calls
     * made before onCreateView are ignored because the bar is still null.
     */
    public void setProgress(float progress, float maxValue) {
        if (progressBar==null)
            return;
        progressBar.setMax((int)maxValue);
        progressBar.setProgress((int)progress);
    }

}
