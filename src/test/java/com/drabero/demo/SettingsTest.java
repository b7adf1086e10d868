/*
 * Drives SettingsActivity's form through its views and checks what reaches the settings_prefs
 * SharedPreferences. It covers the defaults shown, the refusal of bad thresholds, the bounds put
 * on the test interval, and the per-model switches. The last test shows that a stored switch state
 * is read by the next MainActivity start, which then loads one model fewer.
 */
package com.drabero.demo;

import static com.drabero.demo.TestSupport.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Switch;

import com.drabero.demo.ui.MainActivity;
import com.drabero.demo.ui.SettingsActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The settings screen and the screens that read its values. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    private SettingsActivity a;
    private SharedPreferences sp;

    @Before public void setUp() throws Exception {
        TestSupport.reset();
        a = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        sp = a.getSharedPreferences("settings_prefs", 0);
    }

    /**
     * Fills both fields, presses save and returns only the latest toast; where saving shows more
     * than one, earlier ones are checked with showedToast.
     */
    private String save(String threshold, String interval) {
        ((EditText) a.findViewById(R.id.etThreshold)).setText(threshold);
        ((EditText) a.findViewById(R.id.etTestInterval)).setText(interval);
        a.findViewById(R.id.btnSave).performClick();
        return ShadowToast.getTextOfLatestToast();
    }

    @Test public void showsDefaultsAndSavesValidValues() {
        assertEquals("0.62", text(a, R.id.etThreshold));
        assertEquals("6", text(a, R.id.etTestInterval));
        assertTrue(((Switch) a.findViewById(R.id.switchLive)).isChecked());
        Spinner recognizer = a.findViewById(R.id.spinnerRecognizer);
        assertEquals("轻量化 (4.5MB)", recognizer.getSelectedItem());

        ((Switch) a.findViewById(R.id.switchLive)).setChecked(false);
        recognizer.setSelection(1);
        // Choosing the second recognizer entry makes the model-switch warning the last toast; the
        // saved toast came before it.
        assertEquals("识别模型已切换，旧人脸库特征不兼容，请删除重录/重新同步", save("0.8", "100"));
        assertTrue(ShadowToast.showedToast("设置已保存"));
        assertEquals(0.8f, sp.getFloat("match_threshold", 0), 0);
        assertFalse(sp.getBoolean("live_enable", true));
        assertEquals("face_recognizer.csta", sp.getString("recognizer_model", ""));
        // An interval of 100 is stored as 60, its upper bound.
        assertEquals(60, sp.getInt("model_test_interval", 0));
        // Saving also writes camera index 0 into the separate live_prefs file.
        assertEquals(0, a.getSharedPreferences("live_prefs", 0).getInt("camera_index", -1));
        assertTrue(a.isFinishing());
    }

    @Test public void refusesBadThresholdsAndClampsTheInterval() {
        assertEquals("阈值格式错误", save("abc", "6"));
        assertEquals("阈值需在 0.0 ~ 1.0 之间", save("1.5", "6"));
        // Neither refused threshold is written, so the key is still absent after both attempts.
        assertFalse(sp.contains("match_threshold"));
        // An interval of 0 is raised to 1, and a non-number falls back to 6, the same default the
        // field first shows.
        save("0.5", "0");
        assertEquals(1, sp.getInt("model_test_interval", 0));
        save("0.5", "x");
        assertEquals(6, sp.getInt("model_test_interval", 0));
    }

    @Test public void modelSwitchesAreStoredAndUsedByTheEngineLoad() {
        ViewGroup box = a.findViewById(R.id.modelSwitchContainer);
        // There is one row per model, 14 in all, and each row's second child is its switch, so
        // child 13 holds the last model's switch.
        assertEquals(14, box.getChildCount());
        Switch quality = (Switch) ((ViewGroup) box.getChildAt(13)).getChildAt(1);
        quality.setChecked(false);
        // The switch writes model_13 as soon as it is toggled, without pressing save.
        assertFalse(sp.getBoolean("model_13", true));
        MainActivity main = TestSupport.startWithCode().get();
        // With model 13 off the engine loads 9 models, not the 10 of a default start.
        assertEquals("就绪(9模型)", text(main, R.id.tvStatus));
        assertFalse(MainActivity.ENGINE.isModelLoaded(13));
    }
}
