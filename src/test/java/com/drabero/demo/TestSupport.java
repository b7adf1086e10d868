package com.drabero.demo;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.media.ExifInterface;
import android.os.Looper;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import com.drabero.demo.db.FaceDbHelper;
import com.drabero.demo.db.FaceLibrary;
import com.drabero.demo.gateway.GatewayConfig;
import com.drabero.demo.ui.MainActivity;
import com.drabero.stubs.GatewayStub;
import com.sun.net.httpserver.HttpServer;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/** Shared by the tests: a fresh app state, the gateway stand-in, the engine, drawn faces. */
public final class TestSupport {
    private static HttpServer gateway;
    private static File cloudRoot;

    private TestSupport() {}

    public static Application app() { return RuntimeEnvironment.getApplication(); }

    /** Clears what the app keeps in static fields between tests and points it at the gateway stand-in. */
    public static File reset() throws Exception {
        MainActivity.ENGINE = null;
        FaceDbHelper db = ReflectionHelpers.getStaticField(FaceDbHelper.class, "instance");
        if (db != null) db.close();
        ReflectionHelpers.setStaticField(FaceDbHelper.class, "instance", null);
        ReflectionHelpers.setStaticField(FaceLibrary.class, "instance", null);
        if (gateway == null) {
            cloudRoot = Files.createTempDirectory("cloud").toFile();
            gateway = GatewayStub.start(0, cloudRoot);
        }
        GatewayConfig.GATEWAY_BASE_URL = "http://127.0.0.1:" + gateway.getAddress().getPort();
        return cloudRoot;
    }

    /** Runs the main looper until the condition holds, while worker threads do their part. */
    public static void waitUntil(BooleanSupplier condition) {
        long end = System.nanoTime() + Duration.ofSeconds(20).toNanos();
        while (!condition.getAsBoolean()) {
            if (System.nanoTime() > end) throw new AssertionError("timed out");
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try { Thread.sleep(5); } catch (InterruptedException e) { throw new AssertionError(e); }
        }
    }

    public static void waitForToast(String prefix) {
        waitUntil(() -> ShadowToast.getTextOfLatestToast() != null
                && ShadowToast.getTextOfLatestToast().startsWith(prefix));
    }

    public static String text(Activity a, int id) { return ((TextView) a.findViewById(id)).getText().toString(); }

    /** Starts the app with a stored activation code and waits until the engine is ready. */
    public static ActivityController<MainActivity> startWithCode() {
        GatewayConfig.setActivationCode(app(), "CODE-1");
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        waitUntil(() -> text(c.get(), R.id.tvStatus).startsWith("就绪"));
        return c;
    }

    /**
     * A picture with one face drawn as a skin-coloured oval with dark eyes and mouth; look picks
     * where they sit, so different looks are different people.
     */
    public static Bitmap face(int w, int h, float cx, float cy, float fw, int look) {
        return face(w, h, cx, cy, fw, look, 0xFFE0AC8C);
    }

    public static Bitmap face(int w, int h, float cx, float cy, float fw, int look, int skin) {
        Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(b);
        c.drawColor(0xFF28405A);
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        float fh = fw * 1.25f, l = cx - fw / 2, t = cy - fh / 2;
        p.setColor(skin);
        c.drawOval(l, t, l + fw, t + fh, p);
        p.setColor(0xFF201010);
        float eyeY = t + fh * (look == 0 ? 0.4f : 0.45f), gap = fw * (look == 0 ? 0.2f : 0.13f);
        c.drawOval(cx - gap - fw * 0.08f, eyeY - fw * 0.05f, cx - gap + fw * 0.08f, eyeY + fw * 0.05f, p);
        c.drawOval(cx + gap - fw * 0.08f, eyeY - fw * 0.05f, cx + gap + fw * 0.08f, eyeY + fw * 0.05f, p);
        float mouthY = t + fh * (look == 0 ? 0.75f : 0.68f), mw = fw * (look == 0 ? 0.18f : 0.3f);
        c.drawRect(cx - mw, mouthY - fw * 0.03f, cx + mw, mouthY + fw * 0.03f, p);
        if (look == 1) c.drawRect(cx - fw * 0.03f, t + fh * 0.5f, cx + fw * 0.03f, t + fh * 0.6f, p);
        return b;
    }

    public static int[] px(Bitmap b) {
        int[] a = new int[b.getWidth() * b.getHeight()];
        b.getPixels(a, 0, b.getWidth(), 0, 0, b.getWidth(), b.getHeight());
        return a;
    }

    /** The feature of the face in the picture, as the loaded engine extracts it. */
    public static float[] feature(Bitmap b) {
        return MainActivity.ENGINE.extractFeatureWithBox(px(b), b.getWidth(), b.getHeight(), 0, 0, b.getWidth(), b.getHeight());
    }

    /** The picture with a rectangle of colour drawn over part of it. */
    public static Bitmap cover(Bitmap b, int color, float l, float t, float r, float bottom) {
        Paint p = new Paint();
        p.setColor(color);
        new Canvas(b).drawRect(l, t, r, bottom, p);
        return b;
    }

    /** The picture turned a quarter to the left, as a camera held sideways takes it. */
    public static Bitmap sideways(Bitmap b) {
        Matrix m = new Matrix();
        m.postRotate(-90);
        return Bitmap.createBitmap(b, 0, 0, b.getWidth(), b.getHeight(), m, true);
    }

    /** Marks a JPEG file as to be shown turned a quarter to the right. */
    public static void exifRotate90(File jpg) throws Exception {
        ExifInterface exif = new ExifInterface(jpg.getAbsolutePath());
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
        exif.saveAttributes();
    }

    public static Bitmap face(int look) { return face(320, 400, 160, 200, 160, look); }

    public static File png(Bitmap b) throws Exception {
        File f = File.createTempFile("face", ".png");
        try (FileOutputStream os = new FileOutputStream(f)) { b.compress(Bitmap.CompressFormat.PNG, 100, os); }
        return f;
    }
}
