/*
 * Runs live 1:1 verification against one face record chosen from the database, using frames
 * delivered by the camera base class. onReady reads the match threshold and the liveness switch
 * from settings, and wires the extra button to a chooser that sets target. onFrame draws every
 * detected box on each frame. Only every SLOW_INTERVAL-th frame extracts a feature for the largest
 * face, checks liveness and compares it with target, storing the outcome in lastHitInfo. All view
 * changes are posted to main, and lastHitInfo is read there.
 */
package com.drabero.demo.ui;

import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.util.Log;
import android.view.View;

import com.drabero.demo.R;
import com.drabero.demo.db.FaceDbHelper;
import com.drabero.demo.engine.JalralioFaceEngine;

import java.util.ArrayList;
import java.util.List;

/** 1:1 在线核验：选定库中一人，摄像头实时比对 */
public class Verify1v1Activity extends CameraBaseActivity {
    private static final String PREFS_SETTINGS = "settings_prefs";
    private static final String KEY_MATCH_THRESHOLD = "match_threshold";
    /**
     * Default used until onReady reads the stored threshold; scores at or above it count as a
     * match.
     */
    private float matchThreshold = 0.62f;

    private FaceDbHelper.FaceRecord target = null;
    /**
     * Extraction, liveness and comparison run on one frame in four; frameSeq is incremented before
     * the check, so frames 4, 8, 12 and so on take that path.
     */
    private static final int SLOW_INTERVAL = 4;
    private int frameSeq = 0;

    /** 当前命中的详细信息文本，无人脸时清空 */
    private volatile String lastHitInfo = null;
    /**
     * Counts matches that also passed liveness; nothing in this class resets it while the screen
     * is open.
     */
    private int hitCount = 0;

    // 最近一次活体检测结果，每 SLOW_INTERVAL 帧更新
    private volatile int lastSpoofStatus = JalralioFaceEngine.SPOOF_DETECTING;
    private boolean useVideoFas = false;
    private boolean hadFace = false;

    // 活体开关：从 SharedPreferences 读取，运行期间冻结
    private static final String KEY_LIVE_ENABLE = "live_enable";
    /**
     * Read once in onReady, so a changed setting takes effect the next time this screen is
     * readied.
     */
    private boolean liveEnable = true;

    @Override protected int getTitleRes() { return R.string.face_verify_1vs1; }
    @Override protected int getLayoutRes() { return R.layout.activity_verify; }

    @Override protected void onReady() {
        SharedPreferences sp = getSharedPreferences(PREFS_SETTINGS, MODE_PRIVATE);
        matchThreshold = sp.getFloat(KEY_MATCH_THRESHOLD, 0.62f);
        // 1:1 在线核验强制使用静态判断
        useVideoFas = false;
        liveEnable = sp.getBoolean(KEY_LIVE_ENABLE, true);

        btnExtra.setVisibility(View.VISIBLE);
        btnExtra.setText(R.string.btn_choose_face);
        btnExtra.setOnClickListener(v -> showChooseDialog());
    }

    private void showChooseDialog() {
        // Queried each time the button is pressed, so newly added faces appear in the list.
        List<FaceDbHelper.FaceRecord> records = FaceDbHelper.get(this).queryAll();
        if (records.isEmpty()) {
            new AlertDialog.Builder(this)
                    .setTitle(R.string.choose_face_hint).setMessage(R.string.faces_empty)
                    .setPositiveButton(R.string.confirm, null).show();
            return;
        }
        String[] names = new String[records.size()];
        // Dialog items map to records by index, so the selected position picks the matching
        // record.
        for (int i = 0; i < records.size(); i++) names[i] = records.get(i).name;
        new AlertDialog.Builder(this)
                .setTitle(R.string.btn_choose_face)
                .setItems(names, (d, which) -> {
                    target = records.get(which);
                    tvInfo.setText("比对目标: " + target.name);
                    JalralioFaceEngine.logFeature("1v1-目标库[" + target.name + "]",
                            target.feature);
                })
                .setNegativeButton(R.string.cancel, null).show();
    }

