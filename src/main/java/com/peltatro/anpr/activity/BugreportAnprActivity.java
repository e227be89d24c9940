/*
 * Walks the user through sending a problem report. An enter-details fragment collects the sender's
 * email. A background task then uploads what the shared BugreportData singleton holds as a
 * multipart form, while a progress fragment shows bytes sent, and a success or failure fragment
 * ends the flow. The fragments call back through OnReportIssuesFragmentsListener to start, retry,
 * cancel or close. startReport cancels any task still held in reportTask before creating a new
 * one. currentFragment is saved into and restored from the instance state, so the visible step
 * survives recreation.
 */
package com.peltatro.anpr.activity;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Base64;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.peltatro.anpr.reporting.ReportIssueTaskResult;
import com.peltatro.anpr.storage.BugreportData;
import com.peltatro.anpr.utils.MultipartUploadUtility;
import com.peltatro.anpr.view.listener.OnReportIssuesFragmentsListener;
import com.peltatro.anpr.view.report_issues.ReportIssueProgressFragment;
import com.peltatro.anpr.view.report_issues.ReportIssuesEnterDetailsFragment;
import com.peltatro.anpr.view.report_issues.ReportIssuesFailureFragment;
import com.peltatro.anpr.view.report_issues.ReportIssuesSuccessFragment;
import com.peltatro.anprservice.oem.R;
import com.peltatro.camera.util.DebugUtil;

import java.io.IOException;

public class BugreportAnprActivity extends AppCompatActivity implements OnReportIssuesFragmentsListener {
    public static final String    ARG_ANPR_PARAMS    = "ARG_ANPR_PARAMS";
    public static final String    ARG_ANPR_PLATE     = "ARG_ANPR_PLATE";
    public static final String    ARG_PNG_IMAGE      = "ARG_PNG_IMAGE";
    public static final String    ARG_PNG_IMAGE_FILENAME = ARG_PNG_IMAGE;

    /**
     * Set only by onReportIssuesCmdBegin and read by the background task when it builds the form
     * fields.
     */
    private String              senderEmail = "";
    private String              plateText = "";
    /**
     * fileData, fileName and anprParams are overwritten on the worker thread with what
     * BugreportData holds at upload time, so their initial values are not what gets uploaded.
     */
    private byte[]              fileData = null;
    private String              fileName = "";
    private String              anprParams = "";
    /**
     * The task of the current upload attempt. It is replaced on each start or retry and cleared on
     * cancel; both paths are synchronized on the activity.
     */
    private ReportIssuesTask    reportTask;

    /**
     * Kept apart from currentFragment so onProgressUpdate can push byte counts to it. It is
     * replaced on every showProgress call, so a restarted upload reports to the new progress view.
     */
    private ReportIssueProgressFragment progressFragment;

    /**
     * The step fragment passed most recently to replace; onSaveInstanceState stores it under
     * "CurrentFragment" and onCreate reads it back.
     */
    private Fragment            currentFragment;

    //======================================
    private synchronized void startReport(){
        // A task still held from an earlier attempt is cancelled first, so its end goes to
        // onCancelled rather than onPostExecute. Then a fresh task is launched and the progress
        // view is shown.
        Intent dataIntent = getIntent();
        if( dataIntent == null ){
            showFailure("Invalid State");
        }

        if( reportTask != null ){
            reportTask.cancel(true);
        }

        // An AsyncTask instance can run only once, so each attempt needs a new object. It takes no
        // arguments because doInBackground reads everything from BugreportData and the activity's
        // fields.
        reportTask = new ReportIssuesTask();
        try {
            reportTask.execute();
        } catch (Exception e){
            e.printStackTrace();
        }

        // Progress updates are delivered through the main looper after this method returns, so
        // progressFragment is already assigned when the first one arrives.
        showProgress();
    }

