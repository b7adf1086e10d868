/*
 * Wraps a native face-analysis engine behind one Java object that owns a single native handle,
 * nativePtr, and a cached array of per-model load flags. The static block loads the native
 * libraries when the class is first used, init creates the handle and reads back which models
 * loaded, and release frees it. Every analysis method takes an ARGB pixel array with its width and
 * height and forwards it, together with nativePtr, to a matching native method. predictQuality,
 * predictMask and predictEyeState reduce raw native arrays to simple scores, and the static
 * logFeature helpers print feature vectors to logcat.
 */
package com.drabero.demo.engine;

import android.util.Log;

/**
 * JalralioFace 6 图像处理引擎。
 *  isModelLoaded(int) 允许 UI 层查询某个模型是否可用，用于提示用户。
 */
public class JalralioFaceEngine {

    static {
        // 依赖顺序：先加载核心 SDK，再业务 JNI
        System.loadLibrary("tennis");
        // System.loadLibrary throws UnsatisfiedLinkError when a library cannot be found or linked,
        // so any missing library here fails class initialization and no instance of this class can
        // be created.
        System.loadLibrary("JalralioAuthorize");
        System.loadLibrary("SeetaFaceDetector600");
        System.loadLibrary("SeetaFaceLandmarker600");
        System.loadLibrary("SeetaFaceRecognizer610");
        System.loadLibrary("SeetaFaceAntiSpoofingX600");
        System.loadLibrary("SeetaAgePredictor600");
        System.loadLibrary("SeetaGenderPredictor600");
        System.loadLibrary("SeetaMaskDetector200");
        System.loadLibrary("SeetaEyeStateDetector200");
        System.loadLibrary("SeetaPoseEstimation600");
        System.loadLibrary("SeetaQualityAssessor300");

        System.loadLibrary("drabero_jni");
    }

    // ===== 模型索引（与 nativeLoadedFlags 返回数组顺序一致）=====
    public static final int M_DETECTOR = 0;
    public static final int M_LANDMARK5 = 1;
    public static final int M_LANDMARK68 = 2;
    public static final int M_LANDMARK_MASK = 3;
    public static final int M_RECOGNIZER = 4;
    public static final int M_RECOGNIZER_MASK = 5;
    public static final int M_FAS_FIRST = 6;
    public static final int M_FAS_SECOND = 7;
    public static final int M_MASK_DETECTOR = 8;
    public static final int M_EYE_STATE = 9;
    public static final int M_AGE = 10;
    public static final int M_GENDER = 11;
    public static final int M_POSE = 12;
    public static final int M_QUALITY = 13;
    /**
     * M_COUNT is one past the last index and equals the 14 entries of MODEL_NAMES; isModelLoaded
     * checks bounds against the array native returns, not against this constant.
     */
    public static final int M_COUNT = 14;

    /**
     * Display labels indexed by the M_* constants, so an entry moved here must move with its
     * constant.
     */
    public static final String[] MODEL_NAMES = {
            "人脸检测 face_detector",          // 0
            "5点关键点 face_landmarker_pts5",  // 1
            "68点关键点 face_landmarker_pts68",// 2
            "口罩5点 face_landmarker_mask_pts5",// 3
            "特征提取 face_recognizer",         // 4
            "口罩特征 face_recognizer_mask",    // 5
            "单帧活体 fas_first",               // 6
            "视频活体 fas_second",              // 7
            "口罩检测 mask_detector",           // 8
            "睁闭眼 eye_state",                // 9
            "年龄 age_predictor",              // 10
            "性别 gender_predictor",           // 11
            "头部姿态 pose_estimation",         // 12
            "质量评估 quality_lbn",             // 13
    };

    /**
     * Zero means no native engine; only release, spoofReset and isReady check it, and every other
     * forwarding method passes it to native as is.
     */
    private long nativePtr = 0;
    /** 每个模型的加载状态；索引与 MODEL_NAMES 对齐 */
    private boolean[] loadedFlags = null;

    /** native 初始化，传入模型目录。 */
    private native long nativeInit(String modelDir, String recognizerModelName, boolean[] loadedFlagsOut);

