package com.google.firebase.analytics;

import android.content.Context;

/**
 * Stand-in for the Firebase Analytics client, which is an outside analytics service that is not
 * rebuilt here. It holds the one member the app calls and records nothing.
 */
public final class FirebaseAnalytics {
    private static FirebaseAnalytics instance;

    private FirebaseAnalytics() {
    }

    /**
     * The context is ignored in this stub, unlike Firebase's client.
     */
    public static synchronized FirebaseAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new FirebaseAnalytics();
        }
        return instance;
    }
}
