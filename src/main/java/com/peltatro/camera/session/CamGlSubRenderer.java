/*
 * Draws the camera viewfinder into a secondary EGL surface, keeping that surface's projection
 * matrices and presentation times in step with its size and rotation. The surface init and update
 * callbacks store the size and display rotation, then call recalcRotationParameters. That method
 * derives the surface rotation, builds the overlay and normalized orthographic matrices, and
 * finishes with setupSceneViewParameters for the camera frustums. onDrawSubFrame sets GL state,
 * has the owning renderer draw the viewfinder with those camera params, then stamps a presentation
 * time. The timestamp fields are shared by drawing and recalculation, and recalculation clears
 * them.
 */
package com.peltatro.camera.session;

import android.content.Context;
import android.opengl.GLES10;
import android.opengl.GLES20;
import android.opengl.Matrix;

import com.peltatro.camera.gl.EglContextManager;
import com.peltatro.camera.gl.EglSurfaceWrp;
import com.peltatro.camera.gl.SubRenderer;
import com.peltatro.camera.glscene.core.GlOperation;
import com.peltatro.camera.glscene.core.GlOperationException;
import com.peltatro.camera.glscene.core.ViewParams;
import com.peltatro.camera.util.VideoUtils;

public class CamGlSubRenderer implements SubRenderer
{
	protected int mWidth;
	protected int mHeight;
	protected float mViewAspect = 1.0f;

	private CamGlRenderer renderer;
	/**
	 * A value of -1 means not yet set; firstTimestamp and firstNanoTime pair the first camera
	 * timestamp with the System.nanoTime reading taken when it arrived.
	 */
	private long lastTimestamp = -1;
	private long firstTimestamp = -1;
	private long firstNanoTime = -1;

	protected int   mSurfRotation = 0;
	protected int   mDispRotation = 0;

	protected final float[] mClearColor = { 0.0f, 0.0f, 0.0f, 1.0f };

	protected ViewParams            mOverlayViewParams    = new ViewParams();
	protected ViewParams            mNormalizedViewParams = new ViewParams();
	protected ViewParams            mCameraViewParams = new ViewParams();
	protected ViewParams            mSecondCameraViewParams = new ViewParams();

	public CamGlSubRenderer( CamGlRenderer aRenderer )
	{
		renderer = aRenderer;
	}

	/**
	 * Maps camera timestamps onto the nanoTime clock as firstNanoTime plus the offset from the
	 * first timestamp. For example, first ts 5,000,000 seen at nanoTime 900,000,000 and a later ts
	 * 5,033,000 give 900,033,000. A timestamp of 0 falls back to the current nanoTime, and a
	 * missing input texture leaves the surface time untouched.
	 */
	private void updatePresentationTime(EglContextManager aDriver,
										EglSurfaceWrp aSurfaceWrp )
	{
		if (renderer.getCameraInputTexture() == null)
			return;
		final long ts = renderer.getCameraInputTexture().getTimestamp();
		lastTimestamp = ts;
		if( ts != 0 )
		{
			if (firstTimestamp == -1)
			{
				firstTimestamp = ts;
				firstNanoTime = System.nanoTime();
			}
			aSurfaceWrp.setPresentationTime(firstNanoTime + (lastTimestamp - firstTimestamp ));
		}
		else
			aSurfaceWrp.setPresentationTime(System.nanoTime());
	}

