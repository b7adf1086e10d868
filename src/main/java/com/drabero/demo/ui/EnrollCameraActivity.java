/*
 * Runs face enrollment from a live camera feed. Each frame passes through detection, then quality,
 * mask, eye-state and pose checks on the largest face. Frames that pass all checks add a padded
 * face crop to a small rolling pool shared under candidateLock. A button press, or a run of
 * passing frames, picks the pool's largest crop and extracts a feature from it on analysisPool. A
 * name dialog then saves that feature and an avatar to the face database. The capturing flag stops
 * frame processing and repeat captures from extraction until the dialog closes or fails.
 */
package com.drabero.demo.ui;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.drabero.demo.R;
import com.drabero.demo.db.FaceDbHelper;
import com.drabero.demo.db.FaceLibrary;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.UUID;

/**
 * 相机录入：取候选帧里面积最大的一张进行特征提取后入库。
 */
public class EnrollCameraActivity extends CameraBaseActivity {

    /**
     * Upper bound on pooled candidate crops; once it is exceeded, the oldest crop is dropped and
     * recycled first.
     */
    private static final int CANDIDATE_COUNT = 8;
    /**
     * candidates and candidateArea are parallel lists: index i of one matches index i of the
     * other, so every add and remove must touch both under candidateLock.
     */
    private final LinkedList<Bitmap> candidates = new LinkedList<>();
    private final LinkedList<Float> candidateArea = new LinkedList<>();
    private final LinkedList<Float> candidateQuality = new LinkedList<>();
    /**
     * Guards the candidate lists, which onFrame, takePhoto and onDestroy all read or change.
     */
    private final Object candidateLock = new Object();
    private volatile int lastW, lastH;
    /**
     * True from the start of extraction until failure or the name dialog closes; while set,
     * onFrame ignores frames and takePhoto returns at once.
     */
    private volatile boolean capturing = false;

    /**
     * Counts only frames that contain a face, so the every-third-frame work follows face frames
     * rather than all frames.
     */
    private int frameCount = 0;
    /**
     * Last non-negative age and gender results, kept so frames that skip prediction can still show
     * them; -1 means none yet.
     */
    private int lastAge = -1, lastGender = -1;

    private TextView tvQuality;
    private TextView tvPoseGuide;
    private ImageView imgEnrollPreview;

    /**
     * Cleared the first time predictQuality returns a negative value; from then on this activity
     * always uses calculateRuleQuality.
     */
    private boolean jniSupportsQuality = true;

    /**
     * Each of yaw, pitch and roll must be within plus or minus this value for the pose to pass.
     */
    private static final float POSE_LIMIT = 15.0f;
    private float lastPoseYaw = 0, lastPosePitch = 0, lastPoseRoll = 0;
    private boolean poseOk = false;

    /**
     * onFrame posts takePhoto once this many accepted face frames have built up; a rejected face
     * frame resets the count, but a frame with no face leaves it unchanged.
     */
    private static final int AUTO_TRIGGER_FRAMES = 4;
    private volatile int autoOkFrames = 0;
    private volatile boolean autoTriggered = false;

    @Override
    protected int getTitleRes() {
        return R.string.enroll_title;
    }

    @Override
    protected int getLayoutRes() {
        return R.layout.activity_enroll;
    }

    @Override
    protected void onReady() {
        tvQuality = findViewById(R.id.tvQuality);
        tvPoseGuide = findViewById(R.id.tvPoseGuide);
        imgEnrollPreview = findViewById(R.id.imgEnrollPreview);

        btnExtra.setVisibility(View.VISIBLE);
        btnExtra.setText(R.string.enroll_take_photo);
        btnExtra.setOnClickListener(v -> takePhoto());
    }

    private String buildPoseGuide(float yaw, float pitch, float roll) {
        // Only one hint is returned, chosen in order pitch, then yaw, then roll; a negative pitch
        // asks the user to raise the head.
        if (Math.abs(pitch) > POSE_LIMIT) return pitch < 0 ? "请抬头" : "请低头";
        if (Math.abs(yaw) > POSE_LIMIT) return "请正对摄像头";
        if (Math.abs(roll) > POSE_LIMIT) return "请摆正头部";
        return "姿态合格，请保持";
    }

