/*
 * Runs a dedicated GL thread that owns an EGL14 display, context and main surface (a window
 * surface or a pbuffer), and serves requests from other threads through a bitmask of pending
 * events set under eventLock. Data handed to that thread (destination surface, sizes, render
 * targets, off-screen tasks, invalidation count) is guarded by stateLock. Each loop pass handles
 * one event kind in a fixed priority order, ending with queued off-screen tasks and frame draws.
 * Extra render targets become sub-surfaces that are drawn after the main frame. A second thread
 * holds delayed tasks sorted by due time and moves each one to the GL queue when it falls due,
 * while setDestinationSurface and setupOffscreen block until the GL thread has rebuilt EGL and
 * reported the result.
 */
package com.peltatro.camera.gl;

import android.graphics.SurfaceTexture;
import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLSurface;
import android.opengl.GLES11;
import android.util.Log;
import android.view.Surface;

import com.peltatro.camera.common.AbstractReusedObjectsCache;
import com.peltatro.camera.util.CamSize;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Public methods mostly post events and return; EGL work happens on the GL thread, except
 * getMaxTextureSize, which issues a GL call on the caller's thread.
 */
public class EglContextManagerGLES implements EglContextManager {
    /**
     * EGL handles created by initEgl and reset to the EGL14 NO_* values by releaseEgl; only the GL
     * thread changes them.
     */
    private EGLDisplay eglDisplay = EGL14.EGL_NO_DISPLAY;
    /**
     * One slot, because eglChooseConfig is asked for at most eglConfigs.length (1) configs;
     * getEGLConfig returns it.
     */
    private EGLConfig[] eglConfigs = new EGLConfig[1];
    private EGLContext eglContext = EGL14.EGL_NO_CONTEXT;
    private EGLSurface eglSurface = EGL14.EGL_NO_SURFACE;
    /**
     * Guards destinationSurface and its size, renderTargets, renderTargetUpdates,
     * offScreenTaskQueue, pendingInvalidations, and other threads' lookups in subSurfaces.
     */
    private Object stateLock = new Object();
    /**
     * Guards writes to pendingEvents and is the monitor the GL thread waits on, so each poster
     * calls notify after setting a bit.
     */
    private Object eventLock = new Object();
    /**
     * Bitmask of PENDING_EVENT_* bits; a bit stays set until the GL thread clears it through
     * clearPendingEvents.
     */
    private volatile int pendingEvents;
    /**
     * Number of invalidate calls since the last draw batch; the GL thread draws that many frames
     * in one pass.
     */
    private volatile int pendingInvalidations;
    /**
     * Both loops run only while the current thread equals this field, so setting it to null on
     * release ends the GL loop and makes later calls return GL_THREAD_NOT_RUNNING.
     */
    private Thread glThread;
    private Renderer renderer;

    /**
     * FIFO of tasks for the GL thread; postOffScreenTask refuses new entries once it holds more
     * than 1000 and skips a task already queued.
     */
    private ArrayList<OffScreenTask> offScreenTaskQueue = new ArrayList<OffScreenTask>();

    private Object scheduleLock = new Object();
    /**
     * Kept in ascending order of due time; the head is always the next task to hand over.
     */
    private ArrayList<ScheduledTask> scheduledTaskQueue = new ArrayList<ScheduledTask>();
    private ScheduledTaskPool scheduledTaskPool = new ScheduledTaskPool();

    /**
     * While true, both postOffScreenTask variants drop tasks and still return SUCCESS.
     */
    private volatile boolean paused = false;

    //	Destination surface data
    private Surface destinationSurface;
    /**
     * Requested size of the main surface; it sizes the pbuffer in off-screen mode and is passed to
     * the renderer's onInit and onSurfaceChanged.
     */
    private int surfaceWidth;
    private int surfaceHeight;

    /**
     * Mailbox and monitor between a blocked setup caller and the GL thread, which stores the
     * initEgl result here and notifies.
     */
    private class SetupResult {
        public ErrorCode errorCode;
    }

    private SetupResult setupResult = new SetupResult();

    /**
     * Targets added but not yet initialised, keyed by the caller's Surface or SurfaceTexture; a
     * second add with the same key before the GL thread takes them replaces the first.
     */
    private HashMap<Object, SubSurface> renderTargets = new HashMap<>();
    /**
     * Pending width, height and rotation changes, keyed like renderTargets; the SubSurface objects
     * here only carry those values.
     */
    private HashMap<Object, SubSurface> renderTargetUpdates = new HashMap<>();
    /**
     * Initialised sub-surfaces that drawFrame renders every frame; it is changed only on the GL
     * thread.
     */
    private HashMap<Object, SubSurface> subSurfaces = new HashMap<>();

    private Thread scheduleThread;

    /**
     * Both threads start at once, but the GL thread has no EGL state until setDestinationSurface
     * or setupOffscreen succeeds.
     */
    public EglContextManagerGLES(Renderer renderer) {
        super();
        pendingEvents = 0;
        this.renderer = renderer;
        this.glThread = new Thread(new GlThreadRunner(), "GLESContextThread");
        glThread.start();

        scheduleThread = new Thread(new ScheduledTaskRunner());
        scheduleThread.start();
    }

    /**
     * Called on the GL thread, so the renderer receives errors on the same thread as its draw
     * callbacks.
     */
    private void notifyError(ErrorCode errorCode) {
        if (renderer != null) {
            renderer.onError(this, errorCode);
        }
    }