	@Override
	public boolean onDrawSubFrame(EglContextManager aDriver,
			                      int aIndex,
			                      EglSurfaceWrp aSurfaceWrp )
	{
		// Any index above 0 returns false, so only the first sub frame is drawn.
		if (aIndex > 0)
			return false;

		if (renderer == null) {
			return false;
		}

		try
		{
			GLES20.glClearColor(mClearColor[0], mClearColor[1], mClearColor[2], mClearColor[3]);
			GlOperation.checkGlError("sub frame glClearColor");

			GLES20.glClear(GLES20.GL_DEPTH_BUFFER_BIT | GLES20.GL_COLOR_BUFFER_BIT);
			GlOperation.checkGlError("sub frame glClear");

			GLES20.glViewport(0, 0, aSurfaceWrp.getWidth(), aSurfaceWrp.getHeight());
			GlOperation.checkGlError("sub frame glViewPort");

			try
			{
				GLES20.glEnable(GLES10.GL_ALPHA_TEST);
				GlOperation.checkGlError("sub frame Alpha test");
			}
			catch (GlOperationException e)
			{
				// alpha test may be unsupported; ignore
			}


			GLES20.glEnable(GLES20.GL_BLEND);
			GlOperation.checkGlError("sub frame blend");

			GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);
			GlOperation.checkGlError("sub frame blend func");

			GLES20.glEnable(GLES20.GL_DEPTH_TEST);
			GlOperation.checkGlError("sub frame depth test");

			// draw camera view
			final boolean mirrored = renderer.getCameraType() == CamType.FRONT;
			// The negated surface rotation is passed, and mirroring is on only for the front
			// camera.
			renderer.drawViewFinder( aDriver,
									 -mSurfRotation,
									 mCameraViewParams,
									 mSecondCameraViewParams,
									 mirrored,
									 false );

			// Runs only after drawing succeeds; a GlOperationException from any earlier check
			// skips it and returns false.
			updatePresentationTime( aDriver, aSurfaceWrp );
		}
		catch (GlOperationException e)
		{
			e.printStackTrace();
			return false;
		}

