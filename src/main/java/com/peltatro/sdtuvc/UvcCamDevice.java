/*
 * Wraps one USB video camera, chosen by a descriptor string, behind the session's camera-device
 * interface. The constructor registers a USB monitor whose inner listener gets attach, connect and
 * detach events. open() finds the matching device in the monitor's list and connects it, and
 * openCamera builds the camera from a control block. startStreamCapture picks a preview size,
 * routes frames through an adapter that adds that size for the session listener, and starts
 * preview on the texture. The streaming flag, texture and params are kept so openCamera can
 * restart the stream after a re-attach, and syncLock guards all of this state.
 */
package com.peltatro.sdtuvc;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.util.Log;

import com.melnorix.usb.DeviceFilter;
import com.melnorix.usb.IFrameCallback;
import com.melnorix.usb.Size;
import com.melnorix.usb.USBMonitor;
import com.melnorix.usb.UVCCamera;
import com.peltatro.camera.capture.HighResCaptureDevice;
import com.peltatro.camera.common.CamErrors;
import com.peltatro.camera.session.CamSession;
import com.peltatro.camera.session.CamSessionParams;
import com.peltatro.camera.session.CamType;
import com.peltatro.camera.session.CameraFeatures;
import com.peltatro.camera.session.ICamDevice;
import com.peltatro.camera.session.ICamDeviceDirectControl;
import com.peltatro.camera.util.CamSize;
import com.peltatro.camera.util.SizeUtils;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

public class UvcCamDevice implements ICamDevice{
	private static String TAG = "UvcCamDevice";
	private UVCCamera camera;
	/**
	 * Guards camera, directControl, streaming, reattachPending, surfaceTexture and sessionParams
	 * across the monitor callbacks and the public methods.
	 */
	private Object syncLock = new Object();
	/**
	 * Compared by string equality with getDeviceDescriptor of each reported device to tell our
	 * device from others.
	 */
	private String deviceDescriptor;
	private Context context;
	private USBMonitor usbMonitor;
	/**
	 * Created after each successful open and set to null whenever the camera is closed, so
	 * getDirectControl returns null while no camera is open.
	 */
	private UvcCamDirectControl directControl;
	private FrameCallbackAdapter frameCallback;
	/**
	 * True from startStreamCapture until stopStreamCapture; openCamera restarts the stream on a
	 * new camera while it is set.
	 */
	private boolean streaming;
	/**
	 * Set when our device is detached; onAttach reconnects only when both this and streaming are
	 * set.
	 */
	private boolean reattachPending;
	/**
	 * surfaceTexture and sessionParams hold the last startStreamCapture arguments, reused to
	 * restart the stream after a reconnect.
	 */
	private SurfaceTexture surfaceTexture;
	private CamSessionParams sessionParams;


	/**
	 * Forwards raw frames to the session listener, adding the preview width and height because
	 * onFrame receives only the buffer.
	 */
	private class FrameCallbackAdapter implements IFrameCallback {
		private CamSession.CaptureFrameListener listener;
		/**
		 * Placeholder until startStreamCapture sets the size it actually configured.
		 */
		private CamSize previewSize = new CamSize(640,480);
		/**
		 * A separate lock, so frame delivery reads the size without taking syncLock.
		 */
		private Object sizeLock = new Object();

		public FrameCallbackAdapter(CamSession.CaptureFrameListener listener) {
			this.listener = listener;
		}

		public void setPreviewSize(int pw, int ph) {
			synchronized (sizeLock) {
				previewSize = new CamSize(pw,ph);
			}
		}
		@Override
		public void onFrame(ByteBuffer imageData) {
			CamSize psize;
			// Only the reference is read under the lock; the listener is called outside it, so a
			// slow listener cannot hold up setPreviewSize.
			synchronized (sizeLock) {
				psize = previewSize;
			}
			if ((listener != null) && (psize != null)) {
				listener.onCaptureFrameYuv(imageData, psize.getWidth(), psize.getHeight());
			}
		}

