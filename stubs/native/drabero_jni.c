/*
 * Stand-in for the native face engine behind JalralioFaceEngine (libdrabero_jni; the native SDK,
 * its models and the Android NDK can't be had here). It computes from the pixels it is given:
 * faces are connected regions of skin-toned pixels, a feature is the face's mean-removed grey
 * grid, and the other analyses are plain pixel measures. A model counts as loaded when its flag is
 * on and its file in the model folder is not empty; a call whose model is not loaded answers null
 * (or -1).
 */
#include <jni.h>
#include <math.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>
#include "landmarks.h"

enum { DETECTOR, LM5, LM68, LM_MASK, RECOG, RECOG_MASK, FAS1, FAS2, MASK, EYE, AGE, GENDER, POSE, QUALITY, MODELS };
#define GRID 16
#define MAX_FACES 16
#define SPOOF_FRAMES 4
#define BLUR_LIMIT 40.0

typedef struct { float x, y, w, h; } Box;
typedef struct {
    jboolean loaded[MODELS];
    int seen, moved, has_prev;   /* video liveness since the last reset */
    float prev[GRID * GRID];
    Box prev_box;
} Engine;

#define ENGINE ((Engine *) (intptr_t) ptr)
#define NEEDS(m) (ENGINE->loaded[m])

static int skin(jint p) {
    int r = (p >> 16) & 255, g = (p >> 8) & 255, b = p & 255;
    int mx = r > g ? (r > b ? r : b) : (g > b ? g : b), mn = r < g ? (r < b ? r : b) : (g < b ? g : b);
    return r > 95 && g > 40 && b > 20 && mx - mn > 15 && r - g > 15 && r > b;
}

static float grey(jint p) { return 0.30f * ((p >> 16) & 255) + 0.59f * ((p >> 8) & 255) + 0.11f * (p & 255); }

static void clamp_box(Box *b, int W, int H, int *x0, int *y0, int *x1, int *y1) {
    *x0 = b->x < 0 ? 0 : (int) b->x; *y0 = b->y < 0 ? 0 : (int) b->y;
    *x1 = (int) (b->x + b->w); *y1 = (int) (b->y + b->h);
    if (*x1 > W) *x1 = W;
    if (*y1 > H) *y1 = H;
}

/* Connected skin regions inside the area, big enough and shaped like a face, in raster order. */
static int find_faces(const jint *px, int W, int H, Box area, Box *out) {
    int x0, y0, x1, y1, n = 0, i;
    clamp_box(&area, W, H, &x0, &y0, &x1, &y1);
    int aw = x1 - x0, ah = y1 - y0;
    if (aw <= 0 || ah <= 0) return 0;
    unsigned char *seen = calloc((size_t) aw * ah, 1);
    int *stack = malloc(sizeof(int) * (size_t) aw * ah);
    int min_side = (aw < ah ? aw : ah) / 20;
    if (min_side < 16) min_side = 16;
    for (i = 0; i < aw * ah; i++) {
        if (seen[i] || !skin(px[(y0 + i / aw) * W + x0 + i % aw])) continue;
        int top = 0, count = 0, lx = aw, ly = ah, rx = -1, ry = -1;
        stack[top++] = i; seen[i] = 1;
        while (top) {
            int j = stack[--top], x = j % aw, y = j / aw, d;
            count++;
            if (x < lx) lx = x;
            if (x > rx) rx = x;
            if (y < ly) ly = y;
            if (y > ry) ry = y;
            int nb[4] = {x > 0 ? j - 1 : -1, x < aw - 1 ? j + 1 : -1, y > 0 ? j - aw : -1, y < ah - 1 ? j + aw : -1};
            for (d = 0; d < 4; d++) {
                int k = nb[d];
                if (k >= 0 && !seen[k] && skin(px[(y0 + k / aw) * W + x0 + k % aw])) { seen[k] = 1; stack[top++] = k; }
            }
        }
        float bw = rx - lx + 1, bh = ry - ly + 1, aspect = bw / bh;
        if (bw >= min_side && bh >= min_side && aspect > 0.4f && aspect < 1.6f && count > 0.35f * bw * bh && n < MAX_FACES) {
            Box b = {x0 + lx, y0 + ly, bw, bh};
            out[n++] = b;
        }
    }
    free(seen); free(stack);
    return n;
}

