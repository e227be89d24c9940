/*
 * Builds a panel of camera controls (two checkboxes, nine seek bars and an exposure-mode spinner)
 * and binds each one to the device direct control interface that the engine supplies.
 * populateParameters fetches that interface, stores the submenu view's context and calls
 * setupControls. setupControls finds each widget, enables it only if the device reports support,
 * fills it with the device's current value, and then attaches a listener that sends user changes
 * back to the device. Setup and every checkbox and seek bar listener synchronize on one shared
 * lock object. populateParameters must run first, because setupControls refuses to run without the
 * stored context and the spinner adapter needs it to inflate rows.
 */
package com.peltatro.anpr.view;

import android.content.Context;
import android.os.Build;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.peltatro.anpr.api.DeviceParams;
import com.peltatro.anpr.api.IAnprDeviceDirectControl;
import com.peltatro.anpr.api.IAnprEngine;
import com.peltatro.anpr.utils.ViewSuperUtils;
import com.peltatro.anprservice.oem.R;

/**
 * Provides Controls for Device Direct Control (DDC) 
 *
 */
public class LivePreviewOnScreenSubmenuDDC extends LivePreviewSubmenuBase {
    private static final String TAG = LivePreviewOnScreenSubmenuDDC.class.getSimpleName();

    // lock used to block setting parameters for live data while initializing controls data
    private Object lock = new Object();

    /**
     * Set in populateParameters from the submenu view. setupControls refuses to run while it is
     * null, and ExposureModeAdapter uses it for the inflater, resources and theme.
     */
    private Context context;

    // Engine providing the device direct control
    private IAnprEngine engine;

    /**
     * Both checkboxes are found by id during setup and stay null if the layout lacks them.
     */
    private CheckBox autoWhiteBalanceBox;
    private CheckBox autoFocusBox;

    /**
     * Each bar is found by id in its own setup method. Its progress is passed to the device
     * unchanged as the parameter value, with no scaling.
     */
    private SeekBar brightnessBar;
    private SeekBar contrastBar;
    private SeekBar irisBar;
    private SeekBar gainBar;
    private SeekBar sharpnessBar;
    private SeekBar zoomBar;
    private SeekBar exposureBar;
    private SeekBar whiteBalanceBar;
    private SeekBar manualFocusBar;

    private Spinner aeModeSpinner;
    /**
     * Created only when auto exposure is supported, so it stays null on devices without it.
     */
    private ExposureModeAdapter modeAdapter;

    /**
     * No menu action listener is passed to the base, because this submenu sends changes straight
     * to the device control instead of reporting them to a menu listener.
     */
    public LivePreviewOnScreenSubmenuDDC(View mainViewForSubmenu,
                                      int submenuMainViewId,
                                      IAnprEngine engine) {
        super(mainViewForSubmenu, submenuMainViewId, null);
        this.engine = engine;
    }

