/*
 * Runs an EGL context on its own GL thread and drives a renderer, optional sub-render surfaces and
 * queued off-screen tasks on behalf of other threads. Public methods store a request under
 * stateLock, set a bit in pendingFlags under eventLock and notify. The GL loop then handles one
 * request per pass in a fixed priority, with task execution and drawing sharing the last branch. A
 * second thread keeps delayed tasks sorted by due time and hands each one to the immediate queue
 * when it falls due. setDestinationSurface or setupOffscreen must succeed before frames can draw,
 * release stops both threads, and where locks nest the order is scheduleLock, then stateLock, then
 * eventLock.
 */
package com.peltatro.camera.gl;

import android.opengl.EGL14;
import android.opengl.GLES11;
import android.util.Log;
import android.view.Surface;

import com.peltatro.camera.common.AbstractReusedObjectsCache;
import com.peltatro.camera.util.CamSize;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;
import javax.microedition.khronos.opengles.GL10;

/**
 * Manages EGL context.
 * To use this class:
 * 1) instantiate it, specifying the renderer
 * 2) set the destination surface or set up an offscreen surface
 */
public class KronosEglContextManager implements EglContextManager {
    public static final int EGL_OPENGL_ES_BIT = 0x0001;
    /**
     * Passed as EGL_RENDERABLE_TYPE in initEgl so that only configs able to back an ES2 context
     * are chosen.
     */
    public static final int EGL_OPENGL_ES2_BIT = 0x0004;
    /**
     * Divides System.nanoTime() into the millisecond clock that due times and waits use; for
     * example, 5,000,000,000 ns reads as 5000 ms.
     */
    public static final long NANO_IN_MS = 1000000;

    /**
     * Request bits ORed into pendingFlags; each is a distinct single bit, so several requests can
     * be pending at once and each can be cleared on its own.
     */
    private static final int PENDING_DESTROY = 0x0001;
    private static final int PENDING_INIT = 0x0002;
    private static final int PENDING_UNASSIGN_DESTINATION_SURFACE = 0x0004;
    private static final int PENDING_RESIZE = 0x0010;
    private static final int PENDING_OFFSCREEN_TASK = 0x0020;
    private static final int PENDING_INVALIDATE = 0x0008;
    private static final int PENDING_PAUSE = 0x0040;
    private static final int PENDING_RESUME = 0x0080;
    private static final int PENDING_SUBRENDER_INIT = 0x0100;
    private static final int PENDING_SUBRENDER_RELEASE = 0x0200;
    private static final int PENDING_RENDER_TARGET_UPDATE = 0x0400;

    /**
     * Set by initEgl on the GL thread and null until the first init, which drawFrame checks before
     * doing anything.
     */
    EGL10 egl;
    private Renderer renderer;
    private Surface destinationSurface;

    private EGLDisplay eglDisplay = EGL10.EGL_NO_DISPLAY;
    /**
     * Has one slot because eglChooseConfig is asked for at most eglConfigs.length configs and only
     * the first is used.
     */
    private EGLConfig[] eglConfigs = new EGLConfig[1];
    private EGLContext eglContext = EGL10.EGL_NO_CONTEXT;
    private EGLSurface eglSurface = EGL10.EGL_NO_SURFACE;

    /**
     * Compared with Thread.currentThread() to keep each loop running, to reject calls from the GL
     * thread and to answer isInGlThread; the GL thread nulls glThread itself when it handles
     * destroy, and release nulls taskThread, which ends the matching loop.
     */
    private Thread glThread;
    private Thread taskThread;
    /**
     * stateLock guards request data (sizes, surface, task list, target maps, invalidation count);
     * eventLock guards pendingFlags and wakes the GL loop; initLock lets init callers wait until
     * the GL thread has finished EGL setup.
     */
    private Object stateLock = new Object();
    private Object eventLock = new Object();
    private Object initLock = new Object();

    /**
     * Requested destination size, written under stateLock by API calls and read by the GL thread;
     * it is 0x0 after unassignDestinationSurface.
     */
    private int width;
    private int height;
    /**
     * Immediate tasks waiting for the GL thread; drainOffScreenTasks swaps out the whole list at
     * once.
     */
    private ArrayList<OffScreenTask> offScreenTasks = new ArrayList<>();

    /**
     * Delayed tasks sorted by ascending due time and guarded by scheduleLock, so the head is
     * always the next one to fall due.
     */
    private ArrayList<ScheduledTask> scheduledTasks = new ArrayList<>();

    /**
     * Recycles ScheduledTask objects: postOffScreenTask(task, delay) picks one, and the runner
     * parks it after handing its task over.
     */
    private TaskPool taskPool = new TaskPool();

    /**
     * Number of frames requested since the last draw pass; each pass draws that many frames and
     * resets the count.
     */
    private volatile int pendingInvalidations;
    private Object scheduleLock = new Object();
    /**
     * While true, both postOffScreenTask overloads drop new tasks and still return SUCCESS.
     */
    private volatile boolean paused = false;

