/*
 * Tests activation, the code check on entering a feature, the settings connection test and cloud
 * sync against a gateway, all through GatewayApi and CloudFaceSyncHelper. Each code check in these
 * tests is refused, so the screens show failure toasts or dialogs. CloudFaceSyncHelper.sync,
 * called directly, still lists, decodes and stores the pictures saved under the folder that
 * TestSupport.reset returns. gatewayAnswersThatAreNotUsable points GatewayConfig.GATEWAY_BASE_URL
 * at a local HttpServer to feed malformed answers.
 */
package com.drabero.demo;

import static com.drabero.demo.TestSupport.app;
import static com.drabero.demo.TestSupport.text;
import static com.drabero.demo.TestSupport.waitForToast;
import static com.drabero.demo.TestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import com.drabero.demo.db.FaceDbHelper;
import com.drabero.demo.gateway.CloudFaceSyncHelper;
import com.drabero.demo.gateway.GatewayApi;
import com.drabero.demo.gateway.GatewayConfig;
import com.drabero.demo.ui.ActivationManageActivity;
import com.drabero.demo.ui.FaceManageActivity;
import com.drabero.demo.ui.MainActivity;
import com.drabero.demo.ui.SettingsActivity;
import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/** The jobs that talk to the gateway, against the gateway stand-in. */
@RunWith(RobolectricTestRunner.class)
public class GatewayTest {
    /**
     * Pictures saved under faces/<code>/<folder>/ here are the cloud images; the path of each
     * picture also determines its record id.
     */
    private File cloud;

    /**
     * reset returns the cloud directory, which every test here uses through save().
     */
    @Before public void setUp() throws Exception { cloud = TestSupport.reset(); }

    /**
     * With no code stored, MainActivity opens the code dialog at start. After the refusal, the
     * dialog stays open and no code is saved.
     */
    @Test public void loginIsRefusedAndNothingIsStored() {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        AlertDialog dlg = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ((EditText) shadowOf(dlg).getView()).setText("ABC-123");
        dlg.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals("验证中...", text(a, R.id.tvStatus));
        waitForToast("验证失败: 激活码无效");
        assertTrue(dlg.isShowing());
        assertEquals("", GatewayConfig.getActivationCode(a));
    }

    /**
     * Entering face data management checks the stored code again. After the refusal, no activity
     * starts and the status returns to ready.
     */
    @Test public void featureEntryRechecksTheCode() {
        MainActivity a = TestSupport.startWithCode().get();
        a.findViewById(R.id.face_data_manager).performClick();
        assertEquals("校验激活码...", text(a, R.id.tvStatus));
        waitForToast("激活码校验失败: 激活码无效");
        assertNull(shadowOf(a).getNextStartedActivity());
        assertEquals("就绪", text(a, R.id.tvStatus));
    }

    /**
     * An empty field gives a toast. A refused code still becomes the current code, and the result
     * dialog shows the code and the reason. Clearing needs the dialog's confirmation.
     */
    @Test public void activationCodeIsVerifiedSavedAndCleared() {
        ActivationManageActivity a = Robolectric.buildActivity(ActivationManageActivity.class).setup().get();
        TextView current = a.findViewById(R.id.tvCurrentCode);
        assertEquals("当前激活码：未设置", current.getText().toString());
        a.findViewById(R.id.btnVerify).performClick();
        assertEquals("请输入激活码", ShadowToast.getTextOfLatestToast());
        ((EditText) a.findViewById(R.id.etNewCode)).setText("NEW-9");
        a.findViewById(R.id.btnVerify).performClick();
        waitUntil(() -> ShadowAlertDialog.getLatestDialog() != null);
        ShadowAlertDialog dlg = shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog());
        assertEquals("验证失败", dlg.getTitle().toString());
        assertEquals("激活码：NEW-9\n原因：激活码无效", dlg.getMessage().toString());
        assertEquals("当前激活码：NEW-9", current.getText().toString());
        assertEquals(0xFF52C41A, current.getCurrentTextColor());

