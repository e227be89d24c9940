/*
 * Implements the remote ANPR service on the binder side. It owns the camera session, one
 * recognition engine (packet or hybrid video), the settings, the model handlers and the results
 * manager that reports state to remote listeners. Most work runs on the "BnAnprControl" handler
 * thread. Its StatedHandler is kept in step with the current RemoteAnprState ordinal, and many
 * tasks are posted together with lists of state ordinals. Blocking remote calls post a task, then
 * wait on a Container monitor with a timeout, and return whatever the container holds when the
 * wait ends. The usual call order is open, then setup (to PREVIEW), then beginRecognition (to
 * RECOGNITION), then endRecognition (back to PREVIEW), with `lock` guarding the engine, location,
 * sensor and renderer state that these calls share.
 */
package com.peltatro.anpr.service;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.opengl.Matrix;
import android.os.Binder;
import android.os.Debug;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.RemoteException;
import android.util.Log;
import android.view.Surface;

import androidx.core.content.ContextCompat;

import com.peltatro.anpr.activity.BugreportAnprActivity;
import com.peltatro.anpr.activity.LicenseActivateActivity;
import com.peltatro.anpr.activity.PermissionsRequestActivity;
import com.peltatro.anpr.api.AnprErrors;
import com.peltatro.anpr.api.DeviceParams;
import com.peltatro.anpr.api.RecognitionParams;
import com.peltatro.anpr.api.SessionParams;
import com.peltatro.anpr.api.types.Container;
import com.peltatro.anpr.results.AnprVideoResultsManager;
import com.peltatro.anpr.servicecommon.IAnprService;
import com.peltatro.anpr.servicecommon.IAnprServiceDeviceDirectControl;
import com.peltatro.anpr.servicecommon.IRemoteAnprResultListener;
import com.peltatro.anpr.servicecommon.RemoteAnprState;
import com.peltatro.anpr.settings.AnprSettings;
import com.peltatro.anpr.storage.BugreportData;
import com.peltatro.anpr.utils.AnprResultsFromatter;
import com.peltatro.anpr.utils.LocationUtils;
import com.peltatro.anpr.utils.MemoryUtils;
import com.peltatro.anpr.utils.PanoramaOrientation;
import com.peltatro.anpr.utils.SecurityUtils;
import com.peltatro.anprservice.oem.R;
import com.peltatro.camera.common.StatedHandler;
import com.peltatro.camera.gl.ErrorCode;
import com.peltatro.camera.session.CamDeviceFactoryDefault;
import com.peltatro.camera.session.CamGLSessionPrevRenderer;
import com.peltatro.camera.session.CamSession;
import com.peltatro.camera.session.CamSessionParams;
import com.peltatro.camera.session.CamType;
import com.peltatro.camera.session.ICamDeviceDirectControl;
import com.peltatro.camera.session.ICamDeviceFactory;
import com.peltatro.camera.session.StationaryCamDeviceFactoryDefault;
import com.peltatro.camera.session.VideoCamDeviceFactoryDefault;
import com.peltatro.camera.session.frame.CamCaptureFrame;
import com.peltatro.camera.session.frame.CamCaptureFramesProvider;
import com.peltatro.camera.util.CamSize;
import com.peltatro.camera.util.DebugUtil;
import com.peltatro.camera.util.SizeUtils;
import com.peltatro.sdtuvc.UvcCamDeviceFactory;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

