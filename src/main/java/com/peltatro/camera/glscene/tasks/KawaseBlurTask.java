/*
 * Blurs one texture into another on the GPU with repeated Kawase passes, drawing a full-screen
 * quad into an off-screen framebuffer. create must run first on the GL thread: it compiles three
 * shader programs, builds the quad and sets up the camera matrices. setParameters then picks the
 * source, the destination and the pass count. Each onExecute checks the textures, sizes a scratch
 * texture and render buffer to the destination, and ping-pongs blur passes between scratch and
 * destination. Extra copy passes handle external camera textures and results that end in the
 * scratch texture.
 */
package com.peltatro.camera.glscene.tasks;

import android.opengl.GLES20;
import android.opengl.Matrix;
import android.util.Log;

import com.peltatro.camera.gl.EglContextManager;
import com.peltatro.camera.gl.OffScreenTask;
import com.peltatro.camera.glscene.core.GlOperation;
import com.peltatro.camera.glscene.core.GlOperationException;
import com.peltatro.camera.glscene.core.SceneFrameBuffer;
import com.peltatro.camera.glscene.core.SceneMesh;
import com.peltatro.camera.glscene.core.SceneMeshProgramBase;
import com.peltatro.camera.glscene.core.SceneRenderBuffer;
import com.peltatro.camera.glscene.core.SceneTexture;

public class KawaseBlurTask implements OffScreenTask {

    /**
     * All three programs share this vertex shader, which transforms positions by uMVPMatrix and
     * texture coordinates by uSTMatrix.
     */
    private final String vertexShaderSource =
            "" +
                    "uniform mat4 uMVPMatrix;\n" +
                    "uniform mat4 uMVMatrix;\n" +
                    "uniform mat4 uSTMatrix;\n" +
                    "attribute vec4 aPosition;\n" +
                    "attribute vec4 aTextureCoord;\n" +
                    "varying vec2 vTextureCoord;\n" +
                    "varying vec4 vInCamPosition;\n" +
                    "void main() {\n" +
                    "    vInCamPosition = uMVMatrix * aPosition;\n" +
                    "    vTextureCoord = (uSTMatrix * aTextureCoord).xy;\n" +
                    "    gl_Position = uMVPMatrix * aPosition;\n" +
                    "}\n" +
                    "";

    /**
     * Plain copy of a 2D texture, used for the final pass when the last blur result sits in the
     * scratch texture.
     */
    private final String textureFragmentShaderSource =
            "" +
                    "precision mediump float;\n" +
                    "uniform sampler2D sTextureUnit;\n" +
                    "varying vec2 vTextureCoord;\n" +
                    "varying vec4 vInCamPosition;\n" +
                    "void main() {\n" +
                    "    gl_FragColor = texture2D(sTextureUnit, vTextureCoord);\n" +
                    "}\n" +
                    "";

    /**
     * Samples an external OES texture, which needs the extension line and samplerExternalOES; it
     * is used only to copy such a source into an ordinary 2D texture before blurring.
     */
    private final String externalFragmentShaderSource =
            "" +
                    "#extension GL_OES_EGL_image_external : require\n" +
                    "precision mediump float;\n" +
                    "uniform samplerExternalOES sTexture;\n" +
                    "varying vec2 vTextureCoord;\n" +
                    "varying vec4 vInCamPosition;\n" +
                    "void main() {\n" +
                    "    gl_FragColor = texture2D(sTexture, vTextureCoord);\n" +
                    "}\n" +
                    "";

    /**
     * Averages four diagonal samples at (±uOffsetU, ±uOffsetV) around the pixel, each weighted
     * 0.25. With an offset of half a texel, each sample falls on a texel corner, so under linear
     * filtering one pass mixes a wider neighbourhood than four fetches suggest.
     */
    private final String blurFragmentShaderSource =
            "" +
                    "precision mediump float;\n" +
                    "uniform sampler2D sTextureUnit;\n" +
                    "uniform float uOffsetU;\n" +
                    "uniform float uOffsetV;\n" +
                    "varying vec2 vTextureCoord;\n" +
                    "varying vec4 vInCamPosition;\n" +
                    "void main() {\n" +
                    "    vec2 texCoord;\n" +
                    "    vec4 resultColor;\n" +
                    "    texCoord.x = vTextureCoord.x + uOffsetU;\n" +
                    "    texCoord.y = vTextureCoord.y + uOffsetV;\n" +
                    "    resultColor = texture2D(sTextureUnit, texCoord);\n" +
                    "    texCoord.x = vTextureCoord.x - uOffsetU;\n" +
                    "    texCoord.y = vTextureCoord.y + uOffsetV;\n" +
                    "    resultColor += texture2D(sTextureUnit, texCoord);\n" +
                    "    texCoord.x = vTextureCoord.x + uOffsetU;\n" +
                    "    texCoord.y = vTextureCoord.y - uOffsetV;\n" +
                    "    resultColor += texture2D(sTextureUnit, texCoord);\n" +
                    "    texCoord.x = vTextureCoord.x - uOffsetU;\n" +
                    "    texCoord.y = vTextureCoord.y - uOffsetV;\n" +
                    "    resultColor += texture2D(sTextureUnit, texCoord);\n" +
                    "    resultColor *= 0.25;\n" +
                    "    gl_FragColor = resultColor;\n" +
                    "}\n" +
                    "";

