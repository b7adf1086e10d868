/*
 * Renders the home screen and asserts nothing. MainActivity is built and its main looper run
 * forward three seconds. Then the status text and each navigation row's label are collected, with
 * disabled rows marked. The window is drawn into a bitmap. Any dialog still showing is drawn
 * centred over it, and its title and two button labels are added to the text. The picture is
 * written as a PNG and the text printed.
 */
package com.drabero.demo;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.drabero.demo.gateway.GatewayConfig;
import com.drabero.demo.ui.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.FileOutputStream;
import java.time.Duration;

/**
 * The start command (start.sh runs it, it is left out of the test run): launches MainActivity as
 * Android starts an app, lets its main looper run, prints what the home screen shows and writes a
 * screenshot to target/start-screen.png.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test public void start() throws Exception {
        // Without the gateway.url property the url already in GatewayConfig is kept;
        // TestSupport.reset is not called here.
        GatewayConfig.GATEWAY_BASE_URL = System.getProperty("gateway.url", GatewayConfig.GATEWAY_BASE_URL);
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Idling for three seconds of looper time lets main-thread tasks posted within that span
        // run before the screen is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        StringBuilder out = new StringBuilder("状态: " + ((TextView) a.findViewById(R.id.tvStatus)).getText());
        ViewGroup nav = a.findViewById(R.id.navList);
        for (int i = 0; i < nav.getChildCount(); i++) {
            ViewGroup row = (ViewGroup) nav.getChildAt(i);
            out.append("\n  ").append(((TextView) row.getChildAt(0)).getText())
                    .append(row.isEnabled() ? "" : " (不可用)");
        }
        View screen = a.getWindow().getDecorView();
        Bitmap shot = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(shot);
        screen.draw(canvas);
        Dialog dlg = ShadowDialog.getLatestDialog();
        if (dlg != null && dlg.isShowing()) {
            out.append("\n对话框: ").append(shadowOf(dlg).getTitle());
            // button1 and button2 are the ids of an AlertDialog's positive and negative buttons.
            for (int id : new int[]{android.R.id.button1, android.R.id.button2}) {
                out.append(" [").append(((Button) dlg.findViewById(id)).getText()).append(']');
            }
            View d = dlg.getWindow().getDecorView();
            // Centres the dialog: on a 1080x1920 screen a 900x600 dialog is offset by (90, 660).
            canvas.translate((shot.getWidth() - d.getWidth()) / 2f, (shot.getHeight() - d.getHeight()) / 2f);
            d.draw(canvas);
        }
        // The relative path resolves against the working directory, so target/ has to exist there.
        try (FileOutputStream os = new FileOutputStream("target/start-screen.png")) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, os);
        }
        System.out.println(out + "\n截图: target/start-screen.png");
    }
}