    /**
     * renderTargets holds targets that were added but not yet initialised,
     * pendingRenderTargetUpdates holds the latest size update per surface, and activeSubSurfaces
     * holds initialised targets that are drawn each frame. The maps are keyed by Surface, so a
     * second add or update for the same surface replaces the first.
     */
    private HashMap<Surface, SubRenderTarget> renderTargets = new HashMap<>();
    private HashMap<Surface, SubRenderTarget> pendingRenderTargetUpdates = new HashMap<>();
    private HashMap<Surface, SubRenderTarget> activeSubSurfaces = new HashMap<>();


    private class TaskPool extends AbstractReusedObjectsCache<ScheduledTask>{
        @Override
        protected boolean canReuse(ScheduledTask reusable, Object... params) {
            reusable.reset((OffScreenTask) params[0], (Long) params[1]);
            return true;
        }

        @Override
        protected ScheduledTask createNewInstance(Object... params) {
            return new ScheduledTask((OffScreenTask) params[0], (Long) params[1]);
        }
    }

    private class ScheduledTaskRunner implements Runnable {
        @Override
        public void run() {
            // Loops until release sets taskThread to null and notifies scheduleLock.
            while (Thread.currentThread() == taskThread) {
                ScheduledTask task;
                long waitTime;
                synchronized (scheduleLock) {
                    waitTime = 0;
                    // Hands over every task whose due time has passed; because the list is sorted,
                    // the first task still in the future stops the loop. For example, with heads
                    // due at 1000 and 1040 and the clock at 1020, the first is posted and the
                    // second gives waitTime 20.
                    while (scheduledTasks.size() > 0) {
                        task = scheduledTasks.get(0);
                        if (task != null) {
                            waitTime = task.getDueTime() - System.nanoTime() / NANO_IN_MS;
                            if (waitTime > 0) {
                                break;
                            } else {
                                // Goes through the immediate queue, so the task still runs on the
                                // GL thread and is dropped while paused; scheduleLock stays held
                                // across this call.
                                postOffScreenTask(task.getTask());
                                scheduledTasks.remove(0);
                                // Parked only after it has been removed from the list, so the pool
                                // can hand the same object out again.
                                taskPool.park(task);
                            }
                        } else {
                            break;
                        }
                    }

                    // Recomputed here because the loop above may have ended on an empty list or on
                    // a null head.
                    if (scheduledTasks.size() > 0) {
                        task = scheduledTasks.get(0);
                        if (task != null) {
                            waitTime = task.getDueTime() - System.nanoTime() / NANO_IN_MS;
                        }
                    } else {
                        waitTime = 0;
                    }

                    // wait(0) blocks until notified, which is what an empty queue needs. A task
                    // posted with a shorter delay notifies and recomputes the wait. A head task
                    // that has just come due gives 0 too; it is handed over on the next pass.
                    if (waitTime > 0 || scheduledTasks.size() == 0) {
                        try {
                            scheduleLock.wait(waitTime);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }
                Thread.yield();
            }
        }
    }


    private class GlThreadLoop implements Runnable {

        @Override
        public void run() {
            // The GL thread runs until it handles the destroy flag that release() sets, and then
            // clears glThread; the 1000 ms timed wait also lets it notice a flag set without
            // notify, such as PENDING_SUBRENDER_RELEASE raised from drawFrame on this thread.
            while (Thread.currentThread() == glThread) {
                synchronized (eventLock) {
                    // Waits only when nothing is pending; a request cannot slip in between this
                    // check and the wait, because setters notify while holding the same lock.
                    if (pendingFlags == 0) {
                        try {
                            eventLock.wait(1000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }

                // The branches form a priority chain, and each pass handles only the first pending
                // request. For example, with RESIZE and INVALIDATE both set, this pass resizes and
                // the next pass draws.
                if ((pendingFlags & PENDING_DESTROY) != 0) {
                    // The destroy flag is never cleared, so setDestinationSurface and
                    // setupOffscreen keep returning ALREADY_RELEASED afterwards.
                    releaseEgl();
                    glThread = null;
                    break;
                } else if ((pendingFlags & PENDING_INIT) != 0) {
                    // Tearing down first lets a second init replace the earlier surface and
                    // context, and the renderer sees onRelease before onInit.
                    releaseEgl();
                    ErrorCode error = initEgl();
                    // UNASSIGN is cleared as well because the releaseEgl above has already done
                    // what it asks.
                    clearPendingFlags(PENDING_INIT | PENDING_UNASSIGN_DESTINATION_SURFACE);
                    // Waiters are woken even when init failed, so the caller of
                    // setDestinationSurface or setupOffscreen is never left blocked; the failure
                    // reaches the renderer only through onError.
                    synchronized (initLock) {
                        initLock.notifyAll();
                    }
                    if (error != ErrorCode.SUCCESS) {
                        reportError(error);
                    }
                } else if ((pendingFlags & PENDING_UNASSIGN_DESTINATION_SURFACE) != 0) {
                    // Releases the main surface, the context and every active subsurface; until
                    // the next init, drawFrame fails to make the context current and returns
                    // early.
                    releaseEgl();
                    clearPendingFlags(PENDING_UNASSIGN_DESTINATION_SURFACE);
                } else if ((pendingFlags & PENDING_RESIZE) != 0) {
                    // Cleared before the size is read, so a size set meanwhile raises it again.
                    clearPendingFlags(PENDING_RESIZE);
                    ErrorCode error = handleSurfaceChanged();
                    if (error != ErrorCode.SUCCESS) {
                        reportError(error);
                    }
                } else if ((pendingFlags & PENDING_PAUSE) != 0) {
                    // The renderer's onPause runs here on the GL thread; pause() has already set
                    // the paused field on the caller's thread.
                    pauseRenderer();
                    clearPendingFlags(PENDING_PAUSE);
                } else if ((pendingFlags & PENDING_RESUME) != 0) {
                    resumeRenderer();
                    clearPendingFlags(PENDING_RESUME);
                } else if ((pendingFlags & PENDING_SUBRENDER_INIT) != 0) {
                    // Targets are moved out under stateLock and initialised outside it, so EGL
                    // work and subrenderer callbacks never run while holding the lock that API
                    // callers take. The flag is cleared as they are taken, so a target added
                    // meanwhile raises it again.
                    HashMap<Surface, SubRenderTarget> targets = new HashMap<>();
                    synchronized (stateLock) {
                        clearPendingFlags(PENDING_SUBRENDER_INIT);
                        List<Surface> surfaces = new ArrayList<>(renderTargets.keySet());
                        for (int i = 0; i < surfaces.size(); i++) {
                            Surface surface = surfaces.get(i);
                            targets.put(surface, renderTargets.get(surface));
                            renderTargets.remove(surface);
                        }
                    }
                    for (Surface surface : targets.keySet()) {
                        SubRenderTarget target = targets.get(surface);
                        ErrorCode error = initSubSurface(target);
                        // Only targets whose init succeeded join activeSubSurfaces and are drawn;
                        // a failed one is logged and dropped, although its subrenderer has already
                        // received onSubSurfaceInit.
                        if (error == ErrorCode.SUCCESS) {
                            activeSubSurfaces.put(surface, target);
                        } else {
                            Log.d("KronosEglContextManager", String.format("Failed to init " +
                                    "subsurface. Error: %d", error.ordinal()));
                        }
                    }
                } else if ((pendingFlags & PENDING_RENDER_TARGET_UPDATE) != 0) {
                    HashMap<Surface, SubRenderTarget> targets = new HashMap<>();
                    synchronized (stateLock) {
                        clearPendingFlags(PENDING_RENDER_TARGET_UPDATE);
                        for (Surface surface : new ArrayList<>(pendingRenderTargetUpdates.keySet())) {
                            targets.put(surface, pendingRenderTargetUpdates.get(surface));
                            pendingRenderTargetUpdates.remove(surface);
                        }
                    }
                    for (Surface surface : targets.keySet()) {
                        SubRenderTarget target = targets.get(surface);
                        // An update reaches only a target that is already active; an update for a
                        // surface still waiting for init, or already released, is discarded, and
                        // only width and height are copied.
                        SubRenderTarget activeTarget = activeSubSurfaces.get(surface);
                        if (activeTarget != null) {
                            activeTarget.setWidth(target.getWidth());
                            activeTarget.setHeight(target.getHeight());
                            updateSubSurface(activeTarget);
                        }
                    }
                } else if ((pendingFlags & PENDING_SUBRENDER_RELEASE) != 0) {
                    ArrayList<SubRenderTarget> targets = new ArrayList<>();
                    synchronized (stateLock) {
                        clearPendingFlags(PENDING_SUBRENDER_RELEASE);
                        List<Surface> surfaces = new ArrayList<>(activeSubSurfaces.keySet());
                        for (int i = 0; i < surfaces.size(); i++) {
                            Surface surface = surfaces.get(i);
                            SubRenderTarget target = activeSubSurfaces.get(surface);
                            // Only targets marked by removeRenderTarget or by a failed swap in
                            // drawFrame are removed; all others stay active.
                            if (target.isMarkToBeDeleted()) {
                                activeSubSurfaces.remove(surface);
                                targets.add(target);
                            }
                        }
                    }
                    // Released outside stateLock so subrenderer callbacks run without holding the
                    // lock that API callers take.
                    for (SubRenderTarget target : targets) {
                        releaseSubSurface(target);
                    }

                } else {
                    // Tasks run before drawing in the same pass, so work posted together with an
                    // invalidate is finished before that frame draws.
                    if ((pendingFlags & PENDING_OFFSCREEN_TASK) != 0) {
                        // Returns null when the queue was empty.
                        ArrayList<OffScreenTask> tasks = drainOffScreenTasks();
                        if (tasks != null) {
                            while (tasks.size() > 0) {
                                OffScreenTask task = tasks.remove(0);
                                if (task != null) {
                                    executeTask(task);
                                }
                            }
                        }
                    }
                    if ((pendingFlags & PENDING_INVALIDATE) != 0) {
                        int counter;
                        // The count is read and reset under stateLock. An invalidate that
                        // increments first is counted in this pass; one that increments afterwards
                        // leaves its count and flag for the next pass.
                        synchronized (stateLock) {
                            counter = pendingInvalidations;
                            clearPendingFlags(PENDING_INVALIDATE);
                            pendingInvalidations = 0;
                        }
                        // Draws one frame per counted invalidate, numbering downwards so the last
                        // frame of the pass is 0; for example, three invalidates draw frames 2, 1
                        // and 0.
                        while (counter > 0) {
                            counter--;
                            drawFrame(counter);
                        }
                    }
                }
                Thread.yield();
            }
        }
    }

    /**
     * A sub-render target is an extra surface with its own size and rotation, drawn after the main
     * surface each frame by its SubRenderer; the subrenderer is null in the size-only records kept
     * in pendingRenderTargetUpdates.
     */
    private class SubRenderTarget extends KronosEglSurfaceWrp {
        private SubRenderer subRenderer;

        public SubRenderTarget(Surface surface, int width, int height, int rotation, SubRenderer subRenderer) {
            super(surface, width, height, rotation);
            this.subRenderer = subRenderer;
        }

        public SubRenderer getSubRenderer() {
            return subRenderer;
        }
    }

    /**
     * Delayed task entry whose dueTime is an absolute time on the millisecond clock derived from
     * nanoTime.
     */
    private class ScheduledTask {
        private long dueTime;
        OffScreenTask task;

        public ScheduledTask(OffScreenTask task, long delayInMs) {
            reset(task, delayInMs);
        }

        public void reset(OffScreenTask task, long delayInMs) {
            this.task = task;
            // For example, a delay of 50 posted when the clock reads 1000 gives a due time of
            // 1050; a zero or negative delay is already due on the runner's next pass.
            this.dueTime = delayInMs + System.nanoTime() / NANO_IN_MS;
        }

        public long getDueTime() {
            return this.dueTime;
        }

        public OffScreenTask getTask() {
            return this.task;
        }
    }

    /**
     * Set and cleared only under eventLock, so no read-modify-write loses another thread's flag;
     * volatile for the GL thread's unlocked reads.
     */
    private volatile int pendingFlags = 0;

    /**
     * Callers that hold stateLock reach this method from inside it, which fixes the lock order as
     * stateLock and then eventLock.
     */
    private void clearPendingFlags(int flags) {
        synchronized (eventLock) {
            pendingFlags &= ~flags;
        }
    }

    /**
     * Called on the GL thread; the error is dropped when there is no renderer.
     */
    private void reportError(ErrorCode error) {
        // report to the renderer
        if (renderer != null) {
            renderer.onError(this, error);
        }

    }


    private void executeTask(OffScreenTask currentTask) {
        currentTask.onExecute(this);
    }

    /**
     * Both threads start at once and idle until requests arrive; no EGL objects exist until
     * setDestinationSurface or setupOffscreen has run.
     */
    public KronosEglContextManager(Renderer renderer) {
        this.renderer = renderer;
        glThread = new Thread(new GlThreadLoop(), "KronosEglCtxManager");
        glThread.start();
        taskThread = new Thread(new ScheduledTaskRunner());
        taskThread.start();
    }

    public ErrorCode addRenderTarget
            (Surface surface, int width, int height, int rotation, SubRenderer subRenderer) {

        // A null surface is ignored and still reports SUCCESS; the target is initialised later on
        // the GL thread, so getRenderTargetSize returns 0x0 for it until then.
        if (surface != null) {
            synchronized (stateLock) {
                renderTargets.put(surface, new SubRenderTarget(surface, width, height, rotation, subRenderer));
            }
            synchronized (eventLock) {
                pendingFlags |= PENDING_SUBRENDER_INIT;
                eventLock.notify();
            }

        }
        return ErrorCode.SUCCESS;
    }

    /**
     * Called by {@link #drawFrame(int)} after each {@link EGL10#eglSwapBuffers(javax.microedition.khronos.egl.EGLDisplay,
     * javax.microedition.khronos.egl.EGLSurface)}.
     * Checks if an error occurred in the last EGL call.
     *
     * @return true if there is no error.
     */
    @Override
    public boolean eglCheckError() {
        boolean success;
        // eglGetError returns and resets the last error recorded for the calling thread, so the
        // result only means something on the GL thread right after the EGL call being checked.
        int error = egl.eglGetError();
        if (error == EGL10.EGL_SUCCESS) {
            success = true;
        } else {
            success = false;
            Log.e("KronosEglContextManager", "eglError: " + error);
        }
        return success;
    }


    @Override
    protected void finalize() throws Throwable {
        // If the object is collected without an explicit release, this still requests destroy and
        // stops the task thread.
        release();
        super.finalize();
    }

    public int getRenderTargetRotation(Surface surface) {
        synchronized (stateLock) {
            // Looks only at active targets, so a target that was added but not yet initialised
            // gives 0 here and 0x0 in getRenderTargetSize.
            KronosEglSurfaceWrp surfaceWrp = activeSubSurfaces.get(surface);
            if (surfaceWrp == null) {
                return 0;
            } else {
                return surfaceWrp.getRotation();
            }
        }

    }

    public CamSize getRenderTargetSize(Surface surface) {
        synchronized (stateLock) {
            KronosEglSurfaceWrp surfaceWrp = activeSubSurfaces.get(surface);
            if (surfaceWrp == null) {
                return new CamSize(0,0);
            } else {
                return new CamSize(surfaceWrp.getWidth(), surfaceWrp.getHeight());
            }
        }
    }

    /**
     * make thread {@link #glThread} draw.
     */
    @Override
    public void invalidate() {
        synchronized (stateLock) {
            // Every call counts, so N calls made before the GL thread wakes draw N frames.
            pendingInvalidations++;
        }
        synchronized (eventLock) {
            pendingFlags |= PENDING_INVALIDATE;
            eventLock.notify();
        }
    }

    public void invalidateIfNotScheduled() {
        // Adds a frame only when none is pending, so repeated calls made before the GL thread
        // draws collapse into a single frame.
        if (pendingInvalidations == 0) {
            synchronized (stateLock) {
                pendingInvalidations++;
            }
            synchronized (eventLock) {
                pendingFlags |= PENDING_INVALIDATE;
                eventLock.notify();
            }
        }
    }


    public void pause() {
        synchronized (stateLock) {
            // Set at once on the caller's thread, so posts are dropped from now on, while the
            // renderer's onPause follows later on the GL thread.
            paused = true;
        }
        synchronized (eventLock) {
            pendingFlags |= PENDING_PAUSE;
            eventLock.notify();
        }
    }

    @Override
    public ErrorCode postOffScreenTask(OffScreenTask task, long delayInMillis) {
        // Checks the task thread because this queue belongs to the task runner; after release it
        // returns GL_THREAD_NOT_RUNNING.
        if (taskThread == null) {
            return ErrorCode.GL_THREAD_NOT_RUNNING;
        }

        if (paused) {
            return ErrorCode.SUCCESS;
        }

        synchronized (scheduleLock) {
            // Rejects only when more than 1000 tasks are waiting, so a queue holding exactly 1000
            // still accepts one more.
            if (scheduledTasks.size() > 1000) {
                return ErrorCode.OFFSCREEN_TASKS_QUEUE_LIMIT_REACHED;
            }
            ScheduledTask scheduledTask = taskPool.pick(task, delayInMillis);
            // keep the queue sorted by due time
            int i = 0;
            // Inserts after every task with an equal or earlier due time, so tasks due at the same
            // moment run in posting order; for example, with due times 10, 20, 20 and 30, a new
            // task due at 20 lands just before 30.
            while (i < scheduledTasks.size()) {
                ScheduledTask scheduledTaskTmp = scheduledTasks.get(i);
                if (scheduledTaskTmp != null) {
                    if (scheduledTaskTmp.getDueTime() > scheduledTask.getDueTime()) {
                        break;
                    }
                }
                i++;
            }
            scheduledTasks.add(i, scheduledTask);

            // Wakes the runner so it recomputes its wait when the new task is due sooner than the
            // old head.
            scheduleLock.notify();
        }

        return ErrorCode.SUCCESS;
    }

    public void release() {
        synchronized (stateLock) {
        }

        // The GL thread handles destroy on its next pass, releasing EGL and ending its loop; this
        // method does not wait for that.
        synchronized (eventLock) {
            pendingFlags |= PENDING_DESTROY;
            eventLock.notify();
        }

        // Nulling taskThread ends the runner's loop once it is notified; delayed tasks still
        // queued are never posted.
        synchronized (scheduleLock) {
            taskThread = null;
            scheduleLock.notify();
        }
    }

    public ErrorCode removeRenderTarget(Surface surface) {
        if (surface != null) {
            boolean markedForDeletion = false;
            synchronized (stateLock) {
                // Only active targets can be removed; a target still waiting in renderTargets is
                // unaffected and is initialised later.
                KronosEglSurfaceWrp surfaceWrp = activeSubSurfaces.get(surface);
                if (surfaceWrp != null) {
                    surfaceWrp.setMarkToBeDeleted(true);
                    markedForDeletion = true;
                }
            }
            if (markedForDeletion) {
                synchronized (eventLock) {
                    pendingFlags |= PENDING_SUBRENDER_RELEASE;
                    eventLock.notify();
                }

            }

        }
        return ErrorCode.SUCCESS;
    }

    public void resume() {
        synchronized (stateLock) {
            // Cleared at once, so posts are accepted again before the renderer's onResume runs on
            // the GL thread.
            paused = false;
        }
        synchronized (eventLock) {
            pendingFlags |= PENDING_RESUME;
            eventLock.notify();
        }
    }

    public ErrorCode setDestinationSurface(Surface surface, int width, int height) {
        // Checks in order that the GL thread is running, that the caller is not the GL thread
        // (which would wait on itself below), that release has not been requested, and that no
        // earlier init or unassign is still pending.
        if (glThread == null) {
            return ErrorCode.GL_THREAD_NOT_RUNNING;
        }
        if (Thread.currentThread() == glThread) {
            return ErrorCode.CANNOT_CALL_FROM_GL_THREAD;
        }
        if ((pendingFlags & PENDING_DESTROY) != 0) {
            return ErrorCode.ALREADY_RELEASED;
        }
        if ((pendingFlags & (PENDING_INIT | PENDING_UNASSIGN_DESTINATION_SURFACE)) != 0) {
            return ErrorCode.INVALID_STATE;
        }
        // initEgl on the GL thread reads these values under the same lock.
        synchronized (stateLock) {
            destinationSurface = surface;
            this.width = width;
            this.height = height;
        }
        try {
            synchronized (initLock) {
                // Posted while holding initLock, so the GL thread cannot notify before the wait
                // below.
                synchronized (eventLock) {
                    pendingFlags |= PENDING_INIT;
                    eventLock.notify();
                }
                // Blocks until the GL thread finishes initEgl, whether or not it succeeded, so
                // SUCCESS below only means init ran and any error went to renderer.onError. An
                // interrupt ends the wait early and also returns SUCCESS.
                initLock.wait();
            }
        } catch (InterruptedException e) {
        }


        return ErrorCode.SUCCESS;
    }


    /**
     * Uses the same handshake as setDestinationSurface but with a null surface, so initEgl creates
     * a width by height pbuffer instead of a window surface.
     */
    public ErrorCode setupOffscreen(int width, int height) {
        if (glThread == null) {
            return ErrorCode.GL_THREAD_NOT_RUNNING;
        }
        if (Thread.currentThread() == glThread) {
            return ErrorCode.CANNOT_CALL_FROM_GL_THREAD;
        }
        if ((pendingFlags & PENDING_DESTROY) != 0) {
            return ErrorCode.ALREADY_RELEASED;
        }
        if ((pendingFlags & (PENDING_INIT | PENDING_UNASSIGN_DESTINATION_SURFACE)) != 0) {
            return ErrorCode.INVALID_STATE;
        }
        synchronized (stateLock) {
            destinationSurface = null;
            this.width = width;
            this.height = height;
        }
        try {
            synchronized (initLock) {
                // Posted while holding initLock, so the GL thread cannot notify before the wait
                // below.
                synchronized (eventLock) {
                    pendingFlags |= PENDING_INIT;
                    eventLock.notify();
                }
                initLock.wait();
            }
        } catch (InterruptedException e) {
        }


        return ErrorCode.SUCCESS;
    }


    /**
     * used to notify destination surface view has been destroyed.
     * Need to wait for GL thread to be notified and that it complies before deleting surface view object.
     * Note: destroys any subsurfaces.
     */
    public void unassignDestinationSurface() {
        // Returns without waiting; on a later pass the GL thread releases the renderer, the
        // context and every active subsurface.
        synchronized (stateLock) {
            destinationSurface = null;
            this.width = 0;
            this.height = 0;
        }
        synchronized (eventLock) {
            pendingFlags |= PENDING_UNASSIGN_DESTINATION_SURFACE;
            eventLock.notify();
        }
    }

    /**
     * Only the size is applied to the matching active target; the null subrenderer marks this
     * record as an update rather than a new target.
     */
    public ErrorCode updateRenderTarget(Surface surface,  int width, int height, int rotation) {
        if (surface != null) {
            synchronized (stateLock) {
                pendingRenderTargetUpdates.put(surface, new SubRenderTarget(surface, width, height, rotation, null));
            }
            synchronized (eventLock) {
                pendingFlags |= PENDING_RENDER_TARGET_UPDATE;
                eventLock.notify();
            }

        }
        return ErrorCode.SUCCESS;
    }


    /**
     * Stores new destination dimensions and lets the GL thread notify the renderer.
     */
    public ErrorCode updateSurfaceDimensions(int width, int height) {
        Log.d("KronosEglContextManager", "KronosEglContextManager.updateSurfaceDimensions(" + width + ", " + height + ")");
        if (glThread == null) {
            return ErrorCode.GL_THREAD_NOT_RUNNING;
        }
        if (Thread.currentThread() == glThread) {
            return ErrorCode.CANNOT_CALL_FROM_GL_THREAD;
        }
        // Zero or negative sizes are not rejected here; handleSurfaceChanged later reports
        // DESTINATION_INVALID_DIMENSIONS through onError.
        synchronized (stateLock) {
            this.width = width;
            this.height = height;
        }
        synchronized (eventLock) {
            pendingFlags |= PENDING_RESIZE;
            eventLock.notify();
        }
        return ErrorCode.SUCCESS;
    }

    @Override
    public ErrorCode postOffScreenTask(OffScreenTask task) {
        if (glThread == null) {
            return ErrorCode.GL_THREAD_NOT_RUNNING;
        }

        if (paused) {
            return ErrorCode.SUCCESS;
        }

        synchronized (stateLock) {
            if (offScreenTasks.size() > 1000) {
                return ErrorCode.OFFSCREEN_TASKS_QUEUE_LIMIT_REACHED;
            }
            // indexOf compares with equals, so a task that is already waiting is not queued twice
            // and runs once per drain.
            if (offScreenTasks.indexOf(task) == -1) {
                offScreenTasks.add(task);
            }
        }
        synchronized (eventLock) {
            pendingFlags |= PENDING_OFFSCREEN_TASK;
            eventLock.notify();
        }
        return ErrorCode.SUCCESS;
    }

    /**
     * Swaps the whole list out under stateLock, so the tasks execute without that lock held and
     * can post further tasks for the next pass.
     */
    private ArrayList<OffScreenTask> drainOffScreenTasks() {
        ArrayList<OffScreenTask> result = null;
        synchronized (stateLock) {
            if (offScreenTasks.size() > 0) {
                result = new ArrayList<>(offScreenTasks);
                offScreenTasks.clear();
            }
            clearPendingFlags(PENDING_OFFSCREEN_TASK);
        }
        return result;
    }

    private ErrorCode drawFrame(int frameNr) {
        // egl is null only before the first initEgl; after a release it stays set, and the
        // make-current check below fails instead.
        if (egl == null) {
            return ErrorCode.INVALID_STATE;
        }
        egl.eglMakeCurrent(eglDisplay, eglSurface, eglSurface, eglContext);
        if (!eglCheckError()) {
            return ErrorCode.CANT_MAKE_GL_CONTEXT_CURRENT;
        }
        boolean swapBuffers = true;
        if (renderer != null) {
            // When the renderer returns false, the swap of the main surface is skipped, but
            // subsurfaces are still drawn.
            swapBuffers = renderer.onDrawFrame(this, frameNr);
        }

        // skip swapbuffers call if requested by renderer.
        if (swapBuffers) {
            egl.eglSwapBuffers(eglDisplay, eglSurface);
            if (!eglCheckError()) {
                return ErrorCode.CANT_SWAP_BUFFERS;
            }
        }
        // Each active subsurface is made current in turn and drawn with the same frame number. A
        // failed swap marks the target and raises PENDING_SUBRENDER_RELEASE without a notify,
        // which the loop sees on its next pass.
        for (SubRenderTarget target : activeSubSurfaces.values()) {
            target.makeCurrent();
            if (target.getSubRenderer() != null) {
                if (target.getSubRenderer().onDrawSubFrame(this, frameNr, target)) {
                    ErrorCode error = target.swapBuffers();
                    if (error != ErrorCode.SUCCESS || !eglCheckError()) {
                        target.setMarkToBeDeleted(true);
                        synchronized (eventLock) {
                            pendingFlags |= PENDING_SUBRENDER_RELEASE;
                        }
                    }
                }
            }
        }
        // Restores the main surface, so off-screen tasks and renderer callbacks between frames
        // find the main context current.
        egl.eglMakeCurrent(eglDisplay, eglSurface, eglSurface, eglContext);
        if (!eglCheckError()) {
            return ErrorCode.CANT_MAKE_GL_CONTEXT_CURRENT;
        }
        return ErrorCode.SUCCESS;
    }

    public EGL10 getEGL() {
        return egl;
    }

    public EGLConfig getEGLConfig() {
        return eglConfigs[0];
    }

    public EGLContext getEGLContext() {
        return eglContext;
    }

    public EGLDisplay getEGLDisplay() {
        return eglDisplay;
    }

    /**
     * Reflects the context created by the latest init.
     */
    public GL10 getGL() {
        return (GL10) eglContext.getGL();
    }

    public int getHeight() {
        return height;
    }

    /**
     * GL queries use the context current on the calling thread, so this must be called on the GL
     * thread after init, for example from a renderer callback.
     */
    public int getMaxTextureSize() {
        int[] maxSize = new int[1];
        GLES11.glGetIntegerv(GLES11.GL_MAX_TEXTURE_SIZE, maxSize, 0);
        return maxSize[0];
    }

    public int getWidth() {
        return width;
    }

    public boolean isInGlThread() {
        return Thread.currentThread() == glThread;
    }



    private void pauseRenderer() {
        if (renderer != null) {
            renderer.onPause(this);
        }
    }

    private void resumeRenderer() {
        if (renderer != null) {
            renderer.onResume(this);
        }
    }

    /**
     * Called by changes to width or height.
     */
    private ErrorCode handleSurfaceChanged() {
        int width, height;
        synchronized (stateLock) {
            width = this.width;
            height = this.height;
        }
        // Rejects non-positive sizes, such as the 0x0 left by unassignDestinationSurface, without
        // calling the renderer.
        if (width <= 0 || height <= 0) {
            return ErrorCode.DESTINATION_INVALID_DIMENSIONS;
        }
        if (renderer != null) {
            renderer.onSurfaceChanged(this, width, height);
        }
        return ErrorCode.SUCCESS;
    }

    private ErrorCode initSubSurface(SubRenderTarget surfaceWrp) {
        // The subrenderer's onSubSurfaceInit runs whatever init returned; the caller decides from
        // the error whether the target becomes active.
        ErrorCode error = surfaceWrp.init(this);

        if (surfaceWrp.getSubRenderer() != null) {
            surfaceWrp.getSubRenderer().onSubSurfaceInit(this, surfaceWrp);
        }

        return error;

    }

    /**
     * The caller has already copied the new size onto the target before the subrenderer is told.
     */
    private ErrorCode updateSubSurface(SubRenderTarget target) {
        if (target.getSubRenderer() != null) {
            target.getSubRenderer().onSubSurfaceUpdate(this, target);
        }

        return ErrorCode.SUCCESS;
    }

    private ErrorCode releaseSubSurface(SubRenderTarget surfaceWrp) {
        // The subrenderer is called before destroy, so it can free resources tied to the surface
        // while the surface still exists.
        if (surfaceWrp.getSubRenderer() != null) {
            surfaceWrp.getSubRenderer().onSubSurfaceRelease(this, surfaceWrp);
        }
        surfaceWrp.destroy();
        return ErrorCode.SUCCESS;
    }

    /**
     * Initizlizes OpenGL.
     */

    private ErrorCode initEgl() {
        Surface destinationSurface;
        int width, height;
        synchronized (stateLock) {
            destinationSurface = this.destinationSurface;
            width = this.width;
            height = this.height;
        }

        // Both dimensions must be positive even for a window surface, although only the pbuffer
        // uses them.
        if (width <= 0 || height <= 0) {
            return ErrorCode.DESTINATION_INVALID_DIMENSIONS;
        }

        egl = (EGL10) EGLContext.getEGL();

        eglDisplay = egl.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);
        if (eglDisplay == EGL10.EGL_NO_DISPLAY) {
            return ErrorCode.UNABLE_TO_GET_EGL10_DISPLAY;
        }

        int[] version = new int[2];
        // On success, version receives the EGL major and minor version.
        if (!egl.eglInitialize(eglDisplay, version)) {
            return ErrorCode.UNABLE_TO_INIT_EGL10;
        }

        // TODO: need to check if we really need all these flags, + allow configuration.
        int[] configSpec = new int[]{
                EGL10.EGL_RENDERABLE_TYPE, EGL_OPENGL_ES2_BIT,
                EGL10.EGL_RED_SIZE, 8,
                EGL10.EGL_GREEN_SIZE, 8,
                EGL10.EGL_BLUE_SIZE, 8,
                EGL10.EGL_ALPHA_SIZE, 8,
                EGL10.EGL_DEPTH_SIZE, 8,
                EGL10.EGL_STENCIL_SIZE, 0,
                EGL10.EGL_NONE
        };

        int[] numConfigs = new int[1];
        // Asks for at most one config with 8-bit RGBA, an 8-bit depth buffer, no stencil and ES2
        // rendering.
        egl.eglChooseConfig(eglDisplay, configSpec, eglConfigs, eglConfigs.length,
                numConfigs);
        // A count of 0 means that no config matched the spec.
        if (numConfigs[0] <= 0 || !eglCheckError()) {
            return ErrorCode.UNABLE_TO_CHOOSE_EGL_CONFIGURATION;
        }


        // An ES2 context, as the config's renderable type and the GLES20 calls need.
        int[] contextAttrs = {
                EGL14.EGL_CONTEXT_CLIENT_VERSION, 2,
                EGL10.EGL_NONE
        };


        eglContext = egl.eglCreateContext(eglDisplay,
                eglConfigs[0], EGL10.EGL_NO_CONTEXT, contextAttrs);
        if (!eglCheckError()) {
            return ErrorCode.UNABLE_TO_CREATE_EGL_CONTEXT;
        }

        // A destination surface gets a window surface sized by the surface itself; without one, a
        // pbuffer of the requested width and height is created.
        if (destinationSurface != null) {
            int[] surfaceAttribs = {
                    EGL10.EGL_NONE
            };
            eglSurface = egl.eglCreateWindowSurface(eglDisplay,
                    eglConfigs[0], destinationSurface, surfaceAttribs);
            if (!eglCheckError()) {
                return ErrorCode.UNABLE_TO_CREATE_WINDOW_SURFACE;
            }
        } else {
            int[] surfaceAttribs = {
                    EGL10.EGL_WIDTH, width,
                    EGL10.EGL_HEIGHT, height,
                    EGL10.EGL_NONE
            };
            eglSurface = egl.eglCreatePbufferSurface(eglDisplay,
                    eglConfigs[0], surfaceAttribs);
            if (!eglCheckError()) {
                return ErrorCode.UNABLE_TO_CREATE_OFFSCREEN_SURFACE;
            }
        }

        // Made current on the GL thread, where it stays for renderer callbacks, tasks and
        // drawFrame.
        egl.eglMakeCurrent(eglDisplay, eglSurface, eglSurface, eglContext);
        if (!eglCheckError()) {
            return ErrorCode.CANT_MAKE_GL_CONTEXT_CURRENT;
        }

        if (renderer != null) {
            renderer.onInit(this, width, height);
        }
        // Discards invalidations counted before this init, so a pending draw pass after it draws
        // nothing until invalidate is called again.
        pendingInvalidations = 0;
        return ErrorCode.SUCCESS;
    }

    /**
     * Releases the EGL surface, context and display together with all active subsurfaces.
     */
    private void releaseEgl() {
        // Teardown is keyed on the display, so a call with nothing initialised only resets the
        // handles, while an init that failed after getting the display is still torn down here.
        if (eglDisplay != EGL10.EGL_NO_DISPLAY) {
            if (renderer != null) {
                // onRelease runs first, while the old context may still be current, so the
                // renderer can free its GL objects.
                renderer.onRelease(this);
            }
            egl.eglMakeCurrent(eglDisplay, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_SURFACE,
                    EGL10.EGL_NO_CONTEXT);
            // Subsurfaces are released, with their subrenderer callbacks, before the context is
            // destroyed, and the map is cleared so drawFrame no longer reaches them.
            for (SubRenderTarget target : activeSubSurfaces.values()) {
                releaseSubSurface(target);
            }
            activeSubSurfaces.clear();

            egl.eglDestroySurface(eglDisplay, eglSurface);
            egl.eglDestroyContext(eglDisplay, eglContext);
            egl.eglTerminate(eglDisplay);
        }
        // Reset so later calls see no display and skip teardown.
        eglDisplay = EGL10.EGL_NO_DISPLAY;
        eglContext = EGL10.EGL_NO_CONTEXT;
        eglSurface = EGL10.EGL_NO_SURFACE;
    }
}
