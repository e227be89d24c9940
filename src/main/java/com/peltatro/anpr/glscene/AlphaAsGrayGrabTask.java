/*
 * Grab task that renders through the alpha-as-gray shader program with blending switched off, so
 * the shader's alpha is written as computed rather than mixed with what is already there.
 */
package com.peltatro.anpr.glscene;

import android.opengl.GLES20;

import com.peltatro.camera.gl.EglContextManager;
import com.peltatro.camera.glscene.core.GlOperationException;
import com.peltatro.camera.glscene.core.SceneMeshProgramBase;
import com.peltatro.camera.session.tasks.CamBaseGrabTask;

public class AlphaAsGrayGrabTask extends CamBaseGrabTask {
    private AlphaAsGraySceneMeshProgram program;

    public AlphaAsGrayGrabTask(int bufferWidth, int bufferHeight) {
        super(bufferWidth, bufferHeight);
    }

    @Override
    protected SceneMeshProgramBase getSceneProgram() {
        return program;
    }

    @Override
    protected void setBlending() {
        GLES20.glDisable(GLES20.GL_BLEND);
    }

    @Override
    public synchronized void create(EglContextManager contextManager) throws GlOperationException {
        super.create(contextManager);
        program = new AlphaAsGraySceneMeshProgram();
        program.create(contextManager);
    }
}
