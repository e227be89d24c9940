package com.peltatro.camera.session.tasks;

import android.opengl.GLES20;
import android.opengl.Matrix;

import com.peltatro.camera.gl.EglContextManager;
import com.peltatro.camera.gl.OffScreenTask;
import com.peltatro.camera.glscene.core.GlOperation;
import com.peltatro.camera.glscene.core.GlOperationException;
import com.peltatro.camera.glscene.core.SceneFrameBuffer;
import com.peltatro.camera.glscene.core.SceneMesh;
import com.peltatro.camera.glscene.core.SceneMeshProgramBase;
import com.peltatro.camera.glscene.core.SceneMeshProgramCamDistFactorExt;
import com.peltatro.camera.glscene.core.SceneTexture;
import com.peltatro.camera.session.frame.CamCaptureFrame;
import com.peltatro.camera.session.frame.CamCaptureFramesProvider;
import com.peltatro.camera.util.DebugUtil;

/**
 * Grabs capture frames from the camera texture on the GL thread: renders the camera picture,
 * rotated per setRotationParameters, into a frame buffer of the buffer size, reads it back as
 * RGBA into a frame from the provider and hands it to the listener. Runs only while the listener
 * is ready for a frame, and at most at the set rate.
 */
public class CamBaseGrabTask implements OffScreenTask {

	/**
	 * Both methods are called on the GL thread, outside the task's lock; isReadyForNextFrame is
	 * asked before every grab.
	 */
	public interface OnCompleteListener {
		boolean isReadyForNextFrame();
		void onFrameGrabbed(CamCaptureFrame frame);
	}

	/**
	 * Quad filling the viewport of the orthographic view below, UVs spanning 0 to 1.
	 */
	private static final float[] VERTEX_DATA =
	{
		//X      Y        Z      U      V
		-1.0f,-1.0f,     1.0f,   0.0f,  0.0f,
		1.0f,-1.0f,      1.0f,   1.0f,  0.0f,
		-1.0f,1.0f,      1.0f,   0.0f,  1.0f,
		1.0f,1.0f,       1.0f,   1.0f,  1.0f
	};

	/**
	 * Either order is accepted; getPreviewWidth and getPreviewHeight pick the longer or shorter
	 * side from the landscape flag.
	 */
	private final int bufferWidth;
	private final int bufferHeight;

	private SceneMeshProgramCamDistFactorExt program;
	private SceneMesh mesh;
	private SceneFrameBuffer frameBuffer;
	private SceneTexture targetTexture;
	private SceneTexture cameraPreviewTex;
	private EglContextManager contextManager;
	private Thread glThread;

	private final float[] viewMatrix = new float[16];
	private final float[] projectionMatrix = new float[16];
	private final float[] stMatrix = new float[16];

	private OnCompleteListener listener;
	private CamCaptureFramesProvider framesProvider;

	/**
	 * Volatile so that disableBeforeRelease can clear it from any thread without the lock.
	 */
	private volatile boolean enabled = true;
	private boolean created = false;
	private long minFrameIntervalNano = 0;
	/**
	 * Stays -1 until the first grab, so the first frame is never held back by the rate limit.
	 */
	private long lastGrabTimeNano = -1;
	private long timestampNano;

	private boolean captureLandscape = true;
	private int captureRotation = 0;

	public CamBaseGrabTask(int bufferWidth, int bufferHeight) {
		this.bufferWidth = bufferWidth;
		this.bufferHeight = bufferHeight;
		Matrix.setIdentityM(stMatrix, 0);
		// The eye sits at z 2 looking at the origin, so the quad at z 1 is 1 unit away, inside the
		// near 0.5 and far 100 planes.
		Matrix.setLookAtM(viewMatrix, 0, 0.0f, 0.0f, 2.0f, 0.0f, 0.0f, 0.0f, 0.0f, 1.0f, 0.0f);
		// The -1 to 1 box matches the quad's corners, so the unrotated quad fills the whole
		// viewport.
		Matrix.orthoM(projectionMatrix, 0, -1.0f, 1.0f, -1.0f, 1.0f, 0.5f, 100.0f);
	}