    /**
     * The source is only read; the destination receives the final image.
     */
    private SceneTexture sourceTexture = null;
    private SceneTexture destTexture = null;
    /**
     * Scratch texture kept at the destination's size and reused across runs.
     */
    private SceneTexture tempTexture = null;

    /**
     * Number of blur passes, 1 after create. A value of 0 or less draws no blur pass at all.
     */
    private int passCount = 0;

    private TextureProgram textureProgram = null;
    private ExternalTextureProgram externalProgram = null;
    private KawaseBlurProgram blurProgram = null;

    private SceneMesh mesh = null;
    private SceneFrameBuffer frameBuffer = null;
    private SceneRenderBuffer renderBuffer = null;

    /**
     * Four vertices of five floats each (x, y, z, u, v). In triangle-strip order bottom-left,
     * bottom-right, top-left, top-right they form two triangles covering the whole square.
     */
    private final float[] vertices = {
            // bottom left
            -1.0f, -1.0f, 1.0f,	// position
            0.0f, 0.0f,		// texture

            // bottom right
            1.0f, -1.0f, 1.0f,	// position
            1.0f, 0.0f,		// texture

            // top left
            -1.0f, 1.0f, 1.0f,	// position
            0.0f, 1.0f,		// texture

            // top right
            1.0f, 1.0f, 1.0f,	// position
            1.0f, 1.0f		// texture
    };

    /**
     * The view and orthographic projection map the quad exactly onto the viewport. stMatrix stays
     * identity so texture coordinates pass through unchanged.
     */
    private float[] viewMatrix = new float[16];
    private float[] projectionMatrix = new float[16];
    private float[] stMatrix = new float[16];

    private class TextureProgram extends SceneMeshProgramBase {

        /**
         * Returns any non-positive result from the base create unchanged and leaves the handles
         * unassigned; otherwise binds the attribute and uniform names and returns 0.
         */
        public int create(EglContextManager eglContextManager) throws GlOperationException {
            int result = super.create(eglContextManager, vertexShaderSource, textureFragmentShaderSource);
            if(result <= 0){
                return result;
            }

            assignPositionHandle("aPosition");
            assignTextureCoordHandle("aTextureCoord");
            assignMVPMatrixHandle("uMVPMatrix");
            assignMVMatrixHandle("uMVMatrix");
            assignSTMatrixHandle("uSTMatrix");
            assignTextureUniformHandle("sTextureUnit");

            return 0;
        }
    }

    private class ExternalTextureProgram extends SceneMeshProgramBase {

        public ExternalTextureProgram() { super(); }

        public int create(EglContextManager eglContextManager) throws GlOperationException {
            int result = super.create(eglContextManager, vertexShaderSource, externalFragmentShaderSource);
            if(result <= 0){
                return result;
            }

            assignPositionHandle("aPosition");
            assignTextureCoordHandle("aTextureCoord");
            assignMVPMatrixHandle("uMVPMatrix");
            assignMVMatrixHandle("uMVMatrix");
            assignSTMatrixHandle("uSTMatrix");
            assignTextureUniformHandle("sTextureUnit");

            return 0;
        }
    }

    private class KawaseBlurProgram extends SceneMeshProgramBase {

        private int offsetULocation = 0;
        private int offsetVLocation = 0;
        private float offsetU = 0;
        private float offsetV = 0;

        /**
         * Offset grows by one texel per pass, starting at half a texel. Example: a 1000-pixel-wide
         * destination gives widthRatio 0.001, so pass 0 uses 0.0005 and pass 2 uses 0.0025. The
         * destination's size is used because the scratch texture always matches it.
         */
        public void updateOffsets(int passNumber){
            float widthRatio = 1.0f / destTexture.getWidth();
            float heightRatio = 1.0f / destTexture.getHeight();

            offsetU = widthRatio * (passNumber + 0.5f);
            offsetV = heightRatio * (passNumber + 0.5f);
        }

