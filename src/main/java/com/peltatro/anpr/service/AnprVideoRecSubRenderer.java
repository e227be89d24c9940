/*
 * Renders camera frames for video recording through the shared camera GL renderer with no ANPR
 * overlays; each frame draw is handed unchanged to the base class.
 */
package com.peltatro.anpr.service;

import com.peltatro.camera.gl.EglContextManager;
import com.peltatro.camera.gl.EglSurfaceWrp;
import com.peltatro.camera.session.CamGLSessionPrevRenderer;
import com.peltatro.camera.session.CamSession;

public class AnprVideoRecSubRenderer extends CamGLSessionPrevRenderer {

    public AnprVideoRecSubRenderer(CamSession camSession) {
        super(camSession.getCamGLRenderer());
    }

    @Override
    public boolean onDrawSubFrame(EglContextManager glManager, int frameIndex, EglSurfaceWrp drawSurface) {
        return super.onDrawSubFrame(glManager, frameIndex, drawSurface);
    }
}
