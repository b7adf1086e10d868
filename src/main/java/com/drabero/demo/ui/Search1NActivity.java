/*
 * Runs 1:N face search on camera frames: every frame is scanned for faces and their boxes are
 * posted to the overlay, while on the first frame and every second frame after it the largest face
 * is cropped, turned into a feature vector and searched in FaceLibrary. The match threshold and
 * liveness switch are read from the settings preferences in onReady, which must run before frames
 * are handled for stored values to apply. Results are kept in lastHitInfo and lastSpoofStatus
 * between frames, and all view changes are posted through main. A cropped preview with landmark
 * dots is refreshed only when the face box moves or at a fixed frame interval.
 */
package com.drabero.demo.ui;

import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.drabero.demo.R;
import com.drabero.demo.db.FaceLibrary;
import com.drabero.demo.engine.JalralioFaceEngine;

import java.util.ArrayList;
import java.util.List;

/**
 * 1:N 人脸搜索 Activity。
 */
public class Search1NActivity extends CameraBaseActivity {

    /**
     * Same file and keys that SettingsActivity writes; the literals must stay equal to its
     * constants or the saved threshold and liveness switch are ignored here.
     */
    private static final String PREFS_SETTINGS = "settings_prefs";
    private static final String KEY_MATCH_THRESHOLD = "match_threshold";
    private static final String KEY_LIVE_ENABLE = "live_enable";

    /**
     * Fallback values used until onReady reads preferences; they equal the defaults passed to
     * getFloat and getBoolean there.
     */
    private float matchThreshold = 0.62f;
    private boolean liveEnable = true;

    private ImageView imgFacePreview;
    private TextView tvQuality;
    private TextView tvKeypoints;
    private TextView tvHitInfo;
    private TextView tvHitCount;
    private int frameSeq = 0;
    /**
     * Box of the last face whose preview was drawn; with -1 the width comparison differs by more
     * than 8% for any positive width, so the first searched face always gets a preview.
     */
    private float lastCropX = -1, lastCropY = -1, lastCropW = -1, lastCropH = -1;
    /**
     * Written in onFrame and read inside posted runnables; null means no accepted match to show,
     * so the info line falls back to a placeholder.
     */
    private volatile String lastHitInfo = null;
    private int hitCount = 0;
    /**
     * Result of the last antiSpoofing call, kept across frames; the start value SPOOF_DETECTING
     * falls to the default branch, so a match before any liveness result reads as still checking.
     */
    private volatile int lastSpoofStatus = JalralioFaceEngine.SPOOF_DETECTING;

    // 识别每隔几帧执行一次；预览图至少每隔多少帧刷新一次
    private static final int SLOW_INTERVAL = 2;
    private static final int PREVIEW_INTERVAL = 90;

    @Override
    protected int getTitleRes() { return R.string.face_search_1vn; }

    @Override
    protected int getLayoutRes() { return R.layout.activity_search; }

    @Override
    protected void onReady() {
        SharedPreferences sp = getSharedPreferences(PREFS_SETTINGS, MODE_PRIVATE);
        matchThreshold = sp.getFloat(KEY_MATCH_THRESHOLD, 0.62f);
        liveEnable = sp.getBoolean(KEY_LIVE_ENABLE, true);

        // 显示侧边面板
        findViewById(R.id.rightPanel).setVisibility(View.VISIBLE);
        imgFacePreview = findViewById(R.id.imgFacePreview);
        tvKeypoints = findViewById(R.id.tvKeypoints);
        tvHitInfo = findViewById(R.id.tvHitInfo);
        tvHitCount = findViewById(R.id.tvHitCount);
        // 1:N 不需要质量、关键点和命中次数信息，隐藏这三项
        tvQuality = findViewById(R.id.tvQuality);
        if (tvQuality != null) tvQuality.setVisibility(View.GONE);
        if (tvKeypoints != null) tvKeypoints.setVisibility(View.GONE);
        if (tvHitCount != null) tvHitCount.setVisibility(View.GONE);
        // 初始状态：暂无匹配人脸
        if (tvHitInfo != null) {
            tvHitInfo.setText("暂无匹配人脸");
            tvHitInfo.setTextColor(0xFFFFD666); // 黄色
        }
    }