        public KawaseBlurProgram() {}

        public int create(EglContextManager eglContextManager) throws GlOperationException {
            int result = super.create(eglContextManager, vertexShaderSource, blurFragmentShaderSource);
            if(result <= 0){
                return result;
            }

            assignPositionHandle("aPosition");
            assignTextureCoordHandle("aTextureCoord");
            assignMVPMatrixHandle("uMVPMatrix");
            assignMVMatrixHandle("uMVMatrix");
            assignSTMatrixHandle("uSTMatrix");
            assignTextureUniformHandle("sTextureUnit");
            locateOffsetU("uOffsetU");
            locateOffsetV("uOffsetV");

            return 0;
        }

        /**
         * glUniform1f writes to the program currently in use, so the offsets are set after
         * super.use(). They take the values from the latest updateOffsets call.
         */
        @Override
        public void use() throws GlOperationException {
            super.use();

            GLES20.glUniform1f(offsetULocation, offsetU);
            GLES20.glUniform1f(offsetVLocation, offsetV);
        }

        /**
         * glGetUniformLocation returns -1 for an unknown name, and GL ignores glUniform1f on
         * location -1.
         */
        public void locateOffsetU(String uniformName) {
            offsetULocation = GLES20.glGetUniformLocation(getGlHandle(), uniformName);
        }
        public void locateOffsetV(String uniformName) {
            offsetVLocation = GLES20.glGetUniformLocation(getGlHandle(), uniformName);
        }
    }

    public KawaseBlurTask() {}

    /**
     * Renders one full-screen pass: dest is attached as the framebuffer's color target and source
     * is bound on unit 0 while the quad is drawn. Afterwards dest is detached and everything is
     * unbound, so later GL work cannot write into it.
     */
    private void drawPass(SceneMeshProgramBase program, SceneTexture source, SceneTexture dest, int w, int h, int pass) throws GlOperationException{
        frameBuffer.bind();
        renderBuffer.bind();
        frameBuffer.attachTextureBuffer(dest);
        frameBuffer.attachRenderBuffer(renderBuffer);

        program.use();
        program.setActiveTexture(GLES20.GL_TEXTURE0);
        source.bind();
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        GlOperation.checkGlError("glDrawArrays");
        source.unbind();
        frameBuffer.detachTextureBuffer();
        renderBuffer.unbind();
        frameBuffer.unbind();
    }

    /**
     * Programs are created before the mesh prepares them, because prepareShaderProgram needs their
     * handles. The return codes from the programs' create calls are not checked here.
     */
    public synchronized void create(EglContextManager eglContextManager) throws GlOperationException {
        textureProgram = new TextureProgram();
        externalProgram = new ExternalTextureProgram();
        blurProgram = new KawaseBlurProgram();

        externalProgram.create(eglContextManager);
        textureProgram.create(eglContextManager);
        blurProgram.create(eglContextManager);

        mesh = new SceneMesh();
        mesh.setVertices(vertices);
        renderBuffer = new SceneRenderBuffer();
        frameBuffer = new SceneFrameBuffer();
        frameBuffer.create(eglContextManager);

        Matrix.setIdentityM(stMatrix, 0);

        // Left unallocated; onExecute sizes it on first use.
        tempTexture = new SceneTexture();

        passCount = 1;

        // The eye sits at z=2 looking at the origin, so the quad at z=1 is one unit away, exactly
        // at the near plane of the projection below.
        Matrix.setLookAtM(viewMatrix, 0,
                0.0f, 0.0f, 2.0f,
                0.0f, 0.0f, 0.0f,
                0.0f, 1.0f, 0.0f);

        Matrix.orthoM(projectionMatrix, 0,
                -1.0f, 1.0f,
                -1.0f, 1.0f,
                1.0f, 100.0f);

        // Hands the three matrices to each program.
        mesh.prepareShaderProgram(textureProgram, viewMatrix, projectionMatrix, stMatrix);
        mesh.prepareShaderProgram(externalProgram, viewMatrix, projectionMatrix, stMatrix);
        mesh.prepareShaderProgram(blurProgram, viewMatrix, projectionMatrix, stMatrix);
    }