static Box whole(int W, int H) { Box b = {0, 0, W, H}; return b; }

/* The face found inside a given box (as a recognizer aligns a face), or the box itself. */
static Box narrow(const jint *px, int W, int H, Box b) {
    Box f[MAX_FACES];
    int n = find_faces(px, W, H, b, f), i, best = 0;
    if (!n) return b;
    for (i = 1; i < n; i++) if (f[i].w * f[i].h > f[best].w * f[best].h) best = i;
    return f[best];
}

/* Mean grey of each cell of a GRID x GRID grid over the part (fx0..fx1, fy0..fy1) of the box. */
static void grey_grid(const jint *px, int W, int H, Box b, float fx0, float fx1, float fy0, float fy1, float *g) {
    int cx, cy;
    for (cy = 0; cy < GRID; cy++)
        for (cx = 0; cx < GRID; cx++) {
            int x0 = (int) (b.x + b.w * (fx0 + (fx1 - fx0) * cx / GRID)), x1 = (int) (b.x + b.w * (fx0 + (fx1 - fx0) * (cx + 1) / GRID));
            int y0 = (int) (b.y + b.h * (fy0 + (fy1 - fy0) * cy / GRID)), y1 = (int) (b.y + b.h * (fy0 + (fy1 - fy0) * (cy + 1) / GRID));
            double s = 0; int n = 0, x, y;
            if (x1 <= x0) x1 = x0 + 1;
            if (y1 <= y0) y1 = y0 + 1;
            for (y = y0; y < y1; y++)
                for (x = x0; x < x1; x++)
                    if (x >= 0 && y >= 0 && x < W && y < H) { s += grey(px[y * W + x]); n++; }
            g[cy * GRID + cx] = n ? (float) (s / n) : 0;
        }
}

static jintArray ints(JNIEnv *env, const jint *v, int n) {
    jintArray r = (*env)->NewIntArray(env, n);
    (*env)->SetIntArrayRegion(env, r, 0, n, v);
    return r;
}

static jfloatArray floats(JNIEnv *env, const float *v, int n) {
    jfloatArray r = (*env)->NewFloatArray(env, n);
    (*env)->SetFloatArrayRegion(env, r, 0, n, v);
    return r;
}

static jfloatArray feature(JNIEnv *env, const jint *px, int W, int H, Box b, float fy1) {
    float g[GRID * GRID];
    double mean = 0, norm = 0;
    int i;
    grey_grid(px, W, H, b, 0.15f, 0.85f, 0.15f, fy1, g);
    for (i = 0; i < GRID * GRID; i++) mean += g[i] / (GRID * GRID);
    for (i = 0; i < GRID * GRID; i++) { g[i] -= (float) mean; norm += g[i] * g[i]; }
    norm = sqrt(norm) + 1e-6;
    for (i = 0; i < GRID * GRID; i++) g[i] = (float) (g[i] / norm);
    return floats(env, g, GRID * GRID);
}

/* Variance of the grey Laplacian inside the box: low for a blurred face. */
static double sharpness(const jint *px, int W, int H, Box b) {
    int x0, y0, x1, y1, x, y, n = 0;
    double s = 0, s2 = 0;
    clamp_box(&b, W, H, &x0, &y0, &x1, &y1);
    for (y = y0 + 1; y < y1 - 1; y++)
        for (x = x0 + 1; x < x1 - 1; x++) {
            double l = grey(px[y * W + x - 1]) + grey(px[y * W + x + 1]) + grey(px[(y - 1) * W + x])
                       + grey(px[(y + 1) * W + x]) - 4 * grey(px[y * W + x]);
            s += l; s2 += l * l; n++;
        }
    return n ? s2 / n - (s / n) * (s / n) : 0;
}

