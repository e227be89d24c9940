/*
 * Checks that AnprServiceCoreClient, talking to the host started in the same process, recognises a
 * drawn scene: a light rectangle on a dark background comes back as one plate with the rectangle's
 * box and the fixed country, and a plain background gives an empty result. Each call answers
 * later, so the test waits for a "result" event and reads the matching entry of the listener's
 * results list.
 */
package com.peltatro.anpr.service;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Looper;

import com.peltatro.anpr.api.AnprResult;
import com.peltatro.anpr.api.RecognitionParams;
import com.peltatro.anpr.host.AnprHost;
import com.peltatro.anpr.servicecommon.AnprServiceCoreClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AnprServiceCoreTest {

    /**
     * Draws a 320 x 240 dark frame; with withPlate it adds a light rectangle whose corners (100,
     * 90) and (220, 130) give the 120 x 40 box at (100, 90) that the test expects back.
     */
    private static Bitmap drawScene(boolean withPlate) {
        Bitmap bitmap = Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.rgb(40, 44, 52));
        if (withPlate) {
            Paint paint = new Paint();
            paint.setColor(Color.rgb(235, 235, 228));
            canvas.drawRect(100, 90, 220, 130, paint);
        }
        return bitmap;
    }

    /** The still-image client reaches AnprServiceCore and gets the rectangle's box back. */
    @Test
    public void recognizeStillImage_reportsTheLightRectangle_andNothingOnAPlainImage() throws Exception {
        AnprHost.start();
        AnprServiceCoreClient client = new AnprServiceCoreClient(RuntimeEnvironment.getApplication());
        // Runs the work queued on the main looper after the client is built, so the client can
        // reach the service before its first call.
        shadowOf(Looper.getMainLooper()).idle();

        RecognitionParams params = new RecognitionParams();
        // With automatic country detection off, the fixed "DE" is expected as the result's
        // country.
        params.propAutoCountryCode().set(false);
        params.propCountryCode().set("DE");

        RecordingEngineListener listener = new RecordingEngineListener();
        assertTrue(client.recognizeStillImage(params, drawScene(true), listener));
        assertTrue(listener.await("result", 5000));
        AnprResult[] found = listener.results.get(0);
        assertEquals(1, found.length);
        assertEquals(100, found[0].getX());
        assertEquals(90, found[0].getY());
        assertEquals(120, found[0].getWidth());
        assertEquals(40, found[0].getHeight());
        assertEquals("DE", found[0].getCountry());
        assertEquals(7, found[0].getPlate().length());

        // Only events are cleared, so await waits for the second result, while results keeps the
        // first and the plain scene's answer lands at index 1.
        listener.events.clear();
        assertTrue(client.recognizeStillImage(params, drawScene(false), listener));
        assertTrue(listener.await("result", 5000));
        assertEquals(0, listener.results.get(1).length);
    }
}