	/**
	 * The program that draws the camera picture into the frame buffer.
	 */
	protected SceneMeshProgramBase getSceneProgram() {
		return program;
	}

	/**
	 * Subclasses can change the blend state used when the camera picture is drawn.
	 */
	protected void setBlending() {
		GLES20.glEnable(GLES20.GL_BLEND);
		GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);
	}

	/**
	 * Runs on the GL thread.
	 */
	public synchronized void create(EglContextManager contextManager) throws GlOperationException {
		this.contextManager = contextManager;
		glThread = Thread.currentThread();
		program = new SceneMeshProgramCamDistFactorExt();
		program.create(contextManager);
		mesh = new SceneMesh(VERTEX_DATA);
		frameBuffer = new SceneFrameBuffer();
		frameBuffer.create(contextManager);
		targetTexture = new SceneTexture();
		created = true;
	}

	public synchronized void setCameraPreviewTex(EglContextManager contextManager, SceneTexture texture) {
		cameraPreviewTex = texture;
	}

	public synchronized void setTimestampNano(long timestampNano) {
		this.timestampNano = timestampNano;
	}

	public synchronized void setMaxFps(float maxFps) {
		// For example, 30 fps gives 1e9 / 30 = 33,333,333 ns between grabs. Zero or a negative
		// rate removes the limit.
		minFrameIntervalNano = maxFps > 0 ? (long) (1000000000L / maxFps) : 0;
	}

	public synchronized void setOnCompleteListener(OnCompleteListener listener) {
		this.listener = listener;
	}

	public synchronized void setCamCaptureFramesProvider(CamCaptureFramesProvider provider) {
		this.framesProvider = provider;
	}

	/**
	 * @param landscape	the grabbed frame has its long side horizontal
	 * @param rotation	rotation of the camera picture in the grabbed frame, in degrees
	 */
	public synchronized void setRotationParameters(boolean landscape, int rotation) {
		captureLandscape = landscape;
		captureRotation = rotation;
	}

	/**
	 * Width of the grabbed frame.
	 */
	public synchronized int getPreviewWidth() {
		// For example, a 720x1280 buffer gives a 1280-wide frame in landscape and a 720-wide frame
		// otherwise.
		return captureLandscape ? Math.max(bufferWidth, bufferHeight) : Math.min(bufferWidth, bufferHeight);
	}

	public synchronized int getPreviewHeight() {
		return captureLandscape ? Math.min(bufferWidth, bufferHeight) : Math.max(bufferWidth, bufferHeight);
	}

	/**
	 * Stops grabbing; later onExecute calls do nothing.
	 */
	public void disableBeforeRelease() {
		enabled = false;
	}

	/**
	 * The listener is called outside the task's lock, as it takes the session's lock, which is
	 * also held while the rotation is set.
	 */
	@Override
	public void onExecute(EglContextManager contextManager) {
		final OnCompleteListener listener;
		synchronized (this) {
			// Nothing is grabbed until create has run and the listener, provider and camera
			// texture are all set.
			if (!enabled || !created || this.listener == null || framesProvider == null || cameraPreviewTex == null) {
				return;
			}
			if (lastGrabTimeNano >= 0 && System.nanoTime() - lastGrabTimeNano < minFrameIntervalNano) {
				return;
			}
			listener = this.listener;
		}
		// The state may change while the lock is not held, so enabled and created are checked
		// again below before any GL work.
		if (!listener.isReadyForNextFrame()) {
			return;
		}
		CamCaptureFrame frame;
		synchronized (this) {
			if (!enabled || !created) {
				return;
			}
			// The time is taken before the grab, so a failed grab still counts towards the rate
			// limit.
			lastGrabTimeNano = System.nanoTime();
			frame = grabFrame(contextManager);
		}
		if (frame != null) {
			listener.onFrameGrabbed(frame);
		}
	}

	private CamCaptureFrame grabFrame(EglContextManager contextManager) {
		final int width = getPreviewWidth();
		final int height = getPreviewHeight();
		CamCaptureFrame frame = null;
		try {
			// The target is only recreated when the frame size changes, for example when the
			// landscape flag flips.
			if (targetTexture.getWidth() != width || targetTexture.getHeight() != height) {
				targetTexture.create(contextManager, width, height);
			}
			frameBuffer.bind();
			frameBuffer.attachTextureBuffer(targetTexture);

			GLES20.glViewport(0, 0, width, height);
			GLES20.glDisable(GLES20.GL_DEPTH_TEST);
			// Clearing to opaque black keeps any area the rotated quad does not cover black
			// instead of holding an older frame.
			GLES20.glClearColor(0.0f, 0.0f, 0.0f, 1.0f);
			GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
			setBlending();

			Matrix.setIdentityM(mesh.getModelMatrix(), 0);
			// The rotation is about the z axis through the quad's centre, in degrees.
			Matrix.rotateM(mesh.getModelMatrix(), 0, captureRotation, 0.0f, 0.0f, 1.0f);

			SceneMeshProgramBase sceneProgram = getSceneProgram();
			sceneProgram.use();
			sceneProgram.setActiveTexture(GLES20.GL_TEXTURE0);
			cameraPreviewTex.bind();
			mesh.callShaderProgram(sceneProgram, viewMatrix, projectionMatrix, stMatrix);
			cameraPreviewTex.unbind();

			frame = framesProvider.getFrame(width, height);
			frame.setTimestampNano(timestampNano);
			frame.getPixelsDataRgba().position(0);
			// This read has to come before the detach and unbind below, while the buffer holding
			// the rendered picture is still bound.
			GlOperation.saveFrameToBuffer(frame.getPixelsDataRgba(), width, height);
			GlOperation.checkGlError("glReadPixels");

			frameBuffer.detachTextureBuffer();
			frameBuffer.unbind();
			return frame;
		} catch (GlOperationException e) {
			DebugUtil.logE("Failed to grab capture frame: " + e.getMessage());
			frameBuffer.unbind();
			if (frame != null) {
				framesProvider.utilize(frame);
			}
			return null;
		}
	}

	/**
	 * Frees the GL objects. Can be called repeatedly and from any thread: off the GL thread the
	 * work is posted to it.
	 */
	public void release() {
		final EglContextManager manager;
		synchronized (this) {
			if (!created) {
				return;
			}
			// On the GL thread the objects are freed at once; on any other thread the work is
			// posted to the context's off-screen queue.
			if (Thread.currentThread() == glThread) {
				releaseGlObjects();
				return;
			}
			manager = contextManager;
		}
		manager.postOffScreenTask(new OffScreenTask() {
			@Override
			public void onExecute(EglContextManager contextManager) {
				// The posted work takes the task's lock, so it cannot run in the middle of a grab.
				// releaseGlObjects checks created again, so several posted releases free the
				// objects only once.
				synchronized (CamBaseGrabTask.this) {
					releaseGlObjects();
				}
			}
		});
	}

	private void releaseGlObjects() {
		if (!created) {
			return;
		}
		// Cleared first, so a repeated release or a later onExecute does nothing.
		created = false;
		SceneMeshProgramBase sceneProgram = getSceneProgram();
		// A subclass may return a different program from getSceneProgram; that program is released
		// as well as the base one.
		if (sceneProgram != null && sceneProgram != program) {
			sceneProgram.release();
		}
		if (program != null) {
			program.release();
		}
		if (frameBuffer != null) {
			frameBuffer.release();
		}
		if (targetTexture != null) {
			targetTexture.release();
		}
	}
}
