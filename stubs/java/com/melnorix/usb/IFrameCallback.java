/*
 * Stand-in for the USB/UVC camera library's frame callback (outside code, not available here).
 */
package com.melnorix.usb;

import java.nio.ByteBuffer;

public interface IFrameCallback {
	void onFrame(ByteBuffer frame);
	boolean isReady();
}
