/*
 * Lets the user edit the settings read by the face screens and stores them in two preference
 * files: threshold, liveness, recognizer file and model test interval in settings_prefs, and the
 * live camera index in live_prefs. onCreate fills the views from stored values, fills the camera
 * list once the camera provider is ready, and builds one switch per test model. Model switches are
 * written as soon as they are toggled, while the other values are written only by the save button
 * after validation. A separate button checks the stored activation code against the gateway on a
 * background thread and reports the result in a toast.
 */
package com.drabero.demo.ui;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.camera.core.CameraInfo;
import androidx.camera.lifecycle.ProcessCameraProvider;
import androidx.core.content.ContextCompat;

import com.drabero.demo.R;
import com.drabero.demo.engine.JalralioFaceEngine;
import com.drabero.demo.gateway.GatewayApi;
import com.drabero.demo.gateway.GatewayConfig;

import java.util.List;

/** 算法设置页 */
public class SettingsActivity extends AppCompatActivity {

    /**
     * Public so other screens can share these file and key names; Search1NActivity repeats the
     * threshold and liveness literals and must match them.
     */
    public static final String PREFS_SETTINGS = "settings_prefs";
    public static final String KEY_MATCH_THRESHOLD = "match_threshold";
    public static final String KEY_LIVE_ENABLE = "live_enable";
    public static final String KEY_MODEL_TEST_INTERVAL = "model_test_interval";

    // 实况参数
    public static final String PREFS_LIVE = "live_prefs";
    /**
     * Kept in a separate file from the algorithm settings; the value is a position in the camera
     * list built below.
     */
    public static final String KEY_CAMERA_INDEX = "camera_index";

    private EditText etThreshold;
    private EditText etInterval;
    private Switch switchLive;
    private Spinner spinnerRecognizer;
    private Spinner spinnerCamera;

    // 各模型测试开关的默认状态，下标与 JalralioFaceEngine.MODEL_NAMES 对应
    private static final boolean[] MODEL_DEFAULT = {
            true,
            true,
            true,
            false,
            true,
            false,
            true,
            true,
            false,
            false,
            true,
            true,
            true,
            true
    };

