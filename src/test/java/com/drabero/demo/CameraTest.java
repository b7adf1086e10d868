/*
 * Robolectric tests for the camera screens. Each test pushes Bitmap frames through
 * FakeCamera.feed, idles the main looper, and then reads text views, dialogs, toasts, shared
 * preferences and the overlay's private box list. Faces are drawn by TestSupport.face at known
 * centres and sizes, so box positions, frame counts and similarity texts can be checked exactly.
 * open() sets an activation code and grants the camera permission before the activity is built.
 * store() writes a record into FaceDbHelper and then reloads FaceLibrary, so a running screen
 * matches against the new entry.
 */
package com.drabero.demo;

import static com.drabero.demo.TestSupport.cover;
import static com.drabero.demo.TestSupport.text;
import static com.drabero.demo.TestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import com.drabero.demo.db.FaceDbHelper;
import com.drabero.demo.db.FaceLibrary;
import com.drabero.demo.ui.CameraBaseActivity;
import com.drabero.demo.ui.EnrollCameraActivity;
import com.drabero.demo.ui.FaceOverlayView;
import com.drabero.demo.ui.LivenessActivity;
import com.drabero.demo.ui.ModelTestActivity;
import com.drabero.demo.ui.Search1NActivity;
import com.drabero.demo.ui.Verify1v1Activity;
import com.drabero.stubs.FakeCamera;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

/** The camera screens, fed frames by the camera stand-in. */
@RunWith(RobolectricTestRunner.class)
public class CameraTest {
    /**
     * Runs before every test, because FaceDbHelper and FaceLibrary are reached as singletons
     * through get() and keep their rows across activities.
     */
    @Before public void setUp() throws Exception { TestSupport.reset(); }

    /**
     * Draws a 480x640 portrait frame with a face of size 200 centred at (240, 320). Changing look
     * gives a different person: person(1) is never matched to a stored person(0).
     */
    private static Bitmap person(int look) { return TestSupport.face(480, 640, 240, 320, 200, look); }

    /**
     * The face is drawn at (-500, -500) with size 10, so it falls outside the frame; the screens
     * report no face for it.
     */
    private static final Bitmap NOBODY = TestSupport.face(480, 640, -500, -500, 10, 0);

