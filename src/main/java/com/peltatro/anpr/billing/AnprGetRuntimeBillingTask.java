/*
 * Buys one fixed in-app SKU through Google Play Billing and turns each purchase into an activated
 * license. run queries the SKU, launches the purchase flow and waits on mPurchases until
 * onPurchasesUpdated fills and notifies it; if the item is already owned, it re-queries owned
 * purchases instead. Each purchase then goes through processPurchase: its signed JSON is posted to
 * a license server on a worker thread, the returned key is activated through LicenseChecker, and
 * only then is the purchase consumed. Every blocking helper follows one pattern: lock a result
 * object, start async work whose callback fills and notifies it, then wait with a timeout.
 */
package com.peltatro.anpr.billing;

import android.app.Activity;
import android.util.Base64;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.QueryPurchasesParams;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.peltatro.anpr.service.AnprNotifyService;
import com.peltatro.camera.util.DebugUtil;
import com.peltatro.license.LicenseChecker;
import com.peltatro.license.LicenseError;
import com.peltatro.license.LicenseResult;

import java.io.BufferedWriter;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;

public class AnprGetRuntimeBillingTask extends AnprBillingTaskBase {
    private final boolean mFlagDisabled = false;
    private final String mLicenseUrl = "https://licensing.example/update2/gplay_license.php";
    /**
     * Names of the HTTP response headers fetchLicense reads: the numeric result, the error text on
     * failure and the license key on success.
     */
    private final String mResultHeader = "LICCRES";
    private final String mErrorHeader = "LICCERR";
    private final String mKeyHeader = "LICKEY";
    private final String mTypeHeader = "LICCTYPE";
    private final String mStatusHeader = "LICCSTATUS";
    private final String mTimestampHeader = "LICTIMESTAMP";


    /**
     * Purchases to process, filled by onPurchasesUpdated or by the owned-purchases query; also the
     * monitor that run waits on and onPurchasesUpdated notifies.
     */
    private List<Purchase> mPurchases = new ArrayList<>();

    /**
     * Carries a server or connection failure out of fetchLicense; requestLicense copies code into
     * the result and message into the error description.
     */
    private class FetchException extends Exception {
        public int code;
        public String message;

        FetchException(int code, String message) {
            this.code = code;
            this.message = message;
        }
    }

    /**
     * Consumes the token synchronously. The caller holds finalResult's monitor while starting
     * consumeAsync, so the callback can only fill and notify it after wait has released the
     * monitor, and an early reply is not lost. If no reply comes within 15 s or the wait is
     * interrupted, the result stays GENERIC_ERROR.
     */
    private LicenseResult consumePurchase(String token) {
        final LicenseResult finalResult = new LicenseResult(LicenseError.GENERIC_ERROR);
        // Create a new ConsumeParams object.
        ConsumeParams consumeParams = ConsumeParams.newBuilder()
                .setPurchaseToken(token).build();


        synchronized (finalResult) {
            mBillingClient.consumeAsync(consumeParams, new ConsumeResponseListener() {
                @Override
                public void onConsumeResponse(@NonNull BillingResult billingResult, @NonNull String purchaseToken) {
                    synchronized (finalResult) {
                        int result = billingResult.getResponseCode();
                        DebugUtil.logI("SDT_PURCHASE", "Consume respond with code: " + result);

                        // Any response other than OK becomes GENERIC_ERROR with the code in the
                        // text; e.g. code 6 gives "Fails co complete purchase. Error: 6".
                        if(result != 0) {
                            finalResult.setResult(LicenseError.GENERIC_ERROR.getResult());
                            finalResult.setErrorDesc(String.format("Fails co complete purchase. Error: %d", result));
                        } else {
                            finalResult.copyFrom(LicenseError.NO_ERROR);
                        }

                            finalResult.notify();
                    }
                }
            });

            try {
                finalResult.wait(15 * 1000);
            } catch (InterruptedException ex) {
                ex.printStackTrace();

            }

            return finalResult;

        }
    }

    /**
     * Activates the key through LicenseChecker and blocks until its listener fires or timeout ms
     * pass, using the same lock-then-wait handshake as consumePurchase; on timeout or interruption
     * the result stays GENERIC_ERROR.
     */
    private LicenseResult activateLicense(String license, long timeout) {
        final LicenseChecker checker = new LicenseChecker(mActivity, AnprNotifyService.class.getName());
        final LicenseResult finalResult = new LicenseResult(LicenseError.GENERIC_ERROR);


        synchronized (finalResult) {
            checker.activateLicense("SDTANPR", license, new LicenseChecker.ActivationListener() {
                public void onActivationComplete(LicenseResult result) {

                    synchronized (finalResult) {
                        finalResult.copyFrom(result);
                        finalResult.notify();
                    }
                }
            });

            try {
                finalResult.wait(timeout);
            } catch (InterruptedException ignored) {

            }

            return finalResult;
        }
    }

