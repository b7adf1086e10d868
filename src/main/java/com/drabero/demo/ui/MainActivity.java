/*
 * Home screen that gates the demo features behind an activation code and a loaded face engine. On
 * start it either asks for a code or, if one is stored, loads the models on a worker thread while
 * a dot animation runs. Success publishes the engine in the static ENGINE field, reloads the face
 * library and enables the feature buttons. Each feature launch re-verifies the stored code with
 * the gateway on a background thread before starting the activity, and every worker-thread result
 * reaches the views through uiHandler.
 */
package com.drabero.demo.ui;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.drabero.demo.R;
import com.drabero.demo.db.FaceLibrary;
import com.drabero.demo.engine.ModelLoader;
import com.drabero.demo.engine.JalralioFaceEngine;
import com.drabero.demo.gateway.GatewayApi;
import com.drabero.demo.gateway.GatewayConfig;

public class MainActivity extends AppCompatActivity {

    /** 全局引擎实例，初始化成功后赋值 */
    public static volatile JalralioFaceEngine ENGINE;

    private TextView tvStatus;
    /**
     * Bound to the main looper so worker threads can update views and the loading animation can
     * reschedule itself.
     */
    private final Handler uiHandler = new Handler(Looper.getMainLooper());

    /** 受引擎加载控制的按钮 ID 列表 */
    private static final int[] ENGINE_REQUIRED_IDS = {
            R.id.face_enroll, R.id.face_verify, R.id.face_search, R.id.liveness_detection, R.id.face_data_manager, R.id.two_face_verify
    };

    /** 加载动画相关 */
    private boolean loadingAnimRunning = false;
    /**
     * Index into loadingDots for the next tick; wraps modulo 3.
     */
    private int loadingDotIndex = 0;
    private final String[] loadingDots = {".", "..", "..."};
    /** 最小显示时长 2 秒 */
    private static final long MIN_LOADING_MS = 2000;
    private long loadingStartTime = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        tvStatus = findViewById(R.id.tvStatus);

        // Feature buttons go through checkThenStart, while the activation and settings screens
        // open directly and stay usable without an engine.
        findViewById(R.id.face_enroll).setOnClickListener(v -> checkThenStart(EnrollCameraActivity.class));
        findViewById(R.id.face_verify).setOnClickListener(v -> checkThenStart(Verify1v1Activity.class));
        findViewById(R.id.face_search).setOnClickListener(v -> checkThenStart(Search1NActivity.class));
        findViewById(R.id.liveness_detection).setOnClickListener(v -> checkThenStart(LivenessActivity.class));
        findViewById(R.id.face_data_manager).setOnClickListener(v -> checkThenStart(FaceManageActivity.class));
        findViewById(R.id.two_face_verify).setOnClickListener(v -> checkThenStart(TwoImageVerifyActivity.class));
        findViewById(R.id.activation_manage).setOnClickListener(v ->
                startActivity(new Intent(this, ActivationManageActivity.class)));
        findViewById(R.id.params_setting).setOnClickListener(v ->
                startActivity(new Intent(this, SettingsActivity.class)));

        // 加载中：所有按钮置灰
        setEngineButtonsEnabled(false);

