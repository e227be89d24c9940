package com.peltatro.camera.common;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.HandlerThread;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The service's state handler: tasks held back by delay, state and expiry on a looper thread of
 * their own, as BnAnprService runs them.
 */
@RunWith(RobolectricTestRunner.class)
public class StatedHandlerTest {

    /** Delays and expiries are milliseconds: 3000 ms have not passed when the worker wakes 600 ms in. */
    @Test
    public void delayAndExpiryAreMilliseconds() throws Exception {
        HandlerThread thread = new HandlerThread("stated");
        thread.start();
        StatedHandler handler = new StatedHandler(thread.getLooper());
        CountDownLatch delayed = new CountDownLatch(1);
        CountDownLatch gated = new CountDownLatch(1);
        // Due 3000 ms after posting. The worker wakes at the state change 600 ms in, and the check
        // ends about 900 ms in. A delay read in the wrong unit would run this task too early.
        handler.postDelayedForStates(delayed::countDown, 3000, null, null, -1);
        // Runs only in state 1 and expires 3000 ms after posting. It must still be pending when
        // state 1 is set, about 900 ms in.
        handler.postForStates(gated::countDown, new Integer[]{1}, null, 3000);
        Thread.sleep(600);
        handler.setState(2);
        assertFalse("ran before its delay", delayed.await(300, TimeUnit.MILLISECONDS));
        handler.setState(1);
        assertTrue("expired before its time", gated.await(2, TimeUnit.SECONDS));
        thread.quitSafely();
    }

    /** The worker thread ends once the handler's looper thread has ended. */
    @Test
    public void workerEndsWithItsLooperThread() throws Exception {
        HandlerThread thread = new HandlerThread("stated");
        thread.start();
        StatedHandler handler = new StatedHandler(thread.getLooper());
        // The worker thread is private, so it is read by reflection.
        Field field = StatedHandler.class.getDeclaredField("workerThread");
        field.setAccessible(true);
        Thread worker = (Thread) field.get(handler);
        thread.quitSafely();
        thread.join(2000);
        // The join is bounded, so a worker that outlives the looper fails the assertion instead of
        // hanging the test.
        worker.join(3000);
        assertFalse(worker.isAlive());
    }
}