    /**
     * POSTs the form-encoded signed data, signature and email to the license server and judges the
     * outcome only from response headers. The body is read in full but only logged; on success the
     * returned string is the LICKEY header value. Connect and read timeouts are 15 s each.
     */
    private String fetchLicense(String signed_data, String signature, String email) throws FetchException {
        String buffer;
        try {
            DebugUtil.logI("SDT_PURCHASE", "Accessing url: " + mLicenseUrl);
            URL url = new URL(mLicenseUrl);
            HttpsURLConnection connection = (HttpsURLConnection)url.openConnection();
            connection.setReadTimeout(15000);
            connection.setConnectTimeout(15000);
            connection.setRequestMethod("POST");
            connection.setDoInput(true);
            connection.setDoOutput(true);

            // POST params
            List<NameValuePair> params = new ArrayList<>();
            params.add(new NameValuePair("signature", signature));
            params.add(new NameValuePair("signed_data", signed_data));
            params.add(new NameValuePair("email", email));

            OutputStream os = connection.getOutputStream();
            BufferedWriter writer = new BufferedWriter(
                    new OutputStreamWriter(os, "UTF-8"));
            String str = encodeParams(params);
            writer.write(str);

            writer.flush();
            writer.close();
            os.close();

            int strLen;
            char[] charArray = new char[1024];
            StringBuilder bufferStringBuilder = new StringBuilder();

            String hdr;
            int resCode;

            DebugUtil.logI("SDT_PURCHASE", "Accessing url Step1");
            connection.connect();
            // getInputStream throws for HTTP error statuses, and that ends in the generic catch
            // below as "Connection error.".
            InputStream anprInputStream = connection.getInputStream();
            InputStreamReader anprInputStreamReader = new InputStreamReader(anprInputStream);
            int anprInputStrLen = anprInputStreamReader.read(charArray);
            while(anprInputStrLen != -1) {
                bufferStringBuilder.append(charArray, 0, anprInputStrLen);
                anprInputStrLen = anprInputStreamReader.read(charArray);
            }
            buffer = bufferStringBuilder.toString();
            DebugUtil.logI("SDT_PURCHASE", "getting url COntent as string:\n" + buffer);

            hdr = connection.getHeaderField(mResultHeader);
            DebugUtil.logI("SDT_PURCHASE", "Accessing url Step2");
            // A missing or empty result header means the reply does not follow the expected
            // protocol: code -1, "Server error.".
            if(hdr == null || hdr.isEmpty()) {
                DebugUtil.logI("SDT_PURCHASE", "Accessing url Step2. Server error");
                throw new FetchException(-1, "Server error.");
            }

            // resCode is only used as the error code; text that does not parse, e.g. "ok", becomes
            // -1, while Integer.decode also accepts forms such as "0x10" (16) or "-3".
            try {
                resCode = Integer.decode(hdr);
            } catch (NumberFormatException ex) {
                ex.printStackTrace();
                resCode = -1;
            }

            DebugUtil.logI("SDT_PURCHASE", "Accessing url Step3. Hdr mAnprResult = " + hdr);
            // Success requires the exact text "0"; any other value, even "00" which decodes to 0,
            // is thrown with resCode and the LICCERR header text.
            if(hdr.equals("0")) {
                buffer = connection.getHeaderField(mKeyHeader);
            } else {
                String hdrError = connection.getHeaderField(mErrorHeader);

                throw new FetchException(resCode, hdrError);
            }
        } catch (FetchException ex) {
            throw ex;
        } catch (Exception ex) {
            ex.printStackTrace();
            DebugUtil.logI("SDT_PURCHASE", "Accessing url Step2. Connection error");
            throw new FetchException(-1, "Connection error.");
        }

        return buffer;
    }

    /**
     * Runs fetchLicense on a new thread and waits up to 15 s. The worker needs finalResult's
     * monitor, which the caller only releases inside wait, so its notify cannot come before the
     * wait. The initial CONNECTION_IS_BROKEN is what a timeout returns; an interruption replaces
     * it with SERVER_NOT_AVAILABLE. After a timeout the worker keeps running and may still fill
     * finalResult later.
     */
    private LicenseResult requestLicense(final String signed_data, final String signature, final String email) {

        final LicenseResult finalResult = new LicenseResult(LicenseError.CONNECTION_IS_BROKEN);
        synchronized (finalResult) {
            // fetch on a worker thread, wait for it below
            new Thread(new Runnable() {
                @Override
                public void run() {
                    synchronized (finalResult) {
                        try {
                            String key = fetchLicense(signed_data, signature, email);
                            finalResult.setLicense(key);
                            finalResult.notify();
                        } catch (FetchException ex) {
                            finalResult.setResult(ex.code);
                            finalResult.setErrorDesc(ex.message);
                            finalResult.notify();
                        }
                    }
                }

            }).start();

            try {
                finalResult.wait(15000);
            } catch (InterruptedException ex) {
                ex.printStackTrace();
                finalResult.copyFrom(LicenseError.SERVER_NOT_AVAILABLE);
            }

            return finalResult;
        }
    }

