/*
 * Persists enrolled face features in a single SQLite table through one process-wide helper
 * instance. Each feature vector is packed into a BLOB as little-endian 4-byte floats and unpacked
 * again when read. queryAll returns every row oldest first, which FaceLibrary copies into memory
 * for matching. Fresh installs get the version-2 schema straight from onCreate, while version-1
 * databases are brought up to date in onUpgrade.
 */
package com.drabero.demo.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

/**
 * 简单 SQLite 特征库
 * 表 faces: id(TEXT PK), name(TEXT), feature(BLOB), create_time(INTEGER),
 *           avatar_path(TEXT, v2 新增)
 */
public class FaceDbHelper extends SQLiteOpenHelper {

    private static final String DB_NAME = "jalralio_face.db";
    /**
     * Raising this number requires a matching step in onUpgrade and the same column in onCreate,
     * or existing and new installs will end up with different schemas.
     */
    private static final int DB_VERSION = 2;
    private static final String TABLE = "faces";

    private static FaceDbHelper instance;

    public static synchronized FaceDbHelper get(Context ctx) {
        // Holding the application context keeps the singleton from retaining an Activity. The
        // synchronized method ensures concurrent first calls create only one instance.
        if (instance == null) instance = new FaceDbHelper(ctx.getApplicationContext());
        return instance;
    }

    private FaceDbHelper(Context ctx) {
        super(ctx, DB_NAME, null, DB_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE " + TABLE + " (" +
                "id TEXT PRIMARY KEY, " +
                "name TEXT NOT NULL, " +
                "feature BLOB NOT NULL, " +
                "create_time INTEGER, " +
                "avatar_path TEXT" +
                ")");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldV, int newV) {
        // Only databases created at version 1 run this. Their existing rows get NULL in
        // avatar_path, which queryAll returns as null.
        if (oldV < 2) {
            db.execSQL("ALTER TABLE " + TABLE + " ADD COLUMN avatar_path TEXT");
        }
    }

    public void insertFace(String id, String name, float[] feature, String avatarPath) {
        SQLiteDatabase db = getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put("id", id);
        cv.put("name", name);
        cv.put("feature", floatArrayToBytes(feature));
        // The timestamp is in milliseconds since the epoch and sets a row's position in queryAll's
        // ordering.
        cv.put("create_time", System.currentTimeMillis());
        cv.put("avatar_path", avatarPath);
        // Inserting an existing id replaces the whole row. This also resets create_time, so a
        // re-enrolled face moves to the end of queryAll's order.
        db.insertWithOnConflict(TABLE, null, cv, SQLiteDatabase.CONFLICT_REPLACE);
    }

    public static class FaceRecord {
        public String id;
        public String name;
        public float[] feature;
        public long createTime;
        public String avatarPath;
        public FaceRecord(String id, String name, float[] feature, long createTime, String avatarPath) {
            this.id = id; this.name = name; this.feature = feature; this.createTime = createTime; this.avatarPath = avatarPath;
        }
    }

    public List<FaceRecord> queryAll() {
        List<FaceRecord> list = new ArrayList<>();
        SQLiteDatabase db = getReadableDatabase();
        try (Cursor c = db.query(TABLE, null, null, null, null, null, "create_time ASC")) {
            while (c.moveToNext()) {
                String id = c.getString(c.getColumnIndexOrThrow("id"));
                String name = c.getString(c.getColumnIndexOrThrow("name"));
                byte[] blob = c.getBlob(c.getColumnIndexOrThrow("feature"));
                long t = c.getLong(c.getColumnIndexOrThrow("create_time"));
                // getColumnIndex returns -1 rather than throwing when the column is absent, and in
                // that case avatar is left null.
                int avatarCol = c.getColumnIndex("avatar_path");
                String avatar = avatarCol >= 0 ? c.getString(avatarCol) : null;
                list.add(new FaceRecord(id, name, bytesToFloatArray(blob), t, avatar));
            }
        }
        return list;
    }

    public int count() {
        SQLiteDatabase db = getReadableDatabase();
        try (Cursor c = db.rawQuery("SELECT COUNT(*) FROM " + TABLE, null)) {
            // A COUNT(*) query always yields exactly one row, so moveToFirst succeeds and an empty
            // table returns 0.
            c.moveToFirst();
            return c.getInt(0);
        }
    }

    public void deleteFace(String id) {
        SQLiteDatabase db = getWritableDatabase();
        // The id is bound as a parameter. An unknown id deletes nothing.
        db.delete(TABLE, "id=?", new String[]{id});
    }

    public void clearAll() {
        SQLiteDatabase db = getWritableDatabase();
        // A null where clause removes every row but keeps the table.
        db.delete(TABLE, null, null);
    }

    public static byte[] floatArrayToBytes(float[] f) {
        // The byte order must be set before asFloatBuffer, because the view takes the buffer's
        // order at creation. Each float takes 4 bytes, so 128 floats become a 512-byte array.
        ByteBuffer buf = ByteBuffer.allocate(f.length * 4).order(ByteOrder.LITTLE_ENDIAN);
        buf.asFloatBuffer().put(f);
        return buf.array();
    }

    public static float[] bytesToFloatArray(byte[] b) {
        ByteBuffer buf = ByteBuffer.wrap(b).order(ByteOrder.LITTLE_ENDIAN);
        // Integer division drops any trailing partial float. For example, a 10-byte blob yields 2
        // floats, and an empty blob yields an empty array, which FaceLibrary skips.
        float[] f = new float[b.length / 4];
        buf.asFloatBuffer().get(f);
        return f;
    }
}
