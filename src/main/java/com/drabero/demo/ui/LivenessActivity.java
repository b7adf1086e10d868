/*
 * Runs video liveness checks on camera frames. Each frame's pixels go to the engine's detector and
 * the largest face is chosen. After a short warm-up, the engine's multi-frame anti-spoofing call
 * returns a verdict, shown as a colored box, a status label and a cropped preview. The engine
 * keeps state across frames, so every final verdict and every departure of the face calls
 * spoofReset before a new sequence starts. The counters frameCount and videoDetectFrames hold
 * per-face progress and are cleared when the face leaves, and all view changes are posted through
 * the main handler.
 */
package com.drabero.demo.ui;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.widget.ImageView;
import android.widget.TextView;

import com.drabero.demo.R;
import com.drabero.demo.engine.JalralioFaceEngine;

import java.util.ArrayList;
import java.util.List;

public class LivenessActivity extends CameraBaseActivity {

    /**
     * Number of face frames skipped before anti-spoofing starts; with 3, the fourth consecutive
     * face frame is the first one passed to antiSpoofing2.
     */
    private static final int WARMUP_FRAMES = 3;
    private TextView tvLivenessStatus;
    private ImageView imgLivenessPreview;
    /**
     * Face frames seen during warm-up; stops growing at WARMUP_FRAMES and returns to zero on every
     * frame without a usable face.
     */
    private int frameCount = 0;
    private int videoDetectFrames = 0;  // 连续视频帧计数
    /**
     * Remembers that earlier frames had a face, so handleNoFace resets the engine only once per
     * departure rather than on every empty frame.
     */
    private boolean wasFacePresent = false;
    private int lastStableStatus = 3;  // 上一次稳定的活体状态（0=真人, 1=假脸, 3=无）

    @Override protected int getTitleRes() { return R.string.liveness_detection; }
    @Override protected int getLayoutRes() { return R.layout.activity_liveness; }

    @Override
    protected void onReady() {
        tvLivenessStatus = findViewById(R.id.tvLivenessStatus);
        imgLivenessPreview = findViewById(R.id.imgLivenessPreview);
    }

    @Override
    protected void onFrame(Bitmap bmp, int w, int h) {
        int[] argb = new int[w * h];
        bmp.getPixels(argb, 0, w, 0, 0, w, h);

        // The result is read as a flat array with four floats per face: x, y, width, height.
        float[] faces = engine.detect(argb, w, h);
        List<FaceOverlayView.Box> boxes = new ArrayList<>();
        String info = getString(R.string.no_face);
        
        // Fewer than four values cannot hold even one box, so the frame is treated as having no
        // face.
        if (faces == null || faces.length < 4) {
            handleNoFace(); return;
        }

        // 寻找最大人脸
        int bestIdx = -1; float maxA = 0f;
        // Keeps the box with the largest area and skips boxes with zero or negative size. For
        // example, boxes of 100x120 (area 12000) and 80x80 (area 6400) select index 0; if every
        // box is degenerate, bestIdx stays -1.
        for (int i = 0; i < faces.length / 4; i++) {
            float aw=faces[i*4+2], ah=faces[i*4+3];
            if(aw<=0||ah<=0) continue;
            float a = aw*ah; if(a>maxA){maxA=a;bestIdx=i;}
        }
        if (bestIdx<0) { handleNoFace(); return; }
        
        float bx=faces[bestIdx*4], by=faces[bestIdx*4+1], bw=faces[bestIdx*4+2], bh=faces[bestIdx*4+3];
        wasFacePresent = true;

        // 第1层判断：跳过前几帧预热
        if (frameCount < WARMUP_FRAMES) {
            frameCount++;
            info = "初始化中...";
            boxes.add(new FaceOverlayView.Box(bx, by, bw, bh, info, 3));
            postUpdate(boxes, info, Color.GRAY, bmp, bx, by, bw, bh);
            return;
        }

        // 第2层判断：视频活体检测（连续帧模型）
        int status = engine.antiSpoofing2(argb, w, h, bestIdx);
        int boxStatus;
        int statusColor;
        
        // Counts frames since the last final verdict; the count appears in the in-progress text
        // and is cleared on result 0 or 1.
        videoDetectFrames++;

        // 处理模型返回结果
        switch (status) {
            // Results 0 and 1 are final, so the model's sequence state and the counter are reset
            // and the next verdict is built from fresh frames.
            case JalralioFaceEngine.SPOOF_REAL:
                info = "真人"; boxStatus = 0; statusColor = Color.parseColor("#52C41A");
                engine.spoofReset();
                videoDetectFrames = 0;
                lastStableStatus = 0;
                break;
            case JalralioFaceEngine.SPOOF_FAKE:
                info = "假脸"; boxStatus = 1; statusColor = Color.RED;
                engine.spoofReset();
                videoDetectFrames = 0;
                lastStableStatus = 1;
                break;
            // A blurred result resets neither the engine nor the counter, so accumulation simply
            // continues.
            case JalralioFaceEngine.SPOOF_FUZZY:
                info = "模糊"; boxStatus = 2; statusColor = Color.parseColor("#FFD666");
                break;
            // Any other code means the model still needs frames; after five such frames, for
            // example, the label shows 5 as the frame count.
            default:
                // 显示"检测中"状态
                info = "视频活体检测中... (" + videoDetectFrames + "帧)";
                boxStatus = 3; statusColor = Color.GRAY;
                break;
        }

        boxes.add(new FaceOverlayView.Box(bx, by, bw, bh, info, boxStatus));
        postUpdate(boxes, info, statusColor, bmp, bx, by, bw, bh);
    }
    
