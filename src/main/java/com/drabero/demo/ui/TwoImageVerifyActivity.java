/*
 * Lets the user pick two gallery images, finds the largest face in each on a background thread,
 * and compares the two stored features on demand. pick opens a content chooser, and its request
 * code routes the result through onActivityResult to loadImage with the target view and slot A or
 * B. loadImage decodes, downsamples and rotates the image, then runs the shared engine. It hands
 * the bitmap and feature back to the UI thread, where they are written into bmpA/featA or
 * bmpB/featB. doCompare needs both features to be set and reads them on the UI thread.
 */
package com.drabero.demo.ui;

import android.content.Intent;
import android.graphics.Bitmap;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.drabero.demo.R;
import com.drabero.demo.db.FaceLibrary;
import com.drabero.demo.engine.JalralioFaceEngine;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.List;

/** 两张图片比对 + 库内比对 */
public class TwoImageVerifyActivity extends AppCompatActivity {
    /**
     * Request codes that tell onActivityResult which slot, A or B, a picked image belongs to, so
     * the two must differ.
     */
    private static final int REQ_A = 2001;
    private static final int REQ_B = 2002;

    private ImageView imgA, imgB;
    private TextView tvResult;

    private JalralioFaceEngine engine;
    /**
     * Written only on the UI thread after a load finishes; a null feature means the image showed
     * no face or was never loaded, and doCompare then refuses to run.
     */
    private Bitmap bmpA, bmpB;
    private float[] featA, featB;

    @Override protected void onCreate(Bundle s) {
        super.onCreate(s);
        setContentView(R.layout.activity_two_image);

        imgA = findViewById(R.id.imgA);
        imgB = findViewById(R.id.imgB);
        tvResult = findViewById(R.id.tvResult);

        findViewById(R.id.btnBack).setOnClickListener(v -> finish());
        findViewById(R.id.tvPickA).setOnClickListener(v -> pick(REQ_A));
        findViewById(R.id.tvPickB).setOnClickListener(v -> pick(REQ_B));
        findViewById(R.id.btnCompare).setOnClickListener(v -> doCompare());
        findViewById(R.id.btnDbCompare).setOnClickListener(v -> doDbCompare());

        // The engine is shared from MainActivity rather than created here; if it is missing or not
        // ready the activity closes, so later methods assume a ready engine.
        engine = MainActivity.ENGINE;
        if (engine == null || !engine.isReady()) {
            Toast.makeText(this, R.string.engine_failed, Toast.LENGTH_LONG).show();
            finish();
        }
    }

    private void pick(int code) {
        Intent i = new Intent(Intent.ACTION_GET_CONTENT);
        i.setType("image/*");
        startActivityForResult(i, code);
    }

    @Override
    protected void onActivityResult(int reqCode, int resultCode, Intent data) {
        super.onActivityResult(reqCode, resultCode, data);
        // A cancelled pick or an empty result leaves the current slot untouched.
        if (resultCode != RESULT_OK || data == null || data.getData() == null) return;
        Uri uri = data.getData();
        if (reqCode == REQ_A) loadImage(uri, imgA, true);
        else if (reqCode == REQ_B) loadImage(uri, imgB, false);
    }

