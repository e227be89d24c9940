/*
 * Off-screen overlay drawn with an Android Canvas and shown as a textured square. beginDraw hands
 * out a canvas backed by one bitmap, endDraw posts a copy of that bitmap to the off-screen
 * context, and the upload task there updates the texture and recycles the copy. pendingCount
 * counts copies posted but not yet uploaded, and beginDraw uses it to hold back new drawing. move
 * posts the model matrix the same way, through one reused task.
 */
package com.peltatro.anpr.glscene;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.opengl.GLES20;
import android.opengl.Matrix;

import com.peltatro.camera.gl.EglContextManager;
import com.peltatro.camera.gl.MatrixEx;
import com.peltatro.camera.gl.OffScreenTask;
import com.peltatro.camera.glscene.core.GlOperationException;
import com.peltatro.camera.glscene.core.SceneMesh;
import com.peltatro.camera.glscene.core.SceneMeshProgramCamDistFactor;
import com.peltatro.camera.glscene.core.SceneTexture;
import com.peltatro.camera.glscene.core.ViewParams;

import java.util.concurrent.atomic.AtomicInteger;

public class OverlayCanvasGlew extends SceneMesh {

    private class BitmapUploadTask implements OffScreenTask {
        private Bitmap snapshot;
        private volatile boolean active;

        public BitmapUploadTask(Bitmap bitmap){
            // The copy is taken on the calling thread, so drawing on the canvas after endDraw
            // cannot change what gets uploaded.
            snapshot = bitmap.copy(Bitmap.Config.ARGB_8888, true);
            active = true;
            // pendingCount is changed from the drawing and GL threads, so it is atomic.
            pendingCount.incrementAndGet();
        }

        @Override
        public void onExecute(EglContextManager contextManager) {
            try {
                // Only a snapshot that is still unrecycled is uploaded, recycled and counted off
                // pendingCount.
                if(!snapshot.isRecycled()){
                    texture.update(snapshot);
                    snapshot.recycle();
                    pendingCount.decrementAndGet();
                }
            } catch (GlOperationException e) {
                e.printStackTrace();
            }
        }
    }

    private class MatrixUpdateTask implements OffScreenTask
    {
        private float[] matrix = new float[16];

        public synchronized void setMatrix(float[] m){MatrixEx.setMatrix(matrix, m); }

        @Override
        public synchronized void onExecute(EglContextManager contextManager){
            MatrixEx.setMatrix(getWorldMatrix(), matrix);
        }
    }

    private static final float[] VERTEX_DATA =
    {
        //X      Y        Z      U      V
        -0.5f,-0.5f,     1.0f,   0.0f,  0.0f,
        0.5f,-0.5f,      1.0f,   1.0f,  0.0f,
        -0.5f,0.5f,      1.0f,   0.0f,  1.0f,
        0.5f,0.5f,       1.0f,   1.0f,  1.0f
    };

    private EglContextManager contextManager;
    private Context context;
    private Bitmap bitmap;
    private SceneTexture texture;
    private Canvas canvas;
    private MatrixUpdateTask matrixTask = new MatrixUpdateTask();
    private final AtomicInteger pendingCount = new AtomicInteger(0);

    public Canvas beginDraw(boolean clear){
        // Returns null while two or more uploads are waiting, and also before create has set the
        // canvas; with one pending the same canvas is handed out again.
        if(pendingCount.get() > 1){
            return null;
        }
        if(clear){
            if(null != bitmap && !bitmap.isRecycled()) {
                bitmap.eraseColor(Color.TRANSPARENT);
            }
        }
        return canvas;
    }

    public OverlayCanvasGlew(){
        super(VERTEX_DATA);
        texture = new SceneTexture();
    }

    public void create(EglContextManager contextManager, Context context, int width, int height) throws GlOperationException {
        this.context = context;
        this.contextManager = contextManager;
        bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        texture = new SceneTexture();
        texture.create(contextManager, bitmap);

        canvas = new Canvas(bitmap);

        float textureWidth = texture.getWidth();
        float textureHeight = texture.getHeight();
        // Scales the unit quad to the texture size in scene units: for a texture reporting 640 by
        // 480 the square spans -320 to 320 across and -240 to 240 up.
        Matrix.scaleM(getModelMatrix(), 0, textureWidth, textureHeight, 1.0f);
    }

    public void draw(SceneMeshProgramCamDistFactor program, ViewParams viewParams) throws GlOperationException {
        program.use();
        program.setActiveTexture(GLES20.GL_TEXTURE0);
        setTransparency(1.0f);
        texture.bind();
        callShaderProgram(program, viewParams.getViewMatrix(), viewParams.getProjectionMatrix(), viewParams.getTextureSTMatrix());
        texture.unbind();
    }

    public void endDraw(){
        // create must have run first, since the bitmap is only assigned there.
        if(!bitmap.isRecycled()) {
            contextManager.postOffScreenTask(new BitmapUploadTask(bitmap));
        }
    }

    public void move(EglContextManager offScreenContextManager, float[] modelMatrix){
        matrixTask.setMatrix(modelMatrix);
        // Without a context manager the matrix is only stored, and takes effect when a later move
        // posts the task.
        if(null !=  offScreenContextManager){
            offScreenContextManager.postOffScreenTask(matrixTask);
        }
    }

    public void release(){
        if(null != texture){
            texture.release();
        }
        if(null != bitmap){
            bitmap.recycle();
        }
    }
}
