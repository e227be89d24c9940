/*
 * Adapts the device-control interface onto a remote proxy by forwarding each getter, capability
 * query and setter to the matching call on the wrapped IAnprServiceDeviceDirectControl. Every
 * method follows one pattern: skip the call when no service is held, otherwise make it and catch
 * RemoteException, printing its stack trace. Getters and is...Supported queries then fall back to
 * 0 or false, and setters become no-ops, so no failure reaches the caller. The only state is the
 * proxy reference passed to the constructor.
 */
package com.peltatro.anprimpl.servicecommon;

import android.os.RemoteException;

import com.peltatro.anpr.api.IAnprDeviceDirectControl;
import com.peltatro.anpr.servicecommon.IAnprServiceDeviceDirectControl;

/*
 This class is used as implementation of IAnprDeviceDirectControl interface
 */
public class AnprDeviceDirectControlImpl implements IAnprDeviceDirectControl
{
    /**
     * Every call goes through this proxy; if the constructor receives null it stays null and all
     * methods return defaults without calling anything.
     */
    private IAnprServiceDeviceDirectControl service = null;

    /**
     * Stores the proxy as given, with no null check; the class offers no setter, so the wrapped
     * service cannot be replaced later.
     */
    public AnprDeviceDirectControlImpl(IAnprServiceDeviceDirectControl pservice)
    {
        service = pservice;
    }

    @Override
    public int getAutoExposureMode()
    {
        // Starts at 0 and keeps it when the service is null or the remote call throws, so a
        // returned 0 may be a real mode or no answer at all.
        int r = 0;
        if (service != null)
        {
            try
            {
                r = service.getAutoExposureMode();
            } catch (RemoteException e)
            {
                // Printing the trace is the only sign of failure; r keeps its starting value and
                // is returned as if the call had succeeded.
                e.printStackTrace();
            }
        }
        return r;
    }

    @Override
    public boolean getAutoFocus()
    {
        // false is also what a null service or a failed call yields, so it cannot be told apart
        // from autofocus really being off.
        boolean r = false;
        if (service != null)
        {
            try
            {
                r = service.getAutoFocus();
            } catch (RemoteException e)
            {
                e.printStackTrace();
            }
        }
        return r;
    }

    @Override
    public boolean getAutoWhiteBalance()
    {
        // Same false fallback as getAutoFocus, indistinguishable from auto white balance being
        // reported off.
        boolean r = false;
        if (service != null)
        {
            try
            {
                r = service.getAutoWhiteBalance();
            } catch (RemoteException e)
            {
                e.printStackTrace();
            }
        }
        return r;
    }

    @Override
    public int getBrightness()
    {
        // Like every int getter here, a missing service or RemoteException gives 0 rather than an
        // error.
        int r = 0;
        if (service != null)
        {
            try
            {
                r = service.getBrightness();
            } catch (RemoteException e)
            {
                e.printStackTrace();
            }
        }
        return r;
    }

    @Override
    public int getContrast()
    {
        int r = 0;
        if (service != null)
        {
            try
            {
                r = service.getContrast();
            } catch (RemoteException e)
            {
                e.printStackTrace();
            }
        }
        return r;
    }

    @Override
    public int getExposure()
    {
        // A failed call returns 0, which may lie outside the range later reported by
        // getExposureMin and getExposureMax.
        int r = 0;
        if (service != null)
        {
            try
            {
                r = service.getExposure();
            } catch (RemoteException e)
            {
                e.printStackTrace();
            }
        }
        return r;
    }

    @Override
    public int getExposureMax()
    {
        // Worked case: if the service is unreachable, both this and getExposureMin return 0, so a
        // caller computing max minus min gets 0 instead of an error and sees an empty range.
        int r = 0;
        if (service != null)
        {
            try
            {
                r = service.getExposureMax();
            } catch (RemoteException e)
            {
                e.printStackTrace();
            }
        }
        return r;
    }

    @Override
    public int getExposureMin()
    {
        // Falls back to 0 on a null service or RemoteException, matching the getExposureMax
        // fallback described above.
        int r = 0;
        if (service != null)
        {
            try
            {
                r = service.getExposureMin();
            } catch (RemoteException e)
            {
                e.printStackTrace();
            }
        }
        return r;
    }

