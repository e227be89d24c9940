/*
 * Renders a text message into a fixed 512 by 512 bitmap and shows it as a textured square.
 * setMessage lays out a TextView at the full bitmap size, copies its drawing cache onto a canvas
 * over the cleared bitmap and updates the texture at once on the calling thread; draw then renders
 * that texture with the given program. create must run before setMessage, since it allocates the
 * bitmap and the texture.
 */
package com.peltatro.anpr.glscene;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.opengl.GLES20;
import android.opengl.Matrix;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import com.peltatro.camera.gl.EglContextManager;
import com.peltatro.camera.glscene.core.GlOperationException;
import com.peltatro.camera.glscene.core.SceneMesh;
import com.peltatro.camera.glscene.core.SceneMeshProgramBase;
import com.peltatro.camera.glscene.core.SceneTexture;
import com.peltatro.camera.glscene.core.ViewParams;

public class PreviewTextGlew extends SceneMesh {
    private static final float[] VERTEX_DATA =
    {
        //X      Y        Z      U      V
        -0.5f,-0.5f,     1.0f,   0.0f,  0.0f,
        0.5f,-0.5f,      1.0f,   1.0f,  0.0f,
        -0.5f,0.5f,      1.0f,   0.0f,  1.0f,
        0.5f,0.5f,       1.0f,   1.0f,  1.0f
    };

    private Bitmap bitmap;
    private SceneTexture texture;
    private Context context;

    public PreviewTextGlew(){
        super(VERTEX_DATA);
        texture = new SceneTexture();
    }

    public void create(EglContextManager contextManager, Context context) throws GlOperationException {
        this.context = context;
        bitmap = Bitmap.createBitmap(512, 512, Bitmap.Config.ARGB_8888);
        texture = new SceneTexture();
        texture.create(contextManager, bitmap);

        float textureWidth = texture.getWidth();
        float textureHeight = texture.getHeight();
        // Scales the unit quad to the texture size, so a 512 by 512 texture spans -256 to 256 on
        // both axes.
        Matrix.scaleM(getModelMatrix(), 0, textureWidth, textureHeight, 1.0f);
    }

    public void draw(SceneMeshProgramBase program, ViewParams viewParams) throws GlOperationException {
        program.use();
        program.setActiveTexture(GLES20.GL_TEXTURE0);
        setTransparency(1.0f);
        texture.bind();
        callShaderProgram(program, viewParams.getViewMatrix(), viewParams.getProjectionMatrix(), viewParams.getTextureSTMatrix());
        texture.unbind();
    }

    public void release(){
        if(null != texture){
            texture.release();
        }
        if(null != bitmap){
            bitmap.recycle();
        }
    }

    public void setMessage(EglContextManager contextManager, String message, int color){
        // Defaults to size 12, which TextView reads as scaled pixels, and normal weight.
        setMessage(contextManager, message, color, 12, false);
    }

    public void setMessage(EglContextManager cm, String message, int color, int size, boolean bold){
        try {
            bitmap.eraseColor(Color.TRANSPARENT);
            Canvas canvas = new Canvas(bitmap);
            TextView tv = new TextView(context);
            tv.setText(message);
            tv.setTextColor(color);
            tv.setTextSize(size);
            if(bold){
                tv.setTypeface(null, Typeface.BOLD);
            }
            tv.setMaxHeight(512);
            tv.setMaxWidth(512);
            tv.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);

            tv.setDrawingCacheEnabled(true);
            // Measuring with EXACTLY at the canvas size makes the view fill the whole bitmap, so
            // the gravity puts the text at the left edge, centered vertically.
            tv.measure(View.MeasureSpec.makeMeasureSpec(canvas.getWidth(), View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(canvas.getHeight(), View.MeasureSpec.EXACTLY));
            tv.layout(0, 0, tv.getMeasuredWidth(), tv.getMeasuredHeight());

            Paint paint = new Paint();
            try {
                // If drawing the cached view throws, the exception is dropped and the cleared
                // bitmap is still uploaded, leaving the square empty.
                canvas.drawBitmap(tv.getDrawingCache(), 0, 0, paint);
            }catch(Exception e){
            }
            tv.setDrawingCacheEnabled(false);
            texture.update(bitmap);
            tv.destroyDrawingCache();
        } catch (GlOperationException e) {
            e.printStackTrace();
        }
    }
}
