/*
 * Commands from the issue-report fragments: begin with an email and a description, retry or close
 * after an error, close, or cancel.
 */
package com.peltatro.anpr.view.listener;

public interface OnReportIssuesFragmentsListener {
    void onReportIssuesCmdBegin(String email, String description);
    void onReportIssuesCmdRetryOnError();
    void onReportIssuesCmdCloseOnError();
    void onReportIssuesCmdClose();
    void onReportIssuesCmdCancel();
}