        // An empty stored code means the dialog must succeed before initEngine runs; otherwise the
        // engine loads right away and the code is only checked when a feature is opened.
        String code = GatewayConfig.getActivationCode(this);
        if (code == null || code.isEmpty()) {
            showLoginDialog();
        } else {
            initEngine();
        }
    }

    /**
     * Disabled buttons are also dimmed to 40% opacity; IDs missing from the layout are skipped.
     */
    private void setEngineButtonsEnabled(boolean enabled) {
        for (int id : ENGINE_REQUIRED_IDS) {
            View v = findViewById(id);
            if (v != null) { v.setEnabled(enabled); v.setAlpha(enabled ? 1f : 0.4f); }
        }
    }

    /**
     * 引擎加载时的逐点动画。
     */
    private void startLoadingAnimation() {
        // The flag keeps a second start from posting a second runnable chain, which would double
        // the tick rate.
        if (loadingAnimRunning) return;
        loadingAnimRunning = true;
        loadingDotIndex = 0;
        loadingStartTime = System.currentTimeMillis();
        uiHandler.post(loadingRunnable);
    }

    private void stopLoadingAnimation() {
        loadingAnimRunning = false;
        // Removing pending callbacks ends the chain, and the cleared flag makes any tick that
        // still runs return without reposting.
        uiHandler.removeCallbacks(loadingRunnable);
    }

    /**
     * Shows the status with one, two, then three dots, advancing every 400 ms by reposting itself.
     */
    private final Runnable loadingRunnable = new Runnable() {
        @Override
        public void run() {
            if (!loadingAnimRunning) return;
            tvStatus.setText("引擎加载中" + loadingDots[loadingDotIndex]);
            loadingDotIndex = (loadingDotIndex + 1) % loadingDots.length;
            uiHandler.postDelayed(this, 400);
        }
    };

    /**
     * Refuses launches until ENGINE is set and ready, then verifies the stored code on a new
     * thread. The activity starts only if verification succeeds, and the ready text replaces the
     * checking message either way once the engine is ready.
     */
    private void checkThenStart(Class<?> cls) {
        if (ENGINE == null || !ENGINE.isReady()) {
            Toast.makeText(this, "引擎加载中，请稍候…", Toast.LENGTH_SHORT).show();
            return;
        }
        String code = GatewayConfig.getActivationCode(this);
        if (code == null || code.isEmpty()) { showLoginDialog(); return; }
        tvStatus.setText("校验激活码...");
        new Thread(() -> {
            GatewayApi.VerifyResult vr = GatewayApi.verifyCode(this, code);
            uiHandler.post(() -> {
                if (vr.ok()) startActivity(new Intent(this, cls));
                else Toast.makeText(this, "激活码校验失败: " + vr.msg, Toast.LENGTH_LONG).show();
                if (ENGINE != null && ENGINE.isReady()) tvStatus.setText(R.string.engine_ready);
            });
        }).start();
    }

    /**
     * The positive button gets its listener after show(), so a click does not close the dialog. It
     * closes only after a successful verification, which also stores the code and starts engine
     * loading. Cancelling is disabled and the negative button finishes the activity.
     */
    private void showLoginDialog() {
        EditText et = new EditText(this);
        et.setHint("请输入激活码");
        AlertDialog dlg = new AlertDialog.Builder(this)
                .setTitle("激活码登录").setCancelable(false).setView(et)
                .setPositiveButton("登录", null)
                .setNegativeButton("退出", (d, w) -> finish()).create();
        dlg.show();
        dlg.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
            String code = et.getText().toString().trim();
            if (code.isEmpty()) { Toast.makeText(this, "请输入激活码", Toast.LENGTH_SHORT).show(); return; }
            // The button stays disabled during the request so repeated taps do not start parallel
            // verifications.
            v.setEnabled(false); tvStatus.setText("验证中...");
            new Thread(() -> {
                GatewayApi.VerifyResult vr = GatewayApi.verifyCode(this, code);
                uiHandler.post(() -> {
                    v.setEnabled(true);
                    if (vr.ok()) { GatewayConfig.setActivationCode(this, code); dlg.dismiss(); initEngine(); }
                    else Toast.makeText(this, "验证失败: " + vr.msg, Toast.LENGTH_LONG).show();
                });
            }).start();
        });
    }

    /** 启动引擎加载，播放逐点动画，成功时至少 2 秒后显示结果 */
    private void initEngine() {
        startLoadingAnimation();
        final long startTime = System.currentTimeMillis();

        new Thread(() -> {
            try {
                // All loading runs on this worker thread; only view changes are posted back to the
                // UI.
                String dir = ModelLoader.ensureModels(this);
                SharedPreferences sp = getSharedPreferences(SettingsActivity.PREFS_SETTINGS, MODE_PRIVATE);
                String recog = sp.getString("recognizer_model", "face_recognizer_light.csta");
                // Reads one flag per model index from the keys model_0 to model_13, falling back
                // to defOn for unset keys.
                boolean[] flags = new boolean[JalralioFaceEngine.M_COUNT];
                boolean[] defOn = {true, true, true, false, true, false, true, true, false, false, true, true, true, true};
                for (int i=0;i<flags.length;i++) flags[i] = sp.getBoolean("model_"+i, defOn[i]);
                // 开启模型 7 时联动开启模型 6
                if (flags[JalralioFaceEngine.M_FAS_SECOND]) flags[JalralioFaceEngine.M_FAS_FIRST] = true;

                JalralioFaceEngine e = new JalralioFaceEngine();
                boolean ok = e.init(dir, recog, flags);
                // Only a successful init assigns ENGINE, so on failure checkThenStart keeps
                // refusing launches and the buttons stay disabled.
                if (ok) {
                    ENGINE = e;
                    FaceLibrary.get().reload(this);
                    int loadedCount = countLoaded(e);
                    // 计算最少等待时间，满足 2 秒
                    long elapsed = System.currentTimeMillis() - startTime;
                    // Delays the ready state so loading shows for at least 2 seconds: an init
                    // finishing after 700 ms waits 1300 ms, and one taking 2500 ms waits 0.
                    long wait = Math.max(0, MIN_LOADING_MS - elapsed);
                    uiHandler.postDelayed(() -> {
                        stopLoadingAnimation();
                        tvStatus.setText("就绪(" + loadedCount + "模型)");
                        setEngineButtonsEnabled(true);
                        Log.d("Jalralio6Main", "loaded models=" + loadedSummary(e));
                    }, wait);
                } else {
                    uiHandler.post(() -> {
                        stopLoadingAnimation();
                        tvStatus.setText(R.string.engine_failed);
                        Toast.makeText(this, R.string.engine_failed, Toast.LENGTH_LONG).show();
                    });
                }
            } catch (Exception ex) {
                // An exception from model preparation or init stops the animation and shows its
                // message, leaving the buttons disabled.
                ex.printStackTrace();
                uiHandler.post(() -> {
                    stopLoadingAnimation();
                    tvStatus.setText("初始化异常: " + ex.getMessage());
                });
            }
        }).start();
    }

    /**
     * Counts loaded models over the same M_COUNT indexes as the flags array.
     */
    private static int countLoaded(JalralioFaceEngine e) {
        int n=0; for (int i=0;i<JalralioFaceEngine.M_COUNT;i++) if (e.isModelLoaded(i)) n++; return n;
    }

    /**
     * Joins the MODEL_NAMES of loaded indexes, separated by semicolons, for the debug log.
     */
    private static String loadedSummary(JalralioFaceEngine e) {
        StringBuilder sb = new StringBuilder();
        for (int i=0;i<JalralioFaceEngine.M_COUNT;i++) if (e.isModelLoaded(i)) sb.append(JalralioFaceEngine.MODEL_NAMES[i]).append("; ");
        return sb.toString();
    }

    @Override protected void onDestroy() {
        super.onDestroy();
        // Removes any pending animation tick so it does not run after the activity is gone.
        stopLoadingAnimation();
    }
}
