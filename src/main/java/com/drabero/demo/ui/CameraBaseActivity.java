/*
 * Base camera screen for subclasses. It shows a CameraX preview and converts each analysis frame
 * from YUV into an upright ARGB bitmap. That bitmap is center-cropped to a width-640 size with the
 * screen's aspect ratio, given the user's rotation and mirror, and passed to the subclass through
 * onFrame. The angle, mirror, resolution and camera index are read from SharedPreferences in
 * onCreate and written back on every change; a resolution or camera change rebinds the camera,
 * while angle and mirror only re-transform the views. onCreate runs in a fixed order: the engine
 * check and onReady, then a posted layout pass that sets targetW/targetH and sizes the overlay,
 * then camera start once permission is granted. Frames are converted on a single background
 * thread, which reads userAngle, mirror and targetW/targetH while the main thread changes them.
 */
package com.drabero.demo.ui;

import android.Manifest;
import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.Size;
import android.view.Gravity;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.camera.core.CameraSelector;
import androidx.camera.core.ImageAnalysis;
import androidx.camera.core.ImageProxy;
import androidx.camera.core.Preview;
import androidx.camera.core.resolutionselector.AspectRatioStrategy;
import androidx.camera.core.resolutionselector.ResolutionSelector;
import androidx.camera.core.resolutionselector.ResolutionStrategy;
import androidx.camera.lifecycle.ProcessCameraProvider;
import androidx.camera.view.PreviewView;
import androidx.core.content.ContextCompat;

import com.drabero.demo.R;
import com.drabero.demo.engine.JalralioFaceEngine;

import java.io.ByteArrayOutputStream;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 相机基类：封装
 *   - 相机权限 / CameraX 预览 + ImageAnalysis
 *   - YUV → Bitmap（旋转到画面朝上 + center-crop 填满分辨率）
 *   - OverlayView 与预览等比对齐
 *   - 用户控制面板（Back / 角度 / 镜像 / 相机分辨率）
 */
public abstract class CameraBaseActivity extends AppCompatActivity {

    // SharedPreferences：保存用户偏好
    protected static final String PREFS = "live_prefs";
    protected static final String KEY_ANGLE = "angle";
    protected static final String KEY_MIRROR = "mirror";
    protected static final String KEY_CAMERA = "camera";
    protected static final String KEY_CAMERA_RES = "camera_res";
    protected static final String KEY_VFLIP = "vflip";
    protected static final String KEY_CAMERA_INDEX = "camera_index";
    /**
     * Width of the analysis bitmap; onCreate's layout pass writes it into targetW.
     */
    protected static final int ANALYSIS_WIDTH = 640;

    // 可选的相机分辨率
    protected static final int[][] RES_OPTIONS = {
            {320, 240},
            {640, 480},
            {1280, 720},
            {1920, 1080},
    };

    /**
     * View fields are filled in onCreate from getLayoutRes(), so any layout a subclass returns
     * must contain every one of these ids.
     */
    protected FrameLayout root;
    protected PreviewView previewView;
    protected FaceOverlayView overlay;
    protected TextView tvInfo;
    protected Button btnAngle, btnMirror, btnExtra, btnRes;

    protected JalralioFaceEngine engine;
    /**
     * Used to get back onto the UI thread from code running on analysisPool.
     */
    protected final Handler main = new Handler(Looper.getMainLooper());
    /**
     * One worker thread, so analyze never runs on two frames at once and frames are handled in
     * arrival order.
     */
    protected final ExecutorService analysisPool = Executors.newSingleThreadExecutor();

    // 用户变换状态
    protected int userAngle = 0;
    protected boolean mirror = false;
    protected boolean useFrontCamera = true;
    protected int currentCameraIndex = 0;

    // overlay 上一次对齐的尺寸
    private int lastOverlayW = -1, lastOverlayH = -1;

    // 分析帧尺寸（rotateAndFill 的输出尺寸）
    protected int targetW = ANALYSIS_WIDTH, targetH = 1280;