    @Override
    public boolean eglCheckError() {
        // Reads the calling thread's last EGL error; any value other than EGL_SUCCESS is logged
        // and reported as false.
        int eglError = EGL14.eglGetError();
        if (eglError != EGL14.EGL_SUCCESS) {
            Log.e("KronosEglContextManager", "eglError: " + eglError);
            return false;
        }
        return true;
    }

    /**
     * The sub-renderer's init callback runs even when init did not return SUCCESS; the caller then
     * drops the sub-surface.
     */
    private ErrorCode initSubSurface(SubSurface subSurface) {
        ErrorCode code = subSurface.init(this);
        if (subSurface.getSubRenderer() != null) {
            subSurface.getSubRenderer().onSubSurfaceInit(this, subSurface);
        }
        return code;
    }

    private void notifyPause() {
        if (renderer != null) {
            renderer.onPause(this);
        }
    }

    private class ScheduledTaskRunner implements Runnable {
        @Override
        public void run() {
            // Ends once release sets scheduleThread to null and notifies scheduleLock.
            while (Thread.currentThread() == scheduleThread) {
                synchronized (scheduleLock) {
                    long toSleepMillis = 0;
                    // Hands over every task at the head whose due time has passed; the first task
                    // not yet due stops the loop, since the rest are later.
                    while (scheduledTaskQueue.size() > 0) {
                        ScheduledTask st = scheduledTaskQueue.get(0);
                        if (st == null) {
                            break;
                        }
                        // Example: a head due at 5000 with a current clock of 4990 gives 10 and
                        // stops the drain; at 5003 it gives -3 and the task is handed over.
                        toSleepMillis = st.getExecuteTimeMillis() - (System.nanoTime() / NANO_IN_MS);
                        if (toSleepMillis <= 0) {
                            // The task goes to the GL queue, where it is dropped while paused;
                            // either way it leaves this queue and its holder is pooled.
                            postOffScreenTask(st.getTask());
                            scheduledTaskQueue.remove(0);
                            // The holder object goes back to the pool for reuse by a later delayed
                            // post.
                            scheduledTaskPool.park(st);
                        } else {
                            break;
                        }
                    }
                    if (scheduledTaskQueue.size() > 0) {
                        ScheduledTask st = scheduledTaskQueue.get(0);
                        if (st != null) {
                            toSleepMillis = st.getExecuteTimeMillis() - (System.nanoTime() / NANO_IN_MS);
                        }
                    } else {
                        // An empty queue gives 0, and wait(0) sleeps until a post or release
                        // notifies.
                        toSleepMillis = 0;
                    }

                    // A head task that has just come due gives 0 here too; it is handed over on
                    // the next pass instead of waiting for a notify.
                    if (toSleepMillis > 0 || scheduledTaskQueue.size() == 0) {
                        try {
                            // The wait releases scheduleLock so posts can insert, and a post's
                            // notify wakes it to recompute the sleep when a new task sorts ahead
                            // of the old head.
                            scheduleLock.wait(toSleepMillis);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }

                Thread.yield();
            }
        }
    }

    /**
     * Only notifies the sub-renderer; the GL loop has already copied any new size or rotation into
     * the sub-surface.
     */
    private ErrorCode updateSubSurface(SubSurface subSurface) {
        if (subSurface.getSubRenderer() != null) {
            subSurface.getSubRenderer().onSubSurfaceUpdate(this, subSurface);
        }
        return ErrorCode.SUCCESS;
    }

    /**
     * Runs on the GL thread before each setup, on unassign and on release; when no display is held
     * it only resets the fields.
     */
    private void releaseEgl() {
        if (eglDisplay != EGL14.EGL_NO_DISPLAY) {
            if (renderer != null) {
                // The renderer is told before the context is unbound, so its release callback
                // still runs with the context that earlier setup or draws made current.
                renderer.onRelease(this);
            }

            //  Release subSurfaces
            EGL14.eglMakeCurrent(eglDisplay, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT);

            // Every live sub-surface is released and forgotten; targets must be added again to
            // draw to them after a new setup.
            for (SubSurface sub : subSurfaces.values()) {
                releaseSubSurface(sub);
            }

            subSurfaces.clear();

            // Surface and context are destroyed before the thread's EGL state is released and the
            // display terminated.
            EGL14.eglDestroySurface(eglDisplay, eglSurface);
            EGL14.eglDestroyContext(eglDisplay, eglContext);

            EGL14.eglReleaseThread();
            EGL14.eglTerminate(eglDisplay);
        }
        // Reset even when no display was held, so a failed partial setup leaves no handles behind
        // and the getters report the NO_* values.
        eglDisplay = EGL14.EGL_NO_DISPLAY;
        eglContext = EGL14.EGL_NO_CONTEXT;
        eglSurface = EGL14.EGL_NO_SURFACE;
    }

    private ErrorCode releaseSubSurface(SubSurface subSurface) {

        if (subSurface.getSubRenderer() != null) {
            subSurface.getSubRenderer().onSubSurfaceRelease(this, subSurface);
        }
        subSurface.destroy();
        return ErrorCode.SUCCESS;
    }

    @Override
    protected void finalize() throws Throwable {
        release();
        super.finalize();
    }

    /**
     * Draws the main frame, then each sub-surface in turn, and finally rebinds the main surface so
     * the next task or frame starts from it; frameTag is passed through to both renderers.
     */
    private ErrorCode drawFrame(int frameTag) {
        EGL14.eglMakeCurrent(eglDisplay, eglSurface, eglSurface, eglContext);
        if (!eglCheckError()) {
            return ErrorCode.CANT_MAKE_GL_CONTEXT_CURRENT;
        }

        // With no renderer the main surface is still swapped each frame.
        boolean isDrawn = true;
        if (renderer != null) {
            isDrawn = renderer.onDrawFrame(this, frameTag);
        }

        if (isDrawn) {
            EGL14.eglSwapBuffers(eglDisplay, eglSurface);
            if (!eglCheckError()) {
                return ErrorCode.CANT_SWAP_BUFFERS;
            }
        }

        // A sub-surface that cannot be made current is skipped for this frame but stays in the
        // map.
        for (final SubSurface subSurface : subSurfaces.values()) {
            if (subSurface.makeCurrent() == ErrorCode.SUCCESS) {
                if (subSurface.getSubRenderer() != null) {
                    isDrawn = subSurface.getSubRenderer().onDrawSubFrame(this, frameTag, subSurface);
                    if (isDrawn) {
                        // A failed swap only marks the sub-surface and raises
                        // REMOVE_RENDER_TARGET; it is released on a later pass, because
                        // subSurfaces cannot be changed while it is being iterated here.
                        if (subSurface.swapBuffers() != ErrorCode.SUCCESS || !eglCheckError()) {
                            subSurface.setMarkToBeDeleted(true);
                            synchronized (eventLock) {
                                pendingEvents |= PENDING_EVENT_REMOVE_RENDER_TARGET;
                            }
                        }
                    }
                }
            }
        }

        // Sub-surface draws leave their own surface current, so the main one is bound again before
        // returning.
        EGL14.eglMakeCurrent(eglDisplay, eglSurface, eglSurface, eglContext);
        if (!eglCheckError()) {
            return ErrorCode.CANT_MAKE_GL_CONTEXT_CURRENT;
        }

        return ErrorCode.SUCCESS;
    }

    @Override
    public void invalidate() {
        synchronized (stateLock) {
            // The count is raised before the event bit, and the GL thread reads the count and
            // clears the bit in one stateLock block, so every increment leads to a draw.
            pendingInvalidations++;
        }
        synchronized (eventLock) {
            pendingEvents |= PENDING_EVENT_INVALIDATE;
            eventLock.notify();
        }
    }

    /**
     * Adds a draw only when none is pending; example: with pendingInvalidations at 2 nothing
     * changes, at 0 it becomes 1 and the event is raised.
     */
    public void invalidateIfNotScheduled() {
        if (pendingInvalidations == 0) {
            synchronized (stateLock) {
                pendingInvalidations++;
            }
            synchronized (eventLock) {
                pendingEvents |= PENDING_EVENT_INVALIDATE;
                eventLock.notify();
            }
        }
    }

    private void notifyResume() {
        if (renderer != null) {
            renderer.onResume(this);
        }
    }

    /**
     * Runs on the GL thread after releaseEgl; a failing step returns early and leaves what was
     * created in the fields for the next releaseEgl to destroy.
     */
    private ErrorCode initEgl() {
        Surface destinationSurface;
        int width, height;
        // Surface and size are read once under stateLock so they match even if a caller changes
        // them during setup.
        synchronized (stateLock) {
            destinationSurface = this.destinationSurface;
            width = surfaceWidth;
            height = surfaceHeight;
        }

        // Zero or negative sizes are rejected for window surfaces as well, before any EGL call.
        if (width <= 0 || height <= 0) {
            return ErrorCode.DESTINATION_INVALID_DIMENSIONS;
        }

        eglDisplay = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);

        if (eglDisplay == EGL14.EGL_NO_DISPLAY) {
            return ErrorCode.UNABLE_TO_GET_EGL14_DISPLAY;
        }

        int[] version = new int[2];

        // The EGL major and minor versions are written into version[0] and version[1].
        if (!EGL14.eglInitialize(eglDisplay, version, 0, version, 1)) {
            return ErrorCode.UNABLE_TO_INIT_EGL14;
        }

        int[] configSpec;
        // A window destination asks for the Android recordable attribute, so the surface can be
        // used by consumers such as video encoders.
        if (destinationSurface != null) {
            configSpec = new int[]{
                    EGL14.EGL_RED_SIZE, 8,
                    EGL14.EGL_GREEN_SIZE, 8,
                    EGL14.EGL_BLUE_SIZE, 8,
                    EGL14.EGL_ALPHA_SIZE, 8,
                    EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
                    EGL_RECORDABLE_ANDROID, 1,
                    EGL14.EGL_NONE
            };
        } else {
            // The off-screen config must support both pbuffer and window surfaces, so sub-surfaces
            // built on windows can share it.
            configSpec = new int[]{
                    EGL14.EGL_RED_SIZE, 8,
                    EGL14.EGL_GREEN_SIZE, 8,
                    EGL14.EGL_BLUE_SIZE, 8,
                    EGL14.EGL_ALPHA_SIZE, 8,
                    EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
                    EGL14.EGL_SURFACE_TYPE, EGL14.EGL_PBUFFER_BIT | EGL14.EGL_WINDOW_BIT,
                    EGL14.EGL_NONE
            };
        }

        int[] numConfigs = new int[1];

        EGL14.eglChooseConfig(eglDisplay, configSpec, 0, eglConfigs, 0,
                eglConfigs.length, numConfigs, 0);
        // No matching config, or an EGL error from the call, fails setup.
        if (numConfigs[0] <= 0 || !eglCheckError()) {
            return ErrorCode.UNABLE_TO_CHOOSE_EGL_CONFIGURATION;
        }

        // Requests an OpenGL ES 2 context that shares no objects with another context.
        int[] contextAttributes = new int[]{
                EGL14.EGL_CONTEXT_CLIENT_VERSION, 2,
                EGL14.EGL_NONE
        };

        eglContext = EGL14.eglCreateContext(eglDisplay, eglConfigs[0],
                EGL14.EGL_NO_CONTEXT, contextAttributes, 0);

        if (eglContext == EGL14.EGL_NO_CONTEXT || !eglCheckError()) {
            return ErrorCode.UNABLE_TO_CREATE_EGL_CONTEXT;
        }

        if (destinationSurface != null) {

            int[] windSurfaceAttributes = new int[]{EGL14.EGL_NONE};

            eglSurface = EGL14.eglCreateWindowSurface(eglDisplay, eglConfigs[0], destinationSurface, windSurfaceAttributes, 0);

            if (eglSurface == EGL14.EGL_NO_SURFACE || !eglCheckError()) {
                return ErrorCode.UNABLE_TO_CREATE_WINDOW_SURFACE;
            }
        } else {

            // The pbuffer takes the requested width and height.
            int[] surfaceAttributes = new int[]{
                    EGL14.EGL_WIDTH, width,
                    EGL14.EGL_HEIGHT, height,
                    EGL14.EGL_NONE
            };

            eglSurface = EGL14.eglCreatePbufferSurface(eglDisplay, eglConfigs[0], surfaceAttributes, 0);

            if (eglSurface == EGL14.EGL_NO_SURFACE || !eglCheckError()) {
                return ErrorCode.UNABLE_TO_CREATE_OFFSCREEN_SURFACE;
            }
        }

        EGL14.eglMakeCurrent(eglDisplay, eglSurface, eglSurface, eglContext);

        if (!eglCheckError()) {
            return ErrorCode.CANT_MAKE_GL_CONTEXT_CURRENT;
        }

        if (renderer != null) {
            // A renderer that returns false from onInit fails setup even though EGL itself is
            // ready.
            if (!renderer.onInit(this, width, height)) {
                return ErrorCode.CANT_INIT_RENDERER;
            }
        }

        // Invalidations counted before setup are dropped; if the INVALIDATE bit is still set, that
        // later pass reads a count of 0 and draws nothing.
        pendingInvalidations = 0;

        return ErrorCode.SUCCESS;
    }