    public AnprGetRuntimeBillingTask(Activity ctx, BillingTaskCompleteListener listener) {
        super(ctx, listener);
    }

    private class NameValuePair {
        private String name;
        private String value;

        public NameValuePair(String name, String value) {
            this.name = name;
            this.value = value;
        }

        public String getName() {
            return name;
        }

        public String getValue() {
            return value;
        }
    }

    /**
     * Builds a form-urlencoded body by UTF-8 encoding each name and value and joining pairs with
     * "&"; e.g. [(a, "x y"), (b, "1&2")] gives "a=x+y&b=1%262", and an empty list gives "".
     */
    private String encodeParams(List<NameValuePair> params) throws UnsupportedEncodingException {
        StringBuilder sb = new StringBuilder();
        boolean first = true;
        for (NameValuePair pair : params) {
            if (first) {
                first = false;
            } else {
                sb.append("&");
            }
            sb.append(URLEncoder.encode(pair.getName(), "UTF-8"));
            sb.append("=");
            sb.append(URLEncoder.encode(pair.getValue(), "UTF-8"));
        }
        return sb.toString();
    }


    /**
     * Turns one purchase into a license in a fixed order: fetch the key from the server, activate
     * it, consume the purchase, then report completion with the key and order id. A failure before
     * consumption reports its code and returns, leaving the purchase unconsumed, so a later
     * purchase attempt can meet ITEM_ALREADY_OWNED and run processes the owned purchase again.
     */
    private void processPurchase(String orig_json, String sig, String orderId, String token) {

        byte[] bytes = orig_json.getBytes();
        // The server gets the original purchase JSON Base64-encoded with the DEFAULT flags (0),
        // which wrap lines, alongside Play's signature over the raw JSON.
        String orig_json64 = new String(Base64.encode(bytes, 0));
        DebugUtil.logI("SDT_PURCHASE", "Json: \n" + orig_json);
        DebugUtil.logI("SDT_PURCHASE", "signature: \n" + sig);
        DebugUtil.logI("SDT_PURCHASE", "Json64: \n" + orig_json64);


        DebugUtil.logI("SDT_PURCHASE", "Getting license online....");
        LicenseResult getLicRes = requestLicense(orig_json64, sig, "");
        if(getLicRes == null) {
            DebugUtil.logI("SDT_PURCHASE", "Empty license mAnprResult");
            mListener.onAnprBillingTaskError(LicenseError.CONNECTION_IS_BROKEN.getResult(), LicenseError.CONNECTION_IS_BROKEN.getErrorDesc());
        }

        if(getLicRes.getResult() != LicenseError.NO_ERROR.getResult()) {
            DebugUtil.logI("SDT_PURCHASE", "Getting license ends up with error");
            mListener.onAnprBillingTaskError(getLicRes.getResult(), getLicRes.getErrorDesc());

            return;
        }

        String lic = getLicRes.getLicense();
        DebugUtil.logI("SDT_PURCHASE", "Got license");
        if (lic == null || lic.isEmpty()) {
            mListener.onAnprBillingTaskError(LicenseError.INVALID_LICENSE_KEY.getResult(), LicenseError.INVALID_LICENSE_KEY.getErrorDesc());
            return;
        }

        DebugUtil.logI("SDT_PURCHASE", "Activating license online....");
        LicenseResult res = activateLicense(lic, 15000);

        DebugUtil.logI("SDT_PURCHASE", "Activation mAnprResult: " + res.getResult());
        // Any nonzero activation result stops before the purchase is consumed.
        if(res.getResult() != 0) {
            mListener.onAnprBillingTaskError(res.getResult(), res.getErrorDesc());

            return;
        }

        DebugUtil.logI("SDT_PURCHASE", "Consuming purchased item....");
        LicenseResult consume_res = consumePurchase(token);
        // A failed consume is reported, but it does not stop the completion call below, so the
        // listener can receive both calls for one purchase.
        if(consume_res.getResult() != 0) {
            mListener.onAnprBillingTaskError(consume_res.getResult(), consume_res.getErrorDesc());
        }

        DebugUtil.logI("SDT_PURCHASE", "Notifying billing completness of order: " + orderId+ "....");
        mListener.onAnprBillingTaskComplete(lic, orderId);
    }

