/*
 * Base for the slide-in submenu panels: it finds the panel view and pairs it with show and hide
 * animations that scale it along X in landscape or Y in portrait over 500 ms. The shown flag is
 * set when an animation begins, so isVisible reports where the panel is heading, not what is on
 * screen yet. Subclasses supply populateParameters, which the menu calls to sync their controls.
 */
package com.peltatro.anpr.view;

import android.view.View;

import com.peltatro.anpr.api.DeviceParams;
import com.peltatro.anpr.view.animation.AbstractUiAnimation;
import com.peltatro.anpr.view.animation.AbstractUiAnimation.OnAnimationCompleteListener;
import com.peltatro.camera.util.VideoUtils;

public abstract class LivePreviewSubmenuBase {
	protected View mSubmenuMainView;
	protected ILivePreviewOnscreenMenuListener mActionListener;
	protected ShowAnimation mShowAnimation;
	protected HideAnimation mHideAnimation;
	
	/**
	 * Written only by the two beginAnimation overrides; starts false for every panel.
	 */
	private boolean shown = false;

	public LivePreviewSubmenuBase(View mainView, int submenuMainViewId, ILivePreviewOnscreenMenuListener actionListener) {
		mSubmenuMainView = mainView.findViewById(submenuMainViewId);
		// Orientation is read once here; both animations keep that axis for the life of the
		// object.
		mShowAnimation = new ShowAnimation(mSubmenuMainView, VideoUtils.isLandscape(mainView.getContext()));
		mHideAnimation = new HideAnimation(mSubmenuMainView, VideoUtils.isLandscape(mainView.getContext()));
		mActionListener = actionListener;
	}

	/**
	 * Does not check shown: its onStart makes the panel visible and shrinks it from full size, so
	 * it is meant for a panel that is currently shown.
	 */
	public void hide(final Runnable onCompleteTask) {
		mHideAnimation.setOnAnimationCompleteListener(new OnAnimationCompleteListener() {
			
			@Override
			public void onAnimationComplete() {
				if (onCompleteTask != null) {
					onCompleteTask.run();
				}
			}
		});
		mHideAnimation.beginAnimation(0);
	}
	
	private class ShowAnimation extends AbstractUiAnimation {
		private boolean landscape;

		public ShowAnimation(View view, boolean landscape) {
			super(view);
			this.landscape = landscape;
		}

		@Override
		public void beginAnimation(long startOffset) {
			// Set before animating, so a toggle that reads isVisible during the animation already
			// sees the new state.
			shown = true;	
			setDuration(500);
			super.beginAnimation(startOffset);
		}
		
		@Override
		protected void onStart() {
			if (landscape) {
				// Pivot 0 anchors the growth at the left edge in landscape or the top edge in
				// portrait. The hide animation sets no pivot and reuses this one.
				mSubmenuMainView.setPivotX(0);
			} else {
				mSubmenuMainView.setPivotY(0);
			}
			mSubmenuMainView.setVisibility(View.VISIBLE);
		}
		
		@Override
		protected void onTransformationComplete() {
			if (landscape) {
				mSubmenuMainView.setScaleX(1.0f);
			} else {
				mSubmenuMainView.setScaleY(1.0f);
			}
			mSubmenuMainView.setVisibility(View.VISIBLE);
		}

		@Override
		protected void onTransformationProgress(float normalizedValue) {
			if (landscape) {
				// Scale follows progress directly: a progress value of 0.5 gives half size along
				// the chosen axis.
				mSubmenuMainView.setScaleX(normalizedValue);
			} else {
				mSubmenuMainView.setScaleY(normalizedValue);
			}
		}
	}
	
	private class HideAnimation extends AbstractUiAnimation {
		private boolean landscape;

		public HideAnimation(View view, boolean landscape) {
			super(view);
			this.landscape = landscape;
		}
		
		@Override
		public void beginAnimation(long startOffset) {
			shown = false;	
			setDuration(500);
			super.beginAnimation(startOffset);
		}
		
		@Override
		protected void onTransformationComplete() {
			if (landscape) {
				mSubmenuMainView.setScaleX(0.0f);
			} else {
				mSubmenuMainView.setScaleY(0.0f);
			}
			// GONE after shrinking, so the collapsed panel takes no layout space and receives no
			// touches.
			mSubmenuMainView.setVisibility(View.GONE);
		}

		@Override
		protected void onTransformationProgress(float normalizedValue) {
			if (landscape) {
				// Inverted progress: a value of 0.25 gives scale 0.75 and 1 gives 0.
				mSubmenuMainView.setScaleX(1.0f - normalizedValue);
			} else {
				mSubmenuMainView.setScaleY(1.0f - normalizedValue);
			}
		}

		@Override
		protected void onStart() {
			mSubmenuMainView.setVisibility(View.VISIBLE);		
		}
	}

	/**
	 * onCompleteTask runs after the grow animation completes; null means nothing extra runs.
	 */
	public void show(final Runnable onCompleteTask) {
		mShowAnimation.setOnAnimationCompleteListener(new OnAnimationCompleteListener() {
			
			@Override
			public void onAnimationComplete() {
				if (onCompleteTask != null) {
					onCompleteTask.run();
				}
			}
		});
		mShowAnimation.beginAnimation(0);
	}

	public View getMainView() {
		return mSubmenuMainView;
	}
	
	/**
	 * Subclasses set their controls from the device state; LivePreviewOnscreenMenu calls this for
	 * each submenu.
	 */
	public abstract void populateParameters(DeviceParams params);

	/**
	 * Returns the target state: it becomes true as soon as show begins and false as soon as hide
	 * begins.
	 */
	public boolean isVisible() {
		return shown;
	}
}
