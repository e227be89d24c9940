/*
 * Provides still-image recognition as a subclass of AnprServiceCoreClientImpl; the constructor and
 * the single override forward their arguments unchanged.
 */
package com.peltatro.anpr.servicecommon;

import android.content.Context;
import android.graphics.Bitmap;

import com.peltatro.anpr.api.IAnprEngineListener;
import com.peltatro.anpr.api.RecognitionParams;
import com.peltatro.anprimpl.servicecommon.AnprServiceCoreClientImpl;

public class AnprServiceCoreClient extends AnprServiceCoreClientImpl
{
  public AnprServiceCoreClient(Context context)
  {
    super(context);
  }

  @Override
  public boolean recognizeStillImage(
      RecognitionParams recParams, Bitmap bmp, IAnprEngineListener listener)
  {
    // Parameters, bitmap and listener go through as given, and the superclass result is returned.
    return super.recognizeStillImage(recParams, bmp, listener);
  }
}
