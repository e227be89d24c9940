package com.peltatro.anpr.view;

import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.peltatro.anpr.api.DeviceParams;
import com.peltatro.anprservice.oem.R;

/**
 * Extension of the LivePreviewOnScreenMenu
 * 'Notes' sub menu.
 */
public class LivePreviewOnScreenSubmenuNotes extends LivePreviewSubmenuBase {

    private RadioGroup modeGroup;
    private RadioButton onButton;
    private RadioButton offButton;

    /**
     * Create new 'Notes' sub menu.
     *
     * @param mainView               Main view which stores all and will display this submenu.
     * @param submenuMainViewId      Id of this submenu's panel in the main view
     * @param menuModeActionListener Menu action listener which we will send notifications on mode selection.
     */
    public LivePreviewOnScreenSubmenuNotes(View mainView, int submenuMainViewId,
                                           ILivePreviewOnscreenMenuListener menuModeActionListener) {


        super(mainView, submenuMainViewId, menuModeActionListener);
        // The button IDs must exist in the main view, or setting the listeners throws a
        // NullPointerException.
        initViews();
    }

    /**
     * Called on 'Notes Off' button click.
     */
    private void selectNotesOff() {
        // Hides the submenu first, then notifies the listener if there is one.
        hide(null);
        if (mActionListener != null)
            mActionListener.onNotesOff();
    }

    /**
     * Called on 'Notes On' button click.
     */
    private void selectNotesOn() {
        hide(null);
        if (mActionListener != null)
            mActionListener.onNotesOn();
    }


    /**
     * Initialize views. Setups the buttons listeners.
     */
    private void initViews() {
        // Nothing is checked until populateParameters applies the device value.
        modeGroup = getMainView().findViewById(R.id.rg_note_modes);

        onButton = (RadioButton) getMainView().findViewById(R.id.but_notes_on);
        onButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectNotesOn();
            }
        });

        offButton = (RadioButton) getMainView().findViewById(R.id.but_notes_off);
        offButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectNotesOff();
            }
        });
    }

    @Override
    public void populateParameters(DeviceParams params) {
        Boolean showNotes = params.propShowInformation().value();

        // A null property value throws a NullPointerException when it is unboxed. False selects
        // off.
        if (showNotes)
            modeGroup.check(onButton.getId());
        else
            modeGroup.check(offButton.getId());
    }
}
