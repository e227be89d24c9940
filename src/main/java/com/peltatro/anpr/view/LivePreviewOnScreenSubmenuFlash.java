package com.peltatro.anpr.view;

import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.peltatro.anpr.api.DeviceParams;
import com.peltatro.anprservice.oem.R;

/**
 * Extension of the LivePreviewOnScreenMenu
 * 'Flash' sub menu.
 */
public class LivePreviewOnScreenSubmenuFlash extends LivePreviewSubmenuBase {

    private RadioGroup modeGroup;
    private RadioButton autoButton;
    private RadioButton onButton;
    private RadioButton offButton;

    /**
     * Create new 'Flash' sub menu.
     *
     * @param mainView              Main view which stores all and will display this submenu.
     * @param submenuMainViewId     Id of this submenu's panel in the main view
     * @param menuModeActionListener Menu action listener which will receive mode selection actions
     */
    public LivePreviewOnScreenSubmenuFlash(
            View mainView,
            int submenuMainViewId,
            ILivePreviewOnscreenMenuListener menuModeActionListener) {
        super(mainView, submenuMainViewId, menuModeActionListener);
        // The views are bound in the constructor, so the layout must already contain these IDs. A
        // missing button causes a NullPointerException here.
        initViews();
    }

    /**
     * Called on 'Flash auto' button click.
     */
    private void selectFlashAuto() {
        // The submenu is hidden before the listener is notified, even when no listener is set.
        hide(null);
        if (mActionListener != null)
            mActionListener.onFlashAuto();
    }

    /**
     * Called on 'Flash On' button click.
     */
    private void selectFlashOn() {
        hide(null);
        if (mActionListener != null)
            mActionListener.onFlashOn();
    }

    /**
     * Called on 'Flash Off' button click.
     */
    private void selectFlashOff() {
        hide(null);
        if (mActionListener != null)
            mActionListener.onFlashOff();
    }

    /**
     * Initialize views and setup button listeners
     */
    private void initViews() {
        modeGroup = getMainView().findViewById(R.id.rg_flash_modes);
        autoButton = (RadioButton) getMainView().findViewById(R.id.rb_flash_auto);
        autoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectFlashAuto();
            }
        });
        onButton = (RadioButton) getMainView().findViewById(R.id.rb_flash_on);
        onButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectFlashOn();
            }
        });
        offButton = (RadioButton) getMainView().findViewById(R.id.rb_flash_off);
        offButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectFlashOff();
            }
        });

        // Auto is the initial selection until populateParameters reports the device mode.
        modeGroup.check(autoButton.getId());
    }

    @Override
    public void populateParameters(DeviceParams params) {
        // Unboxing in the switch throws a NullPointerException if the property value is null.
        Integer flashMode = params.propFlashMode().value();

        // 0 = off, 1 = auto, 2 = on; other values leave the selection unchanged
        switch (flashMode) {
            case DeviceParams.FLASH_MODE_AUTO: {
                modeGroup.check(autoButton.getId());
                break;
            }
            case DeviceParams.FLASH_MODE_ON: {
                modeGroup.check(onButton.getId());
                break;
            }
            case DeviceParams.FLASH_MODE_OFF: {
                modeGroup.check(offButton.getId());
                break;
            }
        }
    }
}
