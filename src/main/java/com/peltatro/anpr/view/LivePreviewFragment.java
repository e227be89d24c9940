/*
 * Keeps the engine's live preview in step with the fragment's life: onStart opens the engine with
 * this fragment as listener and onStop closes it. The open answer either shows a session already
 * running or sends the current DeviceParams to setup; the setup answer marks the engine ready,
 * attaches the surface and may start recognition once. The surface and the engine readiness can
 * come in either order, so attachPreviewSurface is tried from both the surface callback and the
 * setup answer and acts only when both hold. Engine callbacks go through runOnMain, so they change
 * fields only on the main thread.
 */
package com.peltatro.anpr.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.peltatro.anpr.api.AnprEngineFactory;
import com.peltatro.anpr.api.AnprResult;
import com.peltatro.anpr.api.DeviceParams;
import com.peltatro.anpr.api.IAnprEngine;
import com.peltatro.anpr.api.IAnprEngineListener;
import com.peltatro.anpr.api.RecognitionParams;
import com.peltatro.anpr.servicecommon.RemoteAnprState;
import com.peltatro.anprservice.oem.R;

/**
 * Live tab: opens the ANPR engine, shows its preview on a SurfaceView and lets the on-screen menu
 * change the DeviceParams, which are applied with IAnprEngine.setup. Engine callbacks arrive on
 * worker threads and are handled on the main thread.
 */
public class LivePreviewFragment extends Fragment implements ILivePreviewOnscreenMenuListener, IAnprEngineListener {

    /**
     * Bundle key of the autostart flag set by newInstance.
     */
    private static final String ARG_AUTOSTART = "ARG_AUTOSTART";

    /**
     * Receives the live state as a RemoteAnprState ordinal (IDLE also when the engine is not
     * available).
     */
    public interface OnLivePreviewListener {
        void onLivePreviewStatus(int status);
    }

    /**
     * The host activity, set in onAttach and cleared in onDetach; status reports are skipped while
     * it is null.
     */
    private OnLivePreviewListener listener;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private IAnprEngine engine;
    private LivePreviewOnscreenMenu onscreenMenu;
    /**
     * Local copy of the device settings: menu choices edit it, and service answers overwrite it
     * through takeServiceParams.
     */
    private DeviceParams deviceParams = new DeviceParams();
    /**
     * Replaced from the service on open and on settings change, and passed to beginRecognition on
     * autostart.
     */
    private RecognitionParams recognitionParams = new RecognitionParams();

    private View idleView;
    private TextView statusView;
    private SurfaceView previewView;
    /**
     * Latest surface and size from surfaceChanged, kept so that an engine which becomes ready
     * later can still get them.
     */
    private Surface previewSurface;
    private int previewWidth, previewHeight;
    /**
     * True while the engine has been given the surface; it decides between add and update and is
     * cleared on destroy, stop and close.
     */
    private boolean surfaceAdded = false;
    /**
     * True once setup has answered or a running session was found; cleared on stop, close and
     * engine failure.
     */
    private boolean engineReady = false;
    /**
     * Set while a menu choice's setup has not come back: service params that differ from ours are
     * then older than the choice and must not overwrite it.
     */
    private boolean setupPending = false;
    /**
     * Read from the arguments and cleared by the first setup answer, which starts recognition.
     */
    private boolean autostart = false;

    public static LivePreviewFragment newInstance(boolean autostart) {
        LivePreviewFragment fragment = new LivePreviewFragment();
        Bundle args = new Bundle();
        args.putBoolean(ARG_AUTOSTART, autostart);
        fragment.setArguments(args);
        return fragment;
    }

    public LivePreviewFragment() {
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof OnLivePreviewListener) {
            listener = (OnLivePreviewListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnLivePreviewListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        if (getArguments() != null) {
            autostart = getArguments().getBoolean(ARG_AUTOSTART, false);
        }
        // Created once per fragment instance, before onCreateView hands it to the on-screen menu.
        engine = AnprEngineFactory.createAnprEngine(getContext());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_live_preview, container, false);
        idleView = root.findViewById(R.id.live_idle_view);
        statusView = root.findViewById(R.id.tv_engine_status);
        previewView = root.findViewById(R.id.sv_live_preview);
        previewView.getHolder().addCallback(surfaceCallback);
        onscreenMenu = new LivePreviewOnscreenMenu(root, this, engine);
        return root;
    }

