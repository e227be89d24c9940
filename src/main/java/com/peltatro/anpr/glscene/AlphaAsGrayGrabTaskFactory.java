/*
 * Supplies an AlphaAsGrayGrabTask sized to the given viewport width and height whenever a capture
 * grab task is requested.
 */
package com.peltatro.anpr.glscene;

import com.peltatro.camera.session.tasks.CamBaseGrabTask;
import com.peltatro.camera.session.tasks.IBaseGrabTaskFactory;

public class AlphaAsGrayGrabTaskFactory implements IBaseGrabTaskFactory {
    @Override
    public CamBaseGrabTask createCaptureGrabTask(int viewportWidth, int viewportHeight) {
        return new AlphaAsGrayGrabTask(viewportWidth, viewportHeight);
    }
}
