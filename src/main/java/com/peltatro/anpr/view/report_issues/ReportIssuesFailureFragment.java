/*
 * Error step of issue reporting that shows a description and offers retry or close. createInstance
 * stores the text in the fragment arguments under ARG_ERROR_DESC, and onCreateView copies it into
 * the details view. The buttons send onReportIssuesCmdRetryOnError or
 * onReportIssuesCmdCloseOnError to the listener.
 */
package com.peltatro.anpr.view.report_issues;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.peltatro.anprservice.oem.R;

public class ReportIssuesFailureFragment extends ReportIssuesBaseFragment {


    /*
     * Public members.
     */

    @SuppressWarnings("EmptyMethod")
    public static ReportIssuesFailureFragment createInstance(String errorDescription) {
        ReportIssuesFailureFragment fragment =  new ReportIssuesFailureFragment();
        Bundle args = new Bundle();
        // Fragment arguments are kept when the fragment is re-created, so the description is shown
        // again after a configuration change.
        args.putString("ARG_ERROR_DESC",errorDescription);
        fragment.setArguments(args);
        return fragment;
    }

    /*
     * Private members.
     */
    private TextView  detailsView;
    private Button    retryButton;
    private Button    closeButton;
    private View      rootView;


    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_report_issues_failure,container,false);
        if (rootView==null)
            return null;

        detailsView = rootView.findViewById(R.id.tv_activation_failure_details);
        // Relies on the Bundle set by createInstance; without the key, the layout's default text
        // stays.
        if (getArguments().containsKey("ARG_ERROR_DESC"))
            detailsView.setText(getArguments().getString("ARG_ERROR_DESC"));
        closeButton = rootView.findViewById(R.id.but_close);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                if (getListener()!=null)
                    getListener().onReportIssuesCmdCloseOnError();
            }
        });
        retryButton = rootView.findViewById(R.id.but_retry);
        retryButton.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                if (getListener()!=null)
                    getListener().onReportIssuesCmdRetryOnError();
            }
        });

        return rootView;
    }


    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        // Writes the displayed text into the saved state under the same key; this reads
        // detailsView, so it relies on onCreateView having run.
        outState.putString("ARG_ERROR_DESC",detailsView.getText().toString());
        super.onSaveInstanceState(outState);
    }
}
