/*
 * Shows the resolution submenu, whose four buttons each pick one capture resolution. A click hides
 * the panel and reports the choice to the listener without changing the radio group's checked
 * button. The checked button changes only when populateParameters is called with the device state,
 * so the mark follows what the device reports, not what the user last tapped.
 */
package com.peltatro.anpr.view;

import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.RadioGroup;

import com.peltatro.anpr.api.DeviceParams;
import com.peltatro.anprservice.oem.R;

public class LivePreviewOnScreenSubmenuResolution extends LivePreviewSubmenuBase {
	/**
	 * Looked up once in initViews; their view ids are what populateParameters passes to the radio
	 * group.
	 */
	private Button resUltraHighButton, res1080pButton, res720pButton,
			res480pButton;
	private RadioGroup resolutionModes;

	public LivePreviewOnScreenSubmenuResolution(View mainView,
			int submenuMainViewId, ILivePreviewOnscreenMenuListener actionListener) {
		super(mainView, submenuMainViewId, actionListener);
		initViews();
	}

	/**
	 * hide(null) only starts the 500 ms hide animation, so the listener is notified right away
	 * rather than after the panel has finished shrinking.
	 */
	private void select1080p() {
		hide(null);
		// With no listener the panel still closes; only the notification is skipped.
		if (mActionListener != null) {
			mActionListener.onRes1080p();
		}
	}

	private void select480p() {
		hide(null);
		if (mActionListener != null) {
			mActionListener.onRes480p();
		}
	}

	private void select720p() {
		hide(null);
		if (mActionListener != null) {
			mActionListener.onRes720p();
		}
	}

	private void selectUltraHigh() {
		hide(null);
		if (mActionListener != null) {
			mActionListener.onResUltraHigh();
		}
	}

	/**
	 * Runs from the constructor after super, so getMainView already returns the submenu panel and
	 * every lookup is scoped to it. A missing id makes findViewById return null, and the
	 * setOnClickListener call after it then throws.
	 */
	private void initViews() {
		resolutionModes = (RadioGroup) getMainView().findViewById(
				R.id.rg_resolution_modes);
		res480pButton = (Button) getMainView()
				.findViewById(R.id.but_res_480p);
		res480pButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				select480p();
			}
		});
		res720pButton = (Button) getMainView()
				.findViewById(R.id.but_res_720p);
		res720pButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				select720p();
			}
		});
		res1080pButton = (Button) getMainView().findViewById(
				R.id.but_res_1080p);
		res1080pButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				select1080p();
			}
		});
		resUltraHighButton = (Button) getMainView().findViewById(
				R.id.but_res_ultra_high);
		resUltraHighButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				selectUltraHigh();
			}
		});
	}

	/**
	 * Still capture takes priority over the video resolution. Switching on a null resolution
	 * string throws NullPointerException, as Java string switches do.
	 */
	@Override
	public void populateParameters(DeviceParams params) {
		// capture mode 0 is still-image capture (ultra high resolution)
		if (params.propCaptureMode().value() == DeviceParams.CAPTURE_MODE_STILL) {
			resolutionModes.check(resUltraHighButton.getId());
		} else {
			String res = params.propVideoResolution().value();
			switch (res) {
			case DeviceParams.VIDEO_RES_FULLHD:
				resolutionModes.check(res1080pButton.getId());
				break;
			case DeviceParams.VIDEO_RES_WVGA:
				resolutionModes.check(res480pButton.getId());
				break;
			case DeviceParams.VIDEO_RES_HD:
				resolutionModes.check(res720pButton.getId());
				break;
			// An unrecognised resolution leaves the previously checked button as it was.
			default:
				break;
			}
		}
	}
}