		@Override
		public boolean isReady() {
			if (listener != null) {
				return listener.isReadyForNextFrame();
			}
			return false;
		}
	}

	/**
	 * Only attach and detach check the descriptor; connect opens whatever device the monitor hands
	 * over.
	 */
	private class DeviceConnectListener implements USBMonitor.OnDeviceConnectListener {

		@Override
		public void onAttach(UsbDevice device) {
			Log.d(TAG, "onAttach >> of " + getDeviceDescriptor(device));
			synchronized (syncLock) {
				if (deviceDescriptor.equals(getDeviceDescriptor(device))) {
					//our device was detached then attached again..
					if (streaming && reattachPending) {
						if (usbMonitor != null) {
							Log.d(TAG,"re-attaching device as it has been detached earlier");
							// connectDevice also returns 0 when it only asked for permission, so a
							// zero result does not prove the camera opened.
							if (connectDevice(device) == 0) {
								reattachPending = true;
							}
						}
					}
				}
			}
			Log.d(TAG, "onAttach <<");

		}

		@Override
		public void onConnect(UsbDevice device, USBMonitor.UsbControlBlock ctrlBlock, boolean createNew) {
			Log.d(TAG, "onConnect (" + createNew + ") of " + getDeviceDescriptor(device) + ">>");
			// Any device passing the filter replaces the current camera here, because openCamera
			// closes the one it holds first.
			openCamera(ctrlBlock);
			Log.d(TAG, "onConnect <<");
		}

		@Override
		public void onDisconnect(UsbDevice device, USBMonitor.UsbControlBlock ctrlBlock) {
			Log.d(TAG, "onDisconnect of " + getDeviceDescriptor(device));
		}

		@Override
		public void onDettach(UsbDevice device) {
			Log.d(TAG, "onDettach of " + getDeviceDescriptor(device) + ">>");
			// For our device the camera is closed but streaming is left set, so a later attach can
			// resume the stream.
			if (!deviceDescriptor.equals(getDeviceDescriptor(device))) {
				Log.d(TAG,"not our device has been detached<<");
				return;
			}
			closeCamera();
			reattachPending = true;
			Log.d(TAG, "onDettach <<");
		}

		@Override
		public void onCancel(UsbDevice device) {
			Log.d(TAG, "onCancel");
		}

	}

	/**
	 * Joins vendor, product, class, subclass and protocol with slashes: 1234, 5678, 239, 2, 1
	 * gives "1234/5678/239/2/1/". Two units of the same model give the same string.
	 */
	public static String getDeviceDescriptor(UsbDevice device) {
		if (device == null) {
			return "";
		}
		return device.getVendorId() + "/" + device.getProductId() + "/" + device.getDeviceClass() +
			"/" + device.getDeviceSubclass() + "/" + device.getDeviceProtocol() + "/";
	}


	/**
	 * The monitor is registered at once, so attach events can arrive before open(); the frame
	 * adapter is built once and reused for every camera opened later.
	 */
	public UvcCamDevice(Context context,
	                    String deviceDescriptor, CamSession.CaptureFrameListener frameListener) {
		synchronized (syncLock) {
			this.context = context;
			this.deviceDescriptor = deviceDescriptor;
			this.frameCallback = new FrameCallbackAdapter(frameListener);
			streaming = false;
			reattachPending = false;
			usbMonitor = new USBMonitor(this.context, new DeviceConnectListener());
			usbMonitor.register();
			// Only devices matching this class/subclass/protocol triple are reported to the
			// listener. The class matches the class check in UvcCamDeviceFactory.
			DeviceFilter df = new DeviceFilter(
				-1,
				-1,
				UsbConstants.USB_CLASS_MISC,
				2,
				1,
				null, null, null
			);
			usbMonitor.addDeviceFilter(df);
		}
	}

