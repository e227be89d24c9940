/*
 * Shader program that samples an external OES texture and writes a gray level into the alpha
 * channel, leaving the color as sampled. create compiles both shaders through the base class and
 * then binds the attribute and uniform names to their handles.
 */
package com.peltatro.anpr.glscene;

import com.peltatro.camera.gl.EglContextManager;
import com.peltatro.camera.glscene.core.GlOperationException;
import com.peltatro.camera.glscene.core.SceneMeshProgramBase;

public class AlphaAsGraySceneMeshProgram extends SceneMeshProgramBase {
    private final String vertexShaderSource   =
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
            "}\n";

    /**
     * Alpha becomes (r + 2g + b) / 4, a gray level that weights green twice; r 0.4, g 0.8, b 0
     * gives (0.4 + 1.6 + 0) / 4 = 0.5.
     */
    private final String fragmentShaderSource =
            "#extension GL_OES_EGL_image_external : require\n" +
            "precision mediump float;\n" +
            "uniform samplerExternalOES sTexture;\n" +
            "varying vec2 vTextureCoord;\n" +
            "varying vec4 vInCamPosition;\n" +
            "void main() {\n" +
            "    gl_FragColor = texture2D(sTexture, vTextureCoord);\n" +
            "    gl_FragColor.a = (gl_FragColor.r + gl_FragColor.g + gl_FragColor.g + gl_FragColor.b) / 4.0;\n" +
            "}\n";

    public int create(EglContextManager contextManager) throws GlOperationException {
        int error = create(contextManager, vertexShaderSource, fragmentShaderSource);
        // A base result of zero or less is passed back at once with no handles assigned; only a
        // positive result goes on to bind the names, after which 0 is returned.
        if (error <= 0)
            return error;

        assignPositionHandle("aPosition");
        assignTextureCoordHandle("aTextureCoord");
        assignMVPMatrixHandle("uMVPMatrix");
        assignMVMatrixHandle("uMVMatrix");
        assignSTMatrixHandle("uSTMatrix");
        assignTextureUniformHandle("sTexture");
        return 0;
    }
}
