/*
 * Lets a session obtain an `ICamDevice` without knowing its concrete type.
 */
package com.peltatro.camera.session;

public interface ICamDeviceFactory {
	ICamDevice createDevice();
}
