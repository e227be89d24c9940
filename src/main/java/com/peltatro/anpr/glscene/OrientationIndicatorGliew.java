/*
 * Textured square, drawn from an image resource, whose placement is set from another thread. move
 * stores a model matrix in a shared task and posts it to the off-screen context, where the task
 * copies it into the world matrix; draw binds the texture and runs the given shader program with
 * the view's matrices. create must run before draw, geWidth or getHeight, since only create
 * assigns the texture.
 */
package com.peltatro.anpr.glscene;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.GLES20;

import com.peltatro.camera.gl.EglContextManager;
import com.peltatro.camera.gl.MatrixEx;
import com.peltatro.camera.gl.OffScreenTask;
import com.peltatro.camera.glscene.core.GlOperationException;
import com.peltatro.camera.glscene.core.SceneMesh;
import com.peltatro.camera.glscene.core.SceneMeshProgramBase;
import com.peltatro.camera.glscene.core.SceneTexture;
import com.peltatro.camera.glscene.core.ViewParams;

public class OrientationIndicatorGliew extends SceneMesh {
    /**
     * Four vertices of X, Y, Z, U, V: a unit square centered on the origin at z 1, corners in
     * bottom-left, bottom-right, top-left, top-right order, with texture coordinates 0 to 1.
     */
    private static final float[] VERTEX_DATA =
    {
        //X      Y        Z      U      V
        -0.5f,-0.5f,     1.0f,   0.0f,  0.0f,
        0.5f,-0.5f,      1.0f,   1.0f,  0.0f,
        -0.5f,0.5f,      1.0f,   0.0f,  1.0f,
        0.5f,0.5f,       1.0f,   1.0f,  1.0f
    };

    private SceneTexture texture;
    private MatrixUpdateTask matrixTask = new MatrixUpdateTask();

    /**
     * One reused instance: setMatrix and onExecute are synchronized, so the thread running the
     * task never copies a half-written matrix, and each run applies the latest matrix set.
     */
    private class MatrixUpdateTask implements OffScreenTask
    {
        private float[] matrix = new float[16];

        public synchronized void setMatrix(float[] m){MatrixEx.setMatrix(matrix, m); }

        @Override
        public synchronized void onExecute(EglContextManager contextManager){
            MatrixEx.setMatrix(getWorldMatrix(), matrix);
        }
    }

    public OrientationIndicatorGliew(){
        super(VERTEX_DATA);
    }

    public void create(EglContextManager contextManager, Context context, int resourceId) throws GlOperationException {
        texture = new SceneTexture();
        Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), resourceId);
        // A null decode leaves the texture uncreated; otherwise the bitmap is recycled whether the
        // upload succeeds or throws.
        if(null != bitmap){
            try{
                texture.create(contextManager, bitmap);
            }catch(Throwable e){
                bitmap.recycle();
                throw e;
            }
        }
        if(null != bitmap){
            bitmap.recycle();
        }
    }

    public void draw(SceneMeshProgramBase program, ViewParams viewParams) throws GlOperationException {
        program.use();
        program.setActiveTexture(GLES20.GL_TEXTURE0);
        setTransparency(0.8f);
        texture.bind();
        callShaderProgram(program, viewParams.getViewMatrix(), viewParams.getProjectionMatrix(), viewParams.getTextureSTMatrix());
        texture.unbind();
    }

    public void move(EglContextManager offScreenContextManager, float[] modelMatrix){
        matrixTask.setMatrix(modelMatrix);
        if(null !=  offScreenContextManager){
            offScreenContextManager.postOffScreenTask(matrixTask);
        }
    }

    public void release(){
        if(null != texture){
            texture.release();
        }
    }

    public float geWidth(){
        return texture.getWidth();
    }

    public float getHeight(){
        return texture.getHeight();
    }
}
