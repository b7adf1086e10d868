/*
 * Stand-in for the part of the host that Robolectric 4.18.1 lacks: YuvImage.compressToJpeg, which
 * there returns false and writes nothing. This shadow does the real conversion, NV21 to ARGB to
 * JPEG through Bitmap.compress. robolectric.properties registers it for every test and run.
 */
package com.drabero.stubs;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.YuvImage;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.io.OutputStream;

@Implements(YuvImage.class)
public class ShadowYuvImage {
    @RealObject private YuvImage real;

    @Implementation
    protected boolean compressToJpeg(Rect rect, int quality, OutputStream stream) {
        byte[] yuv = real.getYuvData();
        int w = real.getWidth(), h = real.getHeight();
        int[] strides = real.getStrides();
        int[] argb = new int[w * h];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int vu = strides[0] * h + (y / 2) * strides[1] + (x & ~1);
                float l = yuv[y * strides[0] + x] & 255, v = (yuv[vu] & 255) - 128, u = (yuv[vu + 1] & 255) - 128;
                argb[y * w + x] = 0xFF000000 | clamp(l + 1.402f * v) << 16
                        | clamp(l - 0.344136f * u - 0.714136f * v) << 8 | clamp(l + 1.772f * u);
            }
        }
        Bitmap all = Bitmap.createBitmap(argb, w, h, Bitmap.Config.ARGB_8888);
        return Bitmap.createBitmap(all, rect.left, rect.top, rect.width(), rect.height())
                .compress(Bitmap.CompressFormat.JPEG, quality, stream);
    }

    private static int clamp(float v) { return Math.max(0, Math.min(255, Math.round(v))); }
}