    // 识别模型选项（用户可选，默认轻量化版 4.5MB）
    private static final String[] RECOG_NAMES = {"轻量化 (4.5MB)", "普通版 (98MB)", "口罩版 (94MB)"};
    /**
     * Parallel to RECOG_NAMES: spinner position i selects RECOG_FILES[i], and the file name, not
     * the position, is what gets saved.
     */
    private static final String[] RECOG_FILES = {
            "face_recognizer_light.csta",
            "face_recognizer.csta",
            "face_recognizer_mask.csta"
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        etThreshold = findViewById(R.id.etThreshold);
        etInterval = findViewById(R.id.etTestInterval);
        switchLive = findViewById(R.id.switchLive);
        spinnerRecognizer = findViewById(R.id.spinnerRecognizer);
        spinnerCamera = findViewById(R.id.spinnerCamera);

        SharedPreferences sp = getSharedPreferences(PREFS_SETTINGS, MODE_PRIVATE);

        // 识别模型下拉框
        ArrayAdapter<String> recogAdapter = new ArrayAdapter<>(this,
                android.R.layout.simple_spinner_item, RECOG_NAMES);
        spinnerRecognizer.setAdapter(recogAdapter);
        // When the saved name matches none of RECOG_FILES the spinner keeps its first entry, the
        // light model, which is also the default.
        String curRecog = sp.getString("recognizer_model", "face_recognizer_light.csta");
        for (int i = 0; i < RECOG_FILES.length; i++) {
            if (RECOG_FILES[i].equals(curRecog)) { 
                spinnerRecognizer.setSelection(i); break; 
            }
        }

        // 设置加载（从settings_prefs读取）
        float threshold = sp.getFloat(KEY_MATCH_THRESHOLD, 0.62f);
        etThreshold.setText(String.valueOf(threshold));
        switchLive.setChecked(sp.getBoolean(KEY_LIVE_ENABLE, true));
        // Default 6 matches the fallback used when save cannot parse the interval field.
        etInterval.setText(String.valueOf(sp.getInt(KEY_MODEL_TEST_INTERVAL, 6)));

        // 实况摄像头下拉框 —— 异步枚举，回调在主线程执行
        ProcessCameraProvider.getInstance(this).addListener(() -> {
            try {
                ProcessCameraProvider provider = ProcessCameraProvider.getInstance(this).get();
                List<CameraInfo> infos =
                        provider.getAvailableCameraInfos();
                int count = (infos == null || infos.isEmpty()) ? 0 : infos.size();

                if (count == 0) {
                    // 未检测到摄像头
                    spinnerCamera.setEnabled(false);
                    return;
                }

                String[] names = new String[count];
                for (int i = 0; i < count; i++) {
                    names[i] = "摄像头 " + (i + 1);
                }
                ArrayAdapter<String> adapter = new ArrayAdapter<>(this,
                        android.R.layout.simple_spinner_item, names);
                spinnerCamera.setAdapter(adapter);
                SharedPreferences lpsp = getSharedPreferences(PREFS_LIVE, MODE_PRIVATE);
                int saved = lpsp.getInt(KEY_CAMERA_INDEX, 0);
                // Clamps an index saved when more cameras were present; saved 2 with only two
                // cameras falls back to 0.
                if (saved < 0 || saved >= count) saved = 0;
                spinnerCamera.setSelection(saved);
            } catch (Exception e) {
                e.printStackTrace();
                spinnerCamera.setEnabled(false);
            }
        }, ContextCompat.getMainExecutor(this));

        // 模型测试开关
        LinearLayout modelBox = findViewById(R.id.modelSwitchContainer);
        // One row per model index, so JalralioFaceEngine.MODEL_NAMES and MODEL_DEFAULT must each
        // hold at least M_COUNT entries in the same order, or this loop throws.
        for (int i = 0; i < JalralioFaceEngine.M_COUNT; i++) {
            // Copied into a final local so each listener writes the key of its own row.
            final int idx = i;
            LinearLayout row = new LinearLayout(this);
            row.setOrientation(LinearLayout.HORIZONTAL);
            row.setGravity(Gravity.CENTER_VERTICAL);

            TextView label = new TextView(this);
            label.setLayoutParams(new LinearLayout.LayoutParams(0,
                    ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            label.setText(JalralioFaceEngine.MODEL_NAMES[i]);
            label.setTextColor(ContextCompat.getColor(this, R.color.face_main_color));
            label.setTextSize(12);
            label.setTypeface(null, android.graphics.Typeface.BOLD);
            label.setPadding(0, 4, 0, 4);

            Switch sw = new Switch(this);
            sw.setChecked(sp.getBoolean("model_" + i, MODEL_DEFAULT[i]));
            // Writes the model_i key immediately, so these switches are kept even when the page is
            // left with back instead of save.
            sw.setOnCheckedChangeListener((v, isChecked) ->
                    sp.edit().putBoolean("model_" + idx, isChecked).apply());

            row.addView(label);
            row.addView(sw);
            modelBox.addView(row);
        }

        findViewById(R.id.btnBack).setOnClickListener(v -> finish());
        findViewById(R.id.btnSave).setOnClickListener(v -> {
            String s = etThreshold.getText().toString().trim();
            float t;
            // Unparsable text stops the save with a toast and nothing is written.
            try { t = Float.parseFloat(s); } catch (Exception e) {
                Toast.makeText(this, "阈值格式错误", Toast.LENGTH_SHORT).show();
                return;
            }
            if (t < 0 || t > 1) { 
                Toast.makeText(this, "阈值需在 0.0 ~ 1.0 之间", Toast.LENGTH_SHORT).show(); 
                return; 
            }
            int interval;
            // A bad interval does not block the save: unparsable text becomes 6, then the value is
            // clamped to 1..60, so 0 becomes 1 and 100 becomes 60.
            try { interval = Integer.parseInt(etInterval.getText().toString().trim()); }
            catch (Exception e) { interval = 6; }
            if (interval < 1) interval = 1;
            if (interval > 60) interval = 60;

            String newRecog = RECOG_FILES[spinnerRecognizer.getSelectedItemPosition()];
            // Read before the edit below so the warning compares against the previous model.
            String oldRecog = sp.getString("recognizer_model", "face_recognizer_light.csta");
            sp.edit().putFloat(KEY_MATCH_THRESHOLD, t)
                    .putBoolean(KEY_LIVE_ENABLE, switchLive.isChecked())
                    .putString("recognizer_model", newRecog)
                    .putInt(KEY_MODEL_TEST_INTERVAL, interval)
                    .apply();

            // 实况摄像头（写入 live_prefs）
            SharedPreferences lpsp = getSharedPreferences(PREFS_LIVE, MODE_PRIVATE);
            int camIdx = spinnerCamera.getSelectedItemPosition();
            // getSelectedItemPosition gives -1 when the camera list is empty or not yet filled, so
            // camera 0 is stored then.
            if (camIdx < 0) camIdx = 0;
            lpsp.edit().putInt(KEY_CAMERA_INDEX, camIdx).apply();

            Toast.makeText(this, R.string.setting_saved, Toast.LENGTH_SHORT).show();
            // Only a toast is shown on a model change; no stored faces are altered here.
            if (!newRecog.equals(oldRecog)) {
                Toast.makeText(this, "识别模型已切换，旧人脸库特征不兼容，请删除重录/重新同步",
                        Toast.LENGTH_LONG).show();
            }
            finish();
        });

        // ──── 测试网关识别接口 ────
        findViewById(R.id.btnTestGateway).setOnClickListener(v -> {
            String code = GatewayConfig.getActivationCode(this);
            if (code == null || code.isEmpty()) {
                Toast.makeText(this, "请先设置激活码", Toast.LENGTH_SHORT).show();
                return;
            }
            Toast.makeText(this, "正在连接网关 " + GatewayConfig.GATEWAY_BASE_URL,
                    Toast.LENGTH_SHORT).show();
            // The gateway call runs off the main thread, and its result is posted back to the main
            // looper before any toast is shown.
            new Thread(() -> {
                GatewayApi.VerifyResult vr = GatewayApi.verifyCode(this, code);
                new Handler(Looper.getMainLooper()).post(() -> {
                    if (vr.ok()) {
                        Toast.makeText(this,
                                "连接成功: " + vr.msg,
                                Toast.LENGTH_LONG).show();
                    } else {
                        Toast.makeText(this, "连接失败: " + vr.msg,
                                Toast.LENGTH_LONG).show();
                    }
                });
            }).start();
        });
    }
}
