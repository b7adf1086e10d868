/*
 * Copies a gateway's list of cloud images into the local face database. For each image it
 * downloads the bytes, decodes a downsampled bitmap, applies the EXIF rotation, picks the largest
 * detected face, saves a padded crop as a JPEG avatar and stores the extracted feature under a
 * UUID derived from the image key. All work runs on one single-thread executor, so sync runs queue
 * in order and this class never calls the shared engine from two threads at once; progress and the
 * final result are posted to the main looper.
 */
package com.drabero.demo.gateway;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.drabero.demo.db.FaceDbHelper;
import com.drabero.demo.engine.JalralioFaceEngine;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 云端人脸同步助手 —— 通过网关批量同步云端人脸图片到本地库。
 *
 * 流程：
 *   1. 调用 GatewayApi.fetchCloudImages() 拿到全部图片列表
 *   2. 逐张下载 → decode → detect → extractFeature(剪裁人脸)
 *   3. 由图片 key 生成稳定 UUID
 *   4. 入库
 *
 * 主线程回调：onProgress / onResult 都在主线程。
 */
public class CloudFaceSyncHelper {

    private static final String TAG = "CloudSync";

    /**
     * onProgress fires once per image after it is handled, whether it succeeded or failed; on
     * every path shown, each run ends with exactly one onResult.
     */
    public interface SyncCallback {
        void onProgress(int current, int total, String currentUrl);
        void onResult(boolean ok, int added, int failed, String msg);
    }

    private final JalralioFaceEngine engine;
    /**
     * A single worker thread runs queued sync requests one after another.
     */
    private final ExecutorService pool = Executors.newSingleThreadExecutor();
    private final Handler main = new Handler(Looper.getMainLooper());

    public CloudFaceSyncHelper(JalralioFaceEngine engine) {
        this.engine = engine;
    }

    /**
     * 带激活码验证的同步入口。
     * 先校验激活码，通过后保存激活码，再按同步流程拉图。
     */
    public void syncWithActivation(Context ctx, String activationCode, SyncCallback cb) {
        pool.execute(() -> {
            // Verification runs on the worker thread, and the code is saved only after it passes.
            GatewayApi.VerifyResult vr = GatewayApi.verifyCode(ctx, activationCode);
            if (!vr.ok()) {
                post(() -> cb.onResult(false, 0, 0, "激活码验证失败: " + vr.msg));
                return;
            }
            // The code is saved before images are fetched, so it stays saved even when the sync
            // that follows finds no images.
            GatewayConfig.setActivationCode(ctx, activationCode);
            doSync(ctx, cb);
        });
    }

    /** 异步触发一次同步，回调在主线程。 */
    public void sync(Context ctx, SyncCallback cb) {
        pool.execute(() -> doSync(ctx, cb));
    }

