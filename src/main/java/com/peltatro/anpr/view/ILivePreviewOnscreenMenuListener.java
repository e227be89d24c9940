/*
 * Callbacks through which the live preview's on-screen menu reports flash, resolution, location,
 * notes and settings choices.
 */
package com.peltatro.anpr.view;

public interface ILivePreviewOnscreenMenuListener {
    void onFlashAuto();
    void onFlashOn();
    void onFlashOff();
    void onRes1080p();
    void onRes720p();
    void onRes480p();
    void onResUltraHigh();
    void onLocationOn();
    void onLocationOff();
    void onNotesOn();
    void onNotesOff();
    void onShowSettings();
}