    /**
     * Only forwards the new size to the renderer; neither the EGL surface nor the pbuffer is
     * recreated.
     */
    private ErrorCode notifySurfaceChanged() {

        int width, height;

        synchronized (stateLock) {
            width = surfaceWidth;
            height = surfaceHeight;
        }

        if (width <= 0 || height <= 0) {
            return ErrorCode.DESTINATION_INVALID_DIMENSIONS;
        }

        if (renderer != null) {
            renderer.onSurfaceChanged(this, width, height);
        }


        return ErrorCode.SUCCESS;
    }

    /**
     * Clears event bits under eventLock, the lock that other threads hold to set them, so a bit set
     * meanwhile is not lost.
     */
    private void clearPendingEvents(int events) {
        synchronized (eventLock) {
            pendingEvents &= ~events;
        }
    }

    /**
     * Copies and empties the queue and clears its event bit in one stateLock block, so a task
     * posted after this raises the bit again; returns null when the queue was empty.
     */
    private ArrayList<OffScreenTask> takeOffScreenTasks() {
        ArrayList<OffScreenTask> result = null;
        synchronized (stateLock) {
            if (offScreenTaskQueue.size() > 0) {
                result = new ArrayList<OffScreenTask>(offScreenTaskQueue);
                offScreenTaskQueue.clear();
            }
            clearPendingEvents(PENDING_EVENT_OFF_SCREEN_TASK);
            return result;
        }
    }