    /**
     * Starts at 1 and subtracts penalties for a small face width relative to the image, an odd
     * width-to-height ratio, and a box outside the frame. Example: w=80, h=100 in a 640-wide frame
     * gives ratio 0.125 (-0.5) and aspect 0.8 (no penalty), so the score is 0.5 and the 0.60 check
     * rejects the frame.
     */
    private float calculateRuleQuality(float x, float y, float w, float h, int imgW, int imgH) {
        float score = 1.0f;
        float sizeRatio = w / imgW;
        if (sizeRatio < 0.15f) score -= 0.5f;
        else if (sizeRatio < 0.25f) score -= 0.2f;
        float aspectRatio = w / h;
        if (aspectRatio < 0.5f || aspectRatio > 1.2f) score -= 0.3f;
        if (x < 0 || y < 0 || x + w > imgW || y + h > imgH) score -= 0.2f;
        return Math.max(0.0f, Math.min(1.0f, score));
    }

    @Override
    protected void onFrame(Bitmap frame, int w, int h) {
        // Skipping frames while capturing keeps the pool and the auto-trigger counters unchanged
        // during extraction and the dialog.
        if (capturing) return;

        int[] argb = new int[w * h];
        frame.getPixels(argb, 0, w, 0, 0, w, h);
        float[] boxes = engine.detect(argb, w, h);
        // Boxes come as flat groups of four (x, y, width, height); fewer than four values count as
        // no face.
        boolean hasFace = boxes != null && boxes.length >= 4;

        lastW = w; lastH = h;

        List<FaceOverlayView.Box> drawBoxes = new ArrayList<>();
        String info = hasFace ? getString(R.string.enroll_align_hint) : getString(R.string.no_face);
        float bestArea = 0;
        float quality = 0;
        String rejectReason = null;

        if (hasFace) {
            int count = boxes.length / 4;
            float bx = 0, by = 0, bw = 0, bh = 0;
            int bestI = 0;
            float bestBoxArea = boxes[2] * boxes[3];
            for (int i = 0; i < count; i++) {
                float x = boxes[i * 4], y = boxes[i * 4 + 1];
                float bwi = boxes[i * 4 + 2], bhi = boxes[i * 4 + 3];
                drawBoxes.add(new FaceOverlayView.Box(x, y, bwi, bhi, "", true));
                // The i == 0 case resets the running best to the first box; after that, only a
                // strictly larger area replaces it, so on a tie the earlier box wins.
                if (i == 0 || bwi * bhi > bestBoxArea) {
                    bestBoxArea = bwi * bhi;
                    bestI = i;
                }
            }
            bx = boxes[bestI * 4]; by = boxes[bestI * 4 + 1];
            bw = boxes[bestI * 4 + 2]; bh = boxes[bestI * 4 + 3];

            // A negative quality is read as "not supported", and that same frame switches to the
            // rule-based score.
            if (jniSupportsQuality) {
                quality = engine.predictQuality(argb, w, h, bestI);
                if (quality < 0.0f) {
                    jniSupportsQuality = false;
                    quality = calculateRuleQuality(bx, by, bw, bh, w, h);
                }
            } else {
                quality = calculateRuleQuality(bx, by, bw, bh, w, h);
            }

            // Checks run in order mask, eyes, pose, quality, and each one sets rejectReason only
            // if it is still null, so the user sees only the first failure.
            int hasMask = engine.predictMask(argb, w, h, bestI);
            if (hasMask == 1) rejectReason = "请勿佩戴口罩";

            int eyeState = engine.predictEyeState(argb, w, h, bestI);
            if (eyeState == 0 && rejectReason == null) rejectReason = "请睁开眼睛";

            float[] pose = engine.predictPose(argb, w, h, bestI);
            // If pose is null, poseOk and the last angles keep their previous values and no pose
            // reason is added for this frame.
            if (pose != null) {
                lastPoseYaw = pose[0]; lastPosePitch = pose[1]; lastPoseRoll = pose[2];
                poseOk = Math.abs(lastPoseYaw) <= POSE_LIMIT
                        && Math.abs(lastPosePitch) <= POSE_LIMIT
                        && Math.abs(lastPoseRoll) <= POSE_LIMIT;
                if (!poseOk && rejectReason == null) {
                    rejectReason = buildPoseGuide(lastPoseYaw, lastPosePitch, lastPoseRoll);
                }
            }

            if (quality < 0.60f && rejectReason == null) rejectReason = "图像模糊或光线不佳";

            // Age, gender, the guide text and the preview image are refreshed on every third face
            // frame to limit the extra predictions and crops.
            if (frameCount % 3 == 0) {
                Bitmap agCrop = cropPreview(frame, w, h, bx, by, bw, bh);
                if (agCrop != null) {
                    int cw = agCrop.getWidth(), ch = agCrop.getHeight();
                    int[] cargb = new int[cw * ch];
                    agCrop.getPixels(cargb, 0, cw, 0, 0, cw, ch);
                    // Index 0 is passed because the padded crop is expected to hold the single
                    // chosen face.
                    int age = engine.predictAge(cargb, cw, ch, 0);
                    int g = engine.predictGender(cargb, cw, ch, 0);
                    if (age >= 0) lastAge = age;
                    if (g >= 0) lastGender = g;
                    agCrop.recycle();
                }

                String guide = rejectReason != null ? rejectReason
                        : buildPoseGuide(lastPoseYaw, lastPosePitch, lastPoseRoll);
                int guideColor = rejectReason != null ? Color.parseColor("#FFD666") : Color.parseColor("#52C41A");
                // The preview uses the same high-resolution crop path as the pooled candidates, so
                // it shows what would be enrolled.
                Bitmap preview = cropHiRes(frame, w, h, bx, by, bw, bh, true);

                main.post(() -> {
                    tvPoseGuide.setText(guide);
                    tvPoseGuide.setTextColor(guideColor);
                    if (preview != null && !preview.isRecycled()) {
                        imgEnrollPreview.setImageBitmap(preview);
                    }
                });
            }
            frameCount++;

            StringBuilder sb = new StringBuilder();
            if (lastAge >= 0) sb.append("年龄: ").append(lastAge).append("  ");
            if (lastGender >= 0) sb.append("性别: ").append(lastGender == 0 ? "男" : "女");
            if (sb.length() > 0) info = sb.toString();

            Log.d("Enroll", "hasFace=" + hasFace + " quality=" + quality + " rejectReason=" + rejectReason + " bx=" + bx + " by=" + by + " bw=" + bw + " bh=" + bh);

            // Only frames with no reject reason add a crop to the pool; the stored area is that of
            // the chosen box in frame pixels.
            if (rejectReason == null) {
                Bitmap crop = cropHiRes(frame, w, h, bx, by, bw, bh, true);
                if (crop != null) {
                    synchronized (candidateLock) {
                        candidates.add(crop);
                        candidateArea.add(bestBoxArea);
                        // Trims from the front, so the pool always holds the newest accepted
                        // crops.
                        while (candidates.size() > CANDIDATE_COUNT) {
                            Bitmap old = candidates.removeFirst();
                            candidateArea.removeFirst();
                            if (!old.isRecycled()) old.recycle();
                        }
                    }
                }
                autoOkFrames++;
                // autoTriggered stops further posts until takePhoto clears it.
                if (!autoTriggered && autoOkFrames >= AUTO_TRIGGER_FRAMES) {
                    autoTriggered = true;
                    main.post(this::takePhoto);
                }
            } else {
                autoOkFrames = 0;
            }
        }

        final String finalInfo = info;
        final float finalQuality = quality;
        final String finalReject = rejectReason;
        final boolean hasFaceFinal = hasFace;
        // Posted on every processed frame, including frames with no face, so an empty box list
        // clears the overlay and the labels reset.
        main.post(() -> {
            overlay.setBoxes(drawBoxes);
            tvInfo.setText(finalInfo);
            if (tvQuality != null) {
                if (hasFaceFinal) {
                    if (finalReject != null) {
                        tvQuality.setText(finalReject);
                        tvQuality.setTextColor(Color.RED);
                    } else {
                        tvQuality.setText(String.format("质量: %.2f ✓", finalQuality));
                        tvQuality.setTextColor(Color.GREEN);
                    }
                } else {
                    tvQuality.setText("质量: --");
                }
            }
            if (tvPoseGuide != null && !hasFaceFinal) {
                tvPoseGuide.setText("请将人脸对准摄像头");
                tvPoseGuide.setTextColor(Color.WHITE);
            }
        });
    }

