/*
 * Runs a Google Play billing task on its own background thread and shows the license it returns,
 * or an error. onCreate inflates the layout, starts the HandlerThread and hands its Handler and a
 * listener to AnprGetRuntimeBillingTask. The listener's callbacks can arrive off the UI thread, so
 * each one is posted through runOnUiThread before it touches any views. onDestroy quits the thread
 * and joins it.
 */
package com.peltatro.anpr.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.peltatro.anpr.billing.AnprBillingTaskBase;
import com.peltatro.anpr.billing.AnprGetRuntimeBillingTask;
import com.peltatro.anprservice.oem.R;
import com.peltatro.camera.util.DebugUtil;

public class AnprGplayActivity extends AppCompatActivity {

    /**
     * Used only as the background thread's name, through Integer.toString.
     */
    private static final int BILLING_THREAD_ID = 583921;

    private ProgressBar progressBar;
    private TextView statusText;

    private Button retryButton;
    private Button closeButton;

    private Handler billingHandler;
    private HandlerThread billingThread;

    private boolean billingStarted = false;

    private BillingTaskListener billingListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_license_gplay);

        progressBar = findViewById(R.id.billing_progress);
        statusText = findViewById(R.id.et_billing_status);

        retryButton = findViewById(R.id.but_retry);
        closeButton = findViewById(R.id.but_close);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeActivity();
            }
        });

        // Must come before the task is created, because billingHandler stays null until
        // startBillingThread assigns it.
        startBillingThread();

        billingListener = new BillingTaskListener();

        AnprGetRuntimeBillingTask billingTask = new AnprGetRuntimeBillingTask(this, billingListener);
        // The handler passed here is bound to the billing thread's looper, so any work the task
        // posts to it runs off the UI thread.
        billingTask.connectBillingServiceAndRun(billingHandler);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Runs after super.onDestroy and blocks until the billing thread has ended.
        stopBillingThread();
    }

    /**
     * Close activity.
     */
    private void closeActivity() {
        finish();
    }

    /**
     * Show license status.
     *
     * @param license the license
     * @param orderId the order id
     */
    private void showLicenseStatus(final String license, final String orderId) {
        progressBar.setVisibility(View.GONE);
        // If formatting throws, the error is only logged and the previous text stays, but the
        // views below are still shown so the user can close the screen.
        try {
            // A null license or order id is formatted as the text "null".
            statusText.setText(String.format("License: %s\nOrder Id:%s", license, orderId));
        } catch (Exception e) {
            e.printStackTrace();
        }
        statusText.setVisibility(View.VISIBLE);
        closeButton.setVisibility(View.VISIBLE);
    }

    /**
     * Show error status.
     *
     * @param error            the error code
     * @param errorDescription the error description
     */
    private void showErrorStatus(final int error, final String errorDescription) {
        progressBar.setVisibility(View.GONE);
        try {
            statusText.setText(String.format("Error Code: %d\nDescription: %s", error, errorDescription));
        } catch (Exception e) {
            e.printStackTrace();
        }
        statusText.setVisibility(View.VISIBLE);
        closeButton.setVisibility(View.VISIBLE);
    }

    /**
     * Start billing thread.
     */
    private void startBillingThread() {
        billingThread = new HandlerThread(Integer.toString(BILLING_THREAD_ID));
        billingThread.start();
        // getLooper waits until the started thread has prepared its looper, so this line must
        // follow start().
        billingHandler = new Handler(billingThread.getLooper());
    }

    /**
     * Stop billing thread.
     */
    private void stopBillingThread() {
        if (billingThread != null) {
            // quitSafely lets messages that are already due finish, then join waits for the thread
            // to end. This wait happens on the UI thread.
            billingThread.quitSafely();
            try {
                billingThread.join();
                // The references are cleared only after a successful join; if the join is
                // interrupted, both fields keep their values.
                billingThread = null;
                billingHandler = null;
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Billing task completion listener.
     */
    private class BillingTaskListener implements AnprBillingTaskBase.BillingTaskCompleteListener {
        @Override
        public void onAnprBillingTaskComplete(final String license, final String orderId) {
            DebugUtil.logD("Billing task complete. Otained license: " + license);

            // Views may only be changed on the UI thread, so the result is handed over to it here.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showLicenseStatus(license, orderId);
                }
            });
        }

        @Override
        public void onAnprBillingTaskError(final int error, final String errorDescription) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showErrorStatus(error, errorDescription);
                }
            });
        }
    }


}