public class BnAnprService extends IAnprService.Stub
                           implements BnAnprServiceStateHandler,
                                      AnprSettings.SettingsChangeListener {

    /**
     * Current service state. It is read through getServiceState and written only by
     * setServiceState, which also mirrors its ordinal into stateHandler.
     */
    private RemoteAnprState serviceState;
    /**
     * Package-visible so that OpenRequestTask can register listeners on it directly.
     */
    AnprVideoResultsManager resultsManager;
    /**
     * The owning service. It serves as the Android context and receives the foreground and
     * stopSelf calls.
     */
    private AnprService context;
    /**
     * Thread that runs the posted control tasks. stopStateThread sets it to null.
     */
    private HandlerThread stateThread;
    /**
     * Set to null by stopStateThread, so every method that posts copies it into a local first and
     * returns early when it is null.
     */
    private StatedHandler stateHandler;

    /**
     * The engine most recently created by initEngine. It is the one that receives initInstance.
     */
    private AnprEngineHandlerBase engineHandler;
    /**
     * Set only when high-resolution still capture is configured. initEngine releases it before
     * creating either engine type.
     */
    private AnprEnginePacketHandler packetEngine;
    /**
     * Video engine, registered as a capture frame listener on the camera session. postBugreport
     * only acts while it exists.
     */
    private AnprEngineHybridHandler hybridEngine;
    /**
     * Points at whichever of packetEngine or hybridEngine is active. A null value means no engine,
     * and beginRecognition and endRecognition test for that.
     */
    private IAnprEngineAsyncActions asyncEngine;
    /**
     * Built by beginRecognition. The location and orientation listeners later adjust it and push
     * it back to the engine.
     */
    private AnprParams anprParams;

    // Providing and keeping current settings
    AnprSettings settings;

    // Models handlers
    private AnprModelsHandler[] modelsHandlers = new AnprModelsHandler[AnprModelsHandler.WLPRAPI_MODELS_TYPES_COUNT];

    // Performing camera control/sync
    private CamSession camSession;

    /**
     * Monitor shared by binder threads, the state thread, sensor callbacks and location callbacks
     * for the engine fields, anprParams, the location and sensor objects, and the camera preview
     * calls.
     */
    private Object lock = new Object();
    /**
     * Drives the status bar notification: in-progress flag, still mode and click intent.
     */
    private BnAnprStateNotifier stateNotifier;

    private String lastMessage = "";
    /**
     * True from the moment postBugreport adds its one-shot frame listener until that listener
     * receives a frame. Calls made in between are ignored.
     */
    private boolean bugreportPending = false;

    static {
        // Loads the native library once, when the class is initialized, before any instance can
        // reach native engine code.
        System.loadLibrary("anprcore_jni");
    }

    // Location tracker. Try to extract country code information from the GPS location
    // or from recently used data
    private LocationManager locationManager;
    /**
     * Recreated on every startLocationUpdates call. getLastKnownLocation reads its last fix.
     */
    private LocationUpdateHandler locationListener;

    // Sensors providers
    private SensorDispatcher sensorListener;
    /**
     * Dedicated looper for sensor callbacks. stopSensors joins and clears it.
     */
    private HandlerThread sensorThread;

    // Panorama/Gyro support
    private PanoramaOrientation panoramaOrientation = new PanoramaOrientation();
    /**
     * 4x4 matrix of 16 floats, reused on every rotation-vector event so no allocation happens per
     * event. Guarded by lock.
     */
    private float[] rotationMatrix = new float[16];
    /**
     * Remapped copy of rotationMatrix, rotated 90 degrees about X before it is handed to
     * panoramaOrientation.
     */
    private float[] orientationMatrix = new float[16];

    // Time ring writer for video
    private VideoTimeRingWriter videoTimeRing = new VideoTimeRingWriter();

    // Camera orientation tracking
    private CameraOrientationTracker cameraOrientationListener = new CameraOrientationTracker();

    /**
     * Passed no delegate in the shown code, so frames sent to it are reported as not ready.
     */
    private CaptureFrameRelay captureFrameRelay = new CaptureFrameRelay();
    
    // Capture session preview surfaces
    private HashMap<Surface, AnprSessionPrevSubRenderer> previewRenderers = new HashMap<>();

    /**
     * On each fix, stores the location in the results manager and the settings, and fills in a
     * missing country code.
     */
    private class LocationUpdateHandler extends AnprLocationListener {
        @Override
        public void onLocationChanged(Location location) {
            // Lets the base listener handle the fix before this class uses it.
            super.onLocationChanged(location);
            String countryCode;

            synchronized (lock) {
                resultsManager.setLastKnownLocation(location);

                settings.getLastKnownLocationLati().set(location.getLatitude());
                settings.getLastKnownLocationLongi().set(location.getLongitude());

                // Only during RECOGNITION with an engine and params present. If auto country is on
                // and params carry no country code, it resolves one from the coordinates and
                // pushes the updated params to the engine. After that the code is no longer empty,
                // so later fixes skip the lookup.
                if (anprParams != null && asyncEngine != null
                        && getServiceState() == RemoteAnprState.RECOGNITION) {

                    if (settings.getRecogntionParams().propAutoCountryCode().value()) {
                        if (anprParams.mCountryCode == null || anprParams.mCountryCode.equals("")) {
                            countryCode = LocationUtils.getCountryCodeFromLocation(context, location.getLatitude(), location.getLongitude());
                            anprParams.mCountryCode = countryCode;
                            asyncEngine.updateParameters(anprParams);
                        }
                    }
                }

                // Stores a country code resolved from this fix into the recognition settings when
                // the stored code is empty.
                if (settings.getRecogntionParams().propAutoCountryCode().value() == null
                || "".equals(settings.getRecogntionParams().propCountryCode().value())) {
                    countryCode = LocationUtils.getCountryCodeFromLocation(context, location.getLatitude(), location.getLongitude());
                    settings.getRecogntionParams().propCountryCode().set(countryCode);
                }
            }
        }
    }

    /**
     * Runs on the SensorThread looper. Routes each event by sensor type and ignores every other
     * type.
     */
    private class SensorDispatcher implements SensorEventListener {

        @Override
        public void onSensorChanged(SensorEvent event) {
            if (event.sensor.getType() == Sensor.TYPE_GAME_ROTATION_VECTOR) {
                updateOrientationFromRotationVector(event);
            } else if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
                updateYawFromAccelerometer(event);
            }
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {

        }
    }

    /**
     * Reacts to camera orientation changes by recomputing the scan area for the current capture
     * size and pushing it to the engine and to every preview overlay.
     */
    private class CameraOrientationTracker implements CamSession.CameraOrientationListener {

        /**
         * Starts at -1, which matches no real orientation, so the first report is always
         * processed.
         */
        private int lastOrientation = -1;

        @Override
        public void onCameraOrientationChange(int orientation) {
            // Repeated reports of the same orientation do nothing.
            if (lastOrientation == orientation) {
                return;
            } else if (anprParams == null || settings == null || camSession == null || asyncEngine == null) {
                return;
            }

            lastOrientation = orientation;

            RecognitionParams recognitionParams = settings.getRecogntionParams();

            if (recognitionParams == null) {
                return;
            }

            anprParams.updateScanArea(recognitionParams, camSession.getCaptureSize());
            asyncEngine.updateParameters(anprParams);

            for (AnprSessionPrevSubRenderer renderer: previewRenderers.values()) {
                try {
                    renderer.setRelScanArea(recognitionParams.getRelScanArea());
                } catch (Exception e) {
                    DebugUtil.logE("BnAnprService", String.format("Failed to init camera preview. Exception: %s", e.getMessage()));
                }
            }
        }
    }

    /**
     * Forwards frame callbacks to a replaceable delegate, which is read under delegateLock.
     */
    private class CaptureFrameRelay implements CamSession.CaptureFrameListener {
        private CamSession.CaptureFrameListener delegate = null;
        private Object delegateLock = new Object();

        @Override
        public boolean isReadyForNextFrame() {
            CamSession.CaptureFrameListener localDelegate;

            // The delegate is copied under the lock, then called outside it, so a slow delegate
            // never holds delegateLock while it runs.
            synchronized (delegateLock) {
                localDelegate = delegate;
            }

            // With no delegate, the relay reports that it is not ready, and onCaptureFrameRgba
            // returns 0.
            if (localDelegate == null) {
                return false;
            }

            return localDelegate.isReadyForNextFrame();
        }

        @Override
        public int onCaptureFrameRgba(CamCaptureFrame frame, CamCaptureFramesProvider camCaptureFramesProvider) {
            CamSession.CaptureFrameListener localDelegate;

            synchronized (delegateLock) {
                localDelegate = delegate;
            }

            if (localDelegate == null) {
                return 0;
            }

            return localDelegate.onCaptureFrameRgba(frame, camCaptureFramesProvider);

        }

        @Override
        public void onCaptureFrameYuv(ByteBuffer byteBuffer, int bytesPerRow, int numOfRows) {
            CamSession.CaptureFrameListener localDelegate;

            synchronized (delegateLock) {
                localDelegate = delegate;
            }

            localDelegate.onCaptureFrameYuv(byteBuffer, bytesPerRow, numOfRows);
        }

    }

    /**
     * Starts in IDLE. Settings are created with this object as their change listener.
     */
    BnAnprService(AnprService service, BnAnprStateNotifier stateNotifier) {

        serviceState = RemoteAnprState.IDLE;

        this.context = service;
        this.settings = new AnprSettings(service, this);
        this.camSession = new CamSession(service);
        this.resultsManager = new AnprVideoResultsManager(service);
        this.stateNotifier = stateNotifier;

        // Runs before the state thread exists, so only the IDLE-to-IDLE transition (which does
        // nothing) and the listener notification happen. initStateThread then seeds the handler
        // with this state.
        setServiceState(serviceState, 0);

        // Init security subsystem
        SecurityUtils.getSignatureKey(service);

        // Launch the working thread
        initStateThread();
    }

    /**
     * Maps a country code to a model type slot and loads that slot only if it is empty, so
     * repeated codes reuse loaded models. Returns false only if loading fails twice.
     */
    private boolean loadModelsForCountry(String countryCode) {
        boolean res = true;
        int modelsType = AnprModelsHandler.getTypeByCountryCode(countryCode);

        if (modelsHandlers[modelsType] == null) {

            // Native heap figures taken before and after loading are logged to diagnose failures
            // caused by memory.
            long nativeHeapSize = Debug.getNativeHeapSize();
            long nativeHeapFreeSize = Debug.getNativeHeapFreeSize();

            DebugUtil.logD("BnAnprService", String.format("(1)Loading models... {%d, %d;}", nativeHeapSize, nativeHeapFreeSize));

            modelsHandlers[modelsType] = AnprModelsHandler.initFromAssets(context, modelsType);

            // A failed first load is retried once after a garbage collection request.
            if (modelsHandlers[modelsType] == null) {
                System.gc();
                modelsHandlers[modelsType] = AnprModelsHandler.initFromAssets(context, modelsType);
            }

            long nativeHeapSize2 = Debug.getNativeHeapSize();
            long nativeHeapFreeSize2 = Debug.getNativeHeapFreeSize();

            if (modelsHandlers[modelsType] == null) {
                Log.e("BnAnprService", String.format("Unable to load models!!! {%d, %d; %d, %d}", nativeHeapSize, nativeHeapFreeSize, nativeHeapSize2, nativeHeapFreeSize2));
                res = false;
            } else {
                DebugUtil.logD("BnAnprService", String.format("Models load complete {%d, %d; %d, %d}", nativeHeapSize, nativeHeapFreeSize, nativeHeapSize2, nativeHeapFreeSize2));
            }

        }

        return res;
    }

    /**
     * In auto mode, loads one model set for the country derived from the last known location, or
     * for "" when no location is known or the lookup throws. Otherwise it loads the configured
     * country, then each neighbour, and stops at the first failure. For example, with neighbours
     * {A, B} where A fails, B is never tried and false is returned.
     */
    private boolean applyRecognitionCountries(RecognitionParams recognitionParams) {
        boolean res = true;

        if (recognitionParams.propAutoCountryCode().value()) {
            double[] location = getLastKnownLocation();
            String countryCode = "";

            // A zero latitude or longitude counts as having no location.
            if (location != null && location[0] != 0.0 && location[1] != 0.0) {
                try {
                    countryCode = LocationUtils.getCountryCodeFromLocation(context, location[0], location[1]);
                } catch (Exception e) {

                }
            }

            res = loadModelsForCountry(countryCode);
        } else {
            res = loadModelsForCountry(recognitionParams.propCountryCode().value());

            if (res) {
                HashSet<String> neighboursCodes = recognitionParams.propNeighbourCountryCodes().value();

                if (neighboursCodes != null) {
                    for (String neighbourCode : neighboursCodes) {
                        res = loadModelsForCountry(neighbourCode);
                        if (!res)
                            break;
                    }
                }
            }
        }

        return res;
    }

    /**
     * Posted to the state thread. It ends the engine's recognition under lock, then reports
     * PREVIEW.
     */
    private void stopRecognitionToPreview() {
        final Handler handler = stateHandler;
        if (handler == null)
            return;

        handler.post(new Runnable() {
            @Override
            public void run() {
                // Only a running recognition goes back to preview; in any other state the camera
                // may be stopped, and reporting PREVIEW would keep a pending restart from running.
                if (getServiceState() != RemoteAnprState.RECOGNITION
                        && getServiceState() != RemoteAnprState.STARTING_RECOGNITION)
                    return;

                synchronized (lock) {
                    if (asyncEngine != null)
                        asyncEngine.endRecognition();
                }

                setServiceState(RemoteAnprState.PREVIEW, 0);
            }
        });
    }

    /**
     * Returns {latitude, longitude}. A fix from the live listener wins and is saved to settings.
     * Otherwise it falls back to the last values stored in settings.
     */
    private double[] getLastKnownLocation() {
        Location location = null;
        double[] res = new double[] {0.0, 0.0};

        if (locationListener != null)
            location = locationListener.getLastKnownLocation();

        if (location != null) {
            res[0] = location.getLatitude();
            res[1] = location.getLongitude();

            settings.getLastKnownLocationLati().set(res[0]);
            settings.getLastKnownLocationLongi().set(res[1]);

            settings.save();
        } else {
            res[0] = settings.getLastKnownLocationLati().value();
            res[1] = settings.getLastKnownLocationLongi().value();
        }

        return res;
    }

    /**
     * Does nothing if the shared BugreportData cannot be locked. Otherwise it stores a PNG of the
     * bitmap, the params as JSON and a time-based file name, then opens the bug report screen. The
     * lock is released in finally even when encoding or starting the activity throws.
     */
    private void launchBugreport(Bitmap bitmap) {
        Intent intent = new Intent(context, BugreportAnprActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);

        BugreportData bugreportData = BugreportData.getInstance();

        if (!bugreportData.lock()) {
            return;
        }

        try {

            // Presized to 4 bytes per pixel, for example 1920x1080 gives an initial capacity of
            // 8,294,400 bytes. PNG ignores the quality argument of 100.
            ByteArrayOutputStream buffer = new ByteArrayOutputStream(bitmap.getHeight() * bitmap.getWidth() * 4);
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, buffer);

            bugreportData.setFileData(buffer.toByteArray());
            bugreportData.setAnprParams(AnprResultsFromatter.getParamsJsonString(anprParams));
            bugreportData.setFileName(System.currentTimeMillis() + ".png");

            context.startActivity(intent);

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            bugreportData.unlock();
        }
    }

    /**
     * Rebuilds the camera session from current settings. The first task stops and releases the
     * camera. A second task, posted 500 ms later, sets up and starts the camera and engine again.
     */
    private void restartCameraSession() {
        final StatedHandler handler = stateHandler;
        if (handler == null)
            return;

        handler.postForStates(new Runnable() {
            @Override
            public void run() {
                // Several changes saved at once queue several restarts: only one that finds the
                // camera running stops it and queues the start, so one start follows each stop.
                if (!camSession.isRunning())
                    return;

                // Moves the state through STOPPING_PREVIEW to IDLE before the release.
                stopCamera();

                if (camSession != null)
                    camSession.release();

                handler.postDelayedForStates(new Runnable() {
                    @Override
                    public void run() {
                        // set up camera session
                        CamSessionParams camSessionParams = buildCamSessionParams(settings.getDeviceParams());
                        camSession.setup(camSessionParams);

                        // start camera and engine
                        int result = startCameraAndEngine();

                        // Success repeats setup's transitions, SETUP_COMPLETE then PREVIEW. A
                        // failure drops to IDLE and carries the error code.
                        if (result == 0) {
                            setServiceState(RemoteAnprState.SETUP_COMPLETE, 0);
                            setServiceState(RemoteAnprState.PREVIEW, 0);
                        }
                        else {
                            setServiceState(RemoteAnprState.IDLE, result);
                        }
                    }
                }, 500, new Integer[]{RemoteAnprState.IDLE.ordinal()}, null, -1);
            }
        }, null, new Integer[]{RemoteAnprState.IDLE.ordinal()}, -1);
    }

    /**
     * Posted to the state thread so that location start and stop are ordered with the other
     * control tasks.
     */
    private void updateLocationTracking() {
        final Handler handler = stateHandler;
        if (handler == null)
            return;

        handler.post(new Runnable() {
            @Override
            public void run() {

                if (settings.getDeviceParams().propStoreLocationInformation().value()) {
                    startLocationUpdates();
                } else {
                    stopLocationUpdates();
                }

            }
        });
    }

    /**
     * Side effects of state changes. Entering IDLE from another state leaves the foreground and
     * removes the notification. Entering PREVIEW from a non-IDLE state leaves the foreground but
     * keeps the notification, then shows it as not in progress. Entering RECOGNITION marks it in
     * progress and enters the foreground. Other states cause no side effects.
     */
    private void onStateTransition(RemoteAnprState fromState, RemoteAnprState toState) {

        switch(toState) {
            case IDLE:
                if (fromState != RemoteAnprState.IDLE)
                    context.stopForeground(true);
                break;

            case PREVIEW:
                if (fromState != RemoteAnprState.IDLE)
                    context.stopForeground(false);

                stateNotifier.setInProgress(false);
                stateNotifier.showStatusBarNotification();
                break;

            case RECOGNITION:
                stateNotifier.setInProgress(true);
                context.startForegroundImpl();
                break;
        }

    }

    /**
     * Quits any previous control thread before creating a new one, then seeds the new handler with
     * the current state ordinal.
     */
    private void initStateThread() {

        stopStateThread();

        stateThread = new HandlerThread("BnAnprControl");
        stateThread.start();

        stateHandler = new StatedHandler(stateThread.getLooper());
        stateHandler.setState(serviceState.ordinal());

    }

    /**
     * Runs on the state thread. If the camera is not running yet, it picks a device factory,
     * checks the camera permission and starts the session. It then creates the engine that matches
     * the capture mode, and starts the optional video ring, sensors and location. Returns 0, or
     * the first nonzero error.
     */
    private int startCameraAndEngine() {
        CamSessionParams camSessionParams = null;
        ICamDeviceFactory camDeviceFactory = null;

        DeviceParams deviceParams = settings.getDeviceParams();
        int camType = settings.getDeviceParams().propCameraType().value();

        int result = 0;

        if (!camSession.isRunning()) {
            camSessionParams = buildCamSessionParams(settings.getDeviceParams());

            // Chooses the factory by camera type: an MP4 file URL, the demo still images, a UVC
            // device by name, or the platform camera for any other value.
            if (camType == DeviceParams.INPUT_MP4) {
                camDeviceFactory = new VideoCamDeviceFactoryDefault(context, Uri.parse(camSessionParams.VideoFileUrl));
            } else if (camType == DeviceParams.DEMO_CAMERA) {
                camDeviceFactory = new StationaryCamDeviceFactoryDefault(context, R.drawable.demo_4, R.drawable.white_noise);
            }  else if (camType == DeviceParams.INPUT_EXT_CAMERA) {
                String extCameraName = settings.getDeviceParams().propExtCameraName().value();
                camDeviceFactory = new UvcCamDeviceFactory(context, extCameraName, null);
            } else {
                camDeviceFactory = new CamDeviceFactoryDefault(context);
            }

            // Without the camera permission, it starts the platform permission request and returns
            // an error without starting anything, so the caller reports the setup as failed.
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {

                Intent i = new Intent("android.content.pm.action.REQUEST_PERMISSIONS");
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);

                // Default target if the reflective lookup below fails.
                String permissionControllerPacket = context.getPackageName();

                i.putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", new String[] {Manifest.permission.CAMERA});

                try {
                    // Looks up a hidden PackageManager method by reflection. Any of the three
                    // failures is logged, and the package name set above is kept.
                    Method method = PackageManager.class.getDeclaredMethod("getPermissionControllerPackageName");
                    permissionControllerPacket = (String)method.invoke(context.getPackageManager());
                } catch (NoSuchMethodException e) {
                    e.printStackTrace();
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                } catch (InvocationTargetException e) {
                    e.printStackTrace();
                }

                i.setPackage(permissionControllerPacket);

                context.startActivity(i);
                return AnprErrors.FAILED_TO_START_CAPTURE;
            }

            result = camSession.start(camSessionParams, camDeviceFactory, null, new CamSession.CamSessionStateListener() {
                @Override
                public void onCameraSessionStateChanged(CamSession.CamSessionState newState, int errorCode) {
                    DebugUtil.logD("BnAnprService","Camera state changed to: " + newState + "error code: " + errorCode);
                }
            });

            camSession.addOrientationListener(cameraOrientationListener);
        }

        // result is still 0 when the camera was already running, so that case goes straight on to
        // the engine.
        if (result != 0) {
            DebugUtil.logE("BnAnprService",String.format("Failed to init camera session: %d", result));
            return result;
        }

        // Renderers added earlier recompute their rotation for the session that just started.
        for (AnprSessionPrevSubRenderer renderer: previewRenderers.values()) {
            try {
                renderer.recalcRotationParameters();
            } catch (Exception e) {
                DebugUtil.logE("BnAnprService", String.format("Failed to init camera preview. Exception: %s", e.getMessage()));
            }
        }

        // High-resolution still capture uses the packet engine, which gets this object to drive
        // state changes. Otherwise the hybrid engine is attached as a frame listener.
        if (settings.getDeviceParams().isCaptureHighResImage()) {
            result = initEngine(AnprEngineHandlerBase.Type.PACKET);

            if (result != 0) {
                DebugUtil.logE("BnAnprService", String.format("Failed to initialize ANPR Engine: %d", result));
                return result;
            }

            packetEngine.setServiceStateHandler(this);
        } else {
            result = initEngine(AnprEngineHandlerBase.Type.VIDEO);

            if (result != 0) {
                DebugUtil.logE("BnAnprService", String.format("Failed to initialize ANPR Engine: %d", result));
                return result;
            }

            camSession.addCaptureFrameListener(hybridEngine);
        }

        if (deviceParams.propRecordVideo().value()) {
            videoTimeRing.start(context, deviceParams, camSession);
        }

        if (deviceParams.propUseOrientationSensor().value()) {
            startSensors();
        }

        if (deviceParams.propStoreLocationInformation().value()) {
            startLocationUpdates();
        }

        return 0;
    }

    /**
     * Replaces any previous registration. It creates a new listener, then returns quietly if fine
     * location permission is missing. Updates are requested from the GPS, passive and network
     * providers with zero minimum time and distance. If one request throws, the providers after it
     * are not registered.
     */
    private void startLocationUpdates() {
        synchronized (lock) {
            stopLocationUpdates();
            locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            locationListener = new LocationUpdateHandler();

            String providers = locationManager.getAllProviders().toString();

            DebugUtil.logD("BnAnprService", "providers available: " + providers);

            if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                DebugUtil.logD("BnAnprService", "Not granted Location permissions");
                return;
            }

            try {
                locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, locationListener);
                locationManager.requestLocationUpdates(LocationManager.PASSIVE_PROVIDER, 0, 0, locationListener);
                locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, locationListener);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Restarts sensor delivery on a new SensorThread looper. The game rotation vector and the
     * accelerometer share one handler and one dispatcher.
     */
    private void startSensors() {
        synchronized (lock) {
            stopSensors();

            sensorListener = new SensorDispatcher();

            SensorManager sensorManager = (SensorManager)context.getSystemService(Context.SENSOR_SERVICE);

            if (sensorManager != null) {
                sensorThread = new HandlerThread("SensorThread");
                sensorThread.start();

                Handler handler = new Handler(sensorThread.getLooper());

                Sensor sensor;

                sensor = sensorManager.getDefaultSensor(Sensor.TYPE_GAME_ROTATION_VECTOR);
                sensorManager.registerListener(sensorListener, sensor, SensorManager.SENSOR_DELAY_NORMAL, handler);

                sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
                sensorManager.registerListener(sensorListener, sensor, SensorManager.SENSOR_DELAY_NORMAL, handler);
            }
        }
    }

    /**
     * quitSafely lets messages that are already due finish, but drops delayed ones, such as the
     * second stage of a restart. Clearing the fields makes later posts return early.
     */
    private void stopStateThread() {

        if (stateThread != null) {

            stateThread.quitSafely();

            try {
                stateThread = null;
                stateHandler = null;
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }

    /**
     * Does nothing if the camera is not running. Otherwise it reports STOPPING_PREVIEW, stops
     * sensors and location, detaches the engine and orientation listeners, stops the session and
     * any video ring, and ends in IDLE.
     */
    private void stopCamera() {
        if (!camSession.isRunning())
            return;

        setServiceState(RemoteAnprState.STOPPING_PREVIEW, 0);

        stopSensors();
        stopLocationUpdates();

        camSession.removeCaptureFrameListener(hybridEngine);
        camSession.removeOrientationListener(cameraOrientationListener);

        if (camSession.isRunning())
            camSession.stop();

        if (videoTimeRing.isRunning())
            videoTimeRing.stop();

        setServiceState(RemoteAnprState.IDLE, 0);
    }

    /**
     * Unregisters the listener but keeps locationManager, so calling it again is harmless.
     */
    private void stopLocationUpdates() {
        synchronized (lock) {
            if (locationManager == null)
                return;

            locationManager.removeUpdates(locationListener);
        }
    }

    /**
     * Unregisters the dispatcher, quits the sensor looper and waits at most 2000 ms for it. An
     * interrupt during the wait is ignored.
     */
    private void stopSensors() {
        SensorManager sensorManager = (SensorManager)context.getSystemService(Context.SENSOR_SERVICE);

        if (sensorManager != null) {
            sensorManager.unregisterListener(sensorListener);
        }

        HandlerThread localSensorThread = sensorThread;
        sensorThread = null;

        if (localSensorThread != null) {

            localSensorThread.quitSafely();

            try {
                localSensorThread.join(2000);
            } catch (InterruptedException e) {

            }

        }

        sensorListener = null;
    }

    /**
     * Leaves the foreground and removes the notification, stops the camera (which reports IDLE),
     * then stops the service.
     */
    private void shutdownService() {
        context.stopForeground(true);

        stateNotifier.removeStatusBarNotification();

        stopCamera();

        context.stopSelf();
    }

    /**
     * Feeds accelerometer values into the panorama orientation and sends the resulting yaw, pitch
     * and azimuth to every preview renderer.
     */
    private void updateYawFromAccelerometer(SensorEvent event) {
        synchronized (lock) {

            panoramaOrientation.setYawFromAccelerometer(event.values);

            for (AnprSessionPrevSubRenderer renderer: previewRenderers.values()) {
                renderer.updateWorldAngles(panoramaOrientation.getYaw(),
                    panoramaOrientation.getPitch(),
                    panoramaOrientation.getAzimuth());
            }

        }
    }

    /**
     * Converts the rotation vector to a 4x4 matrix, remaps it with X and Y axes unchanged into
     * orientationMatrix, and rotates it 90 degrees about X before storing it in
     * panoramaOrientation. Renderers are not updated on this path.
     */
    private void updateOrientationFromRotationVector(SensorEvent event) {
        synchronized (lock) {

            SensorManager.getRotationMatrixFromVector(rotationMatrix, event.values);
            SensorManager.remapCoordinateSystem(rotationMatrix,
                SensorManager.AXIS_X,
                SensorManager.AXIS_Y,
                orientationMatrix);

            Matrix.rotateM(orientationMatrix, 0, 90.0f, 1.0f, 0, 0);
            panoramaOrientation.setOrientations(orientationMatrix, false);

        }
    }

    /**
     * Translates stored device params into camera session params, or returns null for null input.
     */
    private CamSessionParams buildCamSessionParams(DeviceParams deviceParams) {
        CamSessionParams res = new CamSessionParams();

        if (deviceParams == null)
            return null;

        int cameraType = deviceParams.propCameraType().value();
        // Demo, back and external cameras all map to BACK. A type that matches no branch keeps the
        // CamSessionParams default.
        if (cameraType == DeviceParams.DEMO_CAMERA || cameraType == DeviceParams.BACK_CAMERA) {
            res.Type = CamType.BACK;
        } else if (cameraType == DeviceParams.FRONT_CAMERA) {
            res.Type = CamType.FRONT;
        } else if (cameraType == DeviceParams.INPUT_MP4) {
            res.Type = CamType.VIDEO_FILE;
        } else if (cameraType == DeviceParams.INPUT_EXT_CAMERA) {
            res.Type = CamType.BACK;
        }

        int flashMode = deviceParams.propFlashMode().value();
        if (flashMode == DeviceParams.FLASH_MODE_OFF) {
            res.FlashMode = CamSessionParams.FLASHING_MODE_OFF;
        } else if (flashMode == DeviceParams.FLASH_MODE_AUTO) {
            res.FlashMode = CamSessionParams.FLASHING_MODE_AUTO;
        } else if (flashMode == DeviceParams.FLASH_MODE_ON) {
            res.FlashMode = CamSessionParams.FLASHING_MODE_ALWAYS_ON;
        }

        res.VideoFileUrl = deviceParams.propInputMp4File().value();

        // A resolution that does not parse keeps the CamSessionParams default.
        CamSize resolution = SizeUtils.parseResolutionString(deviceParams.propVideoResolution().value());
        if (resolution != null) {
            res.Width = resolution.getWidth();
            res.Height = resolution.getHeight();
        }

        res.RotationRule = toRotationRule(deviceParams.propRotation().value());

        res.SceneMode = CamSessionParams.SCENE_MODE_ANPR;
        // RGB frames are requested only for video capture, where the hybrid engine consumes them.
        // High-resolution still mode turns them off.
        res.CaptureFrameRgb = !deviceParams.isCaptureHighResImage();
        res.ZoomFactor = deviceParams.propZoomFactor().value();

        return res;
    }

    /**
     * Loads the needed models first and returns -54 on failure without touching the engines. It
     * then releases both engines, creates the requested type, and initializes it with the model
     * handlers, results manager and high-resolution capture device. Returns the engine's result.
     */
    private int initEngine(AnprEngineHandlerBase.Type type) {
        int result = 0;

        if (!applyRecognitionCountries(settings.getRecogntionParams()))
            return -54;

        if (hybridEngine != null) {
            hybridEngine.releaseInstance();
            hybridEngine = null;
        }

        if (packetEngine != null) {
            packetEngine.releaseInstance();
            packetEngine = null;
        }

        asyncEngine = null;

        if (type == AnprEngineHandlerBase.Type.PACKET) {
            if (packetEngine == null)
                engineHandler = packetEngine = new AnprEnginePacketHandler();
            asyncEngine = packetEngine;
        } else if (type == AnprEngineHandlerBase.Type.VIDEO) {
            if (hybridEngine == null)
                engineHandler = hybridEngine = new AnprEngineHybridHandler();
            asyncEngine = hybridEngine;
        }

        if (engineHandler != null && modelsHandlers != null) {
            result = engineHandler.initInstance(new AnprGlobalContext(context),
                                                modelsHandlers,
                                                resultsManager,
                                                camSession.getHighResCaptureDevice());

            if (result != 0)
                DebugUtil.logE("BnAnprService",String.format("Failed to create ANPR Engine: %d", result));
        }

        return result;
    }

    // Remote functions (public only)
    @Override
    public int activateLicenseKey(String key) {
        // Starts at 30000, which is returned on timeout or failed activation. The callback sets 0
        // only on success. wait releases the container monitor so the callback can enter it, and
        // the caller blocks at most 15 s.
        final Container container = new Container(new Integer(30000));

        synchronized (container) {
            resultsManager.activateLicenseAsync(key, new AnprVideoResultsManager.OnLicenseActivateCompleteListener() {
                @Override
                public void onLicenseActivateComplete(boolean result) {
                    synchronized (container) {
                        if (result)
                            container.set(0);

                        container.notify();
                    }
                }
            });

            try {
                container.wait(15000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        return (Integer)container.value();
    }

    @Override
    public void addPreviewSurface(Surface surface, int width, int height, int rotation) throws RemoteException {
        DebugUtil.logD("BnAnprService","addPreviewSurface >>");

        final StatedHandler handler = stateHandler;
        if (handler == null)
            return;

        handler.postForStates(new Runnable() {
            @Override
            public void run() {
                // Rotations other than 0, 90, 180 or 270 become -2.
                int cameraRotation = toPreviewRotation(rotation);

                AnprSessionPrevSubRenderer previewRenderer = new AnprSessionPrevSubRenderer(camSession, context);

                RecognitionParams recognitionParams = settings.getRecogntionParams();
                if (recognitionParams != null) {
                    previewRenderer.setRelScanArea(recognitionParams.getRelScanArea());
                }

                int result;

                // The renderer serves as both renderer arguments. It is kept in previewRenderers
                // only when the session accepts the surface with result 0.
                synchronized (lock) {
                    result = camSession.addPreviewSurface(surface, width, height, cameraRotation, previewRenderer, previewRenderer);
                }

                if (result == 0) {
                    previewRenderers.put(surface, previewRenderer);
                }
            }
        }, new Integer[] {RemoteAnprState.PREVIEW.ordinal(), RemoteAnprState.RECOGNITION.ordinal()}, null, -1);

        DebugUtil.logD("BnAnprService","addPreviewSurface <<");
    }

    @Override
    public int beginRecognition(final RecognitionParams recognitionParams) {
        // Creates an engine lazily when none exists. If that still leaves none, it reports IDLE
        // and returns INVALID_STATE at once.
        synchronized (lock) {
            if (asyncEngine == null) {
                if (settings.getDeviceParams().isCaptureHighResImage())
                    initEngine(AnprEngineHandlerBase.Type.PACKET);
                else
                    initEngine(AnprEngineHandlerBase.Type.VIDEO);
            }

            if (asyncEngine == null) {
                setServiceState(RemoteAnprState.IDLE, AnprErrors.INVALID_STATE);
                return AnprErrors.INVALID_STATE;
            }
        }

        // GENERIC_ERROR is what the caller gets if the posted task has not finished within the 5 s
        // wait, or if no handler exists.
        final Container<Integer> container = new Container(new Integer(AnprErrors.GENERIC_ERROR));

        synchronized (container) {

            final StatedHandler handler = stateHandler;
            if (handler == null)
                return container.value();

            handler.postForStates(new Runnable() {
                @Override
                public void run() {

                    synchronized (container) {
                        setServiceState(RemoteAnprState.STARTING_RECOGNITION, 0);

                        settings.setRecogntionParams(recognitionParams);
                        settings.save();

                        // The license check does not block. An unlicensed result only opens the
                        // activation screen, and the recognition start below still goes ahead.
                        resultsManager.checkLicenseAsync(new AnprVideoResultsManager.OnLicenseCheckCompleteListener() {
                            @Override
                            public void onLicenseCheckComplete(boolean licensed, boolean startAfterReject) {
                                if (!licensed || startAfterReject) {
                                    Intent intent = new Intent(context, LicenseActivateActivity.class);
                                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                                    intent.putExtra("com.peltatro.anpr.license", "TRIAL");
                                    intent.putExtra("14562", startAfterReject);
                                    context.startActivity(intent);
                                    return;
                                }
                            }
                        });
                        
                        double[] lastLocation = getLastKnownLocation();
                        // Params are built from the saved recognition params, the last known
                        // coordinates and the current capture size. The orientation and location
                        // listeners update them later.
                        anprParams = new AnprParams.Factory(context).create(recognitionParams, lastLocation[0], lastLocation[1], camSession.getCaptureSize());

                        int result;

                        synchronized (lock) {
                            result = asyncEngine.beginRecognition(anprParams);
                        }

                        // On success, every preview overlay gets the new scan area before the
                        // state becomes RECOGNITION.
                        if (result == 0) {
                            for (AnprSessionPrevSubRenderer renderer : previewRenderers.values()) {
                                try {
                                    renderer.setRelScanArea(recognitionParams.getRelScanArea());
                                } catch (Exception e) {
                                    DebugUtil.logE("BnAnprService", String.format("Failed to init camera preview. Exception: %s", e.getMessage()));
                                }
                            }

                            setServiceState(RemoteAnprState.RECOGNITION, 0);
                        } else {
                            setServiceState(RemoteAnprState.IDLE, container.value());
                        }

                        container.set(result);
                        container.notify();
                    }

                }
            }, new Integer[]{RemoteAnprState.PREVIEW.ordinal()}, null, -1);

            try {
                container.wait(5000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

        }

        // Nonzero results are logged before they are returned.
        if (container.value() != 0) {
            DebugUtil.logE("BnAnprService",String.format("Failed to init Anpr Engine: %d", container.value()));
            return container.value();
        }

        return container.value();
    }

    @Override
    public int close(final IRemoteAnprResultListener listener) throws RemoteException {
        DebugUtil.logD("BnAnprService","Anpr service close >>");

        // Returns 0 whatever happens, including when the handler is gone or the 15 s wait ends
        // early.
        final Container container = new Container(new Integer(AnprErrors.GENERIC_ERROR));

        final StatedHandler handler = stateHandler;
        if (handler == null)
            return 0;

        synchronized (container) {

            handler.post(new Runnable() {
                @Override
                public void run() {
                    synchronized (container) {

                        DebugUtil.logD("BnAnprService","[B] Anpr service close >>");

                        // May shut the service down once no listeners are left.
                        removeResultListener(listener);

                        container.set(new Integer(0));
                        container.notify();

                        DebugUtil.logD("BnAnprService","[B] Anpr service close <<");
                    }
                }
            });

            try {
                container.wait(15000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

        }

        DebugUtil.logD("BnAnprService","Anpr service close <<");

        return 0;
    }

    @Override
    public int endRecognition() throws RemoteException {
        // Fails with INVALID_STATE when not recognizing. With no engine at all it also reports
        // IDLE. Returns 0 as soon as the stop is queued, before it has run.
        synchronized (lock) {
            if (asyncEngine == null) {
                setServiceState(RemoteAnprState.IDLE, AnprErrors.INVALID_STATE);
                return AnprErrors.INVALID_STATE;
            } else if (getServiceState() == RemoteAnprState.RECOGNITION || getServiceState() == RemoteAnprState.STARTING_RECOGNITION) {
                // do nothing
            } else {
                return AnprErrors.INVALID_STATE;
            }
        }

        stopRecognitionToPreview();

        return 0;
    }

    /**
     * Stops the control thread if the object is reclaimed without releaseInstance having run.
     */
    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        stopStateThread();
    }

    @Override
    public IAnprServiceDeviceDirectControl getDirectDeviceControl() {

        // Currently, only camera device
        synchronized (lock) {
            if (camSession != null) {

                // Returns a wrapper around the camera's direct control, or null when the camera
                // offers none.
                ICamDeviceDirectControl camDeviceDirectControl = camSession.getDirectDeviceControl();

                if (camDeviceDirectControl != null)
                    return new AnprServiceDeviceDirectControlImpl(camDeviceDirectControl);

            }
        }

        return null;
    }

    @Override
    public String[] getExternalCameraNames() {
        // Copies the valid USB device names into a new array. Returns an empty array when there
        // are none.
        String[] usbDevices = UvcCamDeviceFactory.getValidUsbDevices(context);
        List<String> providedDevices = new ArrayList<>();

        for (String usbDeviceName: usbDevices) {
            providedDevices.add(String.valueOf(usbDeviceName));
        }

        String[] result;

        if (providedDevices.size() > 0) {
            result = new String[providedDevices.size()];
            providedDevices.toArray(result);
        } else {
            result = new String[0];
        }

        return result;
    }

    @Override
    public boolean isLicensed() {
        // Only a callback that arrives within 1 s and reports licensed yields true. A timeout
        // leaves 30000 and yields false.
        final Container container = new Container(new Integer(30000));

        synchronized (container) {
            resultsManager.checkLicenseAsync(new AnprVideoResultsManager.OnLicenseCheckCompleteListener() {
                @Override
                public void onLicenseCheckComplete(boolean licensed, boolean startAfterReject) {
                    synchronized (container) {
                        container.set(new Integer(licensed ? 0 : 30000));
                        container.notify();
                    }
                }
            });

            try {
                container.wait(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

        }

        return (Integer)container.value() == 0;
    }

    @Override
    public boolean isRecognitionRunning() throws RemoteException {
        synchronized (lock) {
            return getServiceState() == RemoteAnprState.RECOGNITION;
        }
    }

    /**
     * Ignores an empty key. Device keys that affect capture restart the camera, and the location
     * toggle updates tracking. Any recognition change first queues the stop to preview, then the
     * restart, so they run in that order on the state thread. License and settings listeners are
     * notified for every non-empty key, including keys that trigger nothing.
     */
    @Override
    public void onSettingsKeyValueChanged(String key, final Container value, AnprSettings.Group modifiedGroup) {
        if (key == null || key.isEmpty())
            return;

        synchronized (lock) {

            switch(modifiedGroup) {

                case DEVICE:
                    if (key.equals("KEY_CAPTURE_MODE")
                            || key.equals("KEY_FLASH_MODE")
                            || key.equals("KEY_VIDEO_RESOLUTION")) {
                        restartCameraSession();
                    } else if (key.equals("KEY_CAMERA_TYPE")) {
                        // Switching to an external camera waits for KEY_EXT_CAMERA_NAME to carry a
                        // non-empty name before it restarts.
                        if (settings.getDeviceParams().propCameraType().value() != DeviceParams.INPUT_EXT_CAMERA) {
                            restartCameraSession();
                        }
                    } else if (key.equals("KEY_EXT_CAMERA_NAME")) {
                        if (!settings.getDeviceParams().propExtCameraName().value().isEmpty()) {
                            restartCameraSession();
                        }
                    } else if (key.equals("KEY_LOCATION_IN_RESULTS_ENABLE")) {
                        updateLocationTracking();
                    }

                    break;

                case RECOGNITION:
                    stopRecognitionToPreview();
                    restartCameraSession();
                    break;
            }

        }

        if (resultsManager != null) {
            resultsManager.checkLicenseAsync(null);
            resultsManager.notifySettingsChangeToRemoteListeners(settings.getDeviceParams(), settings.getRecogntionParams());
        }
    }

    @Override
    public int open(final IRemoteAnprResultListener listener, 
                    SessionParams sessionParams,
                    final DeviceParams deviceParams,
                    final RecognitionParams recognitionParams) throws RemoteException {
        DebugUtil.logD("BnAnprService","Anpr service open >>");

        // Decided here on the binder thread, because Binder.getCallingUid identifies the caller
        // only while the incoming call runs.
        boolean foreignCaller = false;

        final Container container = new Container(new Integer(AnprErrors.GENERIC_ERROR));

        synchronized (lock) {

            if (getServiceState() == RemoteAnprState.IDLE) {
                long freeMem = MemoryUtils.getFreeSystemMemory(context);

                // With under 320 MiB of free memory (335544320 bytes) while IDLE, it requests a
                // garbage collection first. A negative value means unknown and is skipped.
                if (freeMem < 335544320L && freeMem >= 0) {
                    System.gc();
                }
            }

            if (sessionParams.getNotifyIconIntent() != null)
                stateNotifier.setStateNotifyIntent(sessionParams.getNotifyIconIntent());

            // A caller whose package differs from the service package is treated as foreign
            String caller = context.getPackageManager().getNameForUid(Binder.getCallingUid());
            if (caller != null) {
                foreignCaller = !caller.equals(context.getPackageName());
            }

        }

        // A foreign caller triggers a separate activity that asks for the camera permission, in a
        // new, cleared task.
        if (foreignCaller) {

            Intent intent = new Intent(context, PermissionsRequestActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

            String[] permissions = {Manifest.permission.CAMERA};
            intent.putExtra("PERMISSIONS_LIST", permissions);

            context.startActivity(intent);

        }

        synchronized (container) {

            final StatedHandler handler = stateHandler;
            if (handler == null)
                return (Integer) container.value();

            // OpenRequestTask holds the same container monitor, so its notify wakes this wait. On
            // timeout or with no handler, GENERIC_ERROR is returned.
            handler.post(new OpenRequestTask(this, container, listener, foreignCaller, deviceParams, recognitionParams));

            try {
                container.wait(15000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

        }

        DebugUtil.logD("BnAnprService","Anpr service open <<");

        return (Integer) container.value();
    }

    @Override
    public void postBugreport() {
        // Only the video engine path produces RGBA frames, so without it the call does nothing.
        if (hybridEngine == null) {
            return;
        }

        if (bugreportPending) {
            return;
        }

        bugreportPending = true;

        if (camSession != null) {
            camSession.addCaptureFrameListener(new CamSession.CaptureFrameListener() {
                @Override
                public int onCaptureFrameRgba(CamCaptureFrame camCaptureFrame, CamCaptureFramesProvider camCaptureFramesProvider) {
                    // One-shot: the listener removes itself on the first RGBA frame it sees.
                    camSession.removeCaptureFrameListener(this);

                    Bitmap bitmap = Bitmap.createBitmap(camCaptureFrame.getWidth(), camCaptureFrame.getHeight(), Bitmap.Config.ARGB_8888);

                    if (bitmap == null) {
                        camCaptureFramesProvider.utilize(camCaptureFrame);
                        return 0;
                    }

                    bitmap.copyPixelsFromBuffer(camCaptureFrame.getPixelsDataRgba());
                    // The frame goes back to its provider right after its pixels are copied,
                    // because the bitmap holds its own copy.
                    camCaptureFramesProvider.utilize(camCaptureFrame);

                    stateHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            // Bitmap encoding and the activity launch run on the state thread. The
                            // bitmap is recycled only after launchBugreport has copied it to PNG.
                            launchBugreport(bitmap);
                            bitmap.recycle();
                        }
                    });

                    bugreportPending = false;

                    return 0;
                }

                @Override
                public boolean isReadyForNextFrame() {
                    return true;
                }

                @Override
                public void onCaptureFrameYuv(ByteBuffer byteBuffer, int bytesPerRow, int numOfRows) {

                }
            });
        }
    }

    /**
     * Under lock: drops both engines, releases results, stops the camera and the service, releases
     * the camera session, and finally stops the control thread.
     */
    public void releaseInstance() {
        synchronized (lock) {

            asyncEngine = null;

            if (hybridEngine != null) {
                hybridEngine.releaseInstance();
                hybridEngine = null;
            }

            if (packetEngine != null) {
                packetEngine.releaseInstance();
                packetEngine = null;
            }

            if (resultsManager != null) {
                resultsManager.release();
            }

            shutdownService();

            if (camSession != null) {
                camSession.release();
            }

            stopStateThread();
        }
    }

    @Override
    public void removePreviewSurface(final Surface surface) throws RemoteException {
        DebugUtil.logD("BnAnprService","removePreviewSurface >>");

        final StatedHandler handler = stateHandler;
        if (handler == null)
            return;

        // Posted with no state list, unlike add and update, so removal is queued in any state.
        handler.post(new Runnable() {
            @Override
            public void run() {
                synchronized (lock) {
                    // A surface that was never added gives a null renderer.
                    CamGLSessionPrevRenderer previewRenderer = previewRenderers.remove(surface);
                    camSession.removePreviewSurface(surface, previewRenderer);
                }
            }
        });

        DebugUtil.logD("BnAnprService","removePreviewSurface <<");
    }

    @Override
    public void setFocusPosOnSurface(final Surface surface, final float x, final float y) throws RemoteException {
        final StatedHandler handler = stateHandler;
        if (handler == null)
            return;

        handler.postForStates(new Runnable() {
            @Override
            public void run() {
                // The surface coordinates are passed to the camera unchanged.
                camSession.triggerFocusByPosOnSurface(surface, x, y, true);
            }
        }, new Integer[] {
                RemoteAnprState.PREVIEW.ordinal(),
                RemoteAnprState.RECOGNITION.ordinal()
        }, null, -1);

    }

    @Override
    public void setServiceState(RemoteAnprState state, int error) {

        // The order matters. Handler state comes first, then side effects that compare the old
        // state with the new one, then the field update, then the remote listeners get the new
        // state with current params.
        final StatedHandler handler = stateHandler;
        if (handler != null)
            handler.setState(state.ordinal());

        onStateTransition(serviceState, state);

        serviceState = state;
        resultsManager.notifyStateToRemoteListeners(state, error, settings.getDeviceParams(), settings.getRecogntionParams());
    }

    @Override
    public boolean setZoomFactor(final float factor) {
        // Returns false on timeout (1 s), with no handler, or when the camera rejects the factor.
        // Only an accepted factor is saved to settings.
        final Container<Boolean> container = new Container(new Boolean(false));

        synchronized (container) {

            final StatedHandler handler = stateHandler;

            if (handler == null)
                return container.value();

            handler.postForStates(new Runnable() {
                @Override
                public void run() {

                    synchronized(container) {
                        final boolean result = camSession.setZoomFactor(factor);

                        if (result) {
                            settings.getDeviceParams().propZoomFactor().set(factor);
                            settings.save();
                        }

                        container.set(new Boolean(result));

                        container.notify();
                    }

                }
            }, new Integer[] {
                    RemoteAnprState.PREVIEW.ordinal(),
                    RemoteAnprState.RECOGNITION.ordinal()
            }, null, -1);

            try {
                container.wait(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        return container.value();
    }

    @Override
    public int setup(DeviceParams deviceParams) throws RemoteException {

        synchronized (lock) {
            DebugUtil.logD("BnAnprService", "Anpr service setup >>");

            // A repeated setup with equal params while preview is starting returns 0 without doing
            // anything.
            if (getServiceState() == RemoteAnprState.STARTING_PREVIEW && deviceParams.equals(settings.getDeviceParams())) {
                return 0;
            }

            settings.setDeviceParams(deviceParams);
            settings.save();

            CamSessionParams camSessionParams = buildCamSessionParams(settings.getDeviceParams());
            // The session is configured synchronously so that bad params fail fast with
            // FAILED_TO_SETUP_SESSION, before any state change.
            ErrorCode sessionErrorCode = camSession.setup(camSessionParams);

            if (sessionErrorCode != ErrorCode.SUCCESS) {
                return AnprErrors.FAILED_TO_SETUP_SESSION;
            }

            if (deviceParams == null) {
                DebugUtil.logE("Failed to setup ANPR due to invalid parameters set");
                return AnprErrors.INVALID_PARAMETERS;
            }

            setServiceState(RemoteAnprState.STARTING_PREVIEW, 0);
        }

        final Container container = new Container(new Integer(AnprErrors.GENERIC_ERROR));

        synchronized (container) {

            final StatedHandler handler = stateHandler;
            if (handler == null)
                return (Integer) container.value();

            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Restarts from scratch: stops the camera, re-initializes results with current
                    // settings, sets still mode on the notifier, then starts the camera and
                    // engine.
                    synchronized (container) {

                        // stop camera and engine
                        stopCamera();

                        // Setup/reload resultsManager
                        resultsManager.init(settings.getDeviceParams(), settings.getRecogntionParams());
                        resultsManager.checkLicenseAsync(null);

                        stateNotifier.setStillMode(settings.getDeviceParams().isCaptureHighResImage());

                        // start camera and engine
                        int result = startCameraAndEngine();

                        container.set(new Integer(result));

                        if (result == 0) {
                            setServiceState(RemoteAnprState.SETUP_COMPLETE, 0);
                            setServiceState(RemoteAnprState.PREVIEW, 0);
                        }
                        else {
                            setServiceState(RemoteAnprState.IDLE, result);
                        }

                        DebugUtil.logD("BnAnprService","Anpr service setup complete << mAnprResult: " + container.value());

                        container.notify();
                    }
                }

            });

            try {
                container.wait(15000);
            } catch (InterruptedException e) {
                e.printStackTrace();

                // An interrupted wait reports IDLE, and the method still returns the container's
                // value.
                setServiceState(RemoteAnprState.IDLE, 0);
            }
        }

        return (Integer) container.value();
    }

    @Override
    public void updatePreviewSurface(final Surface surface, final int width, final int height, final int rotation) throws RemoteException {
        DebugUtil.logD("BnAnprService","updatePreviewSurface >>");

        final StatedHandler handler = stateHandler;
        if (handler == null)
            return;

        handler.postForStates(new Runnable() {
            @Override
            public void run() {

                synchronized (lock) {
                    // Same rotation mapping as addPreviewSurface, so values that are not right
                    // angles become -2.
                    camSession.updatePreviewSurface(surface, width, height, toPreviewRotation(rotation));
                }

            }
        }, new Integer[]{RemoteAnprState.PREVIEW.ordinal(), RemoteAnprState.RECOGNITION.ordinal()}, null, -1);

        DebugUtil.logD("BnAnprService","updatePreviewSurface <<");
    }

    // Helpers
    private int toRotationRule(int deviceRotation) {
        // Maps the four fixed orientations one to one. Any other value becomes DYNAMIC.
        switch(deviceRotation) {
            case DeviceParams.FIXED_PORTRAIT: return CamSessionParams.FIXED_PORTRAIT;
            case DeviceParams.FIXED_LANDSCAPE: return CamSessionParams.FIXED_LANDSCAPE;
            case DeviceParams.FIXED_PORTRAIT_INVERSE: return CamSessionParams.FIXED_PORTRAIT_INVERSE;
            case DeviceParams.FIXED_LANDSCAPE_INVERSE: return CamSessionParams.FIXED_LANDSCAPE_INVERSE;
            default: return CamSessionParams.DYNAMIC;
        }
    }

    private int toPreviewRotation(int deviceRotation) {
        // Passes only exact right angles through. For example, 45 becomes -2.
        switch(deviceRotation) {
            case 0: return 0;
            case 90: return 90;
            case 180: return 180;
            case 270: return 270;
            default: return -2;
        }
    }	

    /**
     * Package-visible for close and the binder death path. After removal, the callback shuts the
     * service down if recognition is not running and no listeners remain. For example, the last
     * client leaving during PREVIEW stops the camera and the service.
     */
    final void removeResultListener(IRemoteAnprResultListener listener) {

        resultsManager.removeListener(listener, new Runnable() {
            @Override
            public void run() {

                if (getServiceState() != RemoteAnprState.RECOGNITION && !resultsManager.haveListeners()) {
                    shutdownService();
                }

            }
        });

    }

    @Override
    public RemoteAnprState getServiceState() {
        // Read without lock.
        return serviceState;
    }
}
