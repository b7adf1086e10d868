/*
 * Tests the face library screen, the FaceDbHelper store and FaceLibrary search. add() drives the
 * gallery pick intent and the name dialog. The picture is decoded, its largest face is found and
 * stored, and the list refreshes from the database. The other tests call FaceLibrary.searchTop
 * directly on hand-made two-value features, and check FaceDbHelper's float packing and the schema
 * upgrade from version 1.
 */
package com.drabero.demo;

import static com.drabero.demo.TestSupport.app;
import static com.drabero.demo.TestSupport.feature;
import static com.drabero.demo.TestSupport.waitUntil;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.drabero.demo.db.FaceDbHelper;
import com.drabero.demo.db.FaceLibrary;
import com.drabero.demo.engine.JalralioFaceEngine;
import com.drabero.demo.ui.FaceManageActivity;
import com.drabero.demo.ui.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.util.List;

/** The face library screen and the library's own rules. */
@RunWith(RobolectricTestRunner.class)
public class FaceLibraryTest {
    /**
     * Runs before every test, because FaceDbHelper and FaceLibrary are singletons reached through
     * get().
     */
    @Before public void setUp() throws Exception { TestSupport.reset(); }

    /** Picks the file as the user's gallery would and answers the name dialog, if one comes. */
    private static void add(FaceManageActivity a, File picture, String name) {
        Object before = ShadowAlertDialog.getLatestDialog();
        a.findViewById(R.id.btnAddFace).performClick();
        // The add button starts a GET_CONTENT pick; the test answers it with a file Uri as the
        // result.
        Intent pick = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        shadowOf(a).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        // A null name means no dialog is expected, as for a picture without a face.
        if (name == null) return;
        // The name dialog appears after the picture has been read, so the test waits until a
        // dialog other than the previous one is shown.
        waitUntil(() -> ShadowAlertDialog.getLatestDialog() != before);
        AlertDialog dlg = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ((EditText) shadowOf(dlg).getView()).setText(name);
        dlg.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String row(RecyclerView rv, int i) {
        // In each row, child 0 is the avatar image and child 1 is a group holding the name text
        // and then the date text.
        ViewGroup names = (ViewGroup) ((ViewGroup) rv.getChildAt(i)).getChildAt(1);
        return ((TextView) names.getChildAt(0)).getText() + " " + ((TextView) names.getChildAt(1)).getText();
    }

    @Test public void addListAndDeleteFaces() throws Exception {
        TestSupport.startWithCode();
        FaceManageActivity a = Robolectric.buildActivity(FaceManageActivity.class).setup().get();
        TextView count = a.findViewById(R.id.tvCount);
        assertEquals(a.getString(R.string.faces_count, 0), count.getText().toString());

        // The picture holds two faces: size 100 of the second look on the left, and size 180 of
        // the first look on the right. It is saved sideways as a JPEG with an EXIF 90-degree
        // rotation, so upright faces are only found if the EXIF rotation is applied.
        Bitmap two = Bitmap.createBitmap(640, 400, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(two);
        c.drawBitmap(TestSupport.face(320, 400, 160, 200, 100, 1), 0, 0, null);
        c.drawBitmap(TestSupport.face(320, 400, 160, 200, 180, 0), 320, 0, null);
        File jpg = File.createTempFile("two", ".jpg");
        try (java.io.FileOutputStream os = new java.io.FileOutputStream(jpg)) {
            TestSupport.sideways(two).compress(Bitmap.CompressFormat.JPEG, 95, os);
        }
        TestSupport.exifRotate90(jpg);
        add(a, jpg, "张三_001");
        // An empty name is refused, and a picture without a face gives only the no_face toast, so
        // one record results.
        add(a, TestSupport.png(TestSupport.face(1)), "");
        add(a, TestSupport.png(TestSupport.face(320, 400, -500, -500, 10, 0)), null);
        TestSupport.waitForToast(a.getString(R.string.no_face));

        List<FaceDbHelper.FaceRecord> all = FaceDbHelper.get(a).queryAll();
        assertEquals(1, all.size());
        // The stored feature matches face(0), so the larger right-hand face was chosen. Its avatar
        // is between 180 and 270 pixels wide, somewhat larger than the face.
        assertTrue(MainActivity.ENGINE.compare(feature(TestSupport.face(0)), all.get(0).feature) > 0.9f);
        Bitmap avatar = android.graphics.BitmapFactory.decodeFile(all.get(0).avatarPath);
        assertTrue(avatar.getWidth() > 180 && avatar.getWidth() <= 270);
        assertEquals(1, FaceLibrary.get().size());
        assertEquals(a.getString(R.string.faces_count, 1), count.getText().toString());

        // A row written straight into the database appears only after the refresh button reloads
        // the list. Names are shown without their last underscore part: "X_001" shows as "X", and
        // "A_B_2" shows as "A_B".
        FaceDbHelper.get(a).insertFace("x", "李_四_2", feature(TestSupport.face(1)), null);
        a.findViewById(R.id.btnRefresh).performClick();
        RecyclerView rv = a.findViewById(R.id.rvFaces);
        // The RecyclerView creates its child rows only when measured and laid out, and getChildAt
        // needs those rows.
        rv.measure(0, 0);
        rv.layout(0, 0, 320, 1000);
        assertTrue(row(rv, 0).matches("张三 录入: \\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d"));
        assertTrue(row(rv, 1).startsWith("李_四 录入: "));
        assertNotNull(((ImageView) ((ViewGroup) rv.getChildAt(0)).getChildAt(0)).getDrawable());
        assertEquals(2, FaceLibrary.get().size());

        // A long click asks for confirmation of the delete. After confirming, the database and the
        // library each hold one record.
        rv.getChildAt(1).performLongClick();
        AlertDialog ask = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("删除 李_四 ?", shadowOf(ask).getMessage().toString());
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, FaceDbHelper.get(a).count());
        assertEquals(1, FaceLibrary.get().size());
    }

    /**
     * The query (1, 0) equals c's vector, lies close to d's, lies at 45 degrees to b's and at
     * right angles to a's, giving the order c, d, b. With a limit of 10, only 4 results come back,
     * so the record with the empty feature is never returned.
     */
    @Test public void searchTopOrdersByScoreAndCuts() {
        JalralioFaceEngine e = new JalralioFaceEngine();
        assertTrue(e.init(com.drabero.demo.engine.ModelLoader.ensureModels(app())));
        FaceDbHelper db = FaceDbHelper.get(app());
        db.insertFace("a", "a", new float[]{0, 1}, null);
        db.insertFace("b", "b", new float[]{1, 1}, null);
        db.insertFace("c", "c", new float[]{1, 0}, null);
        db.insertFace("d", "d", new float[]{1, 0.2f}, null);
        db.insertFace("e", "e", new float[0], null);
        FaceLibrary lib = FaceLibrary.get();
        lib.reload(app());
        List<FaceLibrary.MatchResult> top = lib.searchTop(e, new float[]{1, 0}, 3);
        assertEquals(3, top.size());
        assertEquals("c d b", top.get(0).record.name + " " + top.get(1).record.name + " " + top.get(2).record.name);
        assertEquals(4, lib.searchTop(e, new float[]{1, 0}, 10).size());
        assertEquals("c", lib.search(e, new float[]{1, 0}).record.name);
    }

    @Test public void floatsArePackedLittleEndianAndVersionOneIsUpgraded() {
        // 1.0f is packed in little-endian order as the bytes 00 00 80 3F.
        assertArrayEquals(new byte[]{0, 0, (byte) 0x80, 0x3F}, FaceDbHelper.floatArrayToBytes(new float[]{1f}));
        byte[] ten = new byte[10];
        System.arraycopy(FaceDbHelper.floatArrayToBytes(new float[]{1f, -2f}), 0, ten, 0, 8);
        // A 10-byte blob decodes to two floats, so the 2 leftover bytes are dropped.
        assertArrayEquals(new float[]{1f, -2f}, FaceDbHelper.bytesToFloatArray(ten), 0f);

        File path = app().getDatabasePath("jalralio_face.db");
        path.getParentFile().mkdirs();
        // Builds a version-1 file without an avatar column. Opening it through FaceDbHelper
        // upgrades it: the old row keeps its name and feature with a null avatarPath, and new rows
        // store an avatar path.
        SQLiteDatabase v1 = SQLiteDatabase.openOrCreateDatabase(path, null);
        v1.execSQL("CREATE TABLE faces (id TEXT PRIMARY KEY, name TEXT NOT NULL, feature BLOB NOT NULL, create_time INTEGER)");
        v1.execSQL("INSERT INTO faces VALUES ('old', '老王', ?, 5)", new Object[]{FaceDbHelper.floatArrayToBytes(new float[]{0.5f})});
        v1.setVersion(1);
        v1.close();
        List<FaceDbHelper.FaceRecord> all = FaceDbHelper.get(app()).queryAll();
        assertEquals("老王", all.get(0).name);
        assertNull(all.get(0).avatarPath);
        assertArrayEquals(new float[]{0.5f}, all.get(0).feature, 0f);
        FaceDbHelper.get(app()).insertFace("new", "新", new float[]{1f}, "/a.jpg");
        assertEquals("/a.jpg", FaceDbHelper.get(app()).queryAll().get(1).avatarPath);
    }
}
