/*
 * First step of issue reporting, with a begin button that starts the report through the listener
 * and a close button that sends onReportIssuesCmdClose. The begin handler does not read any view
 * content.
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

public class ReportIssuesEnterDetailsFragment extends ReportIssuesBaseFragment {

    private View rootView;
    private Button beginButton;
    private Button closeButton;

    /**
     * Always passes the literal "no-email" and an empty description.
     */
    private void onBeginClicked(View view) {
        if (getListener() != null)
            getListener().onReportIssuesCmdBegin("no-email","");

    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_report_issues_enter_details,container,false);
        if (rootView==null)
            return null;

        beginButton = rootView.findViewById(R.id.but_begin);
        closeButton = rootView.findViewById(R.id.but_close);

        // A method reference fits here because onBeginClicked takes a View and returns nothing,
        // matching View.OnClickListener.
        beginButton.setOnClickListener(this::onBeginClicked);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                if (getListener()!=null)
                    getListener().onReportIssuesCmdClose();
            }
        });

        return rootView;
    }

    /**
     * Takes no arguments, so this fragment carries no Bundle and holds its state only in its
     * views.
     */
    @SuppressWarnings("EmptyMethod")
    public static ReportIssuesEnterDetailsFragment createInstance() {
        ReportIssuesEnterDetailsFragment fragment =  new ReportIssuesEnterDetailsFragment();
        return fragment;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
    }
}
