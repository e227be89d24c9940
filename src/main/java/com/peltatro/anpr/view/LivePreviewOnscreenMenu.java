/*
 * Builds the on-screen menu over the live preview: a row of buttons, five of which each toggle one
 * slide-in submenu and one of which opens settings. Every toggle closes any open submenu first and
 * opens the chosen one only after a hide animation finishes, or at once if nothing was open.
 * populateParameters copies the device state onto the button icons, the resolution label and each
 * submenu. The enabled flag set by enable and disable is read only by the flash toggle.
 */
package com.peltatro.anpr.view;

import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.peltatro.anpr.api.DeviceParams;
import com.peltatro.anpr.api.IAnprEngine;
import com.peltatro.anprservice.oem.R;

public class LivePreviewOnscreenMenu {
	private Button flashButton, resolutionsButton;
	private TextView resolutionDesc;
	private Button locationButton, notesButton;
	private Button ddcButton;
	private Button settingsButton;
	private View mainView;
	/**
	 * Passed to the flash, resolution, location and notes submenus; the DDC submenu gets the
	 * engine service instead.
	 */
	private final ILivePreviewOnscreenMenuListener actionListener;
	private LivePreviewOnScreenSubmenuFlash flashSubmenu;
	private LivePreviewOnScreenSubmenuResolution resolutionSubmenu;
	private LivePreviewOnScreenSubmenuLocation locationSubmenu;
	private LivePreviewOnScreenSubmenuNotes notesSubmenu;
	private LivePreviewOnScreenSubmenuDDC ddcSubmenu;
	/**
	 * Read only in toggleFlash; the other buttons work whether or not the menu is disabled.
	 */
	private boolean enabled = true;

	public LivePreviewOnscreenMenu(final View mainView,
			ILivePreviewOnscreenMenuListener actionListener, IAnprEngine service) {
		this.mainView = mainView;
		this.actionListener = actionListener;
		// Buttons are bound before the submenus exist, but their click handlers only use the
		// submenus later, when clicked.
		bindButtons();
		flashSubmenu = new LivePreviewOnScreenSubmenuFlash(mainView,
				R.id.panel_submenu_flash, actionListener);
		resolutionSubmenu = new LivePreviewOnScreenSubmenuResolution(mainView,
				R.id.panel_submenu_resolution, actionListener);
		locationSubmenu = new LivePreviewOnScreenSubmenuLocation(mainView,
				R.id.panel_submenu_location, actionListener);
		notesSubmenu = new LivePreviewOnScreenSubmenuNotes(mainView,
				R.id.panel_submenu_notes, actionListener);
		ddcSubmenu = new LivePreviewOnScreenSubmenuDDC(mainView,
				R.id.panel_submenu_ddc, service);
		hideAllSubmenus(null);
	}

	/**
	 * The completion task goes only to the first visible submenu's hide, and r is cleared
	 * afterwards so the task runs at most once. Example: flash and notes are open;
	 * flash.hide(task) and notes.hide(null) start together, and the task runs when flash's 500 ms
	 * animation ends. If nothing is visible, the task runs synchronously.
	 */
	private void hideAllSubmenus(Runnable onCompleteTask) {
		Runnable r = onCompleteTask;
		if (flashSubmenu.isVisible()) {
			flashSubmenu.hide(r);
			r = null;
		}
		if (resolutionSubmenu.isVisible()) {
			resolutionSubmenu.hide(r);
			r = null;
		}
		if (locationSubmenu.isVisible()) {
			locationSubmenu.hide(r);
			r = null;
		}
		if (notesSubmenu.isVisible()) {
			notesSubmenu.hide(r);
			r = null;
		}
		if (ddcSubmenu.isVisible()) {
			ddcSubmenu.hide(r);
			r = null;
		}
		// No hide was started, so nothing else would run the task.
		if (r != null) {
			r.run();
		}
	}

