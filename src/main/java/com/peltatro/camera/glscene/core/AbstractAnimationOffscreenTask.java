package com.peltatro.camera.glscene.core;

import android.animation.TimeInterpolator;

import com.peltatro.camera.gl.EglContextManager;
import com.peltatro.camera.gl.OffScreenTask;

/**
 * a OffScreenTask, that makes an animation on offscreen context run.
 * It can use a TimeInterpolator of the Android SDK (android.animation.*).
 * 
 * @see AnimationCompleteListener
 *
 */
public abstract class AbstractAnimationOffscreenTask implements OffScreenTask {

	/**
	 * Times are in milliseconds taken from System.nanoTime, so they are monotonic and not
	 * wall-clock.
	 */
	private long 		startTime 	= 0l;
	private long 		duration	= 0l;
	private volatile boolean cancelled	= false;
	/**
	 * Guards notifyComplete so onComplete and the listener fire at most once per run.
	 */
	private volatile boolean finished	= false;
	private AnimationCompleteListener 	completeListener;
	/**
	 * Serialises cancel, finish and the cancelled check in onExecute.
	 */
	private Object		lock = new Object();
	private TimeInterpolator interpolator;
	
	public AbstractAnimationOffscreenTask() {
	}

	/**
	 * progress will be called for every time step in the animation loop.
	 * the param time is a value between 0 and 1. 0 means start position, 1 means end position
	 * (after passing the interpolator, if one is set)
	 */
	protected abstract void onProgress(EglContextManager contextManager, float time);

	/**
	 * complete is raised after the animation ended and before onAnimationComplete() of the
	 * AnimationCompleteListener will be called
	 */
	protected abstract void onComplete();

	/**
	 * Helper method. If the animation will be cancelled, this method should be called.
	 *
	 * The cancel method sets the cancel flag that stops the animation in the next loop step
	 *
	 */
	public void cancel() {
		synchronized (lock) {
			cancelled = true;
		}
	}

	/**
	 * Helper method.
	 * If the animation should be finished (not cancelled), this method must be called.
	 *
	 * complete is send first, notify to the AnimationCompleteListener is send after this
	 * @see #onComplete
	 */
	public void finish() {
		// Sets cancelled as well, so a still-posted step returns without drawing again after
		// completion.
		synchronized (lock) {
			cancelled = true;
			notifyComplete();
		}
	}

	/**
	 * Runs on the GL thread from onExecute, or on the caller's thread from finish().
	 */
	private void notifyComplete() {
		if (finished)
			return;
		finished = true;
		onComplete();

		if (completeListener != null)
			completeListener.onAnimationComplete();
	}

	@Override
	public void onExecute(EglContextManager contextManager) {
		{	// check for cancelled part
			synchronized (lock) {
				// A cancelled task stops reposting itself. cancel() alone never calls onComplete
				// or the listener.
				if (cancelled == true)
					return;
			}
		}

		// check for a new loop cycle
		long time = System.nanoTime() / EglContextManager.NANO_IN_MS;
		// Reached when the task runs before its delay is over. It is reposted for the remaining
		// milliseconds.
		if (startTime > time) {
			// no loop cycle, because animation start time is in future.
			// only start the cycle again when the start time has been reached
			contextManager.postOffScreenTask(this, (startTime - time));
			return;
		}

		// Linear progress: 250 ms into a 1000 ms duration gives 0.25. A duration of 0 gives
		// infinity or NaN. Infinity clamps to 1, but NaN passes both clamps, and the animation
		// only ends at its first step if time equals startTime.
		float progress = (time - startTime) / (float)duration;
		if (progress > 1.0f) progress = 1.0f;
		if (progress < 0f) progress = 0f;

		if (interpolator != null) {
			onProgress(contextManager, interpolator.getInterpolation(progress));
		}
		else {
			onProgress(contextManager, progress);
		}

		// The unclamped check is on the linear value, so an interpolator that overshoots does not
		// end the animation early.
		if (progress >= 1.0f) {
			// this is the normal exit
			notifyComplete();
		}
		else {
			// otherwise continue normal looping
	    	contextManager.postOffScreenTask(this, 10l);
		}
	}
	
	/**
	 * start time is the current time in milliseconds (System.nanoTime()) plus the delay
	 * 
	 * @param contextManager
	 * @param delayInMilSec
	 * @param durationInMilSec
	 * @param completeListener
	 */
	public void startAnimation(EglContextManager contextManager, long delayInMilSec, long durationInMilSec, AnimationCompleteListener completeListener) {
		// Resets all state so the task can be started again. With a null contextManager nothing is
		// posted, and the caller must post the task itself.
		startTime = (System.nanoTime()/EglContextManager.NANO_IN_MS) + delayInMilSec;
		duration = durationInMilSec;
		this.completeListener = completeListener;
		this.cancelled = false;
		this.finished = false;	// reinit if used more then once
		if (contextManager != null)
			contextManager.postOffScreenTask(this, delayInMilSec);
	}
	
	public TimeInterpolator getInterpolator() {
		return interpolator;
	}

	public boolean isCancelled() {
		return cancelled;
	}

	public void setInterpolator(TimeInterpolator interpolator) {
		this.interpolator = interpolator;
	}

}
