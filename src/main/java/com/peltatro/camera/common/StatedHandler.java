/*
 * Extends the Android Handler so it can hold runnables back until the handler's integer state, set
 * through setState, is one they allow. Each post adds a PendingTask to a list guarded by lock and
 * notifies a background thread that every constructor starts. That thread waits up to one second,
 * then scans the list. It posts to this handler each task whose delay has passed and whose state
 * rules match, and it drops tasks that have expired.
 */
package com.peltatro.camera.common;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;

public class StatedHandler extends Handler {

    /**
     * Stays -1 until the first setState call; it is volatile, so the worker sees the latest value.
     */
    private volatile int currentState = -1;
    private ArrayList<PendingTask> pendingTasks = new ArrayList<>();
    private Object lock = new Object();
    private Thread workerThread;

    public StatedHandler() {
        super();
        startWorker();
    }

    public StatedHandler(Callback callback) {
        super(callback);
        startWorker();
    }

    public StatedHandler(Looper looper) {
        super(looper);
        startWorker();
    }

    public StatedHandler(Looper looper, Callback callback) {
        super(looper, callback);
        startWorker();
    }

    /**
     * The worker runs while it is still the thread stored in workerThread, so replacing or
     * clearing that field ends the loop, and while the looper's thread is alive, so a handler whose
     * looper has quit does not leave it running.
     */
    private void startWorker() {
        workerThread = new Thread(new Runnable() {
            @Override
            public void run() {
                while (Thread.currentThread() == workerThread && getLooper().getThread().isAlive()) {
                    dispatchPending();
                }
            }
        });
        workerThread.start();
    }

    private void dispatchPending() {
        synchronized (lock) {
            try {
                // Waiting releases lock so posts and setState can get in. Their notify lets a
                // matching task go out at once, and the one-second timeout rechecks delays and
                // expiry when nobody calls notify.
                lock.wait(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            // Each removal shifts the later items down one place, so k steps back to visit the
            // item now at k. A task's match is tested before its expiry, so a task that matches in
            // the same scan in which it expires is still posted.
            for(int k=0; k<pendingTasks.size(); k++) {
                PendingTask p = pendingTasks.get(k);
                if(p == null) {
                    pendingTasks.remove(p);
                    k--;
                } else if(p.matchesState(currentState)) {
                    // post runs the task on this handler's looper thread, not on the worker
                    // thread.
                    post(p.task);
                    pendingTasks.remove(p);
                    k--;
                } else if(p.isExpired()) {
                    pendingTasks.remove(p);
                    k--;
                }
            }
        }
    }

    /**
     * A task cannot match until delayMilliseconds have passed; an expireInMillisecond of zero or
     * less means the task never expires and waits until a matching state arrives.
     */
    public void postDelayedForStates(Runnable r, int delayMilliseconds, Integer[] allowedStates,
                                     Integer[] blockedStates, int expireInMillisecond) {
        synchronized (lock) {
            pendingTasks.add(new PendingTask(r, delayMilliseconds, allowedStates, blockedStates, expireInMillisecond));
            lock.notify();
        }
    }

    public void postForStates(Runnable r, Integer[] allowedStates, Integer[] blockedStates, int expireInMillisecond) {
        synchronized (lock) {
            pendingTasks.add(new PendingTask(r, 0, allowedStates, blockedStates, expireInMillisecond));
            lock.notify();
        }
    }

    public void setState(int state) {
        synchronized (lock) {
            currentState = state;
            lock.notify();
        }
    }

    private class PendingTask {
        private Runnable task;
        private Integer[] allowedStates;
        private Integer[] blockedStates;
        /**
         * Both are in 0.1 ms ticks; expireTick stays -1 when no expiry was given.
         */
        private Long startTick = 0l, expireTick = -1l;

        public PendingTask(Runnable task, int delayMilliseconds, Integer[] allowedStates,
                           Integer[] blockedStates, int expireInMillisecond) {
            this.task = task;
            this.allowedStates = allowedStates;
            this.blockedStates = blockedStates;
            // nanoTime / 100000 ticks every 0.1 ms, so the delay and expiry in milliseconds are
            // taken ten times. A delay of 500 gives start = now + 5000 ticks, which is 500 ms.
            startTick = System.nanoTime() / 100000l + delayMilliseconds * 10l;
            if(expireInMillisecond > 0)
                expireTick = System.nanoTime() / 100000l + expireInMillisecond * 10l;
        }

        /**
         * A non-empty allowedStates decides alone, and blockedStates is then ignored. For example,
         * allowed {2,3} with state 3 gives true; no allowed list, blocked {1}, state 1 gives
         * false; with neither list, any state matches once the delay has passed.
         */
        boolean matchesState(int state) {
            if(startTick > (System.nanoTime() / 100000l))
                return false;
            if(allowedStates != null && allowedStates.length > 0) {
                for(Integer allowedState : allowedStates)
                    if(allowedState.equals(state))
                        return true;
                return false;
            }

            if(blockedStates != null && blockedStates.length > 0) {
                for(Integer blockedState : blockedStates)
                    if(blockedState.equals(state))
                        return false;
            }
            return true;
        }

        boolean isExpired() {
            if(expireTick < 0)
                return false;
            return expireTick < (System.nanoTime() / 100000l);
        }
    }
}
