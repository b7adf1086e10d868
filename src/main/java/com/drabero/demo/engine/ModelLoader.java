/*
 * Copies the recognition model files bundled under assets/models into the app's private models
 * directory and returns that directory's absolute path. It first checks whether every listed file
 * exists and is non-empty. If any one fails that check, every file in MODELS is copied again,
 * overwriting what is there. Copy errors are only logged, so the path is always returned.
 */
package com.drabero.demo.engine;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * 模型从 assets 拷贝到 {@link Context#getFilesDir()}/models/，返回模型目录。
 */
public class ModelLoader {
    private static final String TAG = "ModelLoader";

    public static final String[] MODELS = {
            "face_detector.csta",
            "face_landmarker_pts5.csta",
            "face_landmarker_pts68.csta",
            "face_landmarker_mask_pts5.csta",
            "face_recognizer.csta",
            "face_recognizer_mask.csta",
            "face_recognizer_light.csta",
            "fas_first.csta",
            "fas_second.csta",
            "fas_second.csta",
            "mask_detector.csta",
            "eye_state.csta",
            "age_predictor.csta",
            "gender_predictor.csta",
            "pose_estimation.csta",
            "quality_lbn.csta",
    };

    public static String ensureModels(Context ctx) {
        File outDir = new File(ctx.getFilesDir(), "models");
        if (!outDir.exists()) outDir.mkdirs();

        boolean missing = false;
        for (String m : MODELS) {
            File f = new File(outDir, m);
            // A single absent or zero-length file is enough to trigger a full recopy. The scan
            // stops at the first such file.
            if (!f.exists() || f.length() == 0) { missing = true; break; }
        }
        if (missing) {
            for (String m : MODELS) {
                File f = new File(outDir, m);
                copyAsset(ctx, m, f);
            }
            Log.i(TAG, "All models copied to " + outDir.getAbsolutePath());
        }
        return outDir.getAbsolutePath();
    }

    private static void copyAsset(Context ctx, String assetName, File dest) {
        try (InputStream in = ctx.getAssets().open("models/" + assetName);
             OutputStream out = new FileOutputStream(dest)) {
            // Data is copied in 64 KB chunks until read reports no more bytes.
            byte[] buf = new byte[64 * 1024];
            int n;
            while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
        } catch (Exception e) {
            // The exception is logged and not rethrown, so the loop in ensureModels moves on to
            // the next asset. A partly written file is removed, so the next start copies it again.
            Log.e(TAG, "copy asset failed: " + assetName, e);
            dest.delete();
        }
    }
}