    /** 返回每个模型的加载状态。 */
    private native boolean[] nativeLoadedFlags(long ptr);
    /**
     * Each native method takes the handle explicitly, so one native library can serve several
     * engine instances.
     */
    private native float[] nativeDetect(long ptr, int[] argbData, int width, int height);
    private native float[] nativeExtractFeature(long ptr, int[] argbData, int width, int height, int faceIndex);
    private native float[] nativeExtractFeatureWithBox(long ptr, int[] argbData, int width, int height,
                                                       float x, float y, float w, float h);
    private native int  nativeAntiSpoofing(long ptr, int[] argbData, int width, int height, int faceIndex);
    private native int  nativePredictAge(long ptr, int[] argbData, int width, int height, int faceIndex);
    private native int  nativePredictGender(long ptr, int[] argbData, int width, int height, int faceIndex);
    private native int[] nativePredictAgeGender(long ptr, int[] argbData, int width, int height, int faceIndex);
    private native float nativeCompare(long ptr, float[] mat1, float[] mat2);
    private native float[] nativeDetectMask(long ptr, int[] argbData, int width, int height, int faceIndex);
    private native int[]   nativeEyeState(long ptr, int[] argbData, int width, int height, int faceIndex);
    private native float[] nativePose(long ptr, int[] argbData, int width, int height, int faceIndex);
    private native int[]   nativeQuality(long ptr, int[] argbData, int width, int height, int faceIndex);
    private native float[] nativeLandmark68(long ptr, int[] argbData, int width, int height, int faceIndex);
    private native float[] nativeLandmark5(long ptr, int[] argbData, int width, int height, int faceIndex);
    private native float[] nativeExtractFeatureMask(long ptr, int[] argbData, int width, int height, int faceIndex);
    private native int     nativeAntiSpoofing2(long ptr, int[] argbData, int width, int height, int faceIndex);
    private native int     nativeAntiSpoofing2WithBox(long ptr, int[] argbData, int width, int height,
                                                      float x, float y, float w, float h);
    private native void    nativeResetSpoof(long ptr);
    private native void    nativeRelease(long ptr);

    /**
     * 初始化引擎，使用默认的 face_recognizer.csta。
     * @param modelDir 模型文件目录绝对路径
     * @return native 引擎创建成功返回 true
     */
    public boolean init(String modelDir) {
        // Uses the default recognizer file name, which the native side resolves against modelDir.
        return init(modelDir, "face_recognizer.csta");
    }

    public boolean init(String modelDir, String recognizerModelName) {
        // A null flags array is handed to native unchanged; the load state is read back separately
        // in the three-argument init.
        return init(modelDir, recognizerModelName, null);
    }

    /**
     * 初始化引擎。
     * @param modelDir                模型目录绝对路径
     * @param recognizerModelName     识别模型文件名
     * @param flags                   原样传给 native 初始化
     * @return native 引擎创建成功返回 true；可通过 isModelLoaded 查看每个模型状态
     */
    public boolean init(String modelDir, String recognizerModelName, boolean[] flags) {
        // Freeing any previous handle first means a repeated init does not overwrite nativePtr and
        // lose the old native engine.
        release();
        nativePtr = nativeInit(modelDir, recognizerModelName, flags);
        if (nativePtr != 0) {
            // Flags come from a second native call on the new handle; the flags argument passed to
            // nativeInit is not read back here.
            loadedFlags = nativeLoadedFlags(nativePtr);
            return true;
        }
        // Clearing the flags makes isModelLoaded return false for every index after a failed init.
        loadedFlags = null;
        return false;
    }

    /** 查询某个模型是否加载成功。调用顺序需在 init 之后。 */
    public boolean isModelLoaded(int modelId) {
        // Before init, after a failed init or after release this is false for any id; with a
        // 14-entry array, id 14 or -1 returns false instead of throwing.
        return loadedFlags != null && modelId >= 0 && modelId < loadedFlags.length && loadedFlags[modelId];
    }

    public void release() {
        if (nativePtr != 0) {
            // Zeroing the handle after freeing makes a second release a no-op and makes isReady
            // return false; clearing the flags does the same for isModelLoaded.
            nativeRelease(nativePtr);
            nativePtr = 0;
            loadedFlags = null;
        }
    }

    public boolean isReady() {
        return nativePtr != 0;
    }

    // ===== 人脸检测 =====

    /**
     * 人脸检测
     */
    public float[] detect(int[] argbData, int width, int height) {
        // CloudFaceSyncHelper reads the result as consecutive groups of four floats, x, y, w, h,
        // one group per face, and treats null or empty as no face.
        return nativeDetect(nativePtr, argbData, width, height);
    }

    // ===== 特征提取 =====

    /**
     * 提取第 faceIndex 张人脸的特征向量
     */
    public float[] extractFeature(int[] argbData, int width, int height, int faceIndex) {
        // CloudFaceSyncHelper passes, as faceIndex, the position of a face within the array detect
        // returned for the same pixels.
        return nativeExtractFeature(nativePtr, argbData, width, height, faceIndex);
    }

