/*
 * Calls JalralioFaceEngine directly, with no activity. The engine is initialised from the folder
 * returned by ModelLoader.ensureModels and then scores quality, mask and eye state on ARGB pixel
 * arrays of the 320x400 picture from TestSupport.face(0).
 */
package com.drabero.demo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static com.drabero.demo.TestSupport.px;

import android.graphics.Bitmap;

import com.drabero.demo.engine.JalralioFaceEngine;
import com.drabero.demo.engine.ModelLoader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.file.Files;

/** JalralioFaceEngine's own rules, on pictures the engine stand-in reads. */
@RunWith(RobolectricTestRunner.class)
public class EngineTest {
    /**
     * Paints one rectangle onto the default face and returns its pixels, for example a patch over
     * the eyes or over the lower face.
     */
    private static int[] cover(int color, float l, float t, float r, float b) {
        return px(TestSupport.cover(TestSupport.face(0), color, l, t, r, b));
    }

    /**
     * After a successful init, a second init from an empty folder fails and unloads everything, so
     * isReady is false and isModelLoaded is false for every index from -1 to M_COUNT, including
     * both out-of-range ends.
     */
    @Test public void failedInitLeavesNoModelLoaded() throws Exception {
        JalralioFaceEngine e = new JalralioFaceEngine();
        assertTrue(e.init(ModelLoader.ensureModels(TestSupport.app())));
        assertTrue(e.isModelLoaded(JalralioFaceEngine.M_QUALITY));
        assertFalse(e.init(Files.createTempDirectory("empty").toString()));
        assertFalse(e.isReady());
        for (int i = -1; i <= JalralioFaceEngine.M_COUNT; i++) assertFalse(e.isModelLoaded(i));
    }

    @Test public void reductionsOfQualityMaskAndEyes() {
        JalralioFaceEngine e = new JalralioFaceEngine();
        assertTrue(e.init(ModelLoader.ensureModels(TestSupport.app())));
        int[] sharp = px(TestSupport.face(0));
        Bitmap small = Bitmap.createScaledBitmap(TestSupport.face(0), 20, 25, true);
        // Scaling down to 20x25 and back up to 320x400 blurs the face, which lowers the quality
        // score from 1.0 to 0.6.
        int[] blurred = px(Bitmap.createScaledBitmap(small, 320, 400, true));
        assertEquals(1.0f, e.predictQuality(sharp, 320, 400, 0), 1e-6);
        assertEquals(0.6f, e.predictQuality(blurred, 320, 400, 0), 1e-6);
        // With 1 as the last argument, quality and eye state return -1.
        assertEquals(-1f, e.predictQuality(sharp, 320, 400, 1), 1e-6);

        assertEquals(0, e.predictMask(sharp, 320, 400, 0));
        assertEquals(1, e.predictMask(cover(0xFF6FA8DC, 112, 225, 208, 300), 320, 400, 0));

        assertEquals(1, e.predictEyeState(sharp, 320, 400, 0));
        assertEquals(0, e.predictEyeState(cover(0xFFE0AC8C, 160, 140, 220, 200), 320, 400, 0));
        assertEquals(-1, e.predictEyeState(sharp, 320, 400, 1));
    }
}