    private void runOffScreenTask(OffScreenTask task) {
        task.onExecute(this);
    }

    /**
     * Attribute name for the Android recordable extension, used only in the window config.
     */
    private final static int EGL_RECORDABLE_ANDROID = 0x3142;

    /**
     * Bit values do not set priority: the GL loop checks RELEASE first, then
     * SETDESTINATIONSURFACE, UNASSIGN, UPDATE_SURFACE_DIMENSIONS, PAUSE, RESUME, ADD, UPDATE and
     * REMOVE_RENDER_TARGET, and only then OFF_SCREEN_TASK and INVALIDATE.
     */
    private final static int PENDING_EVENT_RELEASE = (1 << 0);
    private final static int PENDING_EVENT_SETDESTINATIONSURFACE = (1 << 1);
    private final static int PENDING_EVENT_UNASSIGN_DESTINATION_SURFACE = (1 << 2);
    private final static int PENDING_EVENT_UPDATE_SURFACE_DIMENSIONS = (1 << 4);
    private final static int PENDING_EVENT_INVALIDATE = (1 << 3);
    private final static int PENDING_EVENT_OFF_SCREEN_TASK = (1 << 5);
    private final static int PENDING_EVENT_PAUSE = (1 << 6);
    private final static int PENDING_EVENT_RESUME = (1 << 7);
    private final static int PENDING_EVENT_ADD_RENDER_TARGET = (1 << 8);
    private final static int PENDING_EVENT_REMOVE_RENDER_TARGET = (1 << 9);
    private final static int PENDING_EVENT_UPDATE_RENDER_TARGET = (1 << 10);
    //    Pending destination surface changes
    private final static int STATE_MASK = PENDING_EVENT_SETDESTINATIONSURFACE
            | PENDING_EVENT_UNASSIGN_DESTINATION_SURFACE;

