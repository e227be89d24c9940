/*
 * Final step of issue reporting with a single close button. It sends onReportIssuesCmdClose, the
 * same command as the close button of the details step. createInstance takes no arguments, and
 * onSaveInstanceState only defers to the base class.
 */
package com.peltatro.anpr.view.report_issues;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.peltatro.anprservice.oem.R;

public class ReportIssuesSuccessFragment  extends ReportIssuesBaseFragment{
    private View rootView;
    private Button closeButton;
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_report_issues_success,container,false);
        if (rootView==null)
            return null;

        closeButton = rootView.findViewById(R.id.but_close);

        // Sends nothing when the fragment is detached and the listener is null.
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                if (getListener()!=null)
                    getListener().onReportIssuesCmdClose();
            }
        });

        return rootView;
    }

    @SuppressWarnings("EmptyMethod")
    public static ReportIssuesSuccessFragment createInstance() {
        ReportIssuesSuccessFragment fragment =  new ReportIssuesSuccessFragment();
        return fragment;
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
    }

}