    /**
     * Processes every purchase currently in mPurchases on the calling thread; each one can block
     * through three waits of 15 s.
     */
    private void processPurchases() {
        for (Purchase purchase : mPurchases) {
            processPurchase(purchase.getOriginalJson(), purchase.getSignature(), purchase.getOrderId(), purchase.getPurchaseToken());
        }

    }

    /**
     * Billing-client callback for the flow launched in run. OK and ITEM_ALREADY_OWNED add the
     * returned purchases, any other code is reported, and in both cases mPurchases is notified so
     * run stops waiting. A null list returns before notifying, so run only resumes after its 15 s
     * timeout.
     */
    @Override
    public void onPurchasesUpdated(@NonNull BillingResult billingResult, @Nullable List<Purchase> purchases) {
        int resultCode = billingResult.getResponseCode();

        DebugUtil.logI("Purhcase complete with code: " + resultCode);

        if (purchases == null) {
            mListener.onAnprBillingTaskError(resultCode, "Billing fails");
            DebugUtil.logD("onPurchasesUpdated() got empty list.");
            return;
        }

        synchronized (mPurchases) {
            if(resultCode == BillingClient.BillingResponseCode.OK || resultCode == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED)
            {
                for (Purchase purchase : purchases) {

                    mPurchases.add(purchase);
                }
            } else {
                mListener.onAnprBillingTaskError(resultCode, "Billing fails");

                DebugUtil.logD("onPurchasesUpdated() got resultCode: " + resultCode);
            }

            mPurchases.notify();
        }
    }

    /**
     * Posted to the handler once connected. It queries details for the single SKU, launches the
     * purchase flow with the first returned entry, then waits on mPurchases for onPurchasesUpdated
     * and processes what was collected; if the wait ends with an empty list, nothing is processed.
     */
    @Override
    public void run() {
        List<String> skuList = new ArrayList<>();
        skuList.add("sdtanpr_android_rtl");
        SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
        params.setSkusList(skuList).setType(BillingClient.SkuType.INAPP);
        mBillingClient.querySkuDetailsAsync(params.build(), new SkuDetailsResponseListener() {
            @Override
            public void onSkuDetailsResponse(@NonNull BillingResult billingResult, @Nullable List<SkuDetails> skuDetailsList) {
                if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                    mListener.onAnprBillingTaskError(billingResult.getResponseCode(), "Unable to initiate billing");
                    return;
                }

                BillingFlowParams flowParams = BillingFlowParams.newBuilder()
                        .setSkuDetails(skuDetailsList.get(0))
                        .build();

                // The monitor is held from launch until wait, so a notify from onPurchasesUpdated
                // cannot happen before the wait starts and be missed.
                synchronized (mPurchases) {

                    final BillingResult result = mBillingClient.launchBillingFlow(mActivity, flowParams);

                    // An owned item produces no new purchase from the flow, so owned INAPP
                    // purchases are queried and handled in that callback, and this branch returns
                    // without waiting.
                    if(result.getResponseCode() == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {
                        // already purchased
                        QueryPurchasesParams.Builder queryPurchasesParamsBuilder = QueryPurchasesParams.newBuilder();
                        queryPurchasesParamsBuilder.setProductType(BillingClient.ProductType.INAPP);
                        PurchasesResponseListener listener = new PurchasesResponseListener(){
                            @Override
                            public void onQueryPurchasesResponse(@NonNull BillingResult billingResult, @NonNull List<Purchase> list) {

                                if(billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                                    mListener.onAnprBillingTaskError(result.getResponseCode(), "Unable to initiate billing");
                                    return;
                                }
                                // get the purchases from queryPurchases()
                                for(Purchase purchase: list) {
                                    // Owned purchases of other products are skipped; each matching
                                    // one is added and the whole list is processed right away.
                                    if(!purchase.getSkus().contains("sdtanpr_android_rtl"))
                                        continue;

                                    mPurchases.add(purchase);
                                    // process incoming queried purchased items
                                    processPurchases();
                                }
                            }
                        };
                        mBillingClient.queryPurchasesAsync(queryPurchasesParamsBuilder.build(), listener);
                        DebugUtil.logI("SDT_PURCHASE", "Found already owned products!!!");
                        return;
                    }
                    try {
                        mPurchases.wait(15 * 1000);
                    } catch (InterruptedException ex) {
                        ex.printStackTrace();
                    }
                }

                // process incoming newly purchased items
                processPurchases();
            }
        });
    }
}
