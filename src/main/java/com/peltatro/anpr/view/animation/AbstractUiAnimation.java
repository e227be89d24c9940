/*
 * Base for view animations that start after a delay and report progress and completion through
 * abstract hooks. beginAnimation posts to a handler that calls onStart and then starts this
 * animation on mParentView. The framework then drives applyTransformation, which passes each
 * fraction below 1 to onTransformationProgress and, once per run, calls onTransformationComplete
 * and then the optional listener. The complete flag is the shared state: beginAnimation clears it
 * and the first frame at 1 sets it.
 */
package com.peltatro.anpr.view.animation;

import android.os.Handler;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;

@SuppressWarnings("EmptyMethod")
public abstract class AbstractUiAnimation extends Animation {

    /*
     * Public members.
     */
    public View  mParentView;


    /*
     * Public interface.
     */
    public void beginAnimation(long delayMs) {
        // Cleared before posting so isComplete reports false during the delay, and so the
        // completion branch can fire again when the same instance is restarted.
        complete = false;
        setDetachWallpaper(true);
        if(handler!=null)
            handler.postDelayed(new Runnable() {
                @Override public void run() {
                    onStart();
                    mParentView.startAnimation(AbstractUiAnimation.this);
                }
            }, delayMs);
    }

    public boolean isComplete() {
        return complete;
    }


    /*
     * Public class.
     */
    public interface  OnAnimationCompleteListener{
        void onAnimationComplete();
    }

    public void setOnAnimationCompleteListener(OnAnimationCompleteListener completeListener) {
        this.completeListener = completeListener;
    }


    /*
     * Private members.
     */
    private OnAnimationCompleteListener completeListener;
    /**
     * Starts true, so isComplete reports true before the first beginAnimation.
     */
    private boolean complete = true;
    /**
     * new Handler() binds to the looper of the constructing thread, so the delayed start runs on
     * that thread.
     */
    Handler  handler = new Handler();


    /*
     * Protected interface.
     */
    public AbstractUiAnimation(View parentVIew) {
        super();
        mParentView = parentVIew;
    }

    protected abstract  void onStart();
    protected abstract  void onTransformationProgress(float fraction);
    protected  abstract void onTransformationComplete();


    /*
     * Inherited members.
     */


    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        super.applyTransformation(interpolatedTime, t);
        if (interpolatedTime <1)
            onTransformationProgress(interpolatedTime);
        else if (!complete) {
            complete = true;
            onTransformationComplete();
            if (completeListener != null)
                completeListener.onAnimationComplete();
        }
    }
}
