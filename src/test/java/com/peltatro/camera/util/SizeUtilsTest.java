package com.peltatro.camera.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

/**
 * The size choices the camera devices make: the largest JPEG size, and the UVC preview size
 * picked from the closest width and closest height, the bigger of the two.
 */
public class SizeUtilsTest {
	private static final CamSize[] SIZES = {
			new CamSize(640, 480), new CamSize(1280, 720), new CamSize(800, 600)
	};

	private static void assertSize(int width, int height, CamSize size) {
		assertEquals(width, size.getWidth());
		assertEquals(height, size.getHeight());
	}

	@Test
	public void choosesByAreaAndByClosestSide() {
		// The largest area wins: 1280x720 is 921600 pixels, against 480000 for 800x600 and 307200
		// for 640x480.
		assertSize(1280, 720, SizeUtils.getMax(SIZES));
		assertNull(SizeUtils.getMax(new CamSize[0]));

		// 1000x700 as UvcCamDevice.startStreamCapture chooses it
		CamSize byWidth = SizeUtils.getClosestByWidth(SIZES, 1000);
		CamSize byHeight = SizeUtils.getClosestByHeight(SIZES, 700);
		assertSize(800, 600, byWidth);
		assertSize(1280, 720, byHeight);
		assertSize(1280, 720, SizeUtils.getBiggestByArea(byWidth, byHeight));
		// A height below every listed one picks the smallest, 480.
		assertSize(640, 480, SizeUtils.getClosestByHeight(SIZES, 100));
	}

	@Test
	public void parsesResolutionStrings() {
		assertSize(1920, 1080, SizeUtils.parseResolutionString("1920x1080"));
		// Returns null when the text is not two numbers joined by 'x'.
		assertNull(SizeUtils.parseResolutionString("1920"));
		assertNull(SizeUtils.parseResolutionString("wide x high"));
	}
}