/* Mean grey of the skin pixels in the box. */
static double face_grey(const jint *px, int W, int H, Box b) {
    int x0, y0, x1, y1, x, y, n = 0;
    double s = 0;
    clamp_box(&b, W, H, &x0, &y0, &x1, &y1);
    for (y = y0; y < y1; y++)
        for (x = x0; x < x1; x++)
            if (skin(px[y * W + x])) { s += grey(px[y * W + x]); n++; }
    return n ? s / n : 0;
}

/* Share of pixels in the part of the box that are not skin, or darker than dark_below if given. */
static double share(const jint *px, int W, int H, Box b, float fx0, float fx1, float fy0, float fy1, double dark_below) {
    int x, y, n = 0, hit = 0;
    for (y = (int) (b.y + b.h * fy0); y < (int) (b.y + b.h * fy1); y++)
        for (x = (int) (b.x + b.w * fx0); x < (int) (b.x + b.w * fx1); x++) {
            if (x < 0 || y < 0 || x >= W || y >= H) continue;
            n++;
            jint p = px[y * W + x];
            if (dark_below > 0 ? grey(p) < dark_below : !skin(p)) hit++;
        }
    return n ? (double) hit / n : 0;
}

/* Pixels as a C array, the faces found in them and the one at idx; 0 when there is no such face. */
typedef struct { jintArray arr; jint *px; int W, H; Box face; } Frame;

static int open_frame(JNIEnv *env, Frame *f, jintArray a, int W, int H) {
    f->arr = a; f->W = W; f->H = H;
    f->px = a && W > 0 && H > 0 && (*env)->GetArrayLength(env, a) >= W * H ? (*env)->GetIntArrayElements(env, a, 0) : 0;
    return f->px != 0;
}

static int open_face(JNIEnv *env, Frame *f, jintArray a, int W, int H, int idx) {
    Box faces[MAX_FACES];
    if (!open_frame(env, f, a, W, H)) return 0;
    int n = find_faces(f->px, W, H, whole(W, H), faces);
    if (idx < 0 || idx >= n) { (*env)->ReleaseIntArrayElements(env, a, f->px, JNI_ABORT); return 0; }
    f->face = faces[idx];
    return 1;
}

/* Pixels as a C array with the box the caller gives as the face; 0 when the box is empty. */
static int open_box(JNIEnv *env, Frame *f, jintArray a, int W, int H, float x, float y, float w, float h) {
    Box b = {x, y, w, h};
    f->face = b;
    return w > 0 && h > 0 && open_frame(env, f, a, W, H);
}

static void close_frame(JNIEnv *env, Frame *f) { (*env)->ReleaseIntArrayElements(env, f->arr, f->px, JNI_ABORT); }

#define JNI(ret, name) JNIEXPORT ret JNICALL Java_com_drabero_demo_engine_JalralioFaceEngine_##name
#define FACE_ARGS JNIEnv *env, jobject self, jlong ptr, jintArray a, jint W, jint H, jint idx
#define BOX_ARGS JNIEnv *env, jobject self, jlong ptr, jintArray a, jint W, jint H, jfloat x, jfloat y, jfloat w, jfloat h

static int file_ok(const char *dir, const char *name) {
    char path[4096];
    struct stat st;
    snprintf(path, sizeof path, "%s/%s", dir, name);
    return stat(path, &st) == 0 && S_ISREG(st.st_mode) && st.st_size > 0;
}