    @Override
    public int getGain()
    {
        // Gain falls back to 0 when there is no service or the remote call fails.
        int r = 0;
        if (service != null)
        {
            try
            {
                r = service.getGain();
            } catch (RemoteException e)
            {
                e.printStackTrace();
            }
        }
        return r;
    }

    @Override
    public int getIris()
    {
        int r = 0;
        if (service != null)
        {
            try
            {
                r = service.getIris();
            } catch (RemoteException e)
            {
                e.printStackTrace();
            }
        }
        return r;
    }

    @Override
    public int getManualFocus()
    {
        // The manual focus position is read whatever getAutoFocus reports; failure gives 0.
        int r = 0;
        if (service != null)
        {
            try
            {
                r = service.getManualFocus();
            } catch (RemoteException e)
            {
                e.printStackTrace();
            }
        }
        return r;
    }

    @Override
    public int getSharpness()
    {
        // Sharpness falls back to 0 on a null service or RemoteException.
        int r = 0;
        if (service != null)
        {
            try
            {
                r = service.getSharpness();
            } catch (RemoteException e)
            {
                e.printStackTrace();
            }
        }
        return r;
    }

    @Override
    public int getWhiteBalance()
    {
        int r = 0;
        if (service != null)
        {
            try
            {
                r = service.getWhiteBalance();
            } catch (RemoteException e)
            {
                e.printStackTrace();
            }
        }
        return r;
    }

    @Override
    public int getZoom()
    {
        // Last int getter; it uses the same 0 fallback, so a 0 zoom may mean no answer.
        int r = 0;
        if (service != null)
        {
            try
            {
                r = service.getZoom();
            } catch (RemoteException e)
            {
                e.printStackTrace();
            }
        }
        return r;
    }

    @Override
    public boolean isAutoExposureSupported()
    {
        // A false here can come from the service reporting no support, from a null service, or
        // from a RemoteException; the matching setter does not consult this result and still
        // forwards whenever the service is set.
        boolean r = false;
        if (service != null)
        {
            try
            {
                r = service.isAutoExposureSupported();
            } catch (RemoteException e)
            {
                e.printStackTrace();
            }
        }
        return r;
    }

    @Override
    public boolean isAutoFocusSupported()
    {
        // Autofocus support reads as false whenever the proxy is absent or the call throws.
        boolean r = false;
        if (service != null)
        {
            try
            {
                r = service.isAutoFocusSupported();
            } catch (RemoteException e)
            {
                e.printStackTrace();
            }
        }
        return r;
    }

    @Override
    public boolean isAutoWhiteBalanceSupported()
    {
        boolean r = false;
        if (service != null)
        {
            try
            {
                r = service.isAutoWhiteBalanceSupported();
            } catch (RemoteException e)
            {
                e.printStackTrace();
            }
        }
        return r;
    }

    @Override
    public boolean isBrightnessSupported()
    {
        boolean r = false;
        if (service != null)
        {
            try
            {
                r = service.isBrightnessSupported();
            } catch (RemoteException e)
            {
                e.printStackTrace();
            }
        }
        return r;
    }

    @Override
    public boolean isContrastSupported()
    {
        boolean r = false;
        if (service != null)
        {
            try
            {
                r = service.isContrastSupported();
            } catch (RemoteException e)
            {
                e.printStackTrace();
            }
        }
        return r;
    }

    @Override
    public boolean isExposureSupported()
    {
        // The exposure capability falls back to false on failure, even though getExposure may
        // still have returned a real value earlier.
        boolean r = false;
        if (service != null)
        {
            try
            {
                r = service.isExposureSupported();
            } catch (RemoteException e)
            {
                e.printStackTrace();
            }
        }
        return r;
    }

    @Override
    public boolean isGainSupported()
    {
        boolean r = false;
        if (service != null)
        {
            try
            {
                r = service.isGainSupported();
            } catch (RemoteException e)
            {
                e.printStackTrace();
            }
        }
        return r;
    }

