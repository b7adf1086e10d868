package com.drabero.demo;

import static com.drabero.demo.TestSupport.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;

import com.drabero.demo.gateway.GatewayConfig;
import com.drabero.demo.ui.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * These are the entries that must stay off until the engine is ready and be on once it is.
     */
    private static final int[] FEATURES = {R.id.face_enroll, R.id.face_verify, R.id.face_search,
            R.id.liveness_detection, R.id.face_data_manager, R.id.two_face_verify};

    @Before public void setUp() throws Exception { TestSupport.reset(); }

    @Test public void withoutCodeAsksForItAndKeepsFeaturesOff() {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        AlertDialog dlg = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertTrue(dlg.isShowing());
        for (int id : FEATURES) assertFalse(a.findViewById(id).isEnabled());
        // Confirming with nothing typed is refused with a toast, and the dialog stays open, so the
        // app can't be passed without a code.
        dlg.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals("请输入激活码", ShadowToast.getTextOfLatestToast());
        assertTrue(dlg.isShowing());
    }

    @Test public void withStoredCodeLoadsTheEngineAndEnablesFeatures() {
        MainActivity a = TestSupport.startWithCode().get();
        assertEquals("就绪(10模型)", text(a, R.id.tvStatus));
        for (int id : FEATURES) assertTrue(a.findViewById(id).isEnabled());
        // Loading leaves a non-empty light recognizer model under the app's files directory.
        assertTrue(new File(a.getFilesDir(), "models/face_recognizer_light.csta").length() > 0);
    }

    @Test public void withoutDetectorFileTheEngineFails() {
        // A directory takes the detector file's place; mkdirs also creates models/ and must
        // succeed for the test to hold.
        assertTrue(new File(TestSupport.app().getFilesDir(), "models/face_detector.csta").mkdirs());
        GatewayConfig.setActivationCode(TestSupport.app(), "CODE-1");
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The failure status arrives later, so the main looper is idled until it shows.
        TestSupport.waitUntil(() -> text(a, R.id.tvStatus).equals(a.getString(R.string.engine_failed)));
        assertFalse(a.findViewById(R.id.face_enroll).isEnabled());
    }
}