    /**
     * Turns the picture around its centre onto a filled background of the same size, so corners
     * the turned picture leaves bare keep the fill colour; used for a head tilted 30 degrees.
     */
    private static Bitmap turned(Bitmap b, float degrees) {
        Bitmap out = Bitmap.createBitmap(b.getWidth(), b.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(out);
        c.drawColor(0xFF28405A);
        c.rotate(degrees, b.getWidth() / 2f, b.getHeight() / 2f);
        c.drawBitmap(b, 0, 0, null);
        return out;
    }

    /**
     * The code and the CAMERA permission are in place before setup() runs create, start and
     * resume. Idling the looper afterwards lets posted start-up work finish before any frame is
     * fed.
     */
    private static <T extends CameraBaseActivity> T open(Class<T> cls) {
        TestSupport.startWithCode();
        shadowOf(TestSupport.app()).grantPermissions(Manifest.permission.CAMERA);
        T a = Robolectric.buildActivity(cls).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return a;
    }

    /**
     * Every frame is passed with rotation 0, and the looper is idled after each one, so the result
     * posted to the UI is visible before the next frame. Several checks count frames exactly.
     */
    private static void feed(CameraBaseActivity a, Bitmap frame, int times) throws Exception {
        for (int i = 0; i < times; i++) {
            FakeCamera.feed(a, frame, 0);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * The name doubles as the record id. Without the reload, FaceLibrary would keep its earlier
     * contents and the screens would not see the new face.
     */
    private static void store(String name, Bitmap picture) {
        FaceDbHelper.get(TestSupport.app()).insertFace(name, name, TestSupport.feature(picture), null);
        FaceLibrary.get().reload(TestSupport.app());
    }

    /**
     * get(0) throws on an empty list, so call this only after a frame that contains a face.
     */
    private static FaceOverlayView.Box box(CameraBaseActivity a) {
        List<FaceOverlayView.Box> boxes = ReflectionHelpers.getField(a.findViewById(R.id.overlay), "boxes");
        return boxes.get(0);
    }

    @Test public void controlsTurnAndMirrorTheFrameAndAreKept() throws Exception {
        LivenessActivity a = open(LivenessActivity.class);
        Button angle = a.findViewById(R.id.btnAngle), mirror = a.findViewById(R.id.btnMirror);
        // On the portrait screen the preview, the overlay and the analysed frame all take the
        // upright shape of the camera's 640x480 frame, so the boxes fall on the face shown.
        FaceOverlayView ov = a.findViewById(R.id.overlay);
        // 480/640 = 0.75: the overlay's target size takes the upright shape of the camera frame,
        // and so do the layout sizes checked next.
        float tw = ReflectionHelpers.getField(ov, "targetW"), th = ReflectionHelpers.getField(ov, "targetH");
        assertEquals(0.75f, tw / th, 0.01f);
        for (View v : new View[]{ov, a.findViewById(R.id.previewView)})
            assertEquals(0.75f, (float) v.getLayoutParams().width / v.getLayoutParams().height, 0.01f);
        // The face is centred at x=160, left of middle. Unmirrored, its box centre lies left of
        // 320 and the box is taller than wide; after mirroring, the centre moves right of 320.
        Bitmap left = TestSupport.face(480, 640, 160, 320, 160, 0);
        feed(a, left, 1);
        FaceOverlayView.Box b = box(a);
        assertTrue(b.x + b.w / 2 < 320 && b.h > b.w);
        mirror.performClick();
        assertEquals("镜像 开", mirror.getText().toString());
        feed(a, left, 1);
        b = box(a);
        assertTrue(b.x + b.w / 2 > 320);
        mirror.performClick();
        // Each click adds 90 degrees and wraps after 270. Five clicks end at 90, so the analysed
        // frame is turned a quarter and the box comes out wider than tall.
        for (int deg : new int[]{90, 180, 270, 0, 90}) {
            angle.performClick();
            assertEquals("角度 " + deg + "°", angle.getText().toString());
        }
        feed(a, left, 1);
        assertTrue(box(a).w > box(a).h);
        // Both controls persist in "live_prefs": the angle as 90, and the mirror as false after
        // its second click.
        SharedPreferences sp = a.getSharedPreferences("live_prefs", 0);
        assertEquals(90, sp.getInt("angle", 0));
        assertFalse(sp.getBoolean("mirror", true));

        // Three more clicks take the angle from 90 back to 0. The sideways frame is sent with a
        // sensor rotation of 90, and the box is again taller than wide, so the screen applies the
        // rotation given with the frame.
        angle.performClick(); angle.performClick(); angle.performClick();
        FakeCamera.feed(a, TestSupport.sideways(left), 90);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(box(a).h > box(a).w);

        // The resolution list has four entries, and the third reads "1280 x 720". Choosing it
        // shows "1280x720" on the button and saves the same text under camera_res.
        a.findViewById(R.id.btnRes).performClick();
        AlertDialog dlg = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals(4, dlg.getListView().getAdapter().getCount());
        assertEquals("1280 x 720", dlg.getListView().getAdapter().getItem(2));
        shadowOf(dlg).clickOnItem(2);
        assertEquals("1280x720", ((Button) a.findViewById(R.id.btnRes)).getText().toString());
        assertEquals("1280x720", sp.getString("camera_res", ""));
    }

    /**
     * A 640x480 target laid out at 1280x960 scales by 2. Box (100, 50, 80, 80) therefore spans
     * view pixels (200, 100) to (360, 260): (200, 180) lies on its left edge, (280, 258) lies on
     * its bottom edge, and (100, 90) lies outside the box and stays transparent.
     */
    @Test public void overlayScalesBoxesFromFrameToView() {
        FaceOverlayView v = new FaceOverlayView(TestSupport.app(), null);
        v.setTargetSize(640, 480);
        v.layout(0, 0, 1280, 960);
        v.setBoxes(List.of(new FaceOverlayView.Box(100, 50, 80, 80, "", 0)));
        Bitmap shot = Bitmap.createBitmap(1280, 960, Bitmap.Config.ARGB_8888);
        v.draw(new Canvas(shot));
        assertEquals(0xFF52C41A, shot.getPixel(200, 180));
        assertEquals(0xFF52C41A, shot.getPixel(280, 258));
        assertEquals(0, shot.getPixel(100, 90));
    }

    /**
     * Pressing the button with no face gives the no_face toast. In each round, three good frames
     * open no dialog and the fourth opens the capture dialog, so the count starts again after a
     * capture. The first round saves a name; the second round leaves the name empty, is refused
     * with enroll_name_empty, and stores nothing.
     */
    @Test public void enrollmentCapturesAfterFourGoodFrames() throws Exception {
        EnrollCameraActivity a = open(EnrollCameraActivity.class);
        Button take = a.findViewById(R.id.btnExtra);
        assertEquals("拍照", take.getText().toString());
        take.performClick();
        assertEquals(a.getString(R.string.no_face), ShadowToast.getTextOfLatestToast());
        for (String name : new String[]{"王五", ""}) {
            Object before = ShadowAlertDialog.getLatestDialog();
            feed(a, person(0), 3);
            assertEquals(before, ShadowAlertDialog.getLatestDialog());
            feed(a, person(0), 1);
            // The capture dialog does not appear within the looper idle, so the test polls until a
            // different dialog is the latest.
            waitUntil(() -> ShadowAlertDialog.getLatestDialog() != before);
            AlertDialog dlg = (AlertDialog) ShadowAlertDialog.getLatestDialog();
            ViewGroup box = (ViewGroup) shadowOf(dlg).getView();
            assertNotNull(((ImageView) box.getChildAt(0)).getDrawable());
            ((EditText) box.getChildAt(1)).setText(name);
            dlg.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            if (!name.isEmpty()) assertEquals("已录入: 王五", text(a, R.id.tvInfo));
        }
        assertEquals(a.getString(R.string.enroll_name_empty), ShadowToast.getTextOfLatestToast());
        List<FaceDbHelper.FaceRecord> all = FaceDbHelper.get(a).queryAll();
        assertEquals(1, all.size());
        assertEquals("王五", all.get(0).name);
        assertTrue(new java.io.File(all.get(0).avatarPath).length() > 0);
        assertEquals(1, FaceLibrary.get().size());
    }

    /**
     * With the settings model_8 and model_9 switched on, each rejected frame shows its reason in
     * tvQuality. The first frame covers both the eye band and the lower face, yet shows only the
     * mask reason, so the mask check is reported ahead of the eye check.
     */
    @Test public void enrollmentRefusesFacesThatFailAChecks() throws Exception {
        SharedPreferences sp = TestSupport.app().getSharedPreferences("settings_prefs", 0);
        sp.edit().putBoolean("model_8", true).putBoolean("model_9", true).commit();
        EnrollCameraActivity a = open(EnrollCameraActivity.class);
        int skin = 0xFFE0AC8C, blue = 0xFF6FA8DC;
        Bitmap[] frames = {
                cover(cover(person(0), skin, 180, 280, 300, 310), blue, 180, 351, 300, 460),
                cover(person(0), skin, 180, 280, 300, 310),
                turned(person(0), 30),
                Bitmap.createScaledBitmap(Bitmap.createScaledBitmap(
                        TestSupport.face(480, 640, 240, 320, 200, 0, 0xFF6E321E), 24, 32, true), 480, 640, true)};
        // In order, the reasons ask to remove the mask, open the eyes, straighten the head, and
        // they report blur or poor light.
        String[] reasons = {"请勿佩戴口罩", "请睁开眼睛", "请摆正头部", "图像模糊或光线不佳"};
        for (int i = 0; i < frames.length; i++) {
            feed(a, frames[i], 1);
            assertEquals(reasons[i], text(a, R.id.tvQuality));
        }
        // A rejected frame between two runs of three good frames stops the capture, so the run of
        // good frames starts over. Only the fourth good frame in a row opens the dialog.
        feed(a, person(0), 3);
        feed(a, frames[0], 1);
        feed(a, person(0), 3);
        assertNull(ShadowAlertDialog.getLatestDialog());
        feed(a, person(0), 1);
        waitUntil(() -> ShadowAlertDialog.getLatestDialog() != null);
    }

    /**
     * With an empty library, the choose button shows the faces_empty message. Afterwards the
     * chooser lists records in the order they were stored. Four frames of the chosen person give
     * one hit with a similarity of at least 0.90. Four frames of the other person show only the
     * face count.
     */
    @Test public void verifyOneToOneMatchesTheChosenPerson() throws Exception {
        Verify1v1Activity a = open(Verify1v1Activity.class);
        a.findViewById(R.id.btnExtra).performClick();
        assertEquals(a.getString(R.string.faces_empty),
                shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).getMessage().toString());
        store("张三", person(0));
        store("李四", person(1));
        a.findViewById(R.id.btnExtra).performClick();
        ShadowAlertDialog choose = shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog());
        assertEquals("李四", choose.getItems()[1].toString());
        choose.clickOnItem(0);
        feed(a, person(0), 4);
        assertTrue(text(a, R.id.tvInfo), text(a, R.id.tvInfo).matches("目标: 张三 \\| 相似度 (0\\.9\\d|1\\.00) \\| 验证通过 \\| 命中 1 次"));
        feed(a, person(1), 4);
        assertEquals("检测到 1 张脸", text(a, R.id.tvInfo));
    }

    /**
     * The hit line shows the stored name in full, suffix included. A different person gives the
     * no-match text, and a frame with no face sets no_face in tvInfo.
     */
    @Test public void searchOneToNFindsStoredFaces() throws Exception {
        Search1NActivity a = open(Search1NActivity.class);
        store("张三_1", person(0));
        feed(a, person(0), 1);
        assertTrue(text(a, R.id.tvHitInfo), text(a, R.id.tvHitInfo).matches("命中: 张三_1 \\| 验证通过 \\| 相似度 (0\\.9\\d|1\\.00)"));
        assertNotNull(((ImageView) a.findViewById(R.id.imgFacePreview)).getDrawable());
        feed(a, person(1), 2);
        assertEquals("暂无匹配人脸", text(a, R.id.tvHitInfo));
        feed(a, NOBODY, 1);
        assertEquals(a.getString(R.string.no_face), text(a, R.id.tvInfo));
    }

    @Test public void thresholdAndLivenessDecideAHit() throws Exception {
        // Shrinking to 48x64 and scaling back up blurs the face. Search still finds the person,
        // but the liveness part reports blur instead of a pass.
        Bitmap blurred = Bitmap.createScaledBitmap(Bitmap.createScaledBitmap(person(0), 48, 64, true), 480, 640, true);
        Search1NActivity search = open(Search1NActivity.class);
        store("张三", person(0));
        feed(search, blurred, 1);
        assertEquals("命中: 张三 | 活体模糊", text(search, R.id.tvHitInfo));

        SharedPreferences sp = TestSupport.app().getSharedPreferences("settings_prefs", 0);
        sp.edit().putBoolean("live_enable", false).commit();
        // No open() here: the code and the permission set earlier in this test still hold.
        Verify1v1Activity verify = Robolectric.buildActivity(Verify1v1Activity.class).setup().get();
        verify.findViewById(R.id.btnExtra).performClick();
        shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).clickOnItem(0);
        feed(verify, blurred, 4);
        // With live_enable false, the blurred face passes 1:1 verification at a similarity between
        // 0.60 and 0.99.
        assertTrue(text(verify, R.id.tvInfo), text(verify, R.id.tvInfo).matches("目标: 张三 \\| 相似度 0\\.[6-9]\\d \\| 验证通过 \\| 命中 1 次"));

        // A match_threshold of 0.99 is above the blurred face's similarity, so search reports no
        // match.
        sp.edit().putFloat("match_threshold", 0.99f).commit();
        search = Robolectric.buildActivity(Search1NActivity.class).setup().get();
        feed(search, blurred, 1);
        assertEquals("暂无匹配人脸", text(search, R.id.tvHitInfo));
    }