		return true;
	}

	@Override
	public void onSubSurfaceInit(EglContextManager aDriver, EglSurfaceWrp aSurfaceWrp) {
		mWidth = aSurfaceWrp.getWidth();
		mHeight = aSurfaceWrp.getHeight();
		mDispRotation = aSurfaceWrp.getRotation();

		recalcRotationParameters();
	}

	@Override
	public void onSubSurfaceUpdate(EglContextManager aDriver, EglSurfaceWrp aSurfaceWrp) {
		mWidth = aSurfaceWrp.getWidth();
		mHeight = aSurfaceWrp.getHeight();
		mDispRotation = aSurfaceWrp.getRotation();

		recalcRotationParameters();
	}

	@Override
	public void onSubSurfaceRelease(EglContextManager aDriver, EglSurfaceWrp aSurfaceWrp) {
	}

	public void recalcRotationParameters()
	{
		if( renderer == null ) {
			return;
		}

		// Clearing these makes the next frame with a nonzero timestamp set a new time anchor.
		lastTimestamp = -1;
		firstTimestamp = -1;
		firstNanoTime = -1;

		// A value of -2 is resolved once and stored. A value of -1 is resolved on every call and
		// never stored.
		if (mDispRotation == -2) {
			mDispRotation = VideoUtils.getDisplayRotation(renderer.getContext());
		}

		int dispRotation = mDispRotation;
		if (dispRotation == -1) {
			dispRotation = VideoUtils.getDisplayRotation(renderer.getContext());
		}

		// Front example: display 90 and camera 270 give -(90-270) = 180 before normalizing. Back
		// example: 90 + 90 = 180.
		if( renderer.getCameraType() == CamType.FRONT ) {
			mSurfRotation = -(dispRotation - renderer.getCameraRotation());
			if(VideoUtils.isTablet(renderer.getContext()))
				mSurfRotation = VideoUtils.positiveAngle(mSurfRotation + 180);
		} else {
			mSurfRotation = dispRotation + renderer.getCameraRotation();
		}

		mSurfRotation = VideoUtils.positiveAngle(mSurfRotation);

		// This is the short side over the long side, so 1080x1920 and 1920x1080 both give 0.5625.
		// It is 0 when exactly one side is 0, which stops the method before any matrix is built.
		mViewAspect = (float)mWidth / (float) (mHeight);
		if(mWidth > mHeight) {
			mViewAspect = (float)mHeight / (float) (mWidth);
		}

		if (mViewAspect == 0) {
			return;
		}

		try {
			if (mHeight > mWidth) {
				// Uses integer halves in pixel units with y flipped. For 1080x1920 this gives x
				// from -540 to 540 and bottom 960, top -960. orthoM throws when a pair of bounds
				// is equal, and the catch then returns before the view and camera matrices are
				// set.
				Matrix.orthoM(mOverlayViewParams.getProjectionMatrix(), 0, -(mWidth) / 2, (mWidth) / 2, (mHeight) / 2, -(mHeight) / 2, 1.0f, 100.0f);
			} else {
				Matrix.orthoM(mOverlayViewParams.getProjectionMatrix(), 0, -(mWidth) / 2, (mWidth) / 2, (mHeight) / 2, -(mHeight) / 2, 1.0f, 100.0f);
			}
		} catch (IllegalArgumentException e) {
			return;
		}

		if( renderer.getCameraType() == CamType.FRONT ) {
			Matrix.setLookAtM(mOverlayViewParams.getViewMatrix(), 0, 0.0f, 0.0f, 100.0f,
					0.0f, 0.0f, 0.0f,
					0.0f, 1.0f, 0.0f);
		} else {
			Matrix.setLookAtM(mOverlayViewParams.getViewMatrix(), 0, 0.0f, 0.0f, 100.0f,
					0.0f, 0.0f, 0.0f,
					0.0f, 1.0f, 0.0f);
		}

		// Builds a unit square from -0.5 to 0.5 with the same y flip as the overlay.
		Matrix.orthoM(mNormalizedViewParams.getProjectionMatrix(), 0, -1.0f/2f, 1.0f/2f, 1.0f/2f, -1.0f/2f, 1.0f, 100.0f);
		Matrix.setLookAtM(mNormalizedViewParams.getViewMatrix(), 0, 0.0f, 0.0f, 100.0f,
				0.0f, 0.0f, 0.0f,
				0.0f, 1.0f, 0.0f);

		setupSceneViewParameters();
	}

	/**
	 * Widens the frustum on the long axis. Landscape 1920x1080 (1.778) with camera aspect 1.333
	 * gives right 1.333 and left -1.333. Portrait 0.5625 gives top (1/1.333)/0.5625 = 1.333. The
	 * front camera swaps top and bottom on the main params, and the second params always take the
	 * opposite order.
	 */
	public synchronized void setupSceneViewParameters()
	{
		boolean inverted = renderer.getCameraType() == CamType.FRONT;

		float cam_aspect = renderer.getCameraAspectRatio();
		float view_aspect = (float)mWidth/mHeight;

		float cam_left = -1.f;
		float cam_right = 1.f;
		float cam_bottom = -1.f;
		float cam_top = 1.f;

		if (    cam_aspect != 0
			 && view_aspect != 0 )
		{
			if( view_aspect > 1.f )
			{
				// landscape view
				cam_right  =  view_aspect / cam_aspect;
				cam_left   = -view_aspect / cam_aspect;
			}
			else
			{
				// portrait view
				cam_top = ( 1.f / cam_aspect ) / view_aspect;
				cam_bottom = -cam_top;
			}
		}

		if( !inverted )
		{
			Matrix.frustumM(mCameraViewParams.getProjectionMatrix(), 0, cam_left, cam_right, cam_bottom, cam_top, 1, 100);
			Matrix.setLookAtM(mCameraViewParams.getViewMatrix(), 0, 0, 0, -2, 0f, 0f, 0f, 0f, -1.0f, 0.f);

			Matrix.frustumM(mSecondCameraViewParams.getProjectionMatrix(), 0, cam_left, cam_right, cam_top, cam_bottom, 1, 100);
			Matrix.setLookAtM(mSecondCameraViewParams.getViewMatrix(), 0, 0, 0, -2, 0f, 0f, 0f, 0f, -1.0f, 0.f);
		}
		else
		{
			Matrix.frustumM(mCameraViewParams.getProjectionMatrix(), 0, cam_left, cam_right, cam_top, cam_bottom, 1, 100);
			Matrix.setLookAtM(mCameraViewParams.getViewMatrix(), 0, 0, 0, -2, 0f, 0f, 0f, 0f, -1.0f, 0.f);

			Matrix.frustumM(mSecondCameraViewParams.getProjectionMatrix(), 0, cam_left, cam_right, cam_bottom, cam_top, 1, 100);
			Matrix.setLookAtM(mSecondCameraViewParams.getViewMatrix(), 0, 0, 0, -2, 0f, 0f, 0f, 0f, -1.0f, 0.f);
		}
	}

	public Context
	getContext()
	{
		return renderer.getContext();
	}

	/**
	 * Clears only firstTimestamp, but that alone makes the next nonzero timestamp take a fresh
	 * nanoTime as well.
	 */
	public void resetFirstDisplayTs()
	{
		firstTimestamp = -1;
	}
}
