/*
 * Stand-in for the face SDK's native landmark library (libJalralioFaceLandmarker600_java; no native
 * SDK or model can be had here). A FaceLandmarker built from a "pts68" model marks 68 points, any
 * other model 5; the points are placed on the face rectangle by fixed face proportions.
 */
#include <jni.h>
#include <string.h>
#include "landmarks.h"

static jfieldID impl_field(JNIEnv *env, jobject self) {
    return (*env)->GetFieldID(env, (*env)->GetObjectClass(env, self), "impl", "J");
}

JNIEXPORT void JNICALL Java_com_jalralio_sdk_FaceLandmarker_construct(JNIEnv *env, jobject self, jobject setting) {
    jfieldID f = (*env)->GetFieldID(env, (*env)->GetObjectClass(env, setting), "model", "Ljava/lang/String;");
    jstring model = (jstring) (*env)->GetObjectField(env, setting, f);
    jlong n = 5;
    if (model) {
        const char *s = (*env)->GetStringUTFChars(env, model, 0);
        if (strstr(s, "pts68")) n = 68;
        (*env)->ReleaseStringUTFChars(env, model, s);
    }
    (*env)->SetLongField(env, self, impl_field(env, self), n);
}

JNIEXPORT void JNICALL Java_com_jalralio_sdk_FaceLandmarker_dispose(JNIEnv *env, jobject self) {
    (*env)->SetLongField(env, self, impl_field(env, self), 0);
}

JNIEXPORT jint JNICALL Java_com_jalralio_sdk_FaceLandmarker_number(JNIEnv *env, jobject self) {
    return (jint) (*env)->GetLongField(env, self, impl_field(env, self));
}

static int get_int(JNIEnv *env, jobject o, const char *name) {
    return (*env)->GetIntField(env, o, (*env)->GetFieldID(env, (*env)->GetObjectClass(env, o), name, "I"));
}

static void mark(JNIEnv *env, jobject self, jobject img, jobject face, jobjectArray points, jintArray mask) {
    int n = Java_com_jalralio_sdk_FaceLandmarker_number(env, self), i;
    int iw = get_int(env, img, "width"), ih = get_int(env, img, "height");
    float xy[136];
    if (n <= 0) return;
    place_landmarks(n, get_int(env, face, "x"), get_int(env, face, "y"),
                    get_int(env, face, "width"), get_int(env, face, "height"), xy);
    for (i = 0; i < n && i < (*env)->GetArrayLength(env, points); i++) {
        jobject p = (*env)->GetObjectArrayElement(env, points, i);
        jclass c = (*env)->GetObjectClass(env, p);
        float x = xy[2 * i] < 0 ? 0 : xy[2 * i] > iw - 1 ? iw - 1 : xy[2 * i];
        float y = xy[2 * i + 1] < 0 ? 0 : xy[2 * i + 1] > ih - 1 ? ih - 1 : xy[2 * i + 1];
        (*env)->SetDoubleField(env, p, (*env)->GetFieldID(env, c, "x", "D"), x);
        (*env)->SetDoubleField(env, p, (*env)->GetFieldID(env, c, "y", "D"), y);
        if (mask && i < (*env)->GetArrayLength(env, mask)) {
            jint zero = 0;
            (*env)->SetIntArrayRegion(env, mask, i, 1, &zero);
        }
    }
}

JNIEXPORT void JNICALL Java_com_jalralio_sdk_FaceLandmarker_mark__Lcom_jalralio_sdk_JalralioImageData_2Lcom_jalralio_sdk_JalralioRect_2_3Lcom_jalralio_sdk_JalralioPointF_2(
        JNIEnv *env, jobject self, jobject img, jobject face, jobjectArray points) {
    mark(env, self, img, face, points, 0);
}

JNIEXPORT void JNICALL Java_com_jalralio_sdk_FaceLandmarker_mark__Lcom_jalralio_sdk_JalralioImageData_2Lcom_jalralio_sdk_JalralioRect_2_3Lcom_jalralio_sdk_JalralioPointF_2_3I(
        JNIEnv *env, jobject self, jobject img, jobject face, jobjectArray points, jintArray mask) {
    mark(env, self, img, face, points, mask);
}