    /**
     * Called when no usable face is found. The engine reset runs only on the change from face
     * present to absent, while frameCount is always cleared so the next face goes through warm-up
     * again.
     */
    private void handleNoFace() {
        if (wasFacePresent) {
            // 人脸离开画面：重置模型内部状态
            engine.spoofReset();
            videoDetectFrames = 0;
            wasFacePresent = false;
            lastStableStatus = 3;
        }
        frameCount = 0;
        main.post(() -> {
            overlay.setBoxes(new ArrayList<>());
            tvInfo.setText(getString(R.string.no_face));
            if (tvLivenessStatus != null) {
                tvLivenessStatus.setText("未检测到人脸");
                tvLivenessStatus.setTextColor(Color.WHITE);
            }
        });
    }
    
    /**
     * Applies one frame's result: it crops the preview now, while the frame is still alive, then on
     * the main thread sets the boxes and sets both text views with the given color.
     */
    private void postUpdate(List<FaceOverlayView.Box> boxes, String info, int color, Bitmap bmp, float x, float y, float w, float h) {
        updatePreview(bmp, x, y, w, h);
        main.post(() -> {
            overlay.setBoxes(boxes);
            tvInfo.setText(info);
            if (tvLivenessStatus != null) {
                tvLivenessStatus.setText(info);
                tvLivenessStatus.setTextColor(color);
            }
        });
    }

    /**
     * Crops the face box plus a 25% margin on each side, clamped to the bitmap. For example, a
     * 640x480 frame with box x=100, y=50, w=80, h=100 gives margins of 20 and 25, so the crop
     * spans 80..200 by 25..175, a 120x150 image. Crops narrower or shorter than 10 pixels are
     * dropped.
     */
    private void updatePreview(Bitmap bmp, float x, float y, float w, float h) {
        if (imgLivenessPreview == null || bmp == null) return;
        try {
            int imgW = bmp.getWidth(), imgH = bmp.getHeight();
            int margin = (int)(w * 0.25f), marginH = (int)(h * 0.25f);
            int x1 = Math.max(0, (int)x - margin);
            int y1 = Math.max(0, (int)y - marginH);
            int x2 = Math.min(imgW, (int)(x + w) + margin);
            int y2 = Math.min(imgH, (int)(y + h) + marginH);
            if ((x2-x1)<10 || (y2-y1)<10) return;

            // 裁剪人脸区域（四周各留 25% 边距）
            Bitmap croppedBmp = Bitmap.createBitmap(bmp, x1, y1, x2 - x1, y2 - y1);
            main.post(() -> {
                // 确保 bitmap 未被回收后再设置预览
                if (!croppedBmp.isRecycled()) {
                    imgLivenessPreview.setImageBitmap(croppedBmp);
                }
            });
        } catch (Exception e) {
            // 忽略裁剪异常，避免崩溃
        }
    }
}
