/*
 * Shared base for billing tasks. It builds a BillingClient with pending purchases enabled and
 * registers this object as its purchases listener, so purchase results reach the subclass's
 * onPurchasesUpdated. connectBillingServiceAndRun must be called first: only after a successful
 * setup is this Runnable posted to the given Handler, so run executes on that handler's thread
 * with a ready client. Outcomes go to a BillingTaskCompleteListener.
 */
package com.peltatro.anpr.billing;

import android.app.Activity;
import android.os.Handler;

import androidx.annotation.NonNull;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.PurchasesUpdatedListener;

public abstract class AnprBillingTaskBase implements Runnable, PurchasesUpdatedListener {
    protected Activity mActivity;
    protected BillingClient mBillingClient;
    protected BillingTaskCompleteListener mListener;


    public AnprBillingTaskBase(Activity ctx, BillingTaskCompleteListener listener) {
        mBillingClient = BillingClient.newBuilder(ctx).enablePendingPurchases().setListener(this).build();
        mActivity = ctx;
        mListener = listener;
    }

    public void connectBillingServiceAndRun(final Handler handler) {
        mBillingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(@NonNull BillingResult billingResult) {
                if (billingResult.getResponseCode() ==  BillingClient.BillingResponseCode.OK) {
                    // The BillingClient is ready, run the task on the handler.
                    handler.post(AnprBillingTaskBase.this);
                } else {
                    if(mListener != null) {
                        mListener.onAnprBillingTaskError(billingResult.getResponseCode(), "Fails to connect to the billing services");
                    }
                }
            }
            @Override
            public void onBillingServiceDisconnected() {
                mListener.onAnprBillingTaskError(2, "Connection to billing services lost");
            }
        });
    }

    /**
     * num comes from several sources: billing response codes, LicenseError results and
     * license-server codes, so it does not belong to a single enumeration.
     */
    public interface BillingTaskCompleteListener {
        void onAnprBillingTaskComplete(String license, String orderId);
        void onAnprBillingTaskError(int num, String msg);
    }

}
