/*
 * Interface for the owner of an EGL context that accepts OffScreenTask work, optionally delayed by
 * milliseconds, and checks for EGL errors.
 */
package com.peltatro.camera.gl;

public interface EglContextManager {

    public static final long NANO_IN_MS = 1000000l;

    public abstract ErrorCode postOffScreenTask(OffScreenTask offScreenTask);

    public abstract ErrorCode postOffScreenTask(OffScreenTask offScreenTask, long delayMs);

    public abstract void invalidate();

    public abstract boolean eglCheckError();

}
