/*
 * Stand-in for the USB/UVC camera library's frame size (outside code, not available here).
 */
package com.melnorix.usb;

public class Size {
	public int width;
	public int height;

	Size(int width, int height) {
		this.width = width;
		this.height = height;
	}
}