    @Override
    public void onExecute(EglContextManager eglContextManager) {
        try {
            if (renderBuffer == null) {
                throw new GlOperationException("render buffer is null", -1);
            }

            if (sourceTexture == null || sourceTexture.getGlHandle() <= 0) {
                throw new GlOperationException("invalid source texture", -1);
            }

            if (destTexture == null || destTexture.getGlHandle() <= 0) {
                throw new GlOperationException("invalid destination texture", -1);
            }

            SceneTexture inputTexture = sourceTexture;
            SceneTexture outputTexture = destTexture;

            int w = outputTexture.getWidth();
            int h = outputTexture.getHeight();

            // Reallocates the scratch texture only when its size differs from the destination's,
            // so steady frames reuse it.
            if (tempTexture.getWidth() != w || tempTexture.getHeight() != h) {
                tempTexture.release();
                tempTexture.create(eglContextManager, w, h);
            }

            // Also recreates the render buffer when it has no handle or a zero size, which covers
            // the first run.
            if (renderBuffer.getGlHandle() == 0
                    || renderBuffer.getWidth() == 0
                    || renderBuffer.getHeight() == 0
                    || renderBuffer.getWidth() != w
                    || renderBuffer.getHeight() != h) {
                renderBuffer.release();
                renderBuffer.create(eglContextManager, w, h);
            }

            // With depth testing off, each pass overwrites its target rather than being rejected
            // by depth.
            GLES20.glDisable(GLES20.GL_DEPTH_TEST);

            GLES20.glViewport(0, 0, w, h);
            GLES20.glClearColor(1f, 0f, 0f, 0f);
            GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
            GLES20.glEnable(GLES20.GL_BLEND);
            GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);

            // The matrices are pushed again on every run because setParameters resets stMatrix.
            mesh.prepareShaderProgram(textureProgram, viewMatrix, projectionMatrix, stMatrix);
            mesh.prepareShaderProgram(externalProgram, viewMatrix, projectionMatrix, stMatrix);
            mesh.prepareShaderProgram(blurProgram, viewMatrix, projectionMatrix, stMatrix);

            inputTexture = sourceTexture;
            outputTexture = destTexture;

            // An external source cannot go through the 2D blur shader, so it is first copied into
            // the scratch texture. Blurring then starts from the scratch texture and writes the
            // first pass into the destination.
            if (sourceTexture.isExternal()) {
                drawPass(externalProgram, sourceTexture, tempTexture, w, h, -1);
                inputTexture = tempTexture;
                outputTexture = destTexture;
            } else if (passCount > 1) {
                outputTexture = tempTexture;
            }

            // Trace with passCount 3 and a 2D source: pass 0 draws source to temp, pass 1 temp to
            // dest, pass 2 dest to temp, then a copy moves temp to dest. With passCount 2 it goes
            // source to temp, then temp to dest, with no copy.
            for (int passNumber = 0; passNumber < passCount; passNumber++) {
                blurProgram.updateOffsets(passNumber);
                drawPass(blurProgram, inputTexture, outputTexture, w, h, passNumber);

                // Reading and writing the same texture in one pass is avoided: the next input is
                // the texture just written, and the output becomes the other one.
                if (passNumber < passCount - 1) {
                    inputTexture = tempTexture;
                    if (outputTexture == inputTexture) {
                        outputTexture = destTexture;
                    } else {
                        SceneTexture tmpTexture = inputTexture;
                        inputTexture = outputTexture;
                        outputTexture = tmpTexture;
                    }
                } else if(outputTexture == tempTexture) {
                    outputTexture = destTexture;
                    drawPass(textureProgram, tempTexture, outputTexture, w, h, passNumber);
                    inputTexture = tempTexture;
                }
            }

        } catch (GlOperationException e) {
            Log.e("KawaseBlur", "Unable to apply filter.");
            e.printStackTrace();
        }
    }


    /**
     * Frees the programs, framebuffer and render buffer; the scratch texture and mesh are not
     * released here.
     */
    public synchronized void release() {
        if(textureProgram != null) { textureProgram.release(); }
        if(textureProgram != null) { externalProgram.release(); }
        if(blurProgram != null) { blurProgram.release(); }
        if(frameBuffer != null) { frameBuffer.release(); }
        if(renderBuffer != null) { renderBuffer.release(); }
    }

    /**
     * Resetting stMatrix to identity here is why onExecute pushes the matrices again. Source,
     * destination and pass count take effect on the next onExecute.
     */
    public synchronized void setParameters(SceneTexture in, SceneTexture out, int passes){
        Matrix.setIdentityM(stMatrix, 0);
        sourceTexture = in;
        destTexture = out;
        passCount = passes;
    }
}
