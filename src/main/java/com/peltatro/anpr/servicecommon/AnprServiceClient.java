/*
 * Presents the live video recognition client as a thin subclass: the constructor and every
 * overridden method pass their arguments unchanged to AnprServiceClientImpl and return its result
 * as is. All state, call-order rules and return codes therefore come from the superclass. Behavior
 * changes belong there or in new code added to these overrides.
 */
package com.peltatro.anpr.servicecommon;

import android.content.Context;
import android.content.Intent;
import android.view.Surface;

import com.peltatro.anpr.api.DeviceParams;
import com.peltatro.anpr.api.IAnprEngineListener;
import com.peltatro.anpr.api.RecognitionParams;
import com.peltatro.anprimpl.servicecommon.AnprServiceClientImpl;

/**
 * Live video recognition support.
 */

public class AnprServiceClient extends AnprServiceClientImpl
{
  /**
   * Create object instance.
   */
  public AnprServiceClient(Context context)
  {
    // The context goes straight to the superclass; nothing is stored here.
    super(context);
  }

  @Override
  public int activateLicenseKey(String key)
  {
    return super.activateLicenseKey(key);
  }

  @Override
  public void addPreviewSurface(Surface surface, int width, int height, int rotationDeg)
  {
    // Surface size and rotation in degrees are forwarded without checks; updatePreviewSurface and
    // removePreviewSurface pass the same kinds of arguments.
    super.addPreviewSurface(surface, width, height, rotationDeg);
  }

  @Override
  public int beginRecognition(RecognitionParams execParams)
  {
    return super.beginRecognition(execParams);
  }

  @Override
  public boolean close()
  {
    return super.close();
  }

  @Override
  public int endRecognition()
  {
    return super.endRecognition();
  }

  @Override
  public boolean isLicensed()
  {
    return super.isLicensed();
  }

  @Override
  public boolean isRecognitionRunning()
  {
    return super.isRecognitionRunning();
  }

  /**
   * The listener and intent are handed over untouched, and the boolean result is the superclass's.
   */
  @Override
  public boolean open(IAnprEngineListener listener, Intent intent)
  {
    return super.open(listener, intent);
  }

  @Override
  public void postBugreport()
  {
    super.postBugreport();
  }

  @Override
  public void removePreviewSurface(Surface surface)
  {
    super.removePreviewSurface(surface);
  }

  @Override
  public void setFocusPosOnSurface(Surface surface, float x, float y)
  {
    super.setFocusPosOnSurface(surface, x, y);
  }

  @Override
  public boolean setZoomFactor(float zoomFactor)
  {
    return super.setZoomFactor(zoomFactor);
  }

  @Override
  public boolean setup(DeviceParams params)
  {
    return super.setup(params);
  }

  @Override
  public void updatePreviewSurface(Surface surface, int width, int height, int rotationDeg)
  {
    super.updatePreviewSurface(surface, width, height, rotationDeg);
  }
}