    private void doSync(Context ctx, SyncCallback cb) {
        List<GatewayApi.CloudImage> images = GatewayApi.fetchCloudImages(ctx);
        if (images.isEmpty()) {
            post(() -> cb.onResult(false, 0, 0, "云端没有图片（检查文件夹 faces 与网关）"));
            return;
        }
        final int total = images.size();
        int added = 0, failed = 0;
        StringBuilder failInfo = new StringBuilder();
        // The avatar directory is created once per run; an existing directory is left as it is.
        File avatarDir = new File(ctx.getFilesDir(), "avatars");
        avatarDir.mkdirs();
        for (int i = 0; i < total; i++) {
            final int idx = i;
            final GatewayApi.CloudImage img = images.get(i);
            // Single-element arrays serve as out-parameters so that extractFeatureFromUrl can
            // return the failure reason and the crop as well as the feature.
            String[] reason = new String[1];
            Bitmap[] crop = new Bitmap[1];
            float[] feat = extractFeatureFromUrl(img.url, reason, crop);
            if (feat != null) {
                // nameUUIDFromBytes gives a name-based (MD5) UUID, so the same key always produces
                // the same id and the same avatar file name on every sync.
                String id = UUID.nameUUIDFromBytes(img.key.getBytes()).toString();
                // 把裁剪的人脸头像保存为 JPEG 到 files/avatars/<uuid>.jpg
                String avatarPath = null;
                if (crop[0] != null) {
                    try {
                        File avatarFile = new File(avatarDir, id + ".jpg");
                        try (FileOutputStream fos = new FileOutputStream(avatarFile)) {
                            // The bitmap is recycled only after the stream has closed, since
                            // compress still reads its pixels until then.
                            crop[0].compress(Bitmap.CompressFormat.JPEG, 85, fos);
                        }
                        crop[0].recycle();
                        avatarPath = avatarFile.getAbsolutePath();
                    } catch (Throwable ignore) {
                        if (!crop[0].isRecycled()) crop[0].recycle();
                    }
                }
                FaceDbHelper.get(ctx).insertFace(id, img.filename, feat, avatarPath);
                added++;
            } else {
                failed++;
                if (failInfo.length() > 0) failInfo.append("；");
                // Reasons are joined with a full-width semicolon, for example
                // "a.jpg(reason)；b.jpg(reason)", using the fallback text when no reason was filled
                // in.
                failInfo.append(img.filename).append("(").append(reason[0] != null ? reason[0] : "未知原因").append(")");
            }
            post(() -> cb.onProgress(idx + 1, total, "处理 " + img.filename));
        }
        // ok is true whenever images were fetched, even if every one failed; the counts and the
        // detail text carry the outcome.
        final int a = added, f = failed;
        final String detail = failInfo.toString();
        post(() -> cb.onResult(true, a, f,
                "同步完成：新增 " + a + " 张，失败 " + f + " 张"
                + (detail.isEmpty() ? "" : "\n失败明细：" + detail)));
    }

    /** 单张 URL → 特征向量；失败返回 null。
     *  reasonOut[0] 会被填上失败时的高层原因；成功不填。
     *  cropOut[0] 会被填上裁剪好的人脸头像 bitmap（调用方负责保存）。
     */
    private float[] extractFeatureFromUrl(String url, String[] reasonOut, Bitmap[] cropOut) {
        try {
            byte[] data = download(url);
            if (data == null) { if (reasonOut != null) reasonOut[0] = "下载失败"; return null; }

            // 先读尺寸，避免一次性吃满内存
            BitmapFactory.Options opt = new BitmapFactory.Options();
            opt.inJustDecodeBounds = true;
            BitmapFactory.decodeByteArray(data, 0, data.length, opt);
            // A bounds-only decode allocates no pixels, and a non-positive size means the bytes
            // are not a decodable image.
            if (opt.outWidth <= 0 || opt.outHeight <= 0) { if (reasonOut != null) reasonOut[0] = "图片解码失败"; return null; }

            int edgeMax = Math.max(opt.outWidth, opt.outHeight);
            // sample doubles until the longest edge divided by it is at most 1200: a 4000 px edge
            // tries 4000, then 2000, then 1000, so sample becomes 4, while a 1200 px edge keeps
            // sample 1.
            int sample = 1;
            while (edgeMax / sample > MAX_DECODE_EDGE) sample *= 2;

            BitmapFactory.Options opt2 = new BitmapFactory.Options();
            opt2.inSampleSize = sample;
            opt2.inPreferredConfig = Bitmap.Config.ARGB_8888;
            Bitmap bmp = BitmapFactory.decodeByteArray(data, 0, data.length, opt2);
            if (bmp == null) { if (reasonOut != null) reasonOut[0] = "图片解码失败"; return null; }
            // Forces ARGB_8888 when the decoder returned another config; if copy yields null, the
            // check below returns without setting a reason.
            if (bmp.getConfig() != Bitmap.Config.ARGB_8888) {
                Bitmap t = bmp.copy(Bitmap.Config.ARGB_8888, false);
                bmp.recycle(); bmp = t;
            }
            if (bmp == null) return null;
            // EXIF 旋转（照片常带 Orientation 标记但解码时不自动应用）
            Bitmap rotated = fixExifRotation(bmp, data);
            if (rotated != bmp) {
                bmp.recycle();
                bmp = rotated;
            }

            int w = bmp.getWidth(), h = bmp.getHeight();
            // After sampling and rotation neither edge exceeds 1200 px, so this array holds at
            // most 1,440,000 ints.
            int[] argb = new int[w * h];
            bmp.getPixels(argb, 0, w, 0, 0, w, h);

            float[] entries = engine.detect(argb, w, h);
            if (entries == null || entries.length == 0) {
                bmp.recycle();
                if (reasonOut != null) reasonOut[0] = "未检测到人脸";
                return null;
            }
            // 多脸：只取最大脸（按 w*h 面积）
            int bi = 0; float ba = entries[2] * entries[3];
            for (int i = 1; i < entries.length / 4; i++) {
                float a2 = entries[i * 4 + 2] * entries[i * 4 + 3];
                if (a2 > ba) { ba = a2; bi = i; }
            }
            // 裁出人脸头像（四周各扩 1/4）
            if (cropOut != null && cropOut.length > 0) {
                int fx = (int) entries[bi * 4];
                int fy = (int) entries[bi * 4 + 1];
                int fw = (int) entries[bi * 4 + 2];
                int fh = (int) entries[bi * 4 + 3];
                // Each side is padded by a quarter of the face size: a 100×120 face at (30,40)
                // gives pad 25 and padY 30, so the crop spans 5..155 by 10..190 before clamping to
                // the bitmap.
                int pad = fw / 4;
                int padY = fh / 4;
                int l = Math.max(0, fx - pad);
                int t = Math.max(0, fy - padY);
                int r = Math.min(w, fx + fw + pad);
                int btm = Math.min(h, fy + fh + padY);
                // Skips the crop when clamping leaves no width or height, since createBitmap
                // rejects a zero-sized region.
                if (r > l && btm > t) {
                    cropOut[0] = Bitmap.createBitmap(bmp, l, t, r - l, btm - t);
                }
            }
            // Extracts from the same pixel array with the largest face's index, so the stored
            // feature and the avatar come from the same face.
            float[] feat = engine.extractFeature(argb, w, h, bi);
            // A crop covering the whole image is the image itself, which the caller then saves.
            if (cropOut == null || cropOut.length == 0 || cropOut[0] != bmp) bmp.recycle();
            if (feat == null && reasonOut != null) reasonOut[0] = "特征提取失败";
            return feat;
        } catch (Throwable t) {
            Log.e(TAG, "extract fail: " + url, t);
            if (reasonOut != null) reasonOut[0] = "处理异常";
            return null;
        }
    }

