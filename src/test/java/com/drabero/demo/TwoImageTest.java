/*
 * Tests TwoImageVerifyActivity with faces drawn by TestSupport. It picks pictures for slots A and
 * B, compares the two, and compares picture A against the face library. setUp waits for the engine
 * to be ready before building the screen, since picking and comparing use MainActivity.ENGINE. A
 * picked picture comes back as a file Uri in the result of the activity the slot starts. The
 * screen answers with a toast: the detected face's age and gender, or a no-face message.
 */
package com.drabero.demo;

import static com.drabero.demo.TestSupport.text;
import static com.drabero.demo.TestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.widget.ImageView;

import com.drabero.demo.db.FaceDbHelper;
import com.drabero.demo.db.FaceLibrary;
import com.drabero.demo.ui.MainActivity;
import com.drabero.demo.ui.TwoImageVerifyActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Two-picture comparison and in-library comparison. */
@RunWith(RobolectricTestRunner.class)
public class TwoImageTest {
    private TwoImageVerifyActivity a;

    @Before public void setUp() throws Exception {
        TestSupport.reset();
        TestSupport.startWithCode();
        a = Robolectric.buildActivity(TwoImageVerifyActivity.class).setup().get();
    }

    /**
     * Earlier toasts are cleared first, so waiting for a non-null toast waits for this pick's own
     * answer.
     */
    private void pick(int slot, Bitmap picture) throws Exception {
        ShadowToast.reset();
        a.findViewById(slot).performClick();
        // The slot click starts a picker, whose intent is answered directly with a PNG of the
        // picture.
        Intent pick = shadowOf(a).getNextStartedActivity();
        shadowOf(a).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(TestSupport.png(picture))));
        waitUntil(() -> ShadowToast.getTextOfLatestToast() != null);
    }

    /**
     * Reads the result right after the click; library comparison fills it in later, so its callers
     * wait.
     */
    private String compare(int button) {
        a.findViewById(button).performClick();
        return text(a, R.id.tvResult);
    }

    @Test public void comparesTwoPictures() throws Exception {
        pick(R.id.tvPickA, TestSupport.face(0));
        assertTrue(ShadowToast.getTextOfLatestToast().matches("年龄: \\d+  性别: [男女]"));
        assertNotNull(((ImageView) a.findViewById(R.id.imgA)).getDrawable());
        // With only A picked, compare asks for two pictures.
        a.findViewById(R.id.btnCompare).performClick();
        assertEquals(a.getString(R.string.need_two_images), ShadowToast.getTextOfLatestToast());

        // The same look drawn larger and elsewhere must score 0.9x or 1.00 and count as one
        // person.
        pick(R.id.tvPickB, TestSupport.face(400, 500, 200, 250, 220, 0));
        assertTrue(compare(R.id.btnCompare).matches("相似度: (0\\.9\\d|1\\.00) \\| 判定为同一人"));
        // Look 1 moves the eyes and mouth and adds a nose, so it scores lower and counts as a
        // different person.
        pick(R.id.tvPickB, TestSupport.face(1));
        assertTrue(compare(R.id.btnCompare).matches("相似度: 0\\.\\d\\d \\| 判定为不同人"));
        // A 10-pixel face centred far off the canvas leaves nothing to detect, and the next
        // compare again asks for two pictures.
        pick(R.id.tvPickB, TestSupport.face(320, 400, -500, -500, 10, 0));
        assertEquals(a.getString(R.string.no_face), ShadowToast.getTextOfLatestToast());
        compare(R.id.btnCompare);
        assertEquals(a.getString(R.string.need_two_images), ShadowToast.getTextOfLatestToast());
    }

    @Test public void comparesPictureAWithTheLibrary() throws Exception {
        // Library comparison with no picture A is refused by a toast.
        a.findViewById(R.id.btnDbCompare).performClick();
        assertEquals("请先选择图片 A（需检测到人脸）", ShadowToast.getTextOfLatestToast());
        pick(R.id.tvPickA, TestSupport.face(0));
        compare(R.id.btnDbCompare);
        // Library comparison shows an in-progress text first and finishes later, so the test waits
        // for that text to change.
        waitUntil(() -> !text(a, R.id.tvResult).startsWith("正在"));
        assertEquals("人脸库为空，请先在[人脸数据管理]添加人脸", text(a, R.id.tvResult));

        FaceDbHelper db = FaceDbHelper.get(a);
        // Features come from raw 320x400 pixels, the size face(look) draws.
        int[] px = new int[320 * 400];
        for (int look = 0; look < 2; look++) {
            TestSupport.face(look).getPixels(px, 0, 320, 0, 0, 320, 400);
            db.insertFace("p" + look, "人" + look, MainActivity.ENGINE.extractFeature(px, 320, 400, 0), null);
        }
        // Two all-zero features, which the test expects to score 0.00, fill the list below the two
        // real faces.
        for (int i = 0; i < 2; i++) db.insertFace("z" + i, "零" + i, new float[256], null);
        // reload is called after the inserts so that the library the comparison reads includes
        // them.
        FaceLibrary.get().reload(a);
        compare(R.id.btnDbCompare);
        waitUntil(() -> !text(a, R.id.tvResult).startsWith("正在"));
        String[] lines = text(a, R.id.tvResult).split("\n");
        // Expects a header plus the top three of the four rows; 0.62 in the header is the default
        // threshold, and the tie at 0.00 is expected to list 零0 first.
        assertEquals(4, lines.length);
        assertEquals("库内对比 Top3（阈值0.62）:", lines[0]);
        assertTrue(lines[1].matches("1\\. 人0  (0\\.9\\d|1\\.00) 同一人"));
        assertTrue(lines[2].matches("2\\. 人1  0\\.\\d\\d 不同人"));
        assertEquals("3. 零0  0.00 不同人", lines[3]);
    }
}
