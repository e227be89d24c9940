package com.peltatro.camera.session;

public class CamRotationParameters {
    // Computes the rotation and orientation of captured video frames.

    // this is camera capture orientation value. It can be adjusted with the tablet argument
    private int captureRotation = 0;

    // this is requested capture rotation
    private int requestedRotation;
    // camera sensor rotation
    private int cameraRotation;
    // the device is a tablet
    private boolean tablet;
    // camera type
    private CamType camType;

    private boolean captureLandscape = false;

    /**
     * aRotationRule is DYNAMIC or one of the fixed angles; any other value is treated as 0.
     */
    public CamRotationParameters( int aRequestedRotation, int aCameraRotation, boolean aTablet, int aRotationRule, CamType aCamType ) {
        requestedRotation = aRequestedRotation;
        cameraRotation = aCameraRotation;
        tablet = aTablet;
        camType = aCamType;

        computeCaptureRotation( aRotationRule );
    }

    private void computeCaptureRotation(final int aRotationRule)
    {
        // use requested capture rotation if `default` value was retrieved
        int rotation;

        switch( aRotationRule ) {
            case CamSessionParams.DYNAMIC: { // default - use requested rotation
                rotation = requestedRotation;
                break;
            }
            case CamSessionParams.FIXED_PORTRAIT: { // no rotation
                // On a tablet, each fixed rotation maps to the one 90 degrees below it (0 to
                // 270, 90 to 0).
                if( tablet ) {
                    rotation = 270;
                } else {
                    rotation = 0;
                }
                break;
            }
            case CamSessionParams.FIXED_LANDSCAPE: { // 90 degrees
                if( tablet ) {
                    rotation = 0;
                } else {
                    rotation = 90;
                }
                break;
            }
            case CamSessionParams.FIXED_PORTRAIT_INVERSE: { // 180 degrees
                if( tablet ) {
                    rotation = 90;
                } else {
                    rotation = 180;
                }
                break;
            }
            case CamSessionParams.FIXED_LANDSCAPE_INVERSE: { // 270 degrees
                if( tablet ) {
                    rotation = 180;
                } else {
                    rotation = 270;
                }
                break;
            }
            default: {
                rotation = 0;
            }
        }

        // Always true here, since rotation is never negative unless requestedRotation is.
        if( rotation >= 0 ) {
            int result = rotation;
            // Front camera: rotation minus camera rotation, then negated mod 360. Example:
            // rotation 90, camera 270 gives (450-270)%360=180, then (360-180)%360=180.
            if( camType == CamType.FRONT ) {
                result += 360;
                result = ( result - cameraRotation ) % 360;
                result = (360 - result) % 360;
            }else {
                result += cameraRotation;
            }
            // Back camera sums are reduced here. Example: 270 + 90 gives 0.
            result = result % 360;

            captureRotation = result;
            // Landscape follows the rotation before camera rotation is added, and is flipped on a
            // tablet.
            captureLandscape = (rotation == 90 || rotation == 270);
            if( tablet )
                captureLandscape = !captureLandscape;
        }
    }

    public int getResultCaptureRotation() {
        return captureRotation;
    }

    public boolean isResultCaptureLandscape() {
        return captureLandscape;
    }

}
