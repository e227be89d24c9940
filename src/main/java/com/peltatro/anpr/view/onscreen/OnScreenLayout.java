/*
 * Base layout for views that place themselves straight into a window through WindowManager instead
 * of an activity hierarchy. Subclasses build WindowManager.LayoutParams, adjust hidden flag fields
 * on them with the reflection helpers, add themselves to the window manager, and later call
 * removeFromScreen to detach. Each reflection helper reads an int field by name, sets or clears
 * one bit, and writes it back, returning quietly when the field is absent or inaccessible.
 */
package com.peltatro.anpr.view.onscreen;

import android.content.Context;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsoluteLayout;

import java.lang.reflect.Field;

class OnScreenLayout extends AbsoluteLayout {

    /*
     * Public members.
     */
    public static final int LAYOUT_FLAG_SHOW_ON_INTERNAL_ONLY = 0x00000001;
    /**
     * These two masks apply to the privateFlags field, while LAYOUT_FLAG_SHOW_ON_INTERNAL_ONLY
     * above applies to extensionFlags.
     */
    public static final int LAYOUT_PRIVATE_FLAG_NO_MOVE_ANIMATION = 0x00000040;
    public static final int LAYOUT_PRIVATE_FLAG_SHOW_FOR_ALL_USERS =  0x00000010;


    /*
     * Private members.
     */
    protected Context mContext;


    /*
     * Protected interface.
     */
    public  OnScreenLayout(Context context) {
        super(context);
        mContext = context;
    }

    /**
     * The bit is inverted: enabling clears LAYOUT_PRIVATE_FLAG_NO_MOVE_ANIMATION and disabling
     * sets it, so privateFlags 0x50 with enable true becomes 0x10. Does nothing unless the current
     * layout params are WindowManager.LayoutParams.
     */
    protected void enableWindowAnimation(boolean enable) {
        ViewGroup.LayoutParams originLayoutParams = getLayoutParams();
        if (!(originLayoutParams instanceof  WindowManager.LayoutParams))
            return;

        WindowManager.LayoutParams layoutParams = (WindowManager.LayoutParams)getLayoutParams();
        try {
            Class aClass = layoutParams.getClass();
            Field field =  null;
            // getField finds public fields only; when the lookup fails, the catch returns with
            // nothing changed.
            field = aClass.getField("privateFlags"); // May throw NoSuchFieldException.
            if (field!=null){
                int flags = field.getInt(layoutParams);
                if (enable)
                    flags &= ~LAYOUT_PRIVATE_FLAG_NO_MOVE_ANIMATION;
                else
                    flags |= LAYOUT_PRIVATE_FLAG_NO_MOVE_ANIMATION;
                field.set(layoutParams, flags);  // Throws IllegalArgumentException, IllegalAccessException.
                // Force layout
                setLayoutParams(layoutParams);
            }
        }
        catch (NoSuchFieldException|IllegalAccessException noSuchFieldException) {
            return ;
        }
    }

    /**
     * Sets bit 0x1 in extensionFlags when showOnly is true and clears it otherwise; for example
     * 0x4 becomes 0x5, or stays 0x4.
     */
    protected void setShowOnInternalOnlyFlag(WindowManager.LayoutParams params, boolean showOnly){
        try {
            Class aClass = params.getClass();
            Field field =  null;
            field = aClass.getField("extensionFlags"); // May throw NoSuchFieldException.
            if (field!=null){
                int flags = field.getInt(params);
                if (showOnly)
                    flags |= LAYOUT_FLAG_SHOW_ON_INTERNAL_ONLY;
                else
                    flags &= ~LAYOUT_FLAG_SHOW_ON_INTERNAL_ONLY;
                field.set(params, flags);  // Throws IllegalArgumentException, IllegalAccessException.
            }
        }
        catch (NoSuchFieldException|IllegalAccessException noSuchFieldException) {
            return;
        }
    }

    /**
     * Same pattern on privateFlags with bit 0x10: for example 0x40 becomes 0x50 when multiusers is
     * true and stays 0x40 when it is false.
     */
    protected void setShowOnMultiusersFlag(WindowManager.LayoutParams params, boolean multiusers){
        // LAYOUT_PRIVATE_FLAG_SHOW_FOR_ALL_USERS
        try {
            Class aClass = params.getClass();
            Field field =  null;
            field = aClass.getField("privateFlags"); // May throw NoSuchFieldException.
            if (field!=null){
                int flags = field.getInt(params);
                if (multiusers)
                    flags |= LAYOUT_PRIVATE_FLAG_SHOW_FOR_ALL_USERS;
                else
                    flags &= ~LAYOUT_PRIVATE_FLAG_SHOW_FOR_ALL_USERS;
                field.set(params, flags);  // Throws IllegalArgumentException, IllegalAccessException.
            }
        }
        catch (NoSuchFieldException|IllegalAccessException noSuchFieldException) {
            return ;
        }
    }

    /**
     * getHandler is null while the view is detached from a window, and in that case the task is
     * dropped rather than queued.
     */
    protected void postToUiThreadQueue(Runnable mainLoopTask){
        Handler handler = getHandler();
        if (handler != null)
            handler.post(mainLoopTask);
    }
    /**
     * Clears the child views, requests low-profile fullscreen system UI for this view, then
     * removes it from its window. The removal error for a view that was never added or is already
     * removed is ignored, so repeated calls do not throw.
     */
    public void removeFromScreen() {
        removeAllViews();
        setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE |
                View.SYSTEM_UI_FLAG_FULLSCREEN);
        WindowManager windowManager = (WindowManager)mContext.getSystemService(Context.WINDOW_SERVICE);
        if (windowManager!=null)  {
            try {
                windowManager.removeView(this);
            }
            catch (Exception ignored) {

            }
        }
    }


}