    /**
     * Three frames show the initialising status. After six frames, the status reports 3 video
     * frames collected. A seventh frame of an unmoving face gives the fake verdict. A no-face
     * frame resets the count. After that, three still frames and then four frames whose centre
     * alternates between x=230 and x=240 give the real verdict, again on the seventh frame.
     */
    @Test public void livenessTellsAMovingFaceFromAStillPicture() throws Exception {
        LivenessActivity a = open(LivenessActivity.class);
        feed(a, person(0), 3);
        assertEquals("初始化中...", text(a, R.id.tvLivenessStatus));
        FaceOverlayView.Box b = box(a);
        Bitmap preview = ((BitmapDrawable) ((ImageView) a.findViewById(R.id.imgLivenessPreview)).getDrawable()).getBitmap();
        // The liveness preview crop is 1.5 times the face box in each dimension, within 2 pixels.
        assertEquals(b.w * 1.5f, preview.getWidth(), 2);
        assertEquals(b.h * 1.5f, preview.getHeight(), 2);
        feed(a, person(0), 3);
        assertEquals("视频活体检测中... (3帧)", text(a, R.id.tvLivenessStatus));
        feed(a, person(0), 1);
        assertEquals("假脸", text(a, R.id.tvLivenessStatus));

        feed(a, NOBODY, 1);
        assertEquals("未检测到人脸", text(a, R.id.tvLivenessStatus));
        feed(a, person(0), 1);
        assertEquals("初始化中...", text(a, R.id.tvLivenessStatus));
        feed(a, person(0), 2);
        for (int i = 0; i < 4; i++) feed(a, TestSupport.face(480, 640, 230 + 10 * (i % 2), 320, 200, 0), 1);
        assertEquals("真人", text(a, R.id.tvLivenessStatus));
    }

    /**
     * With model_test_interval set to 2, the first frame leaves tvInfo empty and the second fills
     * it with one line per model. The test accepts each line either followed by a newline or
     * ending the text. No mask line appears with these settings.
     */
    @Test public void modelTestListsEachLoadedModelEveryNthFrame() throws Exception {
        TestSupport.app().getSharedPreferences("settings_prefs", 0).edit().putInt("model_test_interval", 2).commit();
        ModelTestActivity a = open(ModelTestActivity.class);
        feed(a, person(0), 1);
        assertEquals("", text(a, R.id.tvInfo));
        feed(a, person(0), 1);
        String info = text(a, R.id.tvInfo);
        for (String line : new String[]{"人脸 1 个", "特征: OK 256维", "活体1(单帧): 真人", "活体2(视频): 检测中",
                "68点: 68 点", "质量: 光线亮 清晰清 噪声无"}) {
            assertTrue(info, info.contains(line + "\n") || info.endsWith(line));
        }
        assertTrue(info, info.matches("(?s).*年龄性别: \\d+岁 [男女]\n.*姿态: yaw -?\\d+\\.\\d pitch .*"));
        assertFalse(info.contains("口罩"));
    }
}
