/*
 * Stand-in for the camera (a device; Robolectric has none): turns a picture into a YUV_420_888
 * ImageProxy as CameraX delivers frames (three planes with their strides, a rotation in its
 * ImageInfo) and hands it to a camera screen's frame analysis, CameraBaseActivity's analyze (the
 * entry its ImageAnalysis analyzer calls), on that screen's analysis thread.
 */
package com.drabero.stubs;

import android.graphics.Bitmap;
import android.graphics.ImageFormat;
import android.graphics.Rect;

import androidx.camera.core.ImageInfo;
import androidx.camera.core.ImageProxy;

import com.drabero.demo.ui.CameraBaseActivity;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.ByteBuffer;
import java.util.Map;
import java.util.concurrent.ExecutorService;

public final class FakeCamera {
    private FakeCamera() {}

    /** Feeds one frame and waits until the screen's analysis of it is done. */
    public static void feed(CameraBaseActivity screen, Bitmap picture, int rotationDegrees) throws Exception {
        ImageProxy frame = frame(picture, rotationDegrees);
        Method analyze = CameraBaseActivity.class.getDeclaredMethod("analyze", ImageProxy.class);
        analyze.setAccessible(true);
        Field pool = CameraBaseActivity.class.getDeclaredField("analysisPool");
        pool.setAccessible(true);
        ((ExecutorService) pool.get(screen)).submit(() -> analyze.invoke(screen, frame)).get();
    }

    /** The picture as a YUV_420_888 frame: a full Y plane and half-size U and V planes. */
    public static ImageProxy frame(Bitmap picture, int rotationDegrees) {
        int w = picture.getWidth() & ~1, h = picture.getHeight() & ~1;
        int[] argb = new int[w * h];
        picture.getPixels(argb, 0, picture.getWidth(), 0, 0, w, h);
        byte[] y = new byte[w * h], u = new byte[w * h / 4], v = new byte[w * h / 4];
        for (int row = 0; row < h; row++) {
            for (int col = 0; col < w; col++) {
                int p = argb[row * w + col], r = (p >> 16) & 255, g = (p >> 8) & 255, b = p & 255;
                y[row * w + col] = (byte) Math.round(0.299f * r + 0.587f * g + 0.114f * b);
                if (row % 2 == 0 && col % 2 == 0) {
                    int i = row / 2 * (w / 2) + col / 2;
                    u[i] = (byte) Math.round(-0.168736f * r - 0.331264f * g + 0.5f * b + 128);
                    v[i] = (byte) Math.round(0.5f * r - 0.418688f * g - 0.081312f * b + 128);
                }
            }
        }
        Object[] planes = {plane(y, w), plane(u, w / 2), plane(v, w / 2)};
        Object[] planeArray = (Object[]) java.lang.reflect.Array.newInstance(ImageProxy.PlaneProxy.class, 3);
        System.arraycopy(planes, 0, planeArray, 0, 3);
        ImageInfo info = proxy(ImageInfo.class, Map.of("getRotationDegrees", rotationDegrees, "getTimestamp", 0L));
        return proxy(ImageProxy.class, Map.of("getWidth", w, "getHeight", h, "getFormat", ImageFormat.YUV_420_888,
                "getPlanes", planeArray, "getImageInfo", info, "getCropRect", new Rect(0, 0, w, h)));
    }

    private static ImageProxy.PlaneProxy plane(byte[] data, int rowStride) {
        return proxy(ImageProxy.PlaneProxy.class, Map.of("getBuffer", ByteBuffer.wrap(data),
                "getRowStride", rowStride, "getPixelStride", 1));
    }

    /** An object of the interface answering the named methods with the given values, others with nothing. */
    @SuppressWarnings("unchecked")
    private static <T> T proxy(Class<T> type, Map<String, Object> answers) {
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (self, m, args) -> {
            Object a = answers.get(m.getName());
            if (a instanceof ByteBuffer) return ((ByteBuffer) a).duplicate();
            if (a != null) return a;
            Class<?> r = m.getReturnType();
            if (r == boolean.class) return false;
            if (r == long.class) return 0L;
            if (r == int.class) return 0;
            if (r == float.class) return 0f;
            if (r == double.class) return 0d;
            return m.getName().equals("toString") ? type.getSimpleName() : null;
        });
    }
}
