/*
 * Tracks plates across successive recognition batches to predict how long until the visible plates
 * leave the frame. processResults first drops entries not seen for five seconds. It then matches
 * each new result to a tracked one, recording its last displacement and time step, or starts
 * tracking it. estimateIdleTimeMs extrapolates each plate's last motion to the capture edges set
 * by updateCaptureDimensions and returns the longest wait, or exits early with 0 or 200. The
 * public methods are synchronized on the instance and share the motionResults list.
 */
package com.peltatro.anpr.service;

import com.peltatro.anpr.api.AnprResult;
import com.peltatro.camera.util.DebugUtil;

import java.util.ArrayList;

public class AnprResultsPresenceEstimator {

    public AnprResultsPresenceEstimator() { }

    /**
     * Holds the latest result for one plate. dx, dy and the two timestamps describe only the most
     * recent step between two observations, while lastSeenMs is monotonic milliseconds used for
     * staleness.
     */
    private class TrackedResult {
        public AnprResult result;
        public float dx = 0;
        public float dy = 0;
        public long prevTimestamp = 0;
        public long lastTimestamp= 0;
        /**
         * Stays 0 until a second matching observation arrives, which estimateIdleTimeMs treats as
         * an unconfirmed plate.
         */
        public int updateCount = 0;
        public long lastSeenMs = 0;

        public TrackedResult(AnprResult currentResult) {
            result = currentResult;
            lastSeenMs = System.nanoTime() / 1000000;
        }

        public void update(AnprResult currentResult) {
            dx = currentResult.getX() - result.getX();
            dy = currentResult.getY() - result.getY();
            prevTimestamp = result.getTimestamp();
            lastTimestamp = currentResult.getTimestamp();
            result = currentResult;
            lastSeenMs = System.nanoTime() / 1000000;
            updateCount++;
        }

        public int getUpdateCount() {
            return updateCount;
        }
    };

    ArrayList<TrackedResult> motionResults = new ArrayList<TrackedResult>();
    private int captureWidth = 0;
    private int captureHeight = 0;

    /**
     * Once ten or more entries exist, the one with the smallest lastTimestamp is evicted before
     * adding. Never-updated entries have lastTimestamp 0 and go first, with the earliest in the
     * list winning ties. Eviction needs a lastTimestamp below the current millisecond clock, so
     * otherwise the list can grow past ten.
     */
    private void addResult(AnprResult result) {
        long minLastSeenTimePoint = System.nanoTime() / 1000000;
        int minLastSeenTimePointIndex = -1;
        if (motionResults.size() >= 10) {
            for (int i = 0; i < motionResults.size(); i++) {
                TrackedResult trackedResult = motionResults.get(i);
                if (trackedResult.lastTimestamp < minLastSeenTimePoint) {
                    minLastSeenTimePoint = trackedResult.lastTimestamp;
                    minLastSeenTimePointIndex = i;
                }
            }
        }
        if (minLastSeenTimePointIndex >= 0 && minLastSeenTimePointIndex < motionResults.size()) {
            motionResults.remove(minLastSeenTimePointIndex);
        }
        motionResults.add(new TrackedResult(result));
    }

    private TrackedResult findResult(AnprResult currentResult) {
        for (TrackedResult res : motionResults) {
            // Matching relies on AnprResult.equals and returns the first match in list order.
            if (res.result.equals(currentResult)) {
                return res;
            }
        }

        return null;
    }

    private void removeStaleResults() {
        long nowTimePoint = System.nanoTime() / 1000000;

        for (int i = 0; i < motionResults.size(); i++) {
            TrackedResult trackedResult = motionResults.get(i);
            // Drop results not seen for more than 5 seconds
            if (nowTimePoint - trackedResult.lastSeenMs > 5000) {
                motionResults.remove(trackedResult);
                DebugUtil.logC(false,"Removing too old motion res since " +
                        "time delta is : " + (nowTimePoint - trackedResult.result.getTimestamp()));
                // Steps back after removal because the list shifted left, so the next entry is not
                // skipped.
                i--;
            }
        }
    }