	/**
	 * Returns INVALID_PARAMETERS for a null block, FAILED_TO_OPEN_CAMERA if opening throws (camera
	 * left null), else 0. An existing camera is closed and destroyed first, and the finally clears
	 * both fields even if close throws. While streaming, the stream restarts on the new camera
	 * before directControl is built.
	 */
	private int openCamera(USBMonitor.UsbControlBlock ctrlBlock) {
		if (ctrlBlock == null) {
			return CamErrors.INVALID_PARAMETERS;
		}
		synchronized (syncLock) {
			if (camera != null) {
				try {
					camera.close();
					camera.destroy();
				} finally {
					camera = null;
					directControl = null;
				}
			}
			camera = new UVCCamera();
			try {
				camera.open(ctrlBlock);
				if (streaming && surfaceTexture != null && sessionParams != null) {
					startStreamCapture(surfaceTexture,sessionParams);
				}
				directControl = new UvcCamDirectControl(camera);
			} catch (Exception e) {
				e.printStackTrace();
				camera = null;
				return CamErrors.FAILED_TO_OPEN_CAMERA;
			}
		}
		return 0;
	}
	/**
	 * Returns null when no camera is open or the camera gives no list; callers treat null as
	 * "sizes unknown".
	 */
	private CamSize[] getSupportedSizes() {
		if (camera == null) {
			return null;
		}
		ArrayList<CamSize> csizeList = new ArrayList<>();

		List<Size> sizeList = camera.getSupportedSizeList(0);

		if (sizeList == null) {
			return null;
		}
		for (Size size : sizeList) {
			csizeList.add(new CamSize(size.width,size.height));
		}
		return csizeList.toArray(new CamSize[csizeList.size()]);
	}

	/**
	 * Returns INVALID_STATE on UnsupportedOperationException; a SecurityException triggers a
	 * permission request and returns 0 without opening.
	 */
	private int connectDevice(UsbDevice device) {
		try {
			USBMonitor.UsbControlBlock ctrlBlock;
			ctrlBlock = usbMonitor.openDevice(device);
			if (ctrlBlock != null) {
				openCamera(ctrlBlock);
			}
		} catch (SecurityException e) {
			usbMonitor.requestPermission(device);
		} catch (UnsupportedOperationException e) {
			return CamErrors.INVALID_STATE;
		}
		return 0;
	}

	/**
	 * Does nothing when no camera is open; streaming and the saved texture stay untouched, so a
	 * detached stream can still be resumed.
	 */
	private synchronized void closeCamera() {
		synchronized (syncLock) {
			if (camera != null) {
				try {
					camera.close();
					camera.destroy();
				} finally {
					camera = null;
					directControl = null;
				}
			}
		}
	}

	@Override
	public ICamDeviceDirectControl getDirectControl() {
		synchronized (syncLock) {
			if (camera != null) {
				camera.updateCameraParams();
			}
		}
		return directControl;
	}

	@Override
	public CameraFeatures getCameraFeatures() {
		return null;
	}

	@Override
	public int getCameraRotation() {
		return 0;
	}

	@Override
	public int getFocusState() {
		return 0;
	}

	@Override
	public CamSize getPreviewSize() {
		synchronized (syncLock) {
			if (camera != null) {
				Size size = camera.getPreviewSize();
				return new CamSize(size.width, size.height);
			} else if (sessionParams != null) {
				return new CamSize(sessionParams.Width, sessionParams.Height);
			}
		}
		return new CamSize(0,0);
	}

	@Override
	public CamSize getPictureSize() {
		return null;
	}

	@Override
	public boolean isFocused() {
		synchronized (syncLock) {
			if (camera != null) {
				// Reports the camera's auto-focus setting, not whether focus has settled.
				return camera.getAutoFocus();
			}
			return false;
		}
	}

	@Override
	public int open(CamType camType, CamDeviceListener listener) {
		synchronized (syncLock) {
			if (usbMonitor == null) {
				return CamErrors.INVALID_STATE;
			}
			final List<UsbDevice> deviceList = usbMonitor.getDeviceList();
			for (UsbDevice device : deviceList) {
				if (getDeviceDescriptor(device).equals(deviceDescriptor)) {
					return connectDevice(device);
				}
			}
			return CamErrors.NO_CAMERA_DEVICE;
		}
	}

