/*
 * Checks that CameraFeatures, built from a legacy Camera.Parameters object, turns the flattened
 * list values into preview sizes, focus and flash mode arrays, fps ranges and the tangent of half
 * the vertical view angle. The parameters come from a camera opened through Robolectric's
 * ShadowCamera and are then set from one unflatten string.
 */
package com.peltatro.camera.session;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.hardware.Camera;

import com.peltatro.camera.util.CamSize;
import com.peltatro.camera.util.IntRange;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCamera;

import java.util.ArrayList;

/**
 * Legacy camera parameters as CameraFeatures reads them from the flattened list values, split by
 * ArrayStringSplitter: sizes "WxH,WxH", plain lists, and fps ranges "(a,b),(c,d)".
 */
@RunWith(RobolectricTestRunner.class)
@SuppressWarnings("deprecation")
public class CameraFeaturesTest {

	@Test
	public void readsListValuesOfLegacyParameters() {
		Camera.CameraInfo info = new Camera.CameraInfo();
		info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
		// Registers a back-facing camera under id 0 so that Camera.open(0) has a camera to return.
		ShadowCamera.addCameraInfo(0, info);
		Camera camera = Camera.open(0);
		Camera.Parameters parameters = camera.getParameters();
		// unflatten reads semicolon-separated key=value pairs and each list value is
		// comma-separated; the fps ranges also have commas inside their parentheses, so they
		// cannot be split on every comma.
		parameters.unflatten("preview-size-values=640x480,1280x720;"
				+ "focus-mode-values=auto,continuous-video;"
				+ "flash-mode-values=off,torch;"
				+ "preview-fps-range-values=(15000,30000),(30000,30000);"
				+ "vertical-view-angle=60");

		CameraFeatures features = new CameraFeatures(parameters);

		CamSize[] sizes = features.getPreviewSizes();
		assertEquals(2, sizes.length);
		// The sizes keep the order of the string, so index 1 is the second entry, 1280x720.
		assertEquals(1280, sizes[1].getWidth());
		assertEquals(720, sizes[1].getHeight());
		assertArrayEquals(new String[] {"auto", "continuous-video"}, features.getFocusModeValues());
		assertArrayEquals(new String[] {"off", "torch"}, features.getFlashModeValues());
		ArrayList<IntRange> ranges = features.getPreviewFrameRateRangeValues();
		assertEquals(2, ranges.size());
		assertEquals(15000, ranges.get(0).getMin());
		assertEquals(30000, ranges.get(0).getMax());
		assertEquals(30000, ranges.get(1).getMin());
		// The 60 degree vertical angle is halved to 30 before the tangent is taken, about 0.577,
		// and the check allows a difference of 1e-6.
		assertEquals(Math.tan(Math.toRadians(30)), features.getVFOVTanBy2(), 1e-6);
		camera.release();
	}
}
