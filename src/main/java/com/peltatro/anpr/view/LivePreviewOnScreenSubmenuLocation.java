package com.peltatro.anpr.view;

import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.peltatro.anpr.api.DeviceParams;
import com.peltatro.anprservice.oem.R;

/**
 * Extension of the LivePreviewOnScreenMenu
 * 'Location' sub menu.
 */
public class LivePreviewOnScreenSubmenuLocation extends LivePreviewSubmenuBase {

    private RadioGroup modeGroup;
    private RadioButton onButton;
    private RadioButton offButton;

    /**
     * Create new 'Location' sub menu.
     *
     * @param mainView               Main view which stores all and will display this submenu.
     * @param submenuMainViewId      Id of this submenu's panel in the main view
     * @param menuModeActionListener Menu action listener which we will send notifications on mode selection.
     */
    public LivePreviewOnScreenSubmenuLocation(View mainView, int submenuMainViewId,
                                              ILivePreviewOnscreenMenuListener menuModeActionListener) {

        super(mainView, submenuMainViewId, menuModeActionListener);
        // The button IDs must exist in the main view, or setting the listeners throws a
        // NullPointerException.
        initViews();
    }

    /**
     * Called on 'Location off' button click.
     */
    private void selectLocationOff() {
        // Hides the submenu first, then notifies the listener if there is one.
        hide(null);
        if (mActionListener != null)
            mActionListener.onLocationOff();
    }

    /**
     * Called on 'Location on' button click.
     */
    private void selectLocationOn() {
        hide(null);
        if (mActionListener != null)
            mActionListener.onLocationOn();
    }

    /**
     * Initialize views. Setups the button listeners.
     */
    private void initViews() {
        // No default selection is made here; the group shows nothing checked until
        // populateParameters runs.
        modeGroup = getMainView().findViewById(R.id.rg_location_modes);

        onButton = (RadioButton) getMainView().findViewById(R.id.but_location_on);
        onButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectLocationOn();
            }
        });

        offButton = (RadioButton) getMainView().findViewById(R.id.but_location_off);
        offButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectLocationOff();
            }
        });
    }

    @Override
    public void populateParameters(DeviceParams params) {
        Boolean locationInfo = params.propStoreLocationInformation().value();

        // A null property value throws a NullPointerException when it is unboxed. Any non-true
        // value selects off.
        if (locationInfo)
            modeGroup.check(onButton.getId());
        else
            modeGroup.check(offButton.getId());
    }
}
