/*
 * Declares one operation that runs recognition on a still Bitmap using the given RecognitionParams
 * and listener, and returns a boolean.
 */
package com.peltatro.anprimpl.api;

import android.graphics.Bitmap;

import com.peltatro.anpr.api.IAnprEngineListener;
import com.peltatro.anpr.api.RecognitionParams;

public interface IAnprEngineCore
{
    public boolean recognizeStillImage(RecognitionParams params, Bitmap bitmap, IAnprEngineListener listener);
}
