package com.peltatro.camera.util;

/**
 * A one-shot signal with a boolean result. A trigger that comes before the wait is kept.
 */
public class TriggerableBoolean {
    private boolean signaled = false;
    private boolean result = false;

    public synchronized boolean isSignaled() {
        return signaled;
    }

    /**
     * Sets the signal and its result and wakes the waiters.
     */
    public synchronized void triggerWithResult(boolean value) {
        result = value;
        // The result is written before the signal, under the same lock, so a woken waiter always
        // sees both.
        signaled = true;
        notifyAll();
    }

    /**
     * Waits until the signal is set or the time runs out; returns the result, false on timeout.
     */
    public synchronized boolean waitForResult(long timeoutMs) {
        // A timeout of 0 or less returns false at once unless the signal is already set.
        long deadline = System.currentTimeMillis() + timeoutMs;
        while (!signaled) {
            long left = deadline - System.currentTimeMillis();
            if (left <= 0) return false;
            try {
                wait(left);
            } catch (InterruptedException e) {
                // An interrupt restores the flag and returns false, which a caller cannot tell
                // apart from a timeout or a false result.
                Thread.currentThread().interrupt();
                return false;
            }
        }
        return result;
    }

    /**
     * Clears the signal for the next use.
     */
    public synchronized void reset() {
        // Waiters are not woken; they keep waiting until their timeout or the next trigger.
        signaled = false;
        result = false;
    }
}
