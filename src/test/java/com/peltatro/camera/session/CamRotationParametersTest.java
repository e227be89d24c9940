/*
 * Checks the capture rotation and landscape flag that CamRotationParameters derives from device
 * angle, sensor rotation, tablet flag, rotation rule and camera type.
 */
package com.peltatro.camera.session;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * Capture rotation and orientation as CamSession asks for them: (device angle, camera sensor
 * rotation, tablet, rotation rule, camera type).
 */
public class CamRotationParametersTest {

	private static void assertCapture(int rotation, boolean landscape, CamRotationParameters params) {
		assertEquals(rotation, params.getResultCaptureRotation());
		assertEquals(landscape, params.isResultCaptureLandscape());
	}

	@Test
	public void dynamicRuleFollowsTheDeviceAngle() {
		// The back camera adds the device angle to the sensor rotation (90 + 90 = 180) and the
		// front camera subtracts it (270 − 90 = 180); results of 90 and 270 are portrait, 180 is
		// landscape.
		assertCapture(90, false, new CamRotationParameters(0, 90, false, CamSessionParams.DYNAMIC, CamType.BACK));
		assertCapture(180, true, new CamRotationParameters(90, 90, false, CamSessionParams.DYNAMIC, CamType.BACK));
		assertCapture(270, false, new CamRotationParameters(0, 270, false, CamSessionParams.DYNAMIC, CamType.FRONT));
		assertCapture(180, true, new CamRotationParameters(90, 270, false, CamSessionParams.DYNAMIC, CamType.FRONT));
	}

	@Test
	public void fixedRulesIgnoreTheDeviceAngleAndTabletsSwapOrientation() {
		// Fixed rules: inverse landscape gives 180, a tablet with FIXED_LANDSCAPE gives 0, and
		// FIXED_CURRENT gives the sensor's 90.
		assertCapture(180, true, new CamRotationParameters(180, 270, false, CamSessionParams.FIXED_LANDSCAPE_INVERSE, CamType.BACK));
		assertCapture(0, true, new CamRotationParameters(270, 0, true, CamSessionParams.FIXED_LANDSCAPE, CamType.BACK));
		assertCapture(90, false, new CamRotationParameters(90, 90, false, CamSessionParams.FIXED_CURRENT, CamType.BACK));
	}
}
