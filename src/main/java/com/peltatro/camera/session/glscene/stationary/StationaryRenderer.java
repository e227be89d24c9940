package com.peltatro.camera.session.glscene.stationary;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.GLES20;
import android.opengl.Matrix;

import com.peltatro.camera.gl.EglContextManager;
import com.peltatro.camera.gl.ErrorCode;
import com.peltatro.camera.gl.Renderer;
import com.peltatro.camera.glscene.core.GlOperationException;
import com.peltatro.camera.glscene.core.SceneMesh;
import com.peltatro.camera.glscene.core.SceneMeshProgramCamDistFactor;
import com.peltatro.camera.glscene.core.SceneTexture;
import com.peltatro.camera.glscene.core.ViewParams;
import com.peltatro.camera.util.DebugUtil;

import java.util.Random;

/**
 * Draws the demo scene in place of a camera picture: the background image over the whole
 * surface, and over it the noise image, faint and shifted at random on each frame so that the
 * picture moves a little like a live one.
 */
public class StationaryRenderer implements Renderer {
	/**
	 * Full-surface quad. V runs top-down, so the first bitmap row lands at the top of the surface
	 * buffer, where a camera puts its first row.
	 */
	private static final float[] VERTEX_DATA =
	{
		//X      Y        Z      U      V
		-1.0f,-1.0f,     1.0f,   0.0f,  1.0f,
		1.0f,-1.0f,      1.0f,   1.0f,  1.0f,
		-1.0f,1.0f,      1.0f,   0.0f,  0.0f,
		1.0f,1.0f,       1.0f,   1.0f,  0.0f
	};

	/**
	 * Scales the noise alpha to at most a tenth. With SRC_ALPHA blending, an opaque noise texel
	 * then adds 10% of its colour over 90% of the background.
	 */
	private static final float NOISE_TRANSPARENCY = 0.1f;

	private final Context context;
	private final int noiseResourceId;
	private final Bitmap background;
	private final ViewParams viewParams = new ViewParams();
	private final SceneMesh backgroundMesh = new SceneMesh(VERTEX_DATA);
	private final SceneMesh noiseMesh = new SceneMesh(VERTEX_DATA);
	private final Random random = new Random();

	private SceneMeshProgramCamDistFactor program;
	private SceneTexture backgroundTexture;
	private SceneTexture noiseTexture;
	private int width;
	private int height;

	/**
	 * @param backgroundResourceId	drawable of the scene
	 * @param noiseResourceId		drawable of the noise laid over it
	 */
	public StationaryRenderer(Context context, int backgroundResourceId, int noiseResourceId) {
		this.context = context;
		this.noiseResourceId = noiseResourceId;
		// Mutable, so that a copy made with Bitmap.createBitmap(background) is a new bitmap that its
		// user may recycle.
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inMutable = true;
		// decodeResource returns null if the drawable cannot be decoded. onInit then skips the
		// texture, and drawQuad skips the layer.
		this.background = BitmapFactory.decodeResource(context.getResources(), backgroundResourceId, options);
		// The eye sits at z = 2 looking at the origin, so the quads at z = 1 are 1 unit away,
		// inside the 0.5 to 100 depth range.
		Matrix.setLookAtM(viewParams.getViewMatrix(), 0, 0.0f, 0.0f, 2.0f, 0.0f, 0.0f, 0.0f, 0.0f, 1.0f, 0.0f);
		// The orthographic ±1 box matches the quads' ±1, so a quad fills the surface with no
		// perspective.
		Matrix.orthoM(viewParams.getProjectionMatrix(), 0, -1.0f, 1.0f, -1.0f, 1.0f, 0.5f, 100.0f);
	}

	/**
	 * The decoded background, which is also the scene's still picture.
	 */
	public Bitmap getBackground() {
		return background;
	}

	@Override
	public boolean onInit(EglContextManager contextManager, int width, int height) {
		this.width = width;
		this.height = height;
		try {
			// GL objects are made here, where the EGL context is available.
			program = new SceneMeshProgramCamDistFactor();
			program.create(contextManager);
			backgroundTexture = new SceneTexture();
			if (background != null) {
				backgroundTexture.create(contextManager, background);
			}
			noiseTexture = new SceneTexture();
			// The noise bitmap is needed only for the upload and is recycled at once. The
			// background is kept because getBackground hands it out.
			Bitmap noise = BitmapFactory.decodeResource(context.getResources(), noiseResourceId);
			if (noise != null) {
				noiseTexture.create(contextManager, noise);
				noise.recycle();
			}
		} catch (GlOperationException e) {
			DebugUtil.logE("Stationary scene initialization error. " + e.getMessage());
			return false;
		}
		return true;
	}

	@Override
	public boolean onDrawFrame(EglContextManager contextManager, int flags) {
		try {
			// The viewport follows the latest size from onSurfaceChanged.
			GLES20.glViewport(0, 0, width, height);
			GLES20.glClearColor(0.0f, 0.0f, 0.0f, 1.0f);
			GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
			// With no depth test, draw order decides: the background first, then the noise blended
			// over it.
			GLES20.glDisable(GLES20.GL_DEPTH_TEST);
			GLES20.glEnable(GLES20.GL_BLEND);
			GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);

			drawQuad(backgroundMesh, backgroundTexture, 1.0f);

			float[] model = noiseMesh.getModelMatrix();
			Matrix.setIdentityM(model, 0);
			// Random shift of up to ±0.05 on each axis, new on every frame.
			Matrix.translateM(model, 0, (random.nextFloat() - 0.5f) * 0.1f, (random.nextFloat() - 0.5f) * 0.1f, 0.0f);
			// The scale applies before the shift, so the edges sit at ±1.1 ± 0.05, at least 1.05.
			// No noise edge reaches the surface.
			Matrix.scaleM(model, 0, 1.1f, 1.1f, 1.0f);
			drawQuad(noiseMesh, noiseTexture, NOISE_TRANSPARENCY);
		} catch (GlOperationException e) {
			DebugUtil.logE("Failed to draw stationary scene. " + e.getMessage());
			return false;
		}
		return true;
	}

	private void drawQuad(SceneMesh mesh, SceneTexture texture, float transparency) throws GlOperationException {
		// A handle of 0 means the texture was never created, so the layer is skipped.
		if (texture.getGlHandle() == 0) {
			return;
		}
		program.use();
		program.setActiveTexture(GLES20.GL_TEXTURE0);
		mesh.setTransparency(transparency);
		texture.bind();
		mesh.callShaderProgram(program, viewParams.getViewMatrix(), viewParams.getProjectionMatrix(), viewParams.getTextureSTMatrix());
		texture.unbind();
	}

	@Override
	public void onSurfaceChanged(EglContextManager contextManager, int width, int height) {
		this.width = width;
		this.height = height;
	}

	@Override
	public void onPause(EglContextManager contextManager) {
	}

	@Override
	public void onResume(EglContextManager contextManager) {
	}

	@Override
	public void onError(EglContextManager contextManager, ErrorCode errorCode) {
		DebugUtil.logE("Stationary scene error: " + errorCode);
	}

	@Override
	public void onRelease(EglContextManager contextManager) {
		// Each member may be null if onInit never ran or failed part way.
		if (program != null) {
			program.release();
		}
		if (backgroundTexture != null) {
			backgroundTexture.release();
		}
		if (noiseTexture != null) {
			noiseTexture.release();
		}
	}
}