        a.findViewById(R.id.btnClear).performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("当前激活码：未设置", current.getText().toString());
        assertEquals("", GatewayConfig.getActivationCode(a));

        // Leaving the screen while the check runs still saves the code, and shows no dialog.
        Object shown = ShadowAlertDialog.getLatestDialog();
        ((EditText) a.findViewById(R.id.etNewCode)).setText("NEW-8");
        // Pressing back right after verify leaves the check running. The code is saved when the
        // check ends, and the latest dialog stays the one shown before.
        a.findViewById(R.id.btnVerify).performClick();
        a.findViewById(R.id.btnBack).performClick();
        waitUntil(() -> "NEW-8".equals(GatewayConfig.getActivationCode(a)));
        assertEquals(shown, ShadowAlertDialog.getLatestDialog());
    }

    /**
     * Without a code, the test button shows a toast and sends nothing. With a code, it reports the
     * refusal.
     */
    @Test public void settingsTestsTheGateway() {
        SettingsActivity a = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        a.findViewById(R.id.btnTestGateway).performClick();
        assertEquals("请先设置激活码", ShadowToast.getTextOfLatestToast());
        GatewayConfig.setActivationCode(a, "CODE-1");
        a.findViewById(R.id.btnTestGateway).performClick();
        waitForToast("连接失败: 激活码无效");
    }

    /**
     * Sync from the screen checks the code first. The check is refused, so the saved picture is
     * never stored.
     */
    @Test public void cloudSyncFromTheScreenStopsAtTheCodeCheck() throws Exception {
        TestSupport.startWithCode();
        save(TestSupport.face(0), "faces/CODE-1/staff/张三_1.png");
        FaceManageActivity a = Robolectric.buildActivity(FaceManageActivity.class).setup().get();
        a.findViewById(R.id.btnCloudSync).performClick();
        waitForToast("激活码验证失败: 激活码无效");
        assertEquals(0, FaceDbHelper.get(a).count());
    }

    /**
     * Five pictures: three faces, including an EXIF-rotated sideways JPEG; a blank 200x200
     * picture; and a file of plain text. The result is 5 progress lines plus one result line: 3
     * added, and 2 failed, one for decoding and one for no face.
     */
    @Test public void syncStoresTheLargestFaceOfEachPicture() throws Exception {
        MainActivity main = TestSupport.startWithCode().get();
        Bitmap upright = TestSupport.face(0);
        save(upright, "faces/CODE-1/staff/张三_1.png");
        save(TestSupport.face(200, 250, 100, 125, 200, 0), "faces/CODE-1/staff/王五_3.png");
        TestSupport.exifRotate90(save(TestSupport.sideways(upright), "faces/CODE-1/staff/李四_2.jpg"));
        save(Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888), "faces/CODE-1/other/empty.png");
        Files.write(new File(cloud, "faces/CODE-1/other/broken.png").toPath(), "no picture".getBytes());

        List<String> results = sync(main);
        assertEquals("同步完成：新增 3 张，失败 2 张", results.get(results.size() - 1).split("\n")[0]);
        assertEquals(6, results.size());
        assertTrue(results.get(results.size() - 1).contains("图片解码失败"));
        assertTrue(results.get(results.size() - 1).contains("未检测到人脸"));
        float[] expected = TestSupport.feature(upright);
        for (FaceDbHelper.FaceRecord r : FaceDbHelper.get(main).queryAll()) {
            // The id is the name-based UUID of the folder path plus the record name. The second
            // sync therefore meets the same ids and the count stays at 3.
            assertEquals(UUID.nameUUIDFromBytes(("faces/CODE-1/staff/" + r.name).getBytes()).toString(), r.id);
            assertTrue(new File(r.avatarPath).length() > 0);
            assertTrue(MainActivity.ENGINE.compare(expected, r.feature) > 0.9f);
        }
        sync(main);
        assertEquals(3, FaceDbHelper.get(main).count());

        GatewayConfig.setActivationCode(main, "NO-SUCH-FOLDER");
        // For a code with no cloud folder, the callback reports no progress, and the result line
        // carries the false flag because nothing was added or failed.
        assertEquals(List.of("false 云端没有图片（检查文件夹 faces 与网关）"), sync(main));
    }

    /**
     * A non-JSON verify answer gives code -1. A cloud_images answer with code 5 gives an empty
     * list. An empty body gives the network-failure message, and so does an unreachable server
     * once the server has stopped.
     */
    @Test public void gatewayAnswersThatAreNotUsable() throws Exception {
        GatewayConfig.setActivationCode(app(), "CODE-1");
        HttpServer bad = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        bad.createContext("/api/device_verify_code", ex -> reply(ex, "not json"));
        bad.createContext("/api/cloud_images", ex -> reply(ex, "{\"code\":5,\"categories\":{\"a\":[{\"key\":\"k\"}]}}"));
        bad.start();
        try {
            GatewayConfig.GATEWAY_BASE_URL = "http://127.0.0.1:" + bad.getAddress().getPort();
            assertEquals(-1, GatewayApi.verifyCode(app(), "CODE-1").code);
            assertTrue(GatewayApi.fetchCloudImages(app()).isEmpty());
            bad.removeContext("/api/device_verify_code");
            bad.createContext("/api/device_verify_code", ex -> reply(ex, ""));
            assertEquals("网络请求失败", GatewayApi.verifyCode(app(), "CODE-1").msg);
        } finally {
            bad.stop(0);
        }
        GatewayApi.VerifyResult unreachable = GatewayApi.verifyCode(app(), "CODE-1");
        assertEquals(-1, unreachable.code);
        assertTrue(!unreachable.ok());
    }

    private static void reply(com.sun.net.httpserver.HttpExchange ex, String body) throws java.io.IOException {
        byte[] b = body.getBytes(StandardCharsets.UTF_8);
        // For HttpServer, a length of -1 means no body is sent, while 0 would mean a chunked body,
        // so an empty reply needs -1.
        ex.sendResponseHeaders(200, b.length == 0 ? -1 : b.length);
        ex.getResponseBody().write(b);
        ex.close();
    }

    /**
     * Creates the folders. Paths ending in ".jpg" are written as JPEG and all others as PNG, at
     * quality 95. The file is returned so callers can add EXIF rotation.
     */
    private File save(Bitmap b, String path) throws Exception {
        File f = new File(cloud, path);
        f.getParentFile().mkdirs();
        try (FileOutputStream os = new FileOutputStream(f)) {
            b.compress(path.endsWith(".jpg") ? Bitmap.CompressFormat.JPEG : Bitmap.CompressFormat.PNG, 95, os);
        }
        return f;
    }

    /** Runs CloudFaceSyncHelper.sync and returns its progress and result lines. */
    private static List<String> sync(MainActivity a) {
        List<String> out = new ArrayList<>();
        // A one-element array, because the anonymous callback can set it but cannot assign a
        // local.
        boolean[] done = {false};
        new CloudFaceSyncHelper(MainActivity.ENGINE).sync(a, new CloudFaceSyncHelper.SyncCallback() {
            @Override public void onProgress(int current, int total, String url) { out.add(current + "/" + total); }
            @Override public void onResult(boolean ok, int added, int failed, String msg) {
                // When something was added or failed, the message alone is recorded; otherwise the
                // ok flag comes first, as in "false ...".
                out.add(added + failed > 0 ? msg : ok + " " + msg);
                done[0] = true;
            }
        });
        // The callback arrives later, so wait for onResult before returning the lines.
        waitUntil(() -> done[0]);
        return out;
    }
}