JNI(jlong, nativeInit)(JNIEnv *env, jobject self, jstring modelDir, jstring recog, jbooleanArray flags) {
    static const char *files[MODELS] = {"face_detector.csta", "face_landmarker_pts5.csta", "face_landmarker_pts68.csta",
        "face_landmarker_mask_pts5.csta", 0, "face_recognizer_mask.csta", "fas_first.csta", "fas_second.csta",
        "mask_detector.csta", "eye_state.csta", "age_predictor.csta", "gender_predictor.csta",
        "pose_estimation.csta", "quality_lbn.csta"};
    if (!modelDir) return 0;
    const char *dir = (*env)->GetStringUTFChars(env, modelDir, 0);
    const char *rec = recog ? (*env)->GetStringUTFChars(env, recog, 0) : "face_recognizer.csta";
    jboolean on[MODELS];
    int i, n = flags ? (*env)->GetArrayLength(env, flags) : 0;
    for (i = 0; i < MODELS; i++) on[i] = JNI_TRUE;
    if (flags) (*env)->GetBooleanArrayRegion(env, flags, 0, n < MODELS ? n : MODELS, on);
    Engine *e = 0;
    if (file_ok(dir, files[DETECTOR])) {
        e = calloc(1, sizeof(Engine));
        for (i = 0; i < MODELS; i++) e->loaded[i] = (i >= n && flags ? JNI_FALSE : on[i]) && file_ok(dir, i == RECOG ? rec : files[i]);
    }
    (*env)->ReleaseStringUTFChars(env, modelDir, dir);
    if (recog) (*env)->ReleaseStringUTFChars(env, recog, rec);
    return (jlong) (intptr_t) e;
}

JNI(jbooleanArray, nativeLoadedFlags)(JNIEnv *env, jobject self, jlong ptr) {
    jbooleanArray r = (*env)->NewBooleanArray(env, MODELS);
    (*env)->SetBooleanArrayRegion(env, r, 0, MODELS, ENGINE->loaded);
    return r;
}

JNI(void, nativeRelease)(JNIEnv *env, jobject self, jlong ptr) { free(ENGINE); }

JNI(jfloatArray, nativeDetect)(JNIEnv *env, jobject self, jlong ptr, jintArray a, jint W, jint H) {
    Frame f;
    Box faces[MAX_FACES];
    if (!NEEDS(DETECTOR) || !open_frame(env, &f, a, W, H)) return 0;
    int n = find_faces(f.px, W, H, whole(W, H), faces);
    close_frame(env, &f);
    if (!n) return 0;
    return floats(env, (float *) faces, 4 * n);
}

JNI(jfloatArray, nativeExtractFeature)(FACE_ARGS) {
    Frame f;
    if (!NEEDS(RECOG) || !open_face(env, &f, a, W, H, idx)) return 0;
    jfloatArray r = feature(env, f.px, W, H, f.face, 0.9f);
    close_frame(env, &f);
    return r;
}

JNI(jfloatArray, nativeExtractFeatureWithBox)(BOX_ARGS) {
    Frame f;
    if (!NEEDS(RECOG) || !open_box(env, &f, a, W, H, x, y, w, h)) return 0;
    jfloatArray r = feature(env, f.px, W, H, narrow(f.px, W, H, f.face), 0.9f);
    close_frame(env, &f);
    return r;
}

JNI(jfloatArray, nativeExtractFeatureMask)(FACE_ARGS) {
    Frame f;
    if (!NEEDS(RECOG_MASK) || !NEEDS(LM_MASK) || !open_face(env, &f, a, W, H, idx)) return 0;
    jfloatArray r = feature(env, f.px, W, H, f.face, 0.5f);
    close_frame(env, &f);
    return r;
}

JNI(jfloat, nativeCompare)(JNIEnv *env, jobject self, jlong ptr, jfloatArray m1, jfloatArray m2) {
    if (!m1 || !m2) return 0;
    int n = (*env)->GetArrayLength(env, m1), i;
    if (n == 0 || n != (*env)->GetArrayLength(env, m2)) return 0;
    jfloat *a = (*env)->GetFloatArrayElements(env, m1, 0), *b = (*env)->GetFloatArrayElements(env, m2, 0);
    double dot = 0, na = 0, nb = 0;
    for (i = 0; i < n; i++) { dot += a[i] * b[i]; na += a[i] * a[i]; nb += b[i] * b[i]; }
    (*env)->ReleaseFloatArrayElements(env, m1, a, JNI_ABORT);
    (*env)->ReleaseFloatArrayElements(env, m2, b, JNI_ABORT);
    double c = na > 0 && nb > 0 ? dot / sqrt(na * nb) : 0;
    return (jfloat) (c < 0 ? 0 : c > 1 ? 1 : c);
}