    /**
     * Queues a target for the GL thread and returns SUCCESS; a SurfaceTexture is wrapped in a new
     * Surface, and a target of any other type is ignored although the event is still raised.
     */
    public ErrorCode addRenderTarget(Object target, int width, int height, int rotation, SubRenderer subRenderer) {
        if (target != null) {
            synchronized (stateLock) {
                if (target instanceof Surface) {
                    renderTargets.put(target, new SubSurface((Surface) target, width, height, rotation, subRenderer));
                } else if (target instanceof SurfaceTexture) {
                    Surface surface = new Surface((SurfaceTexture) target);
                    renderTargets.put(target, new SubSurface(surface, width, height, rotation, subRenderer));
                }
            }
            synchronized (eventLock) {
                pendingEvents |= PENDING_EVENT_ADD_RENDER_TARGET;
                eventLock.notify();
            }
        }
        return ErrorCode.SUCCESS;
    }

    /**
     * Looks only at initialised sub-surfaces by key, so a target still pending, or one added as a
     * SurfaceTexture and looked up by a Surface, gives 0.
     */
    public int getRenderTargetRotation(Surface surface) {
        synchronized (stateLock) {
            EglSurfaceWrp wrp = subSurfaces.get(surface);
            if (wrp != null) {
                return wrp.getRotation();
            }
        }
        return 0;
    }

    /**
     * Returns a 0 by 0 size for targets that are not live, under the same lookup rules as the
     * rotation getter.
     */
    public CamSize getRenderTargetSize(Surface surface) {
        synchronized (stateLock) {
            EglSurfaceWrp wrp = subSurfaces.get(surface);
            if (wrp != null) {
                return new CamSize(wrp.getWidth(), wrp.getHeight());
            }
        }
        return new CamSize(0, 0);
    }

    /**
     * Pairs an EGL window surface wrapper with the sub-renderer that draws into it.
     */
    private class SubSurface extends EglSurfaceWrpGLES {
        private SubRenderer subRenderer;

        public SubSurface(Surface surface, int width, int height, int rotation, SubRenderer subRenderer) {
            super(surface, width, height, rotation);
            this.subRenderer = subRenderer;
        }

        public SubRenderer getSubRenderer() {
            return subRenderer;
        }
    }