	private void bindButtons() {
		flashButton = (Button) mainView.findViewById(R.id.but_flash_switch);
		flashButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				toggleFlash();
			}
		});
		resolutionsButton = (Button) mainView
				.findViewById(R.id.but_resolutions_swtich);
		resolutionsButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				toggleResolution();
			}
		});
		resolutionDesc = (TextView) mainView
				.findViewById(R.id.tv_resolution_desc);
		locationButton = (Button) mainView.findViewById(R.id.but_location_switch);
		locationButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				toggleLocation();
			}
		});
		notesButton = (Button) mainView.findViewById(R.id.but_notes_switch);
		notesButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				toggleNotes();
			}
		});
		ddcButton = (Button) mainView.findViewById(R.id.but_ddc_switch);
		ddcButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				toggleDdc();
			}
		});
		settingsButton = (Button) mainView.findViewById(R.id.but_settings);
		settingsButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				openSettings();
			}
		});
	}

	private void toggleDdc() {
		// The target state is read before hiding, because beginning a hide sets the flag to false
		// at once, and a read inside the runnable would always see false.
		final boolean showDdc = !ddcSubmenu.isVisible();
		hideAllSubmenus(new Runnable() {
			@Override
			public void run() {
				if (showDdc) {
					ddcSubmenu.show(null);
				}
			}
		});
	}

	private void toggleFlash() {
		// When disabled this only shows the warning and the submenu stays closed.
		if (!enabled) {
			Toast.makeText(mainView.getContext(),
					R.string.error_donot_change_settings_when_running,
					Toast.LENGTH_LONG).show();
			return;
		}
		// Example: flash open and flash tapped gives showFlash false, so flash hides and the
		// runnable does nothing. Flash open and resolution tapped gives showResolution true, so
		// resolution opens once flash has finished hiding.
		final boolean showFlash = !flashSubmenu.isVisible();
		hideAllSubmenus(new Runnable() {
			@Override
			public void run() {
				if (showFlash) {
					flashSubmenu.show(null);
				}
			}
		});
	}

	private void toggleLocation() {
		final boolean showLocation = !locationSubmenu.isVisible();
		hideAllSubmenus(new Runnable() {
			@Override
			public void run() {
				if (showLocation) {
					locationSubmenu.show(null);
				}
			}
		});
	}

	private void toggleNotes() {
		final boolean showNotes = !notesSubmenu.isVisible();
		hideAllSubmenus(new Runnable() {
			@Override
			public void run() {
				if (showNotes) {
					notesSubmenu.show(null);
				}
			}
		});
	}

	private void toggleResolution() {
		final boolean showResolution = !resolutionSubmenu.isVisible();
		hideAllSubmenus(new Runnable() {
			@Override
			public void run() {
				if (showResolution) {
					resolutionSubmenu.show(null);
				}
			}
		});
	}

	/**
	 * Each section updates its button or label first and then hands the same params to its
	 * submenu. The value() results are cast, so each property must hold the type its cast expects.
	 */
	public void populateParameters(DeviceParams params) {
		// flash modes: 0 = off, 1 = auto, 2 = on
		switch ((int) params.propFlashMode().value()) {
		case DeviceParams.FLASH_MODE_OFF:
			flashButton.setBackgroundResource(R.drawable.btn_camera_flash_off);
			break;
		case DeviceParams.FLASH_MODE_AUTO:
			flashButton.setBackgroundResource(R.drawable.btn_camera_flash_auto);
			break;
		case DeviceParams.FLASH_MODE_ON:
			flashButton.setBackgroundResource(R.drawable.btn_camera_flash_on);
			break;
		// An unknown flash mode keeps whatever background the button had before.
		default:
			break;
		}
		flashSubmenu.populateParameters(params);
		// The label uses isCaptureHighResImage, while the resolution submenu checks the capture
		// mode itself; the two show ultra high resolution under their own conditions.
		if (params.isCaptureHighResImage()) {
			resolutionDesc.setText(R.string.resoluiton_ultra_high);
		} else {
			String res = params.propVideoResolution().value();
			switch (res) {
			case DeviceParams.VIDEO_RES_FULLHD:
				resolutionDesc.setText(R.string.resoluiton_1080p);
				break;
			case DeviceParams.VIDEO_RES_WVGA:
				resolutionDesc.setText(R.string.resoluiton_480p);
				break;
			case DeviceParams.VIDEO_RES_HD:
				resolutionDesc.setText(R.string.resoluiton_720p);
				break;
			// An unrecognised resolution leaves the label text unchanged.
			default:
				break;
			}
		}
		resolutionSubmenu.populateParameters(params);
		if ((boolean) params.propStoreLocationInformation().value()) {
			locationButton.setBackgroundResource(R.drawable.btn_camera_location_on);
		} else {
			locationButton
					.setBackgroundResource(R.drawable.btn_camera_location_off);
		}
		locationSubmenu.populateParameters(params);
		if ((boolean) params.propShowInformation().value()) {
			notesButton.setBackgroundResource(R.drawable.btn_camera_notes_on);
		} else {
			notesButton.setBackgroundResource(R.drawable.btn_camera_notes_off);
		}
		notesSubmenu.populateParameters(params);
		// The DDC button appears only for an external camera; its submenu is still populated
		// either way.
		if ((int) params.propCameraType().value() == DeviceParams.INPUT_EXT_CAMERA) {
			ddcButton.setVisibility(View.VISIBLE);
		} else {
			// GONE rather than INVISIBLE, so the hidden button also gives up its space in the row.
			ddcButton.setVisibility(View.GONE);
		}
		ddcSubmenu.populateParameters(params);
	}

	/**
	 * Unlike the submenus, this does not check actionListener for null.
	 */
	private void openSettings() {
		actionListener.onShowSettings();
	}

	/**
	 * Takes effect on the next flash tap; a flash submenu that is already open stays open.
	 */
	public void disable() {
		enabled = false;
	}

	public void enable() {
		enabled = true;
	}

	public View getMainView() {
		return mainView;
	}
}
