/*
 * Placeholder view that fills its area with the live view background color and draws a partly
 * transparent car icon as the largest centered square that fits. Every constructor loads the icon,
 * so onDraw only has to size it.
 */
package com.peltatro.anpr.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.Nullable;
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat;

import com.peltatro.anprservice.oem.R;

public class CameraIdleView extends View {

    private VectorDrawableCompat icon;

    public CameraIdleView(Context context) {
        super(context);
        loadIcon(context);
    }

    private void loadIcon(Context context){
        icon = VectorDrawableCompat.create(context.getResources(), R.drawable.ic_car_front, null);
        // Alpha runs from 0 to 255, so 125 is a little under half opaque.
        icon.setAlpha(125);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        Rect rect = new Rect(0, 0, canvas.getWidth(), canvas.getHeight());
        Paint bgPaint = new Paint();
        bgPaint.setColor(getResources().getColor(R.color.live_view_back_color));
        canvas.drawRect(rect, bgPaint);

        // The icon is a square whose side equals the shorter edge, centered along the longer edge.
        // For example, a 400 by 300 canvas gives side 300, left (400 - 300) / 2 = 50, and bounds
        // 50, 0, 350, 300.
        if(icon != null) {
            int height = Math.min(rect.width(), rect.height());
            int width = Math.min(rect.width(), rect.height());
            int top = 0;
            int left = 0;

            if(rect.width() > rect.height()){
                left = (rect.width() - rect.height()) / 2;
            } else {
                top = (rect.height() - rect.width()) / 2;
            }

            icon.setBounds(left, top, width + left, height + top);
            icon.draw(canvas);
        }
    }

    public CameraIdleView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        loadIcon(context);
    }

    public CameraIdleView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        loadIcon(context);
    }

    public CameraIdleView(Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        loadIcon(context);
    }
}