    /**
     * 用外部给定的人脸框提取特征
     */
    public float[] extractFeatureWithBox(int[] argbData, int width, int height,
                                          float x, float y, float w, float h) {
        // Takes the face box from the caller instead of an index, so a box from an earlier detect
        // or any other source can be used.
        return nativeExtractFeatureWithBox(nativePtr, argbData, width, height, x, y, w, h);
    }

    // ===== 活体检测 =====

    /** 0=真人, 1=假人, 2=模糊, 3=检测中 */
    public int antiSpoofing(int[] argbData, int width, int height, int faceIndex) {
        // The codes match the SPOOF_* constants declared further down.
        return nativeAntiSpoofing(nativePtr, argbData, width, height, faceIndex);
    }

    // ===== 年龄性别预测 =====

    public int predictAge(int[] argbData, int width, int height, int faceIndex) {
        return nativePredictAge(nativePtr, argbData, width, height, faceIndex);
    }

    public int predictGender(int[] argbData, int width, int height, int faceIndex) {
        return nativePredictGender(nativePtr, argbData, width, height, faceIndex);
    }

    public int[] predictAgeGender(int[] argbData, int width, int height, int faceIndex) {
        return nativePredictAgeGender(nativePtr, argbData, width, height, faceIndex);
    }

    // ===== 人脸比对 =====

    public float compare(float[] mat1, float[] mat2) {
        // No Java-side check is made that the two vectors have the same length or come from the
        // same recognizer.
        return nativeCompare(nativePtr, mat1, mat2);
    }

    // ==============================================================================
    // JalralioFace 六版本新增功能
    // ==============================================================================

    public static final int SPOOF_REAL = 0;
    /**
     * These constants name the result codes returned by antiSpoofing, antiSpoofing2 and
     * antiSpoofing2WithBox.
     */
    public static final int SPOOF_FAKE = 1;
    public static final int SPOOF_FUZZY = 2;
    public static final int SPOOF_DETECTING = 3;

    public float[] detectMask(int[] argbData, int width, int height, int faceIndex) {
        return nativeDetectMask(nativePtr, argbData, width, height, faceIndex);
    }

    public int[] eyeState(int[] argbData, int width, int height, int faceIndex) {
        return nativeEyeState(nativePtr, argbData, width, height, faceIndex);
    }

    public float[] pose(int[] argbData, int width, int height, int faceIndex) {
        return nativePose(nativePtr, argbData, width, height, faceIndex);
    }

    public int[] quality(int[] argbData, int width, int height, int faceIndex) {
        return nativeQuality(nativePtr, argbData, width, height, faceIndex);
    }

    public float[] landmark68(int[] argbData, int width, int height, int faceIndex) {
        return nativeLandmark68(nativePtr, argbData, width, height, faceIndex);
    }

    public float[] landmark5(int[] argbData, int width, int height, int faceIndex) {
        return nativeLandmark5(nativePtr, argbData, width, height, faceIndex);
    }

    public float[] extractFeatureMask(int[] argbData, int width, int height, int faceIndex) {
        return nativeExtractFeatureMask(nativePtr, argbData, width, height, faceIndex);
    }

    /** 0=真人, 1=假人, 2=模糊, 3=检测中 */
    public int antiSpoofing2(int[] argbData, int width, int height, int faceIndex) {
        return nativeAntiSpoofing2(nativePtr, argbData, width, height, faceIndex);
    }

    /** 外部 box 变体 */
    public int antiSpoofing2WithBox(int[] argbData, int width, int height,
                                     float x, float y, float w, float h) {
        return nativeAntiSpoofing2WithBox(nativePtr, argbData, width, height, x, y, w, h);
    }

    /**
     * Unlike the other forwarding methods this one is guarded, so calling it before init or after
     * release does nothing.
     */
    public void spoofReset() {
        if (nativePtr != 0) {
            nativeResetSpoof(nativePtr);
        }
    }