    private void setupHomeUp() {
        final ActionBar actionBar = getSupportActionBar();
        if( actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    private void showEnterDetails(){
        currentFragment = ReportIssuesEnterDetailsFragment.createInstance();

        final FragmentManager fragmentManager = getSupportFragmentManager();
        try {
            // Plain commit throws IllegalStateException once state has been saved; the exception
            // is swallowed, so in that case the step is simply not shown.
            fragmentManager.beginTransaction()
                    .replace(R.id.fragment_container, currentFragment)
                    .setCustomAnimations(R.anim.fade_in, R.anim.fade_out)
                    .commit();
        } catch (IllegalStateException e) {
        }
    }

    private void showFailure( String desc ){
        currentFragment = ReportIssuesFailureFragment.createInstance(desc);

        final FragmentManager fragmentManager = getSupportFragmentManager();
        try {
            // commitAllowingStateLoss lets the failure view replace the current one even when a
            // task callback arrives after onSaveInstanceState, where plain commit would throw.
            fragmentManager.beginTransaction()
                    .replace(R.id.fragment_container, currentFragment)
                    .setCustomAnimations(R.anim.fade_in, R.anim.fade_out)
                    .commitAllowingStateLoss();
        } catch (IllegalStateException e) {
        }
    }

    private void showProgress(){
        // A new progress fragment for each attempt, stored in progressFragment as well so progress
        // values reach it.
        progressFragment = ReportIssueProgressFragment.createInstance();
        currentFragment = progressFragment;

        final FragmentManager fragmentManager = getSupportFragmentManager();
        try {
            fragmentManager.beginTransaction()
                    .replace(R.id.fragment_container, currentFragment)
                    .setCustomAnimations(R.anim.fade_in, R.anim.fade_out)
                    .commit();
        } catch (IllegalStateException e) {
        }
    }

    private void showSuccess(){
        currentFragment = ReportIssuesSuccessFragment.createInstance();

        final FragmentManager fragmentManager = getSupportFragmentManager();
        try {
            fragmentManager.beginTransaction()
                    .replace(R.id.fragment_container, currentFragment)
                    .setCustomAnimations(R.anim.fade_in, R.anim.fade_out)
                    .commitAllowingStateLoss();
        } catch (IllegalStateException e) {
        }
    }

    //======================================
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_report_anpr_results_issues);
        setupHomeUp();

        // On recreation the FragmentManager re-attaches the saved fragment itself, so only the
        // field is restored and no new enter-details step is added.
        if (savedInstanceState != null) {
            currentFragment = getSupportFragmentManager().getFragment(savedInstanceState, "CurrentFragment");

        } else {
            showEnterDetails();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        if( super.onOptionsItemSelected(item) ) {
            return true;
        }

        // Up ends with RESULT_CANCELED, while the fragments' close commands end with RESULT_OK.
        if( item.getItemId() == android.R.id.home){
            setResult(RESULT_CANCELED);
            finish();
            return true;
        }

        return false;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        getSupportFragmentManager().putFragment(outState, "CurrentFragment", currentFragment);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    // Implementation of OnReportIssuesFragmentsListener
    @Override
    public void onReportIssuesCmdBegin(String senderEmail, String description) {
        // The description argument is not stored; only the email reaches the upload form.
        this.senderEmail = senderEmail;
        startReport();
    }

    @Override
    public synchronized void onReportIssuesCmdCancel() {
        // Cancelling with no task is a no-op. Otherwise cancel(true) interrupts the worker, and
        // AsyncTask then routes the end to onCancelled, which shows the cancelled-failure view.
        if( reportTask == null ){
            return;
        }

        reportTask.cancel(true);
        reportTask = null;
    }

    @Override
    public void onReportIssuesCmdClose() {
        setResult(RESULT_OK);
        finish();
    }

    @Override
    public void onReportIssuesCmdCloseOnError() {
        setResult(RESULT_OK);
        finish();
    }

    @Override
    public void onReportIssuesCmdRetryOnError() {
        // A retry repeats the whole startReport path, including reading BugreportData again.
        startReport();
    }


    //======================================
    public class ReportIssuesTask extends AsyncTask< Object, Float, ReportIssueTaskResult >{
        @Override
        protected ReportIssueTaskResult doInBackground(Object... params) {
            // Stays 0 unless the file was read; after a successful upload it holds the file size
            // in bytes, sent once more as the total with a completed count of 0.
            float totalProgress = 0;
            final BugreportData report = BugreportData.getInstance();
            // The shared report must be locked before its fields are read. If locking fails, the
            // task returns -1 without touching the network; once the lock is taken, the finally
            // block releases it on every exit.
            if( !report.lock() ){
                return new ReportIssueTaskResult( -1, "Incomplete Data to report" );
            }

            try {
                anprParams = report.getAnprParams();
                fileName = report.getFileName();
                fileData = report.getFileData();
                // Missing data also yields -1, with a different message; the lock is still
                // released by finally.
                if( anprParams == null || fileName == null || fileData == null ){
                    return new ReportIssueTaskResult( -1, "Incomplete Data collected for report" );
                }

                totalProgress = fileData.length;

                // The server address is stored Base64-encoded with the URL-safe alphabet and
                // decoded into a string before it is given to the uploader.
                String serverUrl = new String(Base64.decode("aHR0cHM6Ly93d3cuc2QtdG9vbGtpdC5jb20vd2FucHJfZmVlZHMyLnBocA", Base64.URL_SAFE));
                MultipartUploadUtility uploader = new MultipartUploadUtility(serverUrl, "utf-8");
                uploader.addFormField("aplate", "???" );
                uploader.addFormField("aparams", anprParams );
                uploader.addFormField("asenderemail", senderEmail);
                uploader.addFilePart("file", fileName, fileData, new MultipartUploadUtility.OnProgressNotifyListener() {
                    @Override
                    public void onFileUploadProgress(long completed, long total) {
                        // Byte counts are converted to floats and delivered to onProgressUpdate on
                        // the main thread.
                        publishProgress((float)completed, (float)total );
                    }
                });
                // finish sends the request; its return value is only logged, so any finish that
                // does not throw IOException counts as success.
                DebugUtil.logD("Upload complete: " + uploader.finish() );

            } catch (IOException e) {
                // Network or stream failures become code -2 carrying the exception message, which
                // onPostExecute passes on to the failure view.
                return new ReportIssueTaskResult( -2, e.getMessage() );
            } finally {
                report.unlock();
            }

            publishProgress(0f, totalProgress);
            return new ReportIssueTaskResult( 0, "" );
        }

        @Override
        protected void onPostExecute(ReportIssueTaskResult reportIssueTaskResult) {
            // Code 0 means success; any other code (-1 or -2 from doInBackground) shows the
            // failure view with Desc.
            if( reportIssueTaskResult.ResultCode == 0 ){
                showSuccess();
            } else {
                showFailure(reportIssueTaskResult.Desc);
            }

        }

        @Override
        protected void onProgressUpdate(Float... values) {
            // values[0] is bytes completed and values[1] the total; the guard skips updates when
            // no progress view exists or fewer than two values arrive.
            if(progressFragment != null && values != null && values.length >= 2 ){
                progressFragment.setProgress(values[0], values[1] );
            }
        }

        @Override
        protected void onCancelled() {
            // Runs instead of onPostExecute when the task was cancelled before it finished,
            // whether by the fragment's cancel command or by startReport replacing it.
            showFailure(getString(R.string.operation_canceled));
        }
    }
}
