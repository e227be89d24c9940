package com.peltatro.camera.glscene.core;

/**
 * Notified once per run, after onComplete of the task. It is not notified on cancel().
 */
public interface AnimationCompleteListener {
	/**
	 * called when the animation has completed
	 */
	void onAnimationComplete();
}