    /** 按质量评估等级折算为 0~1 分数；无结果或 JNI 不支持时返回 -1 */
    public float predictQuality(int[] argbData, int width, int height, int faceIndex) {
        try {
            // Calls the native method directly rather than quality() so that the catch below also
            // covers a native symbol that is not bound.
            int[] levels = nativeQuality(nativePtr, argbData, width, height, faceIndex);
            if (levels == null) return -1.0f;
            float score = 0.0f;
            // Each of the first three levels adds a fixed weight, so the score runs from 0.0 to
            // 1.0: levels {0, 0, 1} give 0.4 + 0.4 + 0.2 = 1.0, while {0, 2, 0} give 0.4.
            if (levels[0] == 0) score += 0.4f;
            if (levels[1] == 0) score += 0.4f;
            if (levels[2] == 1) score += 0.2f;
            return score;
        } catch (UnsatisfiedLinkError e) {
            // Only link errors are caught; any other exception propagates to the caller.
            Log.w("JalralioFace", "JNI 不支持质量评估功能");
            return -1.0f;
        }
    }

    /** 得分 > 0.5 返回 1，否则 0；无结果返回 -1 */
    public int predictMask(int[] argbData, int width, int height, int faceIndex) {
        float[] r = detectMask(argbData, width, height, faceIndex);
        // The threshold is strict: a first value of 0.5 gives 0, while 0.51 gives 1.
        return r == null ? -1 : (r[0] > 0.5f ? 1 : 0);
    }

    /** 两眼状态均非 0 返回 1，否则 0；无结果返回 -1 */
    public int predictEyeState(int[] argbData, int width, int height, int faceIndex) {
        int[] states = eyeState(argbData, width, height, faceIndex);
        if (states == null) return -1;
        // Both eyes must be non-zero: {1, 2} gives 1, while {0, 1} or {1, 0} give 0.
        return (states[0] != 0 && states[1] != 0) ? 1 : 0;
    }

    public float[] predictPose(int[] argbData, int width, int height, int faceIndex) {
        // Returns the same array as pose with nothing added.
        return pose(argbData, width, height, faceIndex);
    }

    // ===== 特征向量调试输出 =====

    private static final String TAG_FEAT = "FaceFeature";

    /** 打印整体统计（均值、标准差、模长、极值）及前 16 维（每 8 个一行） */
    public static void logFeature(String tag, float[] f) {
        if (f == null) {
            Log.w(TAG_FEAT, tag + " 特征为 null");
            return;
        }
        // With an empty array n is 0, so the mean below becomes NaN (0.0 / 0), and min and max
        // keep their starting extremes.
        int n = f.length;
        double sum = 0, sumSq = 0;
        float min = Float.MAX_VALUE, max = -Float.MAX_VALUE;
        for (float v : f) {
            sum += v;
            // v * v is computed in float and then widened when added to the double sum.
            sumSq += v * v;
            if (v < min) min = v;
            if (v > max) max = v;
        }
        double mean = sum / n;
        // Population standard deviation computed as the square root of the mean of squares minus
        // the squared mean, from a single pass.
        double std = Math.sqrt(sumSq / n - mean * mean);

        StringBuilder sb = new StringBuilder();
        // At most 16 values are shown, with a line break after every 8th, so a 512-value vector
        // prints two rows of 8.
        int show = Math.min(16, n);
        for (int i = 0; i < show; i++) {
            sb.append(String.format("%+.6f ", f[i]));
            if ((i + 1) % 8 == 0) sb.append("\n  ");
        }
        // The norm is the square root of the sum of squares, the Euclidean length of the vector.
        Log.d(TAG_FEAT, String.format(
                "%s | 维度=%d 模长=%.6f 均值=%.6f 标准差=%.6f min=%.6f max=%.6f\n  前%d维:\n  %s",
                tag, n, Math.sqrt(sumSq), mean, std, min, max, show, sb.toString()));
    }

    /** 输出完整向量到 logcat（以 FaceFeature 过滤查看） */
    public static void logFeatureFull(String tag, float[] f) {
        if (f == null) {
            Log.w(TAG_FEAT, tag + " 特征为 null");
            return;
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < f.length; i++) {
            sb.append(String.format("%.6f ", f[i]));
            // Each value already ends in a space, so the output reads like "0.100000 , 0.200000 ",
            // with no separator after the last value.
            if (i < f.length - 1) sb.append(", ");
        }
        // logcat 单条长度有限，按 3500 字符分段输出
        String full = sb.toString();
        // An 8000-character string is sent as three entries numbered 0, 1 and 2, covering
        // characters 0–3499, 3500–6999 and 7000–7999.
        final int chunk = 3500;
        for (int i = 0; i < full.length(); i += chunk) {
            Log.d(TAG_FEAT, tag + " 完整向量[" + (i / chunk) + "]:  " +
                    full.substring(i, Math.min(i + chunk, full.length())));
        }
    }
}