/* One value computed on the face at idx, or -1 when the model is not loaded or there is no such face. */
static jint face_value(JNIEnv *env, jlong ptr, jintArray a, jint W, jint H, jint idx, int model, int (*of)(Frame *)) {
    Frame f;
    if (!NEEDS(model) || !open_face(env, &f, a, W, H, idx)) return -1;
    int r = of(&f);
    close_frame(env, &f);
    return r;
}

static int blur_of(Frame *f) { return sharpness(f->px, f->W, f->H, f->face) < BLUR_LIMIT ? 2 : 0; }

JNI(jint, nativeAntiSpoofing)(FACE_ARGS) { return face_value(env, ptr, a, W, H, idx, FAS1, blur_of); }

/* Video liveness: 3 until SPOOF_FRAMES frames were seen, then 0 when the face changed between
 * frames, 1 when it stayed the same (a still picture), 2 when blurred. */
static jint spoof_video(Engine *e, Frame *f) {
    float g[GRID * GRID];
    int i;
    grey_grid(f->px, f->W, f->H, f->face, 0, 1, 0, 1, g);
    if (e->has_prev) {
        double d = 0;
        for (i = 0; i < GRID * GRID; i++) d += fabsf(g[i] - e->prev[i]) / (GRID * GRID);
        if (d > 1.5 || fabsf(f->face.x - e->prev_box.x) + fabsf(f->face.y - e->prev_box.y) > 2) e->moved = 1;
    }
    memcpy(e->prev, g, sizeof g);
    e->prev_box = f->face;
    e->has_prev = 1;
    if (++e->seen < SPOOF_FRAMES) return 3;
    return blur_of(f) ? 2 : e->moved ? 0 : 1;
}

JNI(jint, nativeAntiSpoofing2)(FACE_ARGS) {
    Frame f;
    if (!NEEDS(FAS2) || !open_face(env, &f, a, W, H, idx)) return -1;
    jint r = spoof_video(ENGINE, &f);
    close_frame(env, &f);
    return r;
}

JNI(jint, nativeAntiSpoofing2WithBox)(BOX_ARGS) {
    Frame f;
    if (!NEEDS(FAS2) || !open_box(env, &f, a, W, H, x, y, w, h)) return -1;
    jint r = spoof_video(ENGINE, &f);
    close_frame(env, &f);
    return r;
}

JNI(void, nativeResetSpoof)(JNIEnv *env, jobject self, jlong ptr) {
    ENGINE->seen = ENGINE->moved = ENGINE->has_prev = 0;
}

static int age_of(Frame *f) { return 18 + (int) face_grey(f->px, f->W, f->H, f->face) % 50; }
static int gender_of(Frame *f) { return ((int) face_grey(f->px, f->W, f->H, f->face) / 16) % 2; }

JNI(jint, nativePredictAge)(FACE_ARGS) { return face_value(env, ptr, a, W, H, idx, AGE, age_of); }

JNI(jint, nativePredictGender)(FACE_ARGS) { return face_value(env, ptr, a, W, H, idx, GENDER, gender_of); }

JNI(jintArray, nativePredictAgeGender)(FACE_ARGS) {
    Frame f;
    if ((!NEEDS(AGE) && !NEEDS(GENDER)) || !open_face(env, &f, a, W, H, idx)) return 0;
    jint v[2] = {NEEDS(AGE) ? age_of(&f) : -1, NEEDS(GENDER) ? gender_of(&f) : -1};
    close_frame(env, &f);
    return ints(env, v, 2);
}

JNI(jfloatArray, nativeDetectMask)(FACE_ARGS) {
    Frame f;
    if (!NEEDS(MASK) || !open_face(env, &f, a, W, H, idx)) return 0;
    float v[2];
    v[0] = (float) share(f.px, W, H, f.face, 0.25f, 0.75f, 2 / 3.0f, 0.9f, 0);
    v[1] = fabsf(v[0] - 0.5f) * 2;
    close_frame(env, &f);
    return floats(env, v, 2);
}

