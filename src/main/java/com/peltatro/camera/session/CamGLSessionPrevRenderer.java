/*
 * A sub-renderer linked to a CamGlRenderer that receives camera orientation changes and does
 * nothing with them.
 */
package com.peltatro.camera.session;

public class CamGLSessionPrevRenderer extends CamGlSubRenderer implements CamSession.CameraOrientationListener {

    public CamGLSessionPrevRenderer(CamGlRenderer renderer) {
        super(renderer);
    }

    @Override
    public void onCameraOrientationChange(int angle) {
    }
}