    private static final int MAX_DECODE_EDGE = 1200;

    /** 读 EXIF Orientation 并按需旋转 bitmap */
    private Bitmap fixExifRotation(Bitmap bmp, byte[] data) {
        // The ExifInterface constructor that takes an InputStream exists only from API 24; below
        // that the bitmap is returned unrotated.
        if (Build.VERSION.SDK_INT < 24 || data == null) return bmp;
        try {
            ExifInterface exif = new ExifInterface(new ByteArrayInputStream(data));
            int ori = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_NORMAL);
            Matrix m = new Matrix();
            switch (ori) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    m.postRotate(90); break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    m.postRotate(180); break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    m.postRotate(270); break;
                // Normal, undefined and mirrored orientations all leave the bitmap unchanged.
                default:
                    return bmp;
            }
            // Creates a new filtered bitmap; for 90° and 270° its width and height are swapped.
            return Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), m, true);
        } catch (Throwable ignore) {
            return bmp;
        }
    }

    private byte[] download(String urlStr) {
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(urlStr).openConnection();
            conn.setConnectTimeout(10000);
            // Connect timeout is 10 s and read timeout 30 s; exceeding either throws and leads to
            // a null result.
            conn.setReadTimeout(30000);
            try (InputStream is = conn.getInputStream();
                 ByteArrayOutputStream bos = new ByteArrayOutputStream()) {
                // Reads in 16 KB blocks until read returns -1 at the end of the stream.
                byte[] buf = new byte[16384];
                int n;
                while ((n = is.read(buf)) > 0) bos.write(buf, 0, n);
                return bos.toByteArray();
            } finally {
                // A non-success HTTP status makes getInputStream throw, which the catch below
                // turns into null; the connection is closed either way.
                conn.disconnect();
            }
        } catch (Exception e) {
            Log.e(TAG, "download fail: " + urlStr, e);
            return null;
        }
    }

    /**
     * Every callback goes through here, so onProgress and onResult always run on the main thread.
     */
    private void post(Runnable r) { main.post(r); }
}