    /** 解码图片到 RGBA 并提取特征 */
    private void loadImage(final Uri uri, final ImageView iv, final boolean isA) {

        // Decoding and detection run off the UI thread; every view or field update is posted back
        // with runOnUiThread.
        new Thread(() -> {
            try {
                // 1. 内存限制：先读入流，再做两次解码（先查尺寸，再按需缩放）
                byte[] data;
                // The whole stream is buffered because the bytes are decoded twice, once for
                // bounds and once for pixels.
                try (InputStream is = getContentResolver().openInputStream(uri)) {
                    if (is == null) return;
                    data = readAll(is);
                }

                android.graphics.BitmapFactory.Options opt = new android.graphics.BitmapFactory.Options();
                opt.inJustDecodeBounds = true;
                android.graphics.BitmapFactory.decodeByteArray(data, 0, data.length, opt);

                // With inJustDecodeBounds no bitmap is returned, so non-positive dimensions are
                // the only sign that the data is not a decodable image.
                if (opt.outWidth <= 0 || opt.outHeight <= 0) {
                    runOnUiThread(() -> Toast.makeText(this, "图片解码失败", Toast.LENGTH_SHORT).show());
                    return;
                }

                // 采样：长边不超过 1200，降低大图内存
                final int MAX_EDGE = 1200;
                // The sample size doubles until the long edge fits. A 4000x3000 image tries 4000,
                // 2000 and then 1000, so sample is 4 and the decode is about 1000x750; a long edge
                // of 1200 or less keeps sample 1.
                int sample = 1;
                int maxDim = Math.max(opt.outWidth, opt.outHeight);
                while (maxDim / sample > MAX_EDGE) sample *= 2;

                android.graphics.BitmapFactory.Options opt2 = new android.graphics.BitmapFactory.Options();
                opt2.inSampleSize = sample;
                opt2.inPreferredConfig = Bitmap.Config.ARGB_8888;
                Bitmap bmp = android.graphics.BitmapFactory.decodeByteArray(data, 0, data.length, opt2);

                if (bmp == null) {
                    runOnUiThread(() -> Toast.makeText(this, "图片解码失败", Toast.LENGTH_SHORT).show());
                    return;
                }

                // The pixels handed to the engine are read as ARGB_8888 ints, so any other decoded
                // config is converted and the original is recycled.
                if (bmp.getConfig() != Bitmap.Config.ARGB_8888) {
                    Bitmap tmp = bmp.copy(Bitmap.Config.ARGB_8888, false);
                    bmp.recycle();
                    bmp = tmp;
                }
                if (bmp == null) return;
                // 2. EXIF 旋转修正
                Bitmap rotated = fixExifRotation(bmp, uri);
                // fixExifRotation returns the same object when no rotation applies, so the source
                // is recycled only when a new bitmap was created.
                if (rotated != bmp) {
                    bmp.recycle();
                    bmp = rotated;
                }

                Bitmap safeBmp = bmp;
                int w = safeBmp.getWidth();
                int h = safeBmp.getHeight();

                // getPixels fills one packed int per pixel, row by row with stride w, which is the
                // layout detect and the extract calls receive together with w and h.
                int[] argb = new int[w * h];
                safeBmp.getPixels(argb, 0, w, 0, 0, w, h);

                float[] feat = null;
                int age = -1, gender = -1;

                // boxes is a flat array of four floats per face, with width and height at offsets
                // 2 and 3; the engine is then given the face index, not the box.
                float[] boxes = engine.detect(argb, w, h);
                // 取面积最大的人脸提取特征、年龄和性别
                if (boxes != null && boxes.length >= 4) {
                    int n = boxes.length / 4;
                    int best = 0;
                    float bestArea = boxes[2] * boxes[3];
                    // Keeps the largest area: for boxes of 100x120 and 80x90 the areas are 12000
                    // and 7200, so index 0 stays best.
                    for (int i = 1; i < n; i++) {
                        float a = boxes[i * 4 + 2] * boxes[i * 4 + 3];
                        if (a > bestArea) { bestArea = a; best = i; }
                    }
                    feat = engine.extractFeature(argb, w, h, best);
                    age = engine.predictAge(argb, w, h, best);
                    gender = engine.predictGender(argb, w, h, best);
                }

                final float[] finalFeat = feat;
                final int finalAge = age, finalGender = gender;
                // featA or featB is overwritten even with null, so reloading a slot with a
                // faceless image clears its earlier feature.
                runOnUiThread(() -> {
                    iv.setImageBitmap(safeBmp);
                    String info = "";
                    if (finalAge >= 0) info += "年龄: " + finalAge + "  ";
                    // Gender 0 is shown as male and any other non-negative value as female; a
                    // negative age or gender means no face and is left out.
                    if (finalGender >= 0) info += "性别: " + (finalGender == 0 ? "男" : "女");
                    if (isA) { bmpA = safeBmp; featA = finalFeat; }
                    else { bmpB = safeBmp; featB = finalFeat; }
                    if (finalFeat == null) {
                        Toast.makeText(this, R.string.no_face, Toast.LENGTH_SHORT).show();
                    } else if (!info.isEmpty()) {
                        Toast.makeText(this, info, Toast.LENGTH_SHORT).show();
                    }
                });
            } catch (Throwable t) {
                // Any failure, including running out of memory, ends in a toast and leaves the
                // slot's previous bitmap and feature unchanged.
                t.printStackTrace();
                runOnUiThread(() -> Toast.makeText(this, "图片处理失败", Toast.LENGTH_SHORT).show());
            }
        }).start();
    }