    @Override
    protected void onFrame(Bitmap frame, int w, int h) {
        // Counts every frame, including ones that skip the search; both SLOW_INTERVAL and
        // PREVIEW_INTERVAL are measured against it.
        frameSeq++;

        // 1. 检测人脸
        int[] argb = new int[w * h];
        frame.getPixels(argb, 0, w, 0, 0, w, h);
        // Boxes come back flattened as x, y, width, height per face, so four floats make one face
        // and a shorter array means none.
        float[] boxes = engine.detect(argb, w, h);

        // 构建搜索页面专用的人脸框（取消所有文字显示）
        List<FaceOverlayView.Box> drawBoxes = new ArrayList<>();
        if (boxes != null && boxes.length >= 4) {
            int count = boxes.length / 4;
            for (int i = 0; i < count; i++) {
                float x = boxes[i * 4];
                float y = boxes[i * 4 + 1];
                float bw = boxes[i * 4 + 2];
                float bh = boxes[i * 4 + 3];
                // 人脸框不显示任何文字（空 label）
                drawBoxes.add(new FaceOverlayView.Box(x, y, bw, bh, "", false));
            }
        }

        final boolean hasFaceNow = (boxes != null && boxes.length >= 4);

        // UI：先只更新人脸框（不带文字）
        main.post(() -> {
            overlay.setBoxes(drawBoxes);
            if (!hasFaceNow) {
                lastHitInfo = null;
                tvInfo.setText(getString(R.string.no_face));
                if (tvHitInfo != null) {
                    tvHitInfo.setText("暂无匹配人脸");
                    tvHitInfo.setTextColor(0xFFFFD666);
                }
            } else {
                tvInfo.setText(lastHitInfo != null ? lastHitInfo : "检测中...");
            }
        });

        // With SLOW_INTERVAL 2 the search runs on frames 1, 2, 4, 6 and so on; frame 3 only
        // updates boxes.
        boolean shouldSlow = (frameSeq == 1) || (frameSeq % SLOW_INTERVAL == 0);
        if (!shouldSlow) return;

        if (boxes == null || boxes.length < 4) return;

        // 2. 取最大人脸
        int count = boxes.length / 4;
        FaceLibrary lib = FaceLibrary.get();
        // Picks the box with the largest width times height; ties keep the earlier index, so of
        // two equal faces the first is searched.
        int best = 0;
        float bestArea = (boxes[2] * boxes[3]);
        for (int i = 1; i < count; i++) {
            float area = boxes[i * 4 + 2] * boxes[i * 4 + 3];
            if (area > bestArea) {
                best = i;
                bestArea = area;
            }
        }

        float bx = boxes[best * 4];
        float by = boxes[best * 4 + 1];
        float bw = boxes[best * 4 + 2];
        float bh = boxes[best * 4 + 3];

        // 3. 裁切人脸区域
        Bitmap crop = cropFace(frame, w, h, bx, by, bw, bh);
        // No crop bitmap exists on this path, so there is nothing to recycle.
        if (crop == null || crop.isRecycled()) return;

        int cw = crop.getWidth(), ch = crop.getHeight();
        int[] cargb = new int[cw * ch];
        crop.getPixels(cargb, 0, cw, 0, 0, cw, ch);

        // 4. 提取特征（以整张裁切图作为人脸框）
        float[] feat = engine.extractFeatureWithBox(cargb, cw, ch, 0f, 0f, cw, ch);

        if (feat != null) {
            // 活体检测
            if (liveEnable) {
                // Updated only when liveness is enabled and a feature was extracted; otherwise the
                // previous status stays.
                lastSpoofStatus = engine.antiSpoofing(cargb, cw, ch, 0);
            }
            // 5. 1:N搜索
            FaceLibrary.MatchResult mr = lib.search(engine, feat);
            float score = mr.score;

            // A hit needs both the threshold and a record; with threshold 0.62 a score of 0.70
            // hits and 0.55 does not.
            boolean hit = (score >= matchThreshold && mr.record != null);
            if (hit) {
                boolean pass = true;
                String verifyText = "验证通过";
                if (liveEnable) {
                    // Only SPOOF_REAL lets the hit pass; SPOOF_FAKE and SPOOF_FUZZY get their own
                    // labels and any other value, including the start value, reads as still
                    // checking.
                    switch (lastSpoofStatus) {
                        case JalralioFaceEngine.SPOOF_REAL:
                            pass = true; break;
                        case JalralioFaceEngine.SPOOF_FAKE:
                            pass = false; verifyText = "活体假脸"; break;
                        case JalralioFaceEngine.SPOOF_FUZZY:
                            pass = false; verifyText = "活体模糊"; break;
                        default:
                            pass = false; verifyText = "活体检测中"; break;
                    }
                }
                if (pass) {
                    // hitCount grows only on passing hits and is copied into hc so the posted
                    // runnable shows this frame's value.
                    hitCount++;
                    lastHitInfo = "命中: " + mr.record.name + " | 验证通过 | 相似度 " + String.format("%.2f", score);
                    final String infoFinal = lastHitInfo;
                    final int hc = hitCount;
                    main.post(() -> {
                        tvInfo.setText(infoFinal);
                        if (tvHitInfo != null) {
                            tvHitInfo.setText(infoFinal);
                            tvHitInfo.setTextColor(0xFF52C41A); // 绿色
                        }
                        if (tvHitCount != null) {
                            tvHitCount.setText("命中次数: " + hc);
                        }
                    });
                } else {
                    lastHitInfo = "命中: " + mr.record.name + " | " + verifyText;
                    final String infoFinal = lastHitInfo;
                    main.post(() -> {
                        tvInfo.setText(infoFinal);
                        if (tvHitInfo != null) {
                            tvHitInfo.setText(infoFinal);
                            tvHitInfo.setTextColor(0xFFFFD666); // 黄色
                        }
                    });
                }
            } else {
                lastHitInfo = null;
                main.post(() -> {
                    tvInfo.setText("暂无匹配人脸");
                    if (tvHitInfo != null) {
                        tvHitInfo.setText("暂无匹配人脸");
                        tvHitInfo.setTextColor(0xFFFFD666);
                    }
                });
            }

            // A move or resize of more than 8% of the current box counts as a change; with bw 100,
            // shifting bx by 10 px triggers a new preview and 5 px does not.
            boolean boxChanged = Math.abs(bx - lastCropX) > bw * 0.08f
                    || Math.abs(by - lastCropY) > bh * 0.08f
                    || Math.abs(bw - lastCropW) > bw * 0.08f
                    || Math.abs(bh - lastCropH) > bh * 0.08f;
            // PREVIEW_INTERVAL is even, so its multiples are also search frames and a still face
            // gets a fresh preview at least every 90 frames.
            boolean shouldUpdate = boxChanged || (frameSeq % PREVIEW_INTERVAL == 0);

            if (shouldUpdate) {
                lastCropX = bx; lastCropY = by; lastCropW = bw; lastCropH = bh;
                // drawKeypoints returns a copy, so the preview keeps its own bitmap after crop is
                // recycled below.
                Bitmap marked = drawKeypoints(crop, cargb, cw, ch);
                main.post(() -> {
                    if (imgFacePreview != null) imgFacePreview.setImageBitmap(marked);
                });
            }
        }
        // Reached whenever a crop was made, whether or not a feature was found.
        crop.recycle();
    }