    public synchronized long estimateIdleTimeMs() {
        if (motionResults.size() == 0) {
            return 0;
        }

        long nowTimePoint = System.nanoTime() / 1000000;
        long maxIdleTimeMs = 0;
        for (TrackedResult trackedResult : motionResults) {
            // An entry seen only once, or with a zero time step, makes the whole estimate 0 at
            // once, since no speed can be derived.
            if (trackedResult.getUpdateCount() != 0 && trackedResult.lastTimestamp - trackedResult.prevTimestamp != 0) {
                long idleTimeMs = 0;
                int distToEdge;
                // Verifying dominant motion direction
                if (Math.abs(trackedResult.dx) > 2) {
                    if (trackedResult.dx > 0) {
                        distToEdge = captureWidth - trackedResult.result.getX();
                    } else {
                        distToEdge = -trackedResult.result.getX();
                    }

                    DebugUtil.logC(false, "Estimated distance to disappear for plate: " + trackedResult.result.getPlate() + " is: " + "distToEndX: " + distToEdge);

                    // Linear extrapolation: x=400 moving dx=+20 over 100 ms on a 1280-wide capture
                    // gives distToEdge 880 and timeToEdge lastTimestamp+4400. For leftward motion
                    // both distToEdge and dx are negative, so the quotient stays positive.
                    long timeToEdge = trackedResult.lastTimestamp + (long)(distToEdge * (trackedResult.lastTimestamp - trackedResult.prevTimestamp) / trackedResult.dx);
                    idleTimeMs = timeToEdge - nowTimePoint;

                    DebugUtil.logC(false, "Estimated time to disappear for plate: " + trackedResult.result.getPlate() + " is: " + "timeTOEndX: " + idleTimeMs);
                }
                else if (Math.abs(trackedResult.dy) > 2) {
                    if (trackedResult.dy > 0) {
                        distToEdge = captureHeight - trackedResult.result.getY();
                    } else {
                        distToEdge = -trackedResult.result.getY();
                    }

                    DebugUtil.logC(false, "Estimated distance to disappear for plate: " + trackedResult.result.getPlate() + ", " +
                            "distToEndY: " + distToEdge);

                    // Vertical motion is used only when the horizontal step is 2 or less, with the
                    // same formula against captureHeight.
                    long timeToEdge = trackedResult.lastTimestamp + (long)(distToEdge * (trackedResult.lastTimestamp - trackedResult.prevTimestamp) / trackedResult.dy);
                    idleTimeMs = timeToEdge - nowTimePoint;

                    DebugUtil.logC(false, "Estimated time to disappear for plate: " + trackedResult.result.getPlate() + ", " +
                            "timeTOEndY: " + idleTimeMs);
                } else {
                    // Estimated time to disappear for static plate we set 200ms
                    trackedResult.lastSeenMs = 0;
                    // Zeroing lastSeenMs lets the next removeStaleResults drop this plate once the
                    // clock exceeds 5000 ms. Returning here skips all remaining entries.
                    return 200;
                }

                // A plate already past its predicted exit ends the loop with 0 rather than being
                // skipped.
                if (idleTimeMs < 0) {
                    return 0;
                }

                if (idleTimeMs > maxIdleTimeMs) {
                    maxIdleTimeMs = idleTimeMs;
                }
            }
            else {
                DebugUtil.logC(false, "Estimated time is 0 since was found not confirmed " +
                        "fresh plate: " + trackedResult.result.getPlate());

                // A fresh, not yet confirmed plate allows no idle time
                return 0;
            }
        }

        // The longest wait over all moving plates, so the frame is idle only after the last one
        // should have left.
        return maxIdleTimeMs;
    }

    public synchronized void processResults(AnprResult[] results) {
        // Runs even for an empty batch, so tracked plates age out without new results.
        removeStaleResults();

        if (results == null || results.length <= 0) {
            return;
        }

        // Match and update current results with previous results
        for (AnprResult res : results) {
            TrackedResult foundResult = findResult(res);
            if (foundResult != null) {
                foundResult.update(res);
            }
            else {
                addResult(res);
            }
        }
    }

    /**
     * Both stay 0 until this is called, in which case a rightward plate's distance is just minus
     * its x.
     */
    public synchronized void updateCaptureDimensions(int captureWidth, int captureHeight) {
        this.captureWidth = captureWidth;
        this.captureHeight = captureHeight;
    }
}
