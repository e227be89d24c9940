/*
 * Computes the SHA-256 of the app's first signing certificate as lower-case hex once per process,
 * caching it in a static field under the class lock.
 */
package com.peltatro.anpr.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.util.Log;

import java.security.MessageDigest;

public class SecurityUtils {

    /**
     * Null until the first call; after that it holds the result for every later call.
     */
    private static String signatureKey;

    /**
     * SHA-256 of the app's first signing certificate as hex, computed once; "" when the package
     * carries no signature.
     */
    public static synchronized String getSignatureKey(Context context) {
        if (signatureKey != null)
            return signatureKey;

        String key = "";
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
            Signature[] signatures = info.signatures;

            if (signatures != null && signatures.length > 0) {
                MessageDigest digest = MessageDigest.getInstance("SHA-256");
                StringBuilder hex = new StringBuilder();
                for (byte b : digest.digest(signatures[0].toByteArray())) {
                    // Each byte becomes two hex digits, so a key is 64 characters long.
                    hex.append(String.format("%02x", b));
                }
                key = hex.toString();
            }
        } catch (Exception e) {
            Log.w("SecurityUtils", "Failed to read the package signature: " + e.getMessage());
        }

        // Stored even when it is "" after a failure, so later calls do not read the package again.
        signatureKey = key;
        return signatureKey;
    }
}