    /**
     * Pads the box by 25% of its size on each side and clamps it to the image. Example: box
     * (100,50,200,200) in 640x480 gives a pad of 50, then left 50, top 0, right 350, bottom 300,
     * so a 300x300 crop. It returns null for a side under 10 pixels or on any exception.
     */
    private Bitmap cropPreview(Bitmap src, int w, int h, float x, float y, float bw, float bh) {
        try {
            int padX = (int) (bw * 0.25f);
            int padY = (int) (bh * 0.25f);
            int left = Math.max(0, (int) x - padX);
            int top = Math.max(0, (int) y - padY);
            int right = Math.min(w, (int) (x + bw) + padX);
            int bottom = Math.min(h, (int) (y + bh) + padY);
            if (right - left < 10 || bottom - top < 10) return null;
            return Bitmap.createBitmap(src, left, top, right - left, bottom - top);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Maps the frame-space box onto getHiResFrame when one is available. Example: frame 640x480
     * and high-res 1280x960 give scale 2, so box (100,50,200,200) becomes (200,100,400,400).
     * Otherwise it crops the frame itself; with copy set, it returns an ARGB_8888 copy.
     */
    private Bitmap cropHiRes(Bitmap frame, int fw, int fh, float x, float y, float bw, float bh, boolean copy) {
        Bitmap hi = getHiResFrame();
        if (hi != null && !hi.isRecycled()) {
            try {
                int hw = hi.getWidth(), hh = hi.getHeight();
                float sx = (float) hw / fw, sy = (float) hh / fh;
                Bitmap crop = cropPreview(hi, hw, hh, x * sx, y * sy, bw * sx, bh * sy);
                if (crop == null) return null;
                return copy ? crop.copy(Bitmap.Config.ARGB_8888, false) : crop;
            } catch (Exception e) {
                return null;
            }
        }
        Bitmap crop = cropPreview(frame, fw, fh, x, y, bw, bh);
        if (crop == null) return null;
        return copy ? crop.copy(Bitmap.Config.ARGB_8888, false) : crop;
    }

    /**
     * Can be reached from the button or from the auto trigger. It resets both auto counters so a
     * later run of good frames can trigger again.
     */
    private void takePhoto() {
        if (capturing) return;
        autoTriggered = false;
        autoOkFrames = 0;
        Bitmap best = null;
        synchronized (candidateLock) {
            if (candidates.isEmpty()) {
                Toast.makeText(this, R.string.no_face, Toast.LENGTH_LONG).show();
                return;
            }
            float bestArea = -1;
            int bestIdx = -1;
            for (int i = 0; i < candidates.size(); i++) {
                float a = candidateArea.get(i);
                // The strict comparison keeps the oldest crop when areas tie.
                if (a > bestArea) { bestArea = a; bestIdx = i; }
            }
            if (bestIdx >= 0) {
                best = candidates.get(bestIdx);
                // The chosen bitmap is removed before the rest are recycled, so it survives;
                // bestIdx is an int, so candidateArea.remove drops it by position and not by
                // value.
                candidates.remove(best);
                candidateArea.remove(bestIdx);
            }
            for (Bitmap b : candidates) {
                if (!b.isRecycled()) b.recycle();
            }
            candidates.clear();
            candidateArea.clear();
        }
        // Reached only when the chosen bitmap was already recycled, because a non-empty pool
        // always yields an index.
        if (best == null || best.isRecycled()) {
            Toast.makeText(this, R.string.enroll_not_ready, Toast.LENGTH_SHORT).show();
            return;
        }
        // Set before the work is handed off, so frames and further presses are ignored until a
        // failure path, the confirm or cancel handlers, or the dismiss listener clears it.
        capturing = true;
        tvInfo.setText(R.string.enroll_extracting);
        if (tvPoseGuide != null) {
            tvPoseGuide.setText("正在录入...");
            tvPoseGuide.setTextColor(Color.WHITE);
        }

        final Bitmap bmp = best;
        analysisPool.execute(() -> {
            try {
                int cw = bmp.getWidth(), ch = bmp.getHeight();
                int[] argb = new int[cw * ch];
                bmp.getPixels(argb, 0, cw, 0, 0, cw, ch);
                // The candidate is already a padded face crop, so the whole bitmap is passed as
                // the face box.
                float[] feature = engine.extractFeatureWithBox(argb, cw, ch, 0, 0, cw, ch);
                if (feature == null) {
                    main.post(() -> {
                        capturing = false;
                        tvInfo.setText(R.string.enroll_extract_failed);
                        Toast.makeText(this, R.string.enroll_extract_failed, Toast.LENGTH_LONG).show();
                    });
                    return;
                }
                int age = engine.predictAge(argb, cw, ch, 0);
                int gender = engine.predictGender(argb, cw, ch, 0);
                main.post(() -> showNameDialog(feature, age, gender, bmp));
            } catch (Throwable t) {
                t.printStackTrace();
                main.post(() -> {
                    capturing = false;
                    Toast.makeText(this, getString(R.string.enroll_error, t.getMessage()), Toast.LENGTH_LONG).show();
                });
            }
        });
    }

    /**
     * Builds a dialog with the face image above a name field; the dialog takes ownership of
     * faceBmp and recycles it when dismissed.
     */
    private void showNameDialog(float[] feature, int age, int gender, Bitmap faceBmp) {
        ImageView iv = new ImageView(this);
        if (faceBmp != null) {
            iv.setImageBitmap(faceBmp);
        }
        iv.setAdjustViewBounds(true);
        iv.setScaleType(ImageView.ScaleType.FIT_CENTER);
        int padding = (int) (12 * getResources().getDisplayMetrics().density);
        iv.setPadding(padding, padding, padding, padding);

        EditText et = new EditText(this);
        et.setHint(R.string.input_name);

        LinearLayout container = new LinearLayout(this);
        container.setOrientation(LinearLayout.VERTICAL);
        // A zero height with weight 1 lets the image fill the space the name field does not use.
        LinearLayout.LayoutParams imgLp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f);
        container.addView(iv, imgLp);
        LinearLayout.LayoutParams etLp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        container.addView(et, etLp);

        StringBuilder title = new StringBuilder(getString(R.string.btn_add_face));
        if (age >= 0) title.append("  年龄: ").append(age);
        if (gender >= 0) title.append("  性别: ").append(gender == 0 ? "男" : "女");
        new AlertDialog.Builder(this)
                .setTitle(title.toString())
                .setView(container)
                .setPositiveButton(R.string.confirm, (d, w) -> {
            String name = et.getText().toString().trim();
            // Returning here still lets the button close the dialog, so the dismiss listener
            // resets capturing and recycles the bitmap, and this capture is discarded.
            if (name.isEmpty()) {
                Toast.makeText(this, R.string.enroll_name_empty, Toast.LENGTH_SHORT).show();
                return;
            }
            // A random UUID serves as both the record id and the avatar file name.
            String id = UUID.randomUUID().toString();
            String avatarPath = null;
            if (faceBmp != null) {
                try {
                    // The avatar is written as JPEG at quality 95 under the app's files directory;
                    // on any error, avatarPath stays null and the face is still inserted without
                    // it.
                    File dir = new File(getFilesDir(), "avatars");
                    dir.mkdirs();
                    File f = new File(dir, id + ".jpg");
                    try (FileOutputStream fos = new FileOutputStream(f)) {
                        faceBmp.compress(Bitmap.CompressFormat.JPEG, 95, fos);
                    }
                    avatarPath = f.getAbsolutePath();
                } catch (Throwable ignored) {}
            }
            FaceDbHelper.get(this).insertFace(id, name, feature, avatarPath);
            // The in-memory library is reloaded after the insert so the new face is part of it.
            FaceLibrary.get().reload(this);
            capturing = false;
            tvInfo.setText(getString(R.string.enroll_done, name));
            Toast.makeText(this, getString(R.string.enroll_done, name), Toast.LENGTH_SHORT).show();
        }).setNegativeButton(R.string.cancel, (d, w) -> capturing = false)
          .setOnDismissListener(d -> {
            capturing = false;
            if (faceBmp != null && !faceBmp.isRecycled()) {
                faceBmp.recycle();
            }
        })
          .show();
    }

    /**
     * Recycles any crops still pooled when the activity is destroyed; a bitmap already handed to
     * takePhoto is not in the pool.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        synchronized (candidateLock) {
            for (Bitmap b : candidates) {
                if (!b.isRecycled()) b.recycle();
            }
            candidates.clear();
            candidateArea.clear();
        }
    }
}
