package com.peltatro.anpr.service;

import android.os.Looper;

import com.peltatro.anpr.host.AnprHost;
import com.peltatro.license.LicenseChecker;
import com.peltatro.license.LicenseError;
import com.peltatro.license.LicenseResult;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AnprNotifyServiceTest {

    @Before
    public void setUp() {
        AnprHost.start();
    }

    /** Starts an activation through LicenseChecker as the app does; the result comes later. */
    private static AtomicReference<LicenseResult> activate(String key, CountDownLatch done) {
        // The callback may run on another thread, so the result is held in an atomic reference.
        final AtomicReference<LicenseResult> result = new AtomicReference<>();
        final LicenseChecker checker = new LicenseChecker(RuntimeEnvironment.getApplication(), AnprNotifyService.class.getName());
        checker.activateLicense(AnprNotifyService.PRODUCT_NAME, key, r -> {
            result.set(r);
            done.countDown();
        });
        return result;
    }

    @Test
    public void keyFormatRule_acceptsTrialAndSdtFormOnly() throws Exception {
        // One count for each of the four activations.
        CountDownLatch done = new CountDownLatch(4);
        // The accepted forms go on to the licence server, which is unreachable here.
        AtomicReference<LicenseResult> trial = activate("TRIAL", done);
        // The accepted form is seven groups of five characters joined by dashes, 41 characters in
        // all.
        AtomicReference<LicenseResult> sdt = activate("SDT12-ABCDE-FGHIJ-KLMNO-PQRST-UVWXY-Z0123", done);
        // Same length as the accepted key, with the dashes moved.
        AtomicReference<LicenseResult> wrongDashes = activate("SDT12-ABCDEF-GHIJ-KLMNO-PQRST-UVWXY-Z0123", done);
        // The last group has four characters.
        AtomicReference<LicenseResult> tooShort = activate("SDT12-ABCDE-FGHIJ-KLMNO-PQRST-UVWXY-Z012", done);
        // Runs work already posted to the main looper before the test thread blocks on the latch.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(done.await(20, TimeUnit.SECONDS));

        assertEquals(LicenseError.SERVER_NOT_AVAILABLE.getResult(), trial.get().getResult());
        assertEquals(LicenseError.SERVER_NOT_AVAILABLE.getResult(), sdt.get().getResult());
        // Malformed keys are refused without reaching the server: INVALID_LICENSE_KEY, not
        // SERVER_NOT_AVAILABLE.
        assertEquals(LicenseError.INVALID_LICENSE_KEY.getResult(), wrongDashes.get().getResult());
        assertEquals(LicenseError.INVALID_LICENSE_KEY.getResult(), tooShort.get().getResult());
    }
}