    @Override protected void onFrame(Bitmap frame, int w, int h) {
        frameSeq++;
        // Copies the frame into one packed int array that detect and the slow path both reuse.
        int[] argb = new int[w * h];
        frame.getPixels(argb, 0, w, 0, 0, w, h);

        float[] boxes = engine.detect(argb, w, h);
        List<FaceOverlayView.Box> overlayBoxes = new ArrayList<>();

        // Without a chosen target, the frame clears the boxes, shows the hint and skips
        // comparison.
        if (target == null) {
            String hint = getString(R.string.choose_face_hint);
            main.post(() -> {
                overlay.setBoxes(overlayBoxes);
                tvInfo.setText(hint);
            });
            return;
        }

        // 每帧：检测脸、画框；有脸时沿用上次命中信息，避免闪烁
        if (boxes != null && boxes.length >= 4) {
            int n = boxes.length / 4;
            for (int i = 0; i < n; i++) {
                // Boxes added here carry no label; the slow path later appends a labelled box for
                // the largest face.
                overlayBoxes.add(new FaceOverlayView.Box(
                        boxes[i*4], boxes[i*4+1], boxes[i*4+2], boxes[i*4+3], "", false));
            }
        }
        final boolean hasFace = boxes != null && boxes.length >= 4;
        final String faceInfo = hasFace
                ? "检测到 " + (boxes.length/4) + " 张脸" : getString(R.string.no_face);
        // While a face stays in view, the last hit text stays on screen, so the label does not
        // flicker between slow frames. The boxes go as a copy, since the slow path below still
        // adds to the list on this thread.
        final List<FaceOverlayView.Box> unlabelled = new ArrayList<>(overlayBoxes);
        main.post(() -> {
            overlay.setBoxes(unlabelled);
            // 未检测到人脸时重置命中信息
            if (!hasFace) { lastHitInfo = null; tvInfo.setText(getString(R.string.no_face)); }
            else tvInfo.setText(lastHitInfo != null ? lastHitInfo : faceInfo);
        });

        if (frameSeq % SLOW_INTERVAL != 0) return;
        if (boxes != null && boxes.length >= 4) {
            // 取最大脸
            int n = boxes.length / 4;
            // Starts at area 0, so any face with a positive area replaces index 0; that face's box
            // is used for feature extraction.
            int best = 0; float bestArea = 0;
            for (int i = 0; i < n; i++) {
                float a = boxes[i*4+2]*boxes[i*4+3];
                if (a > bestArea) { bestArea = a; best = i; }
            }
            float x = boxes[best*4], y = boxes[best*4+1];
            float bw = boxes[best*4+2], bh = boxes[best*4+3];

            float[] feat = engine.extractFeatureWithBox(argb, w, h, x, y, bw, bh);

            // 静态活体检测
            if (liveEnable()) {
                // Updated only on slow frames, and read below in the same frame once the face
                // matches.
                lastSpoofStatus = engine.antiSpoofing(argb, w, h, best);
            }

            String nameText = "";
            boolean isMatch = false;
            if (feat != null && target.feature != null) {
                float score = engine.compare(feat, target.feature);
                boolean matched = score >= matchThreshold;
                nameText = matched ? target.name : "未匹配";
                isMatch = matched;
                Log.d("FaceFeature", "1v1 目标=" + target.name + " 相似度=" + score + " 阈值=" + matchThreshold + " 通过=" + matched);
                // 活体结果：二次确认
                if (matched) {
                    String spoofHint = "验证通过";
                    boolean spoofOk = true;
                    if (liveEnable()) {
                        // SPOOF_REAL passes, SPOOF_FAKE and SPOOF_FUZZY are reported as a fake face
                        // and as blur, and any other value, including the initial SPOOF_DETECTING,
                        // is treated as still checking.
                        switch (lastSpoofStatus) {
                            case JalralioFaceEngine.SPOOF_REAL: spoofOk = true; spoofHint = "验证通过"; break;
                            case JalralioFaceEngine.SPOOF_FAKE: spoofOk = false; spoofHint = "活体假脸"; break;
                            case JalralioFaceEngine.SPOOF_FUZZY: spoofOk = false; spoofHint = "活体模糊"; break;
                            default: spoofOk = false; spoofHint = "活体检测中"; break;
                        }
                    }
                    // 活体通过计入命中；模糊/假脸不计入但仍保留最近一次提示
                    if (spoofOk) {
                        hitCount++;
                        lastHitInfo = "目标: " + target.name + " | 相似度 " + String.format("%.2f", score)
                                + " | " + spoofHint + " | 命中 " + hitCount + " 次";
                    } else {
                        lastHitInfo = "目标: " + target.name + " | 相似度 " + String.format("%.2f", score) + " | " + spoofHint;
                    }
                } else {
                    lastHitInfo = null;
                }
            } else {
                // A missing feature on either side clears the hit text, as a score below the
                // threshold does.
                lastHitInfo = null;
            }

            overlayBoxes.add(new FaceOverlayView.Box(x, y, bw, bh, nameText, isMatch));
        }
        // Posts the same list again, now with the labelled largest-face box appended.
        main.post(() -> overlay.setBoxes(overlayBoxes));
    }

    private boolean liveEnable() {
        return liveEnable;
    }
}