    private Bitmap hiResFrame;

    /** 返回高清帧 */
    protected Bitmap getHiResFrame() {
        return hiResFrame;
    }

    /** 子类可设置是否需要高清帧 */
    protected boolean needHiResFrame = false;

    protected abstract int getTitleRes();

    /** 相机分辨率（从 SharedPreferences 读写） */
    protected int cameraResW = 640, cameraResH = 480;

    protected int getLayoutRes() { return R.layout.activity_search; }
    protected abstract void onFrame(Bitmap frame, int width, int height);
    protected void onReady() {}

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(getLayoutRes());

        root = findViewById(R.id.root);
        previewView = findViewById(R.id.previewView);
        previewView.setImplementationMode(PreviewView.ImplementationMode.COMPATIBLE);
        overlay = findViewById(R.id.overlay);
        tvInfo = findViewById(R.id.tvInfo);
        btnAngle = findViewById(R.id.btnAngle);
        btnMirror = findViewById(R.id.btnMirror);
        btnExtra = findViewById(R.id.btnExtra);
        btnRes = findViewById(R.id.btnRes);
        TextView tvTitle = findViewById(R.id.tvTitle);
        tvTitle.setText(getTitleRes());

        findViewById(R.id.btnBack).setOnClickListener(v -> finish());

        // 读持久化
        SharedPreferences sp = getSharedPreferences(PREFS, MODE_PRIVATE);
        // The modulo keeps a stored angle inside 0..359 for non-negative values.
        userAngle = sp.getInt(KEY_ANGLE, 0) % 360;
        mirror = sp.getBoolean(KEY_MIRROR, false);
        // Any stored value other than "front", including the "back" default, yields false.
        useFrontCamera = "front".equals(sp.getString(KEY_CAMERA, "back"));
        currentCameraIndex = sp.getInt(KEY_CAMERA_INDEX, 0);

        // Stored in "WxH" form; the default string is built from the field defaults, so it parses
        // to 640x480.
        String resStr = sp.getString(KEY_CAMERA_RES, cameraResW + "x" + cameraResH);
        parseRes(resStr);
        // Called before any listener is attached, so the buttons show the restored values from the
        // first frame of the UI.
        updateControlLabels();          // 让按钮一开始就显示默认相机号

        // 控件事件
        btnAngle.setOnClickListener(v -> {
            // Cycles 0 → 90 → 180 → 270 → 0; applyTransform rotates the views, and the next
            // analysed frame picks up the new angle.
            userAngle = (userAngle + 90) % 360;
            sp.edit().putInt(KEY_ANGLE, userAngle).apply();
            updateControlLabels();
            applyTransform();
        });
        btnMirror.setOnClickListener(v -> {
            mirror = !mirror;
            sp.edit().putBoolean(KEY_MIRROR, mirror).apply();
            updateControlLabels();
            applyTransform();
        });
        btnRes.setOnClickListener(v -> {
            showResDialog();
        });
        // Only a button assigned before this line gets a listener, because onReady runs later.
        if (btnSwitchCamera != null)
            btnSwitchCamera.setOnClickListener(v -> switchCamera());
        // 引擎
        engine = MainActivity.ENGINE;
        // The engine is a shared instance held by MainActivity; without a ready engine the
        // activity closes, and the return skips the layout pass and camera start.
        if (engine == null || !engine.isReady()) {
            Toast.makeText(this, R.string.engine_failed, Toast.LENGTH_LONG).show();
            finish();
            return;
        }
        // Runs after the engine check but before layout sizing and camera start, so subclass setup
        // here sees no frames yet.
        onReady();