    /**
     * Returns false only when the spinner view is missing. If auto exposure is unsupported, it
     * disables the spinner and returns true without an adapter or listener, so setup goes on.
     */
    private boolean setupAeMode(IAnprDeviceDirectControl deviceControl) {
        aeModeSpinner = (Spinner) mSubmenuMainView.findViewById(R.id.sp_sel_ae_mode);
        if (null == aeModeSpinner) {
            Log.e(TAG, "Ae spiner not found.");
            return false;
        }

        if (!deviceControl.isAutoExposureSupported()) {
            aeModeSpinner.setEnabled(false);
            return true;
        }

        modeAdapter = new ExposureModeAdapter();
        aeModeSpinner.setAdapter(modeAdapter);


        // The device's mode number is used directly as the list position, and onItemSelected
        // writes the chosen position back as the mode. Mode numbers and the adapter's label order
        // therefore share one numbering.
        aeModeSpinner.setSelection(deviceControl.getAutoExposureMode());
        // The listener is attached only after the initial selection is set.
        aeModeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                String mode = modeAdapter.getItem(position);
                // Records the chosen row so getView can highlight it. notifyDataSetChanged then
                // redraws the rows so the old highlight is cleared.
                modeAdapter.setSelectedPosition(position);
                modeAdapter.notifyDataSetChanged();
                // Unlike the checkbox and seek bar listeners, this write is not made under the
                // lock.
                deviceControl.setAutoExposureMode(position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) { }
        });
        return true;
    }


    /**
     * Initializes the auto white balance checkbox
     *
     * @param deviceControl IAnprDeviceDirectControl
     * @return true if success
     */
    private boolean setupAutoWhiteBalance(IAnprDeviceDirectControl deviceControl) {
        autoWhiteBalanceBox = (CheckBox) mSubmenuMainView.findViewById(R.id.cb_auto_white_balance);
        if (null == autoWhiteBalanceBox)
            return false;

        // A disabled checkbox still shows the device's current value and still gets a listener.
        autoWhiteBalanceBox.setEnabled(deviceControl.isAutoWhiteBalanceSupported()) ;
        // The checked state is set before the listener is attached, so seeding the box from the
        // device does not send the same value back.
        autoWhiteBalanceBox.setChecked(deviceControl.getAutoWhiteBalance());
        autoWhiteBalanceBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Waits while setupControls holds the lock, so a change cannot reach the device
                // while controls are being initialized.
                synchronized (lock) {
                    if (deviceControl != null)
                        deviceControl.setAutoWhiteBalance(isChecked);
                }
            }
        });
        return true;
    }

    /**
     * Initializes the autofocus checkbox
     *
     * @param deviceControl IAnprDeviceDirectControl instance
     * @return true if success
     */
    private boolean setupAutoFocus(IAnprDeviceDirectControl deviceControl) {
        autoFocusBox = (CheckBox) mSubmenuMainView.findViewById(R.id.cb_auto_focus);
        if (null == autoFocusBox)
            return false;

        autoFocusBox.setEnabled(deviceControl.isAutoFocusSupported());
        // Seeded before the listener is attached, so the initial value is not echoed back to the
        // device.
        autoFocusBox.setChecked(deviceControl.getAutoFocus());
        autoFocusBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                synchronized (lock) {
                    if (deviceControl != null)
                        deviceControl.setAutoFocus(isChecked);
                }
            }
        });
        return true;
    }

    /**
     * Initializes the brightness seek bar
     *
     * @param deviceControl IAnprDeviceDirectControl instance
     * @return true if success
     */
    private boolean setupBrightness(IAnprDeviceDirectControl deviceControl) {
        brightnessBar = (SeekBar) mSubmenuMainView.findViewById(R.id.sl_brightness);
        if (null == brightnessBar)
            return false;

        brightnessBar.setEnabled(deviceControl.isBrightnessSupported());
        // setProgress clamps the value to the bar's range. Because it runs before the listener is
        // attached, the clamped seed value is not written back to the device.
        brightnessBar.setProgress(deviceControl.getBrightness());
        brightnessBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Fires for both user drags and programmatic progress changes made after setup,
                // and sends every step straight to the device.
                synchronized (lock) {
                    if (deviceControl != null)
                        deviceControl.setBrightness(progress);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) { }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) { }
        });
        return true;
    }

    /**
     * Initializes the contrast seek bar
     *
     * @param deviceControl IAnprDeviceDirectControl instance
     * @return true if success
     */
    private boolean setupContrast(IAnprDeviceDirectControl deviceControl) {
        contrastBar = (SeekBar) mSubmenuMainView.findViewById(R.id.sl_contrast);
        if (null == contrastBar)
            return false;

        contrastBar.setEnabled(deviceControl.isContrastSupported());
        // Same order as the other bars: read the value, then attach the listener, so
        // initialization causes no write.
        contrastBar.setProgress(deviceControl.getContrast());
        contrastBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                synchronized (lock) {
                    if (deviceControl != null)
                        deviceControl.setContrast(progress);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) { }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) { }
        });
        return true;
    }

    /**
     * Initializes the exposure seek bar
     *
     * @param deviceControl IAnprDeviceDirectControl instance
     * @return true if success
     */
    private boolean setupExposure(IAnprDeviceDirectControl deviceControl) {
        exposureBar = (SeekBar) mSubmenuMainView.findViewById(R.id.sl_exposure);
        if (null == exposureBar)
            return false;

        exposureBar.setEnabled(deviceControl.isExposureSupported());
        // The maximum is set before the progress. Otherwise the device value would be clamped to
        // the bar's earlier maximum before the real range was applied.
        exposureBar.setMax(deviceControl.getExposureMax());
        // SeekBar.setMin exists only from API level 26. On older systems the minimum stays 0, so
        // for a device range of -10..10 a current exposure of -5 is clamped to 0 on the bar.
        if (Build.VERSION.SDK_INT >= 26) {
            //we call this function only on android 8.0 or higher
            exposureBar.setMin(deviceControl.getExposureMin());
        }
        // Applied after the range is set, so the value lands inside the device's own bounds where
        // setMin was available.
        exposureBar.setProgress(deviceControl.getExposure());
        exposureBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // The progress is sent as the absolute exposure value, including negative values
                // when the minimum is below zero.
                synchronized (lock) {
                    if (deviceControl != null)
                        deviceControl.setExposure(progress);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        return true;
    }

    /**
     * Initializes the gain seek bar
     *
     * @param deviceControl IAnprDeviceDirectControl instance
     * @return true if success
     */
    private boolean setupGain(IAnprDeviceDirectControl deviceControl) {
        gainBar = (SeekBar) mSubmenuMainView.findViewById(R.id.sl_gain);
        if (null == gainBar) {
            return false;
        }

        gainBar.setEnabled(deviceControl.isGainSupported());
        // Gain has no range set here, so it uses the bar's range from the layout.
        gainBar.setProgress(deviceControl.getGain());
        gainBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                synchronized (lock) {
                    if (deviceControl != null) {
                        deviceControl.setGain(progress);
                    }
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        return true;
    }

    /**
     * Initializes the iris seek bar
     *
     * @param deviceControl IAnprDeviceDirectControl instance
     * @return true if success
     */
    private boolean setupIris(IAnprDeviceDirectControl deviceControl) {
        irisBar = (SeekBar) mSubmenuMainView.findViewById(R.id.sl_iris);
        if (null == irisBar) {
            return false;
        }

        irisBar.setEnabled(deviceControl.isIrisSupported());
        // Seeding happens before the listener is attached, as with the other bars.
        irisBar.setProgress(deviceControl.getIris());
        irisBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                synchronized (lock) {
                    if (deviceControl != null) {
                        deviceControl.setIris(progress);
                    }
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        return true;
    }

    /**
     * Initializes the manual focus seek bar
     *
     * @param deviceControl IAnprDeviceDirectControl instance
     * @return true if success
     */
    private boolean setupManualFocus(IAnprDeviceDirectControl deviceControl) {
        manualFocusBar = (SeekBar) mSubmenuMainView.findViewById(R.id.sl_manual_focus);
        if (null == manualFocusBar) {
            return false;
        }

        manualFocusBar.setEnabled(deviceControl.isManualFocusSupported());
        // The manual focus bar is enabled independently of the autofocus checkbox, based only on
        // isManualFocusSupported.
        manualFocusBar.setProgress(deviceControl.getManualFocus());
        manualFocusBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                synchronized (lock) {
                    if (deviceControl != null) {
                        deviceControl.setManualFocus(progress);
                    }
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        return true;
    }

    /**
     * Initializes the sharpness seek bar
     *
     * @param deviceControl IAnprDeviceDirectControl instance
     * @return true if success
     */
    private boolean setupSharpness(IAnprDeviceDirectControl deviceControl) {
        sharpnessBar = (SeekBar) mSubmenuMainView.findViewById(R.id.sl_sharpness);
        if (null == sharpnessBar) {
            return false;
        }

        sharpnessBar.setEnabled(deviceControl.isSharpnessSupported());
        // Progress is passed through unchanged, so the layout's range must match the device's
        // sharpness scale.
        sharpnessBar.setProgress(deviceControl.getSharpness());
        sharpnessBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                synchronized (lock) {
                    if (deviceControl != null) {
                        deviceControl.setSharpness(progress);
                    }
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        return true;
    }

    /**
     * Initializes the white balance seek bar.
     *
     * @param deviceControl IAnprDeviceDirectControl instance
     * @return true if success
     */
    private boolean setupWhiteBalance(IAnprDeviceDirectControl deviceControl) {
        whiteBalanceBar = (SeekBar) mSubmenuMainView.findViewById(R.id.sl_white_balance);
        if (null == whiteBalanceBar)
            return false;

        whiteBalanceBar.setEnabled(deviceControl.isWhiteBalanceSupported());
        // Kept separate from the auto white balance checkbox. Both may be enabled at once if the
        // device supports both.
        whiteBalanceBar.setProgress(deviceControl.getWhiteBalance());
        whiteBalanceBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                synchronized (lock) {
                    if (deviceControl != null)
                        deviceControl.setWhiteBalance(progress);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {}

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {}
        });
        return true;
    }

    /**
     * Initializes the zoom seek bar
     *
     * @param deviceControl IAnprDeviceDirectControl instance
     * @return true if success
     */
    private boolean setupZoom(IAnprDeviceDirectControl deviceControl) {
        zoomBar = (SeekBar) mSubmenuMainView.findViewById(R.id.sl_zoom);
        if (null == zoomBar) {
            return false;
        }

        zoomBar.setEnabled(deviceControl.isZoomSupported());
        // Zoom follows the same pattern: support flag, current value, then listener.
        zoomBar.setProgress(deviceControl.getZoom());
        zoomBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                synchronized (lock) {
                    if (deviceControl != null) {
                        deviceControl.setZoom(progress);
                    }
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        return true;
    }

    @Override
    public void populateParameters(DeviceParams params) {
       // The control interface is fetched even if the submenu view is missing. In that case
       // nothing else happens.
       IAnprDeviceDirectControl deviceControl = engine.getDeviceDirectContorl();
        if (mSubmenuMainView != null) {

            // Must be stored before setupControls, which rejects a null context and whose adapter
            // inflates rows with it.
            context = mSubmenuMainView.getContext();

            // The boolean result of setup is not checked here.
            setupControls(deviceControl);

        }
    }

    /**
     * Initializes widgets for all supported Settings.
     *
     * @param deviceControl  device direct control interface
     *
     *@return true if completed with success
     */
    public boolean setupControls(IAnprDeviceDirectControl deviceControl) {
        // Holds the lock for the entire setup, so listener writes from other threads wait until
        // every control has its initial value.
        synchronized (lock) {
            if (context == null || deviceControl == null || mSubmenuMainView == null) {
                Log.e(TAG, "Init failed. invalid arguments");
                return false;
            }

            // The spinner and the first three controls are required. If any of their views is
            // missing, setup stops and returns false, and the controls after it are never
            // initialized.
            if (!setupAeMode(deviceControl)) {
                Log.e(TAG, "Init Autofocus failed.");
                return false;
            }

            if (!setupAutoFocus(deviceControl)) {
                Log.e(TAG, "Init Autofocus failed.");
                return false;
            }
            if (!setupAutoWhiteBalance(deviceControl)) {
                Log.e(TAG, "Init Autofocus failed.");
                return false;
            }

            if (!setupManualFocus(deviceControl)) {
                Log.e(TAG, "Init Autofocus failed.");
                return false;
            }

            // The remaining eight bars are optional. A missing view is only logged, the next bar
            // is still set up, and the method still returns true.
            if (!setupBrightness(deviceControl)) {
                Log.e(TAG, "Init white balance failed.");
            }
            if (!setupContrast(deviceControl)) {
                Log.e(TAG, "Init white balance failed.");
            }
            if (!setupSharpness(deviceControl)) {
                Log.e(TAG, "Init white balance failed.");
            }
            if (!setupWhiteBalance(deviceControl)) {
                Log.e(TAG, "Init white balance failed.");
            }
            if (!setupGain(deviceControl)) {
                Log.e(TAG, "Init white balance failed.");
            }
            if (!setupExposure(deviceControl)) {
                Log.e(TAG, "Init white balance failed.");
            }
            if (!setupIris(deviceControl)) {
                Log.e(TAG, "Init white balance failed.");
            }
            if (!setupZoom(deviceControl)) {
                Log.e(TAG, "Init white balance failed.");
            }

            // True means every required control was found. Some optional bars may still be
            // missing.
            return true;
        }
    }

    /**
     * Supplies the four fixed exposure-mode labels and highlights the row whose position was last
     * selected. selectedPosition is -1 until the first selection, so no row is highlighted at
     * first.
     */
    private class ExposureModeAdapter extends BaseAdapter {

        private int selectedPosition = -1;
        private final String [] modes = new String [] {
                "Manual Mode",
                "Auto Mode",
                "Shutter Priority Mode",
                "Aperture Priority Mode"
        };

        @Override
        public int getCount() {
            // Always 4, so the spinner offers positions 0 to 3.
            return modes.length;
        }

        @Override
        public String getItem(int position) {
            // Position 0 and any out-of-range position return modes[0]. For example, getItem(7)
            // and getItem(-1) both return "Manual Mode", and getItem(2) returns "Shutter Priority
            // Mode".
            if (position > 0 && position < modes.length)
                return modes[position];
            return modes[0];
        }

        @Override
        public long getItemId(int position) {
            // The row id equals the position, matching the mode number sent to the device.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            // A recycled row view is reused, and a new one is inflated from the platform's
            // single-text list item only when none is offered.
            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater) context.getSystemService(
                        Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(android.R.layout.simple_list_item_1, parent, false);
            }
            if (convertView == null)
                return convertView;

            // Recycled views may carry an earlier highlight, so every row sets its background
            // explicitly: gray for the selected row, the selectable background otherwise.
            if (selectedPosition == position) {
                // The theme-aware getDrawable overload used here needs API level 21 or later.
                convertView.setBackground(context.getResources().getDrawable(android.R.color.darker_gray, context.getTheme()));
            } else {
                applyItemBackground(convertView);
            }

            // The platform layout simple_list_item_1 provides its text view under
            // android.R.id.text1.
            TextView name = convertView.findViewById(android.R.id.text1);
            // getItem's fallback means a row never shows a null label.
            String mode = getItem(position);

            name.setText(mode);

            return convertView;
        }

        /**
         * No range check is made, but getView only compares against this value, so an unmatched
         * position simply highlights no row.
         */
        public void setSelectedPosition(int newPos) {
            selectedPosition = newPos;
        }

        private void applyItemBackground(View itemView) {
            // Delegates to a shared helper that restores the normal clickable background on
            // unselected rows.
            ViewSuperUtils.setSelectableBackground(itemView);
        }

    }
}