JNI(jintArray, nativeEyeState)(FACE_ARGS) {
    Frame f;
    if (!NEEDS(EYE) || !open_face(env, &f, a, W, H, idx)) return 0;
    double dark = face_grey(f.px, W, H, f.face) * 0.6;
    jint v[2] = {share(f.px, W, H, f.face, 0.2f, 0.45f, 0.3f, 0.5f, dark) > 0.02,
                 share(f.px, W, H, f.face, 0.55f, 0.8f, 0.3f, 0.5f, dark) > 0.02};
    close_frame(env, &f);
    return ints(env, v, 2);
}

/* Yaw and pitch from where the skin's centre lies in the box, roll from the skin's main axis. */
JNI(jfloatArray, nativePose)(FACE_ARGS) {
    Frame f;
    if (!NEEDS(POSE) || !open_face(env, &f, a, W, H, idx)) return 0;
    int x0, y0, x1, y1, x, y;
    double n = 0, sx = 0, sy = 0, sxx = 0, syy = 0, sxy = 0;
    clamp_box(&f.face, W, H, &x0, &y0, &x1, &y1);
    for (y = y0; y < y1; y++)
        for (x = x0; x < x1; x++)
            if (skin(f.px[y * W + x])) { n++; sx += x; sy += y; sxx += (double) x * x; syy += (double) y * y; sxy += (double) x * y; }
    close_frame(env, &f);
    double cx = sx / n, cy = sy / n, mxx = sxx / n - cx * cx, myy = syy / n - cy * cy, mxy = sxy / n - cx * cy;
    double roll = 0;
    if (fabs(mxx - myy) + fabs(mxy) > 0.05 * (mxx + myy)) {
        roll = 0.5 * atan2(2 * mxy, mxx - myy) * 180 / M_PI - 90;
        if (roll < -90) roll += 180;
    }
    float v[3] = {(float) ((cx - (f.face.x + f.face.w / 2)) / f.face.w * 180),
                  (float) ((cy - (f.face.y + f.face.h / 2)) / f.face.h * 180), (float) roll};
    return floats(env, v, 3);
}

/* {0 bright / 1 dark, 0 sharp / 1 blurred, 1 no noise / 0 noise} */
JNI(jintArray, nativeQuality)(FACE_ARGS) {
    Frame f;
    if (!NEEDS(QUALITY) || !NEEDS(LM68) || !open_face(env, &f, a, W, H, idx)) return 0;
    int x0, y0, x1, y1, x, y, n = 0, noisy = 0;
    clamp_box(&f.face, W, H, &x0, &y0, &x1, &y1);
    for (y = y0 + 1; y < y1 - 1; y++)
        for (x = x0 + 1; x < x1 - 1; x++) {
            float l = grey(f.px[y * W + x - 1]), r = grey(f.px[y * W + x + 1]);
            float u = grey(f.px[(y - 1) * W + x]), d = grey(f.px[(y + 1) * W + x]);
            float lo = fminf(fminf(l, r), fminf(u, d)), hi = fmaxf(fmaxf(l, r), fmaxf(u, d));
            n++;
            if (hi - lo < 20 && fabsf(grey(f.px[y * W + x]) - (l + r + u + d) / 4) > 50) noisy++;
        }
    jint v[3] = {face_grey(f.px, W, H, f.face) < 70, sharpness(f.px, W, H, f.face) < BLUR_LIMIT, noisy <= 0.01 * n};
    close_frame(env, &f);
    return ints(env, v, 3);
}

static jfloatArray landmarks(JNIEnv *env, jlong ptr, jintArray a, jint W, jint H, jint idx, int model, int n) {
    Frame f;
    float xy[136];
    if (!NEEDS(model) || !open_face(env, &f, a, W, H, idx)) return 0;
    place_landmarks(n, f.face.x, f.face.y, f.face.w, f.face.h, xy);
    close_frame(env, &f);
    return floats(env, xy, 2 * n);
}

JNI(jfloatArray, nativeLandmark68)(FACE_ARGS) { return landmarks(env, ptr, a, W, H, idx, LM68, 68); }

JNI(jfloatArray, nativeLandmark5)(FACE_ARGS) { return landmarks(env, ptr, a, W, H, idx, LM5, 5); }