	@Override
	public void release() {
		closeCamera();
		synchronized (syncLock) {
			if (usbMonitor != null) {
				usbMonitor.unregister();
				usbMonitor.destroy();
				usbMonitor = null;
			}
		}
	}

	@Override
	public HighResCaptureDevice getHighResCaptureDevice() {
		return null;
	}

	@Override
	public void updateDeviceRotationAngle(int rotationAngle) {
	}

	@Override
	public boolean setAutoFocusAreaPos(float x, float y) {
		return false;
	}

	@Override
	public boolean setDigitalZoomFactor(float factor) {
		synchronized (syncLock) {
			if (camera == null) {
				return false;
			}
			if (camera != null) {
				camera.setZoom((int)(100.0f*factor));
			}
		}
		return true;

	}

	@Override
	public boolean releaseAutoFocusLock(AutoFocusReleaseListener listener) {
		return false;
	}

	@Override
	public boolean setFlashOff(FlashOffListener listener) {
		return false;
	}

	@Override
	public boolean setFlashOn(FlashOnListener listener) {
		return false;
	}

	@Override
	public boolean trigerAutoFocusLock(AutoFocusLockListener listener) {
		synchronized (syncLock) {
			if (camera == null) {
				return false;
			}
			if (camera != null) {
				camera.setAutoFocus(true);
			}
		}
		return true;
	}

	@Override
	public boolean runPreCaptureStillImage(PreCaptureStillImageListener listener) {
		return false;
	}

	@Override
	public boolean captureStillImage(CamSessionParams param, CaptureStillImageListener listener) {
		return false;
	}

	@Override
	public int startStreamCapture(SurfaceTexture surfaceTexture, CamSessionParams param) {
		synchronized (syncLock) {
			CamSize[] supportedSizes;
			streaming = true;
			sessionParams = param;
			this.surfaceTexture = surfaceTexture;
			if (camera != null) {
				try {
					supportedSizes = getSupportedSizes();
					CamSize psize;
					psize = new CamSize(param.Width,param.Height);
					if (supportedSizes == null) {
						//cannot get the supported sizes - so we will fall back to hardcoded compatibility mode
						camera.setPreviewSize(param.Width, param.Height, 0);
						surfaceTexture.setDefaultBufferSize(param.Width,param.Height);
					} else {
						CamSize matchingWidthSize =
							SizeUtils.getClosestByWidth(supportedSizes, param.Width);
						CamSize matchingHeightSize =
							SizeUtils.getClosestByHeight(supportedSizes, param.Height);
						psize = SizeUtils.getBiggestByArea(matchingWidthSize,
								matchingHeightSize);
						// The texture buffer, the camera preview and the frame adapter all get the
						// same chosen size.
						surfaceTexture.setDefaultBufferSize(psize.getWidth(), psize.getHeight());
						camera.setPreviewSize(psize.getWidth(), psize.getHeight(),
								1, 60, 0, 1.0f);
					}
					if (frameCallback != null) {
						// The adapter's size is updated before the callback is registered, so
						// frames from this configuration carry the new size.
						frameCallback.setPreviewSize(psize.getWidth(),psize.getHeight());
						camera.setFrameCallback(frameCallback, 0);
					}
				} catch (IllegalArgumentException e) {
					// Returns before preview starts, but streaming and the saved params stay set,
					// so the next reopen tries again.
					return CamErrors.INVALID_PARAMETERS;
				}
				camera.setPreviewTexture(surfaceTexture);
				camera.startPreview();
			}
		}
		return 0;
	}

	@Override
	public int stopStreamCapture() {
		synchronized (syncLock) {
			// Cleared even while detached, so a re-attach does not restart a stopped stream.
			streaming = false;
			surfaceTexture = null;
			// Returns INVALID_STATE without a camera even though the flags above are already
			// cleared.
			if (camera == null) {
				return CamErrors.INVALID_STATE;
			}
			if (camera != null) {
				camera.stopPreview();
			}
		}
		return 0;
	}
}