    /**
     * GL Thread main loop
     */
    private class GlThreadRunner implements Runnable {
        /**
         * Each pass waits for events, handles the highest-priority pending kind and yields; only
         * the final branch can do two things, tasks and then draws.
         */
        @Override
        public void run() {
            while (Thread.currentThread() == glThread) {
                synchronized (eventLock) {
                    // Sleeps only when no bit is set; the 1000 ms timeout makes the loop check
                    // again at least once a second.
                    if (pendingEvents == 0) {
                        try {
                            eventLock.wait(1000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }

                // Release wins over every other pending bit, which is then ignored; nulling
                // glThread ends this loop.
                if ((pendingEvents & PENDING_EVENT_RELEASE) != 0) {
                    releaseEgl();
                    glThread = null;
                    break;
                } else if ((pendingEvents & PENDING_EVENT_SETDESTINATIONSURFACE) != 0) {
                    // Rebuilds EGL from scratch and clears both bits in STATE_MASK, so an unassign
                    // posted during setup is dropped.
                    releaseEgl();
                    ErrorCode errcode = initEgl();
                    clearPendingEvents(STATE_MASK);

                    // Wakes the caller blocked in setDestinationSurface or setupOffscreen with the
                    // initEgl result.
                    synchronized (setupResult) {
                        setupResult.errorCode = errcode;
                        setupResult.notifyAll();
                    }

                    if (errcode != ErrorCode.SUCCESS) {
                        notifyError(errcode);
                    }
                } else if ((pendingEvents & PENDING_EVENT_UNASSIGN_DESTINATION_SURFACE) != 0) {
                    // Unassign only tears down EGL; the destination and size were already cleared
                    // by the caller.
                    releaseEgl();
                    clearPendingEvents(PENDING_EVENT_UNASSIGN_DESTINATION_SURFACE);
                } else if ((pendingEvents & PENDING_EVENT_UPDATE_SURFACE_DIMENSIONS) != 0) {
                    // Cleared before the size is read, so a size set meanwhile raises it again.
                    clearPendingEvents(PENDING_EVENT_UPDATE_SURFACE_DIMENSIONS);
                    ErrorCode errcode = notifySurfaceChanged();

                    if (errcode != ErrorCode.SUCCESS) {
                        notifyError(errcode);
                    }
                } else if ((pendingEvents & PENDING_EVENT_PAUSE) != 0) {
                    // The paused flag was set by pause() on the caller's thread; here only the
                    // renderer is told.
                    notifyPause();
                    clearPendingEvents(PENDING_EVENT_PAUSE);
                } else if ((pendingEvents & PENDING_EVENT_RESUME) != 0) {
                    notifyResume();
                    clearPendingEvents(PENDING_EVENT_RESUME);
                } else if ((pendingEvents & PENDING_EVENT_ADD_RENDER_TARGET) != 0) {
                    // Pending targets are moved out under stateLock and then initialised without
                    // the lock, so callers can keep adding targets while EGL work runs. The event
                    // is cleared as they are taken, so a target added meanwhile raises it again.
                    HashMap<Object, SubSurface> currentRenderTargets = new HashMap<>();
                    // Pending targets are taken under stateLock and initialised after it is
                    // released, so callers can keep adding targets while EGL work runs; clearing
                    // the bit first makes a target added later raise it again.
                    synchronized (stateLock) {
                        clearPendingEvents(PENDING_EVENT_ADD_RENDER_TARGET);
                        ArrayList<Object> targets = new ArrayList<>(renderTargets.keySet());

                        for (int i = 0; i < targets.size(); i++) {
                            Object o = targets.get(i);
                            currentRenderTargets.put(o, renderTargets.get(o));
                            renderTargets.remove(o);
                        }
                    }

                    // A key that is already live only gets an update callback, and the newly built
                    // SubSurface with its sub-renderer is dropped; a failed init is logged and the
                    // target is never drawn.
                    for (Object o : currentRenderTargets.keySet()) {
                        final SubSurface existing = subSurfaces.get(o);
                        if (existing != null) {
                            updateSubSurface(existing);
                        } else {
                            final SubSurface subSurface = currentRenderTargets.get(o);
                            ErrorCode errCode = initSubSurface(subSurface);
                            if (errCode != ErrorCode.SUCCESS) {
                                Log.d("KronosEglContextManager", String.format("Failed to init subsurface. Error: %d", errCode.ordinal()));
                            } else {
                                subSurfaces.put(o, subSurface);
                            }
                        }
                    }
                } else if ((pendingEvents & PENDING_EVENT_UPDATE_RENDER_TARGET) != 0) {

                    // Pending updates are taken and cleared under stateLock, and the bit is
                    // cleared first, so an update posted meanwhile is handled on a later pass.
                    HashMap<Object, SubSurface> currentUpdates = new HashMap<>();
                    synchronized (stateLock) {
                        clearPendingEvents(PENDING_EVENT_UPDATE_RENDER_TARGET);
                        for (Object o : renderTargetUpdates.keySet()) {
                            currentUpdates.put(o, renderTargetUpdates.get(o));
                        }
                        renderTargetUpdates.clear();
                    }

                    for (Object o : currentUpdates.keySet()) {
                        final SubSurface update = currentUpdates.get(o);
                        final SubSurface existing = subSurfaces.get(o);
                        if (existing == null) {
                            // Only targets that are already rendering are updated
                            continue;
                        }

                        // Only size and rotation are copied; the live sub-surface keeps its own
                        // surface and sub-renderer.
                        existing.setWidth(update.getWidth());
                        existing.setHeight(update.getHeight());
                        existing.setRotation(update.getRotation());
                        updateSubSurface(existing);
                    }
                } else if ((pendingEvents & PENDING_EVENT_REMOVE_RENDER_TARGET) != 0) {
                    // Marked sub-surfaces are removed from the map under stateLock and released
                    // after it is freed.
                    ArrayList<SubSurface> releaseSubSurfaces = new ArrayList<>();
                    synchronized (stateLock) {
                        clearPendingEvents(PENDING_EVENT_REMOVE_RENDER_TARGET);
                        ArrayList<Object> targets = new ArrayList<>(subSurfaces.keySet());

                        for (int i = 0; i < targets.size(); i++) {
                            Object o = targets.get(i);
                            SubSurface sub = subSurfaces.get(o);
                            if (sub.isMarkToBeDeleted()) {
                                subSurfaces.remove(o);
                                releaseSubSurfaces.add(sub);
                            }
                        }
                    }

                    for (SubSurface sub : releaseSubSurfaces) {
                        releaseSubSurface(sub);
                    }
                } else {
                    // Off-screen tasks run before draws in the same pass, so a task and the frame
                    // it invalidated can complete together.
                    if ((pendingEvents & PENDING_EVENT_OFF_SCREEN_TASK) != 0) {
                        ArrayList<OffScreenTask> tasks = takeOffScreenTasks();
                        if (tasks != null) {
                            // Tasks run in posting order; a task that posts another puts it in the
                            // fresh queue for a later pass.
                            while (tasks.size() > 0) {
                                OffScreenTask o = tasks.remove(0);
                                if (o != null) {
                                    runOffScreenTask(o);
                                }
                            }
                        }
                    }
                    if ((pendingEvents & PENDING_EVENT_INVALIDATE) != 0) {
                        int toDraw;
                        // The count is read and zeroed together with clearing the bit, so an
                        // invalidate arriving after this adds to a fresh count and raises the bit
                        // again.
                        synchronized (stateLock) {
                            toDraw = pendingInvalidations;
                            clearPendingEvents(PENDING_EVENT_INVALIDATE);
                            pendingInvalidations = 0;
                        }

                        // Example: toDraw 3 calls drawFrame(2), drawFrame(1), drawFrame(0), so the
                        // last frame of a batch always has tag 0.
                        while (toDraw > 0) {
                            toDraw--;
                            drawFrame(toDraw);
                        }
                    }
                }

                Thread.yield();
            }
        }
    }

    /**
     * The flag takes effect at once, so posts from this point on are dropped, while the renderer's
     * onPause runs later on the GL thread.
     */
    public void pause() {
        synchronized (stateLock) {
            paused = true;
        }
        synchronized (eventLock) {
            pendingEvents |= PENDING_EVENT_PAUSE;
            eventLock.notify();
        }
    }

    /**
     * Does not wait: the GL thread tears down EGL and stops, and the scheduler stops with any
     * delayed tasks left unrun.
     */
    public void release() {
        synchronized (stateLock) {

        }
        synchronized (eventLock) {
            pendingEvents |= PENDING_EVENT_RELEASE;
            eventLock.notify();
        }
        synchronized (scheduleLock) {
            scheduleThread = null;
            scheduleLock.notify();
        }
    }

    /**
     * Only marks a live sub-surface; a target still waiting in renderTargets is not affected and
     * no event is raised for it.
     */
    public ErrorCode removeRenderTarget(Object target) {
        boolean changed = false;
        if (target != null) {
            synchronized (stateLock) {
                SubSurface surface = subSurfaces.get(target);
                if (surface != null) {
                    surface.setMarkToBeDeleted(true);
                    changed = true;
                }
            }
            if (changed) {
                synchronized (eventLock) {
                    pendingEvents |= PENDING_EVENT_REMOVE_RENDER_TARGET;
                    eventLock.notify();
                }
            }
        }
        return ErrorCode.SUCCESS;
    }

    /**
     * Clears the flag at once so posts are accepted again; the renderer's onResume runs later on
     * the GL thread.
     */
    public void resume() {
        synchronized (stateLock) {
            paused = false;
        }
        synchronized (eventLock) {
            pendingEvents |= PENDING_EVENT_RESUME;
            eventLock.notify();
        }
    }

    /**
     * Blocks the caller until the GL thread has rebuilt EGL for this window surface and returns
     * its result; it fails fast if called on the GL thread, after release, or while another setup
     * or unassign is still pending.
     */
    public ErrorCode setDestinationSurface(Surface surface, int width, int height) {

        if (glThread == null) {
            return ErrorCode.GL_THREAD_NOT_RUNNING;
        }

        if (Thread.currentThread() == glThread) {
            return ErrorCode.CANNOT_CALL_FROM_GL_THREAD;
        }

        if ((pendingEvents & PENDING_EVENT_RELEASE) != 0) {
            return ErrorCode.ALREADY_RELEASED;
        }

        if ((pendingEvents & STATE_MASK) != 0) {
            return ErrorCode.INVALID_STATE;
        }

        synchronized (stateLock) {
            destinationSurface = surface;
            surfaceWidth = width;
            surfaceHeight = height;
        }

        try {
            // The result is reset to SUCCESS before posting, so the returned value comes from this
            // setup.
            synchronized (setupResult) {
                setupResult.errorCode = ErrorCode.SUCCESS;
                // Posted while holding setupResult, so the GL thread cannot notify before the
                // wait below.
                synchronized (eventLock) {
                    pendingEvents |= PENDING_EVENT_SETDESTINATIONSURFACE;
                    eventLock.notify();
                }
                // The wait releases the setupResult lock, which the GL thread must take before it
                // can store the result and notify.
                setupResult.wait();
            }

        } catch (InterruptedException e) {
        }

        return setupResult.errorCode;
    }

    /**
     * Same blocking handshake as setDestinationSurface, but a null destination makes initEgl build
     * a pbuffer of the given size.
     */
    public ErrorCode setupOffscreen(int width, int height) {

        if (glThread == null) {
            return ErrorCode.GL_THREAD_NOT_RUNNING;
        }

        if (Thread.currentThread() == glThread) {
            return ErrorCode.CANNOT_CALL_FROM_GL_THREAD;
        }

        if ((pendingEvents & PENDING_EVENT_RELEASE) != 0) {
            return ErrorCode.ALREADY_RELEASED;
        }

        if ((pendingEvents & STATE_MASK) != 0) {
            return ErrorCode.INVALID_STATE;
        }

        synchronized (stateLock) {
            destinationSurface = null;
            surfaceWidth = width;
            surfaceHeight = height;
        }

        try {
            synchronized (setupResult) {
                setupResult.errorCode = ErrorCode.SUCCESS;
                // Posted while holding setupResult, so the GL thread cannot notify before the
                // wait below.
                synchronized (eventLock) {
                    pendingEvents |= PENDING_EVENT_SETDESTINATIONSURFACE;
                    eventLock.notify();
                }
                setupResult.wait();
            }

        } catch (InterruptedException e) {
        }

        return setupResult.errorCode;
    }

    /**
     * Does not wait; zeroing the size means a setup or dimension update is needed with a real size
     * before drawing can resume.
     */
    public void unassignDestinationSurface() {

        synchronized (stateLock) {
            destinationSurface = null;
            surfaceWidth = 0;
            surfaceHeight = 0;
        }

        synchronized (eventLock) {
            pendingEvents |= PENDING_EVENT_UNASSIGN_DESTINATION_SURFACE;
            eventLock.notify();
        }
    }

    /**
     * Allows to update subSurface params already rendering
     */
    public ErrorCode updateRenderTarget(Object target, int width, int height, int rotation) {
        // Queues new size and rotation for a target; a SurfaceTexture is wrapped in a new Surface
        // only to build the carrier object, and only size and rotation are later applied.
        if (target != null) {
            synchronized (stateLock) {
                if (target instanceof Surface) {
                    renderTargetUpdates.put(target, new SubSurface((Surface) target, width, height, rotation, null));
                } else if (target instanceof SurfaceTexture) {
                    Surface surface = new Surface((SurfaceTexture) target);
                    renderTargetUpdates.put(target, new SubSurface(surface, width, height, rotation, null));
                }
            }
            synchronized (eventLock) {
                pendingEvents |= PENDING_EVENT_UPDATE_RENDER_TARGET;
                eventLock.notify();
            }
        }
        return ErrorCode.SUCCESS;
    }

    /**
     * Stores the new size and posts an event; the GL thread then passes it to the renderer without
     * recreating surfaces.
     */
    public ErrorCode updateSurfaceDimensions(int width, int height) {

        Log.d("KronosEglContextManager", "KronosEglContextManager.updateSurfaceDimensions(" + width + ", " + height + ")");

        if (glThread == null) {
            return ErrorCode.GL_THREAD_NOT_RUNNING;
        }

        if (Thread.currentThread() == glThread) {
            return ErrorCode.CANNOT_CALL_FROM_GL_THREAD;
        }

        synchronized (stateLock) {
            surfaceWidth = width;
            surfaceHeight = height;
        }

        synchronized (eventLock) {
            pendingEvents |= PENDING_EVENT_UPDATE_SURFACE_DIMENSIONS;
            eventLock.notify();
        }

        return ErrorCode.SUCCESS;
    }

	/*
     * EglContextManager interface implementation
	 */

    @Override
    public ErrorCode postOffScreenTask(OffScreenTask task, long delayMilliseconds) {
        // Queues the task for its due time on the scheduler thread, which later passes it to the
        // immediate variant; it checks scheduleThread rather than glThread.
        if (scheduleThread == null) {
            return ErrorCode.GL_THREAD_NOT_RUNNING;
        }

        if (paused) {
            return ErrorCode.SUCCESS;
        }

        synchronized (scheduleLock) {
            // Refuses new tasks once more than 1000 are waiting.
            if (scheduledTaskQueue.size() > 1000) {
                return ErrorCode.OFFSCREEN_TASKS_QUEUE_LIMIT_REACHED;
            }

            ScheduledTask scheduledTask = scheduledTaskPool.pick(task, delayMilliseconds);
            int index = 0;
            // Inserts before the first task due strictly later, so tasks with equal due times keep
            // their posting order.
            for (; index < scheduledTaskQueue.size(); index++) {
                final ScheduledTask toCompare = scheduledTaskQueue.get(index);
                if (toCompare != null) {
                    if (toCompare.getExecuteTimeMillis() > scheduledTask.getExecuteTimeMillis()) {
                        break;
                    }
                }
            }
            scheduledTaskQueue.add(index, scheduledTask);
            // Wakes the scheduler so it recomputes its sleep against the new head.
            scheduleLock.notify();
        }

        return ErrorCode.SUCCESS;
    }

    @Override
    public ErrorCode postOffScreenTask(OffScreenTask task) {

        // Adds the task to the GL thread's queue for its next pass; the same instance already
        // queued is not added twice.
        if (glThread == null) {
            return ErrorCode.GL_THREAD_NOT_RUNNING;
        }

        if (paused) {
            return ErrorCode.SUCCESS;
        }

        synchronized (stateLock) {
            if (offScreenTaskQueue.size() > 1000) {
                return ErrorCode.OFFSCREEN_TASKS_QUEUE_LIMIT_REACHED;
            }
            if (offScreenTaskQueue.indexOf(task) == -1) {
                offScreenTaskQueue.add(task);
            }
        }

        // The bit is raised even for a duplicate, which only causes an extra pass over the queue.
        synchronized (eventLock) {
            pendingEvents |= PENDING_EVENT_OFF_SCREEN_TASK;
            eventLock.notify();
        }

        return ErrorCode.SUCCESS;
    }

    /**
     * Valid after a successful setup; before that, or after release, the context and display
     * getters report the EGL14 NO_* values.
     */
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
     * Width and height are the last requested values, which the GL thread may not have applied
     * yet.
     */
    public int getHeight() {
        return surfaceHeight;
    }

    /**
     * Needs a current GL context on the calling thread, such as inside an off-screen task or
     * renderer callback.
     */
    public int getMaxTextureSize() {
        int[] maxSize = new int[1];
        GLES11.glGetIntegerv(GLES11.GL_MAX_TEXTURE_SIZE, maxSize, 0);
        return maxSize[0];
    }

    public int getWidth() {
        return surfaceWidth;
    }

    public boolean isInGlThread() {
        return Thread.currentThread() == glThread;
    }

    /**
     * Every pooled object can be reused: canReuse resets it to the new task and delay and returns
     * true.
     */
    private class ScheduledTaskPool extends AbstractReusedObjectsCache<ScheduledTask> {
        @Override
        protected boolean canReuse(ScheduledTask reusedObject, Object... params) {
            reusedObject.reset((OffScreenTask) params[0], (Long) params[1]);
            return true;
        }

        @Override
        protected ScheduledTask createNewInstance(Object... params) {
            return new ScheduledTask((OffScreenTask) params[0], (Long) params[1]);
        }
    }

    /**
     * Holds an off-screen task and the absolute time at which the scheduler hands it to the GL
     * queue.
     */
    private class ScheduledTask {
        public ScheduledTask(OffScreenTask task, long delayMillis) {
            this.reset(task, delayMillis);
        }

        public void reset(OffScreenTask task, long delayMillis) {
            this.task = task;
            // Due time is now plus the delay on the scheduler's clock; example: a clock reading of
            // 10000 with a 250 delay gives 10250.
            this.executeTimeMillis = (System.nanoTime() / NANO_IN_MS) + delayMillis;
        }

        public long getExecuteTimeMillis() {
            return executeTimeMillis;
        }

        public OffScreenTask getTask() {
            return task;
        }

        OffScreenTask task;
        private long executeTimeMillis;
    }

}