    /**
     * Pads the box by a quarter of its size on each side and clamps to the frame; x 100, y 50, bw
     * 80, bh 100 in a 640x480 frame gives left 80, top 25, right 200, bottom 175, a 120x150 crop.
     * Returns null when a side is under 10 px or createBitmap throws.
     */
    private Bitmap cropFace(Bitmap src, int w, int h, float x, float y, float bw, float bh) {
        int padX = (int)(bw * 0.25f), padY = (int)(bh * 0.25f);
        int left = Math.max(0, (int)x - padX);
        int top = Math.max(0, (int)y - padY);
        int right = Math.min(w, (int)(x + bw) + padX);
        int bottom = Math.min(h, (int)(y + bh) + padY);

        if (right - left < 10 || bottom - top < 10) return null;
        // 尺寸异常时 createBitmap 可能抛出异常，捕获后返回 null
        try {
            return Bitmap.createBitmap(src, left, top, right - left, bottom - top);
        } catch (Exception e) {
            return null;
        }
    }

    private Bitmap drawKeypoints(Bitmap src, int[] argb, int w, int h) {
        // 优先使用68定位，未启用则使用5定位
        boolean use68 = engine.isModelLoaded(JalralioFaceEngine.M_LANDMARK68);
        float[] pts = use68 ? engine.landmark68(argb, w, h, 0) : engine.landmark5(argb, w, h, 0);
        // Without landmarks the preview is a plain immutable copy, still separate from src so src
        // can be recycled.
        if (pts == null) return src.copy(Bitmap.Config.ARGB_8888, false);

        Bitmap out = src.copy(Bitmap.Config.ARGB_8888, true);
        Canvas canvas = new Canvas(out);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.FILL);
        // 68点为绿色，5点为红色
        paint.setColor(use68 ? 0xFF00E676 : 0xFFFF5252);

        // Dots scale with crop width but never go below 2.5 px; width 120 gives 2.5 and width 360
        // gives 4.
        float radius = Math.max(2.5f, w / 90f);
        for (int i = 0; i < pts.length / 2; i++) {
            float px = pts[i * 2], py = pts[i * 2 + 1];
            canvas.drawCircle(px, py, radius, paint);
            if (!use68) {
                Paint tp = new Paint(Paint.ANTI_ALIAS_FLAG);
                tp.setColor(0xFFFFFFFF);
                tp.setTextSize(radius * 2.6f);
                tp.setFakeBoldText(true);
                // Each 5-point dot is numbered from 1 in its order in pts, with the number placed
                // up and to the right of the dot.
                canvas.drawText(String.valueOf(i + 1), px + radius, py - radius, tp);
            }
        }
        return out;
    }
}