    @Override
    public void onStart() {
        super.onStart();
        // On a true return nothing more happens until onAnprOpened arrives.
        if (!engine.open(this, null)) {
            showEngineNotAvailable();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Both flags are cleared so that after the next open the surface is added afresh once
        // setup answers again.
        engineReady = false;
        surfaceAdded = false;
        engine.close();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_anpr_live, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_settings) {
            onShowSettings();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private final SurfaceHolder.Callback surfaceCallback = new SurfaceHolder.Callback() {
        @Override
        public void surfaceCreated(SurfaceHolder holder) {
        }

        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            // The first call after creation or a stop adds the surface if the engine is ready;
            // later calls only pass the new size.
            previewSurface = holder.getSurface();
            previewWidth = width;
            previewHeight = height;
            if (surfaceAdded) {
                engine.updatePreviewSurface(previewSurface, width, height, DeviceParams.DYNAMIC);
            } else {
                attachPreviewSurface();
            }
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {
            // The engine is asked to drop the surface only if it was added; clearing the fields
            // makes the next surfaceChanged add it again.
            if (surfaceAdded) {
                engine.removePreviewSurface(holder.getSurface());
            }
            surfaceAdded = false;
            previewSurface = null;
        }
    };

    /**
     * The surface goes to the engine once both it and a set-up engine exist.
     */
    private void attachPreviewSurface() {
        // Any missing piece defers the attach, and the event from the other side retries it.
        if (!engineReady || surfaceAdded || previewSurface == null || !previewSurface.isValid()) {
            return;
        }
        engine.addPreviewSurface(previewSurface, previewWidth, previewHeight, DeviceParams.DYNAMIC);
        surfaceAdded = true;
    }

    private void applySetup() {
        // Marked pending before setup is sent, so service params arriving before the answer cannot
        // overwrite the choice; the menu shows the choice at once.
        setupPending = true;
        if (onscreenMenu != null) {
            onscreenMenu.populateParameters(deviceParams);
        }
        engine.setup(deviceParams);
    }

    /**
     * Takes the service's params unless they predate a choice still on its way.
     */
    private void takeServiceParams(DeviceParams serviceParams) {
        if (serviceParams == null) {
            return;
        }
        // Example: the user picks flash ON while the service still reports AUTO, so those params
        // differ and are ignored. Once an answer carries flash ON the params match, pending ends
        // and later service values are taken again.
        if (setupPending && !deviceParams.equals(serviceParams)) {
            return;
        }
        setupPending = false;
        deviceParams.copyFrom(serviceParams);
    }

    private void reportStatus(RemoteAnprState state) {
        if (listener != null) {
            // The host receives only the ordinal, so it depends on the order of the
            // RemoteAnprState values.
            listener.onLivePreviewStatus(state.ordinal());
        }
    }

    private void showEngineNotAvailable() {
        // Also called when open or close fails, so the idle view and status text show and the host
        // is told IDLE.
        engineReady = false;
        if (statusView != null) {
            statusView.setText(R.string.live_engine_not_available);
            statusView.setVisibility(View.VISIBLE);
        }
        if (idleView != null) {
            idleView.setVisibility(View.VISIBLE);
        }
        reportStatus(RemoteAnprState.IDLE);
    }

    private void runOnMain(Runnable r) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // Callbacks that arrive after the view is gone are dropped, so the runnables use
                // the views without null checks.
                if (isAdded() && getView() != null) {
                    r.run();
                }
            }
        });
    }

    /*
     * ILivePreviewOnscreenMenuListener
     */

    @Override
    public void onFlashAuto() {
        // Each menu handler changes one or two settings of the local copy and then sends the whole
        // set through applySetup.
        deviceParams.propFlashMode().set(DeviceParams.FLASH_MODE_AUTO);
        applySetup();
    }

    @Override
    public void onFlashOn() {
        deviceParams.propFlashMode().set(DeviceParams.FLASH_MODE_ON);
        applySetup();
    }

    @Override
    public void onFlashOff() {
        deviceParams.propFlashMode().set(DeviceParams.FLASH_MODE_OFF);
        applySetup();
    }

    @Override
    public void onRes1080p() {
        // Choosing a video resolution also switches capture to video mode.
        deviceParams.propCaptureMode().set(DeviceParams.CAPTURE_MODE_VIDEO);
        deviceParams.propVideoResolution().set(DeviceParams.VIDEO_RES_FULLHD);
        applySetup();
    }

    @Override
    public void onRes720p() {
        deviceParams.propCaptureMode().set(DeviceParams.CAPTURE_MODE_VIDEO);
        deviceParams.propVideoResolution().set(DeviceParams.VIDEO_RES_HD);
        applySetup();
    }

    @Override
    public void onRes480p() {
        deviceParams.propCaptureMode().set(DeviceParams.CAPTURE_MODE_VIDEO);
        deviceParams.propVideoResolution().set(DeviceParams.VIDEO_RES_WVGA);
        applySetup();
    }

    @Override
    public void onResUltraHigh() {
        // Still mode leaves the video resolution as it was.
        deviceParams.propCaptureMode().set(DeviceParams.CAPTURE_MODE_STILL);
        applySetup();
    }

    @Override
    public void onLocationOn() {
        deviceParams.propStoreLocationInformation().set(true);
        applySetup();
    }

    @Override
    public void onLocationOff() {
        deviceParams.propStoreLocationInformation().set(false);
        applySetup();
    }

    @Override
    public void onNotesOn() {
        deviceParams.propShowInformation().set(true);
        applySetup();
    }

    @Override
    public void onNotesOff() {
        deviceParams.propShowInformation().set(false);
        applySetup();
    }

    @Override
    public void onShowSettings() {
        // Settings reach the activity only when it implements IOptionsMenuListenerGeneral;
        // otherwise the item is consumed with no effect.
        if (getActivity() instanceof IOptionsMenuListenerGeneral) {
            ((IOptionsMenuListenerGeneral) getActivity()).onOptionMenuSelectedSettings();
        }
    }

    /*
     * IAnprEngineListener
     */

    @Override
    public void onAnprOpened(final int errorCode, final DeviceParams deviceParamsIn, final RecognitionParams recogParamsIn) {
        runOnMain(new Runnable() {
            @Override
            public void run() {
                // A failed open shows the engine as unavailable and goes no further.
                if (errorCode != 0) {
                    showEngineNotAvailable();
                    return;
                }
                statusView.setVisibility(View.GONE);
                deviceParams.copyFrom(deviceParamsIn);
                recognitionParams.copyFrom(recogParamsIn);
                onscreenMenu.populateParameters(deviceParams);
                // With recognition already running, the session is shown as it is, the menu is
                // disabled and no setup is sent.
                if (engine.isRecognitionRunning()) {
                    // The service already runs a session: show it as it is.
                    engineReady = true;
                    idleView.setVisibility(View.GONE);
                    attachPreviewSurface();
                    onscreenMenu.disable();
                    reportStatus(RemoteAnprState.RECOGNITION);
                } else {
                    // Sent straight to the engine rather than through applySetup, so this setup
                    // does not mark a choice as pending.
                    engine.setup(deviceParams);
                }
            }
        });
    }

    @Override
    public void onAnprSetupComplete(final int errorCode, final DeviceParams configOut) {
        runOnMain(new Runnable() {
            @Override
            public void run() {
                // The setup answer passes the same pending check as any service params, and the
                // menu then shows what was kept.
                takeServiceParams(configOut);
                onscreenMenu.populateParameters(deviceParams);
                engineReady = true;
                idleView.setVisibility(View.GONE);
                attachPreviewSurface();
                reportStatus(RemoteAnprState.SETUP_COMPLETE);
                if (autostart) {
                    // Only the first set-up session starts by itself.
                    autostart = false;
                    engine.beginRecognition(recognitionParams);
                }
            }
        });
    }

    @Override
    public void onAnprStarted(final int errorCode) {
        runOnMain(new Runnable() {
            @Override
            public void run() {
                // A failed start leaves the menu enabled and reports nothing.
                if (errorCode == 0) {
                    onscreenMenu.disable();
                    reportStatus(RemoteAnprState.RECOGNITION);
                }
            }
        });
    }

    @Override
    public void onAnprStopped(final int errorCode) {
        runOnMain(new Runnable() {
            @Override
            public void run() {
                // Every stop, whatever its error code, enables the menu again and reports PREVIEW.
                onscreenMenu.enable();
                reportStatus(RemoteAnprState.PREVIEW);
            }
        });
    }

    @Override
    public void onAnprSettingsChanged(final DeviceParams deviceParamsIn, final RecognitionParams recogParamsIn) {
        runOnMain(new Runnable() {
            @Override
            public void run() {
                // Settings changed by the service are taken unless a local choice is pending;
                // recognition params are always taken.
                takeServiceParams(deviceParamsIn);
                recognitionParams.copyFrom(recogParamsIn);
                onscreenMenu.populateParameters(deviceParams);
            }
        });
    }

    @Override
    public void onAnprClosed(final int errorCode) {
        runOnMain(new Runnable() {
            @Override
            public void run() {
                // Both flags are cleared so that a later open sets up and attaches the surface
                // again.
                engineReady = false;
                surfaceAdded = false;
                onscreenMenu.enable();
                idleView.setVisibility(View.VISIBLE);
                if (errorCode != 0) {
                    showEngineNotAvailable();
                } else {
                    reportStatus(RemoteAnprState.IDLE);
                }
            }
        });
    }

    /**
     * Recognition results are not handled in this fragment.
     */
    @Override
    public void onAnprResult(int errorCode, AnprResult[] result, Bitmap annotatedImage) {
    }
}