        // 布局完成后：对齐 overlay，设置 targetW/H，应用变换
        root.post(() -> {
            int rw = root.getWidth(), rh = root.getHeight();
            if (rw > 0 && rh > 0) {
                targetW = ANALYSIS_WIDTH;
                // Gives the analysis frame the camera frame's upright shape: on a portrait root
                // the camera's 640x480 arrives turned to 480x640, so targetH = round(640*640/480)
                // = 853; on a landscape root it stays 640x480, so targetH = 480.
                targetH = Math.max(1, Math.round(rw < rh
                        ? (float) targetW * cameraResW / cameraResH
                        : (float) targetW * cameraResH / cameraResW));

                // ⚠️ 必须在 CameraX 开始推流 bitmap 之前就设好，
                //    否则第一帧 setBoxes 到来时 overlay 还是旧尺寸，框会比例错乱
                overlay.setTargetSize(targetW, targetH);

                // Fits a box with the upright camera frame's aspect ratio inside root. Example:
                // root 1080x2160 and the 640x853 frame give viewRatio 0.5 < 0.75, so pw = 1080
                // and ph = round(1080*853/640) = 1439.
                float viewRatio = (float) rw / rh;
                float camRatio = (float) targetW / targetH;
                int pw, ph;
                if (viewRatio > camRatio) {
                    ph = rh; pw = Math.round(rh * camRatio);
                } else {
                    pw = rw; ph = Math.round(rw / camRatio);
                }
                // Preview and overlay get the same size and centering so that boxes drawn on the
                // overlay line up with the preview.
                FrameLayout.LayoutParams pvLp =
                        (FrameLayout.LayoutParams) previewView.getLayoutParams();
                pvLp.width = pw; pvLp.height = ph; pvLp.gravity = Gravity.CENTER;
                previewView.setLayoutParams(pvLp);

                FrameLayout.LayoutParams ovLp =
                        (FrameLayout.LayoutParams) overlay.getLayoutParams();
                ovLp.width = pw; ovLp.height = ph; ovLp.gravity = Gravity.CENTER;
                overlay.setLayoutParams(ovLp);
            }
            applyTransform();
        });