    @Override
    public boolean isIrisSupported()
    {
        boolean r = false;
        if (service != null)
        {
            try
            {
                r = service.isIrisSupported();
            } catch (RemoteException e)
            {
                e.printStackTrace();
            }
        }
        return r;
    }

    @Override
    public boolean isManualFocusSupported()
    {
        // false on failure, the same as a service that reports no manual focus.
        boolean r = false;
        if (service != null)
        {
            try
            {
                r = service.isManualFocusSupported();
            } catch (RemoteException e)
            {
                e.printStackTrace();
            }
        }
        return r;
    }

    @Override
    public boolean isSharpnessSupported()
    {
        boolean r = false;
        if (service != null)
        {
            try
            {
                r = service.isSharpnessSupported();
            } catch (RemoteException e)
            {
                e.printStackTrace();
            }
        }
        return r;
    }

    @Override
    public boolean isWhiteBalanceSupported()
    {
        boolean r = false;
        if (service != null)
        {
            try
            {
                r = service.isWhiteBalanceSupported();
            } catch (RemoteException e)
            {
                e.printStackTrace();
            }
        }
        return r;
    }

    @Override
    public boolean isZoomSupported()
    {
        // Last capability query; it uses the same false fallback as every other is...Supported
        // method.
        boolean r = false;
        if (service != null)
        {
            try
            {
                r = service.isZoomSupported();
            } catch (RemoteException e)
            {
                e.printStackTrace();
            }
        }
        return r;
    }

    @Override
    public void setAutoExposureMode(int value)
    {

        // Setters return nothing, so with a null service or a failed call the request is dropped
        // silently and the caller cannot detect it.
        if (service != null)
        {
            try
            {
                // The value is forwarded unchanged; no range or validity check is made here.
                service.setAutoExposureMode(value);
            } catch (RemoteException e)
            {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void setAutoFocus(boolean enabled)
    {

        if (service != null)
        {
            try
            {
                // Forwards the flag without checking isAutoFocusSupported first.
                service.setAutoFocus(enabled);
            } catch (RemoteException e)
            {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void setAutoWhiteBalance(boolean enabled)
    {

        if (service != null)
        {
            try
            {
                // Forwarded whatever isAutoWhiteBalanceSupported reports.
                service.setAutoWhiteBalance(enabled);
            } catch (RemoteException e)
            {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void setBrightness(int value)
    {

        if (service != null)
        {
            try
            {
                // Brightness is passed through unclamped.
                service.setBrightness(value);
            } catch (RemoteException e)
            {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void setContrast(int value)
    {

        if (service != null)
        {
            try
            {
                service.setContrast(value);
            } catch (RemoteException e)
            {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void setExposure(int value)
    {

        if (service != null)
        {
            try
            {
                // No clamping against getExposureMin or getExposureMax; the value goes to the
                // service as passed, e.g. 500 is sent even if the reported maximum is 100.
                service.setExposure(value);
            } catch (RemoteException e)
            {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void setGain(int value)
    {

        if (service != null)
        {
            try
            {
                // Gain is forwarded as given, with failures only printed.
                service.setGain(value);
            } catch (RemoteException e)
            {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void setIris(int value)
    {

        if (service != null)
        {
            try
            {
                service.setIris(value);
            } catch (RemoteException e)
            {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void setManualFocus(int value)
    {

        if (service != null)
        {
            try
            {
                // The call is made whatever getAutoFocus reports.
                service.setManualFocus(value);
            } catch (RemoteException e)
            {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void setSharpness(int value)
    {

        if (service != null)
        {
            try
            {
                // Sharpness is forwarded unchanged.
                service.setSharpness(value);
            } catch (RemoteException e)
            {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void setWhiteBalance(int value)
    {

        if (service != null)
        {
            try
            {
                // Sent regardless of the auto white balance state read by getAutoWhiteBalance.
                service.setWhiteBalance(value);
            } catch (RemoteException e)
            {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void setZoom(int value)
    {

        if (service != null)
        {
            try
            {
                // Like every setter here, the zoom value is forwarded unchanged, and a
                // RemoteException is printed and not rethrown.
                service.setZoom(value);
            } catch (RemoteException e)
            {
                e.printStackTrace();
            }
        }
    }
}