    private void doCompare() {
        if (featA == null || featB == null) {
            Toast.makeText(this, R.string.need_two_images, Toast.LENGTH_SHORT).show();
            return;
        }
        // A score of 0.62 or more is reported as the same person, and the score is shown with two
        // decimals.
        float s = engine.compare(featA, featB);
        tvResult.setText("相似度: " + String.format("%.2f", s) +
                (s >= 0.62f ? " | 判定为同一人" : " | 判定为不同人"));
    }

    private void doDbCompare() {
        if (featA == null) {
            Toast.makeText(this, "请先选择图片 A（需检测到人脸）", Toast.LENGTH_SHORT).show();
            return;
        }
        tvResult.setText("正在与库内对比...");
        new Thread(() -> {
            List<FaceLibrary.MatchResult> list =
                    FaceLibrary.get().searchTop(engine, featA, 3);
            runOnUiThread(() -> {
                if (list.isEmpty()) {
                    tvResult.setText("人脸库为空，请先在[人脸数据管理]添加人脸");
                    return;
                }
                StringBuilder sb = new StringBuilder("库内对比 Top3（阈值0.62）:\n");
                for (int i = 0; i < list.size(); i++) {
                    FaceLibrary.MatchResult m = list.get(i);
                    boolean same = m.score >= 0.62f;
                    sb.append(i + 1).append(". ").append(m.record.name)
                            .append("  ").append(String.format("%.2f", m.score))
                            .append(same ? " 同一人" : " 不同人").append("\n");
                }
                tvResult.setText(sb.toString().trim());
            });
        }).start();
    }

    /**
     * Copies the stream in 16 KB chunks until read signals the end of the stream.
     */
    private byte[] readAll(InputStream is) throws Exception {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        byte[] buf = new byte[16 * 1024];
        int n;
        while ((n = is.read(buf)) > 0) bos.write(buf, 0, n);
        return bos.toByteArray();
    }

    /** 修正相册图片的 EXIF 旋转 */
    private Bitmap fixExifRotation(Bitmap bmp, Uri uri) {
        // The stream-based ExifInterface constructor needs API 24, so older devices and a null uri
        // skip rotation.
        if (Build.VERSION.SDK_INT < 24 || uri == null) return bmp;
        // The uri is opened a second time because readAll already consumed the first stream.
        try (InputStream is = getContentResolver().openInputStream(uri)) {
            if (is == null) return bmp;
            ExifInterface exif = new ExifInterface(is);
            int orient = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_NORMAL);
            android.graphics.Matrix m = new android.graphics.Matrix();
            // Only the three pure rotations are handled; normal, mirrored or unknown orientations
            // return the bitmap unchanged.
            switch (orient) {
                case ExifInterface.ORIENTATION_ROTATE_90: m.postRotate(90); break;
                case ExifInterface.ORIENTATION_ROTATE_180: m.postRotate(180); break;
                case ExifInterface.ORIENTATION_ROTATE_270: m.postRotate(270); break;
                default: return bmp;
            }
            // Builds a new filtered bitmap through the matrix, so width and height swap for 90 and
            // 270 degrees.
            return Bitmap.createBitmap(bmp, 0, 0,
                    bmp.getWidth(), bmp.getHeight(), m, true);
        } catch (Throwable ignored) { return bmp; }
    }

    @Override protected void onDestroy() {
        super.onDestroy();
        // Frees the pixel memory of the loaded images when the screen is destroyed.
        if (bmpA != null) bmpA.recycle();
        if (bmpB != null) bmpB.recycle();
    }
}