        // Request code 100 must match the check in onRequestPermissionsResult; startCamera runs
        // from there once the user grants access.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
                != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{ Manifest.permission.CAMERA }, 100);
        } else {
            startCamera();
        }
    }
    /**
     * Does nothing until startCamera has obtained the provider.
     */
    protected void switchCamera() {
        if (cameraProvider == null) return;
        List<androidx.camera.core.CameraInfo> infos = cameraProvider.getAvailableCameraInfos();
        if (infos == null || infos.size() < 2) {
            Toast.makeText(this, "只有一个摄像头，无法切换", Toast.LENGTH_SHORT).show();
            return;
        }
        // Wraps around the list of available cameras, e.g. with 3 cameras index 2 becomes 0; the
        // index is saved so the choice survives a restart.
        currentCameraIndex = (currentCameraIndex + 1) % infos.size();
        getSharedPreferences(PREFS, MODE_PRIVATE).edit()
                .putInt(KEY_CAMERA_INDEX, currentCameraIndex).apply();
        Toast.makeText(this, "切换到摄像头 " + (currentCameraIndex + 1),
                Toast.LENGTH_SHORT).show();
        restartCamera();
    }
    /**
     * Accepts "WxH" with either case of x and surrounding spaces, e.g. "1280X720" gives 1280 and
     * 720; any parse failure or missing part falls back to 640x480.
     */
    private void parseRes(String s) {
        try {
            String[] p = s.toLowerCase().split("x");
            cameraResW = Integer.parseInt(p[0].trim());
            cameraResH = Integer.parseInt(p[1].trim());
        } catch (Exception e) {
            cameraResW = 640; cameraResH = 480;
        }
    }

    private void showResDialog() {
        String[] items = new String[RES_OPTIONS.length];
        for (int i = 0; i < RES_OPTIONS.length; i++) {
            items[i] = RES_OPTIONS[i][0] + " x " + RES_OPTIONS[i][1];
        }
        new AlertDialog.Builder(this)
                .setTitle("选择相机分辨率")
                .setItems(items, (d, which) -> {
                    // which is the tapped row, and rows are built in RES_OPTIONS order, so it
                    // indexes the matching pair.
                    cameraResW = RES_OPTIONS[which][0];
                    cameraResH = RES_OPTIONS[which][1];
                    getSharedPreferences(PREFS, MODE_PRIVATE).edit()
                            .putString(KEY_CAMERA_RES, cameraResW + "x" + cameraResH).apply();
                    updateControlLabels();
                    // 重启相机
                    restartCamera();
                })
                .setNegativeButton("取消", null)
                .show();
    }

    /**
     * Unbinds all use cases first; an unbind failure is only logged, and startCamera runs either
     * way.
     */
    private void restartCamera() {
        try { if (cameraProvider != null) cameraProvider.unbindAll(); }
        catch (Exception e) { e.printStackTrace(); }
        startCamera();
    }
    /**
     * 把 bitmap 缩放到指定宽度，高度按原始比例等比缩放
     * @return 缩放后的 bitmap（如果宽度已经匹配，直接返回原对象）
     */
    public static Bitmap unifyWidth(Bitmap src, int targetW) {
        // Scales while keeping the aspect ratio, e.g. 1280x720 at targetW 640 gives
        // round(640*720/1280) = 360.
        if (src == null) return null;
        if (src.getWidth() == targetW) return src;
        int targetH = Math.max(1, Math.round((float) targetW * src.getHeight() / src.getWidth()));
        Bitmap scaled = Bitmap.createScaledBitmap(src, targetW, targetH, true);
        // The source is recycled whenever a new bitmap comes back, so callers must stop using src
        // after this call.
        if (scaled != src) src.recycle();
        return scaled;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Any other request code is left to the superclass; a denial or an empty result closes the
        // activity.
        if (requestCode == 100) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                startCamera();
            } else {
                Toast.makeText(this, "需要相机权限", Toast.LENGTH_LONG).show();
                finish();
            }
        }
    }

    private ProcessCameraProvider cameraProvider;

    /** 切换摄像头按钮（子类可设置） */
    protected Button btnSwitchCamera;

    private void startCamera() {
        com.google.common.util.concurrent.ListenableFuture<ProcessCameraProvider> future =
                ProcessCameraProvider.getInstance(this);
        future.addListener(() -> {
            try {
                // The listener runs on the main executor after the future completes, so get() does
                // not block here.
                cameraProvider = ProcessCameraProvider.getInstance(this).get();

                List<androidx.camera.core.CameraInfo> infos = cameraProvider.getAvailableCameraInfos();
                if (infos == null || infos.isEmpty()) {
                    Log.e("CameraRes", "没有可用摄像头");
                    Toast.makeText(this, "没有可用摄像头", Toast.LENGTH_LONG).show();
                    return;
                }
                // A saved index can be stale if fewer cameras are present now, so it falls back to
                // the first camera.
                if (currentCameraIndex >= infos.size()) currentCameraIndex = 0;

                androidx.camera.core.CameraInfo cameraInfo =
                        infos.get(currentCameraIndex);
                CameraSelector selector =
                        cameraInfo.getCameraSelector();

                Log.d("CameraRes",
                        "启动相机 index=" + currentCameraIndex
                                + ", 总数=" + infos.size()
                                + ", selector=" + selector
                                + ", 分辨率=" + cameraResW + "x" + cameraResH
                                + ", 分析图=" + targetW + "x" + targetH);

                // Both use cases ask for the chosen resolution, given in the sensor's landscape
                // orientation as RES_OPTIONS lists it, in its own aspect ratio; a camera without
                // it gives the closest size.
                ResolutionSelector resolution = new ResolutionSelector.Builder()
                        .setAspectRatioStrategy(cameraResW * 9 == cameraResH * 16
                                ? AspectRatioStrategy.RATIO_16_9_FALLBACK_AUTO_STRATEGY
                                : AspectRatioStrategy.RATIO_4_3_FALLBACK_AUTO_STRATEGY)
                        .setResolutionStrategy(new ResolutionStrategy(new Size(cameraResW, cameraResH),
                                ResolutionStrategy.FALLBACK_RULE_CLOSEST_HIGHER_THEN_LOWER))
                        .build();
                // KEEP_ONLY_LATEST drops frames that arrive while analyze is busy, so a slow
                // onFrame lowers the frame rate instead of building a backlog.
                ImageAnalysis analysis = new ImageAnalysis.Builder()
                        .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
                        .setResolutionSelector(resolution)
                        .build();

                analysis.setAnalyzer(analysisPool, this::analyze);

                Preview preview = new Preview.Builder().setResolutionSelector(resolution).build();
                preview.setSurfaceProvider(previewView.getSurfaceProvider());

                // Unbinding first leaves exactly one preview and analysis pair bound after a
                // restart.
                cameraProvider.unbindAll();
                cameraProvider.bindToLifecycle(this, selector, preview, analysis);

                Log.d("CameraRes", "✅ 相机绑定成功");

            } catch (Exception e) {
                Log.e("CameraRes", "相机启动失败", e);
                Toast.makeText(this, "相机启动失败: " + e.getMessage(),
                        Toast.LENGTH_LONG).show();
            }
        }, ContextCompat.getMainExecutor(this));
    }
    /** YUV → Bitmap → rotateAndFill（画面朝上）→ 用户变换 → onFrame */
    private void analyze(@NonNull ImageProxy image) {
        // Timestamps feed the Perf log lines only; they do not change processing.
        long t0 = System.currentTimeMillis();
        try {
            // 1) YUV → Bitmap
            Bitmap bmp = yuvToBitmap(image);
            long t_yuv = System.currentTimeMillis();
            // Closing right after conversion returns the buffer to CameraX, so the next frame can
            // be delivered while this one is still being processed.
            image.close();
            if (bmp == null) return;
            int rotation = image.getImageInfo().getRotationDegrees();

            // 2) rotateAndFill 旋转 + center-crop 到分析尺寸（一次绘制）
            long t1 = System.currentTimeMillis();
            // Rotation comes from CameraX, so after this step the frame is upright whatever the
            // sensor orientation.
            Bitmap frame = rotateAndFill(bmp, rotation, targetW, targetH);
            long t_rot = System.currentTimeMillis();
            bmp.recycle();   // 源 YUV bitmap 不再需要
            if (frame == null) return;

            frame = applyUserTransform(frame);
            long t_fin = System.currentTimeMillis();

            Log.d("Perf", "yuv=" + (t_yuv - t0) + "ms"
                    + " hiRes=" + (t1 - t_yuv) + "ms"
                    + " rot=" + (t_rot - t1) + "ms"
                    + " userTr=" + (t_fin - t_rot) + "ms");

            // 3) 回调
            try {
                // The frame is recycled as soon as onFrame returns, so a subclass that keeps it
                // must copy it first.
                onFrame(frame, frame.getWidth(), frame.getHeight());
            } finally {
                if (!frame.isRecycled()) frame.recycle();
            }

            long t_pre = System.currentTimeMillis();
            Log.d("Perf", "onFrame=" + (t_pre - t_fin) + "ms"
                    + "  total=" + (t_pre - t0) + "ms");
        } catch (Exception e) {
            e.printStackTrace();
            image.close();
        }
    }

    // ============================================================
    //  overlay：只负责按用户镜像/旋转变换渲染，不做坐标映射
    // ============================================================
    /** 应用框绘制的翻转（公式：hFlip = mirror XOR vFlip） */
    protected void applyBoxTransform() {
        // Normalizes into 0..359 even if userAngle is negative.
        int a = ((userAngle % 360) + 360) % 360;
        boolean vFlip;
        boolean userHFlip;
        if (a == 180) {
            // 180°：垂直翻转
            vFlip = true;
            userHFlip = false;
        } else {
            vFlip = false;
            userHFlip = true;
        }
        // Equivalent to mirror XOR vFlip: angle 0 without mirror gives no flip, angle 0 with
        // mirror flips horizontally, and 180 without mirror flips both ways.
        boolean hFlip = (mirror ? userHFlip : !userHFlip);
        overlay.setHorizontalFlip(hFlip);
        overlay.setVerticalFlip(vFlip);
    }
    /** 应用用户镜像 & 旋转到 PreviewView + Overlay */
    protected void applyTransform() {
        // Posted so that it reads the laid-out root size, and so that it follows the sizing post
        // queued in onCreate.
        root.post(() -> {
            float w = root.getWidth();
            float h = root.getHeight();
            float sx = mirror ? -1f : 1f;
            // After a 90/270 rotation the root's width and height trade places, so each axis is
            // scaled by the ratio of the other. Example: root 1080x2160 gets scaleX 2 and scaleY
            // 0.5 before the rotation, so the rotated view still fills the screen.
            if (userAngle == 90 || userAngle == 270) {
                // 镜像+90/270：scaleX 和 scaleY 互换（否则宽高溢出）
                root.setScaleX(sx * (h / w));
                root.setScaleY(w / h);
            } else {
                root.setScaleX(sx);
                root.setScaleY(1f);
            }
            root.setRotation(userAngle);
            applyBoxTransform();          // 同步框翻转
        });
    }

    /** 对已经是分析尺寸的 bitmap 应用用户镜像 / 旋转（返回新 bitmap） */
    protected Bitmap applyUserTransform(Bitmap src) {
        // Returns the same bitmap untouched when no transform applies, so the caller's recycle in
        // analyze still frees it.
        if (userAngle == 0 && !mirror) return src;
        Matrix m = new Matrix();
        // Mirroring about the center first, then rotating about the origin; createBitmap fits the
        // output to the transformed bounds, so the offset from rotating about the origin does not
        // shift the picture.
        if (mirror) m.postScale(-1, 1, src.getWidth() / 2f, src.getHeight() / 2f);
        if (userAngle != 0) m.postRotate(userAngle);
        // At 90/270 the output swaps width and height, e.g. 640x1280 becomes 1280x640; analyze
        // passes the real size to onFrame.
        Bitmap out = Bitmap.createBitmap(src, 0, 0,
                src.getWidth(), src.getHeight(), m, true);
        if (out != src) src.recycle();
        return out;
    }

    private void updateControlLabels() {
        btnAngle.setText("角度 " + userAngle + "°");
        btnMirror.setText(mirror ? "镜像 开" : "镜像 关");
        btnRes.setText(cameraResW + "x" + cameraResH);
        if (btnSwitchCamera != null)
            btnSwitchCamera.setText("摄像头 " + (currentCameraIndex + 1));
    }

    /**
     * 一次性完成：旋转到画面朝上 + center-crop 填满目标分辨率 + 铺黑底。
     * 用 Canvas 绘制带变换矩阵的位图。
     */
    protected static Bitmap rotateAndFill(Bitmap src, int rotationDegrees,
                                          int targetW, int targetH) {
        // Any exception returns null, and analyze then skips the frame.
        try {
            // 1) 视图朝上的中间图（先 rotate 再一次绘制就够了）
            Matrix m = new Matrix();
            if (rotationDegrees != 0) m.postRotate(rotationDegrees);
            Bitmap rot;
            if (rotationDegrees != 0) {
                rot = Bitmap.createBitmap(src, 0, 0,
                        src.getWidth(), src.getHeight(), m, true);
            } else {
                rot = src;
            }

            // 2) center-crop：把 rot 等比放大填满 targetW/H
            float s = Math.max((float) targetW / rot.getWidth(),
                    (float) targetH / rot.getHeight());
            float dx = (targetW - rot.getWidth() * s) / 2f;
            float dy = (targetH - rot.getHeight() * s) / 2f;
            Matrix m2 = new Matrix();
            m2.postScale(s, s);
            m2.postTranslate(dx, dy);

            Bitmap out = Bitmap.createBitmap(targetW, targetH, Bitmap.Config.ARGB_8888);
            Canvas c = new Canvas(out);
            // Black fill stays visible only where the scaled image fails to cover the target, such
            // as at rounding edges.
            c.drawColor(0xFF000000);
            c.drawBitmap(rot, m2, null);

            // Only the rotated copy is freed here; the source belongs to the caller.
            if (rot != src) rot.recycle();
            return out;
        } catch (Exception e) {
            return null;
        }
    }
    /** YUV_420_888 → NV21 → JPEG → Bitmap */
    protected static Bitmap yuvToBitmap(ImageProxy image) {
        try {
            int w = image.getWidth();
            int h = image.getHeight();
            ImageProxy.PlaneProxy[] planes = image.getPlanes();
            if (planes.length < 3) return null;
            // NV21 holds the full-resolution Y plane followed by interleaved V/U bytes at half
            // resolution both ways, so chroma takes ySize/2 bytes.
            int ySize = w * h;
            int uvSize = ySize / 2;
            byte[] nv21 = new byte[ySize + uvSize];
            // Y
            java.nio.ByteBuffer yBuf = planes[0].getBuffer();
            copyPlane(nv21, 0, yBuf, planes[0].getRowStride(), planes[0].getPixelStride(), w, h);
            // UV（interleaved 到 NV21）
            java.nio.ByteBuffer uBuf = planes[1].getBuffer();
            java.nio.ByteBuffer vBuf = planes[2].getBuffer();
            int uRS = planes[1].getRowStride(), vRS = planes[2].getRowStride();
            int uPS = planes[1].getPixelStride(), vPS = planes[2].getPixelStride();
            int halfW = w / 2, halfH = h / 2;
            // Each chroma sample is read with its own plane's row and pixel stride, so both planar
            // and semi-planar layouts are handled. Row y of chroma starts at ySize + y*w, and its
            // halfW V/U pairs fill exactly w bytes.
            for (int y = 0; y < halfH; y++) {
                for (int x = 0; x < halfW; x++) {
                    int vIdx = y * vRS + x * vPS;
                    int uIdx = y * uRS + x * uPS;
                    int dst = ySize + y * w + 2 * x;
                    nv21[dst]     = vBuf.get(vIdx);
                    nv21[dst + 1] = uBuf.get(uIdx);
                }
            }
            YuvImage yuv = new YuvImage(nv21, ImageFormat.NV21, w, h, null);
            ByteArrayOutputStream os = new ByteArrayOutputStream();
            // Goes through JPEG because YuvImage offers no direct path to a Bitmap; quality 95
            // limits the loss.
            yuv.compressToJpeg(new Rect(0, 0, w, h), 95, os);
            byte[] j = os.toByteArray();
            return BitmapFactory.decodeByteArray(j, 0, j.length);
        } catch (Exception e) {
            // Any failure returns null, and analyze then drops the frame.
            return null;
        }
    }

    /**
     * Copies w bytes per row and skips row padding: each row starts at y*rowStride in src but
     * packs tightly at off + y*w in dst.
     */
    private static void copyPlane(byte[] dst, int off, java.nio.ByteBuffer src,
                                  int rowStride, int pixelStride, int w, int h) {
        for (int y = 0; y < h; y++) {
            int sy = y * rowStride;
            int dstOff = off + y * w;
            // With a pixel stride of 1 the source row is contiguous, so the offset is just sy + x.
            if (pixelStride == 1) {
                for (int x = 0; x < w; x++) dst[dstOff + x] = src.get(sy + x);
            } else {
                for (int x = 0; x < w; x++) dst[dstOff + x] = src.get(sy + x * pixelStride);
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // shutdown accepts no new frames but lets a frame already queued finish.
        analysisPool.shutdown();
    }
}
