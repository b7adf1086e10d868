/*
 * Manages the local face library screen: it lists stored face records, enrolls a new face from a
 * picked image, deletes records on long press, and starts a cloud sync. Enrollment runs in stages.
 * The picked Uri is decoded off the UI thread, downscaled, rotated by EXIF and passed to the
 * shared engine for detection. The largest face is cropped as an avatar and its feature is
 * extracted, then a name dialog on the UI thread writes the record to FaceDbHelper. Every change
 * ends in refreshList, which keeps the adapter, the count label and FaceLibrary's in-memory copy
 * in step with the database.
 */
package com.drabero.demo.ui;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.drabero.demo.R;
import com.drabero.demo.db.FaceDbHelper;
import com.drabero.demo.db.FaceLibrary;
import com.drabero.demo.engine.JalralioFaceEngine;
import com.drabero.demo.gateway.CloudFaceSyncHelper;
import com.drabero.demo.gateway.GatewayConfig;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

/** 人脸库管理界面 */
public class FaceManageActivity extends AppCompatActivity {
    /**
     * Request code matched in onActivityResult to recognise the image picker's reply.
     */
    private static final int REQ_PICK_IMAGE = 1001;

    private TextView tvCount;
    private RecyclerView rvFaces;
    private FaceAdapter adapter;
    /**
     * Engine borrowed from MainActivity.ENGINE; this screen never creates it, only calls detect
     * and extractFeature on it.
     */
    private JalralioFaceEngine engine;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_face_manage);
        tvCount = findViewById(R.id.tvCount);
        rvFaces = findViewById(R.id.rvFaces);
        findViewById(R.id.btnBack).setOnClickListener(v -> finish());

        adapter = new FaceAdapter();
        rvFaces.setLayoutManager(new LinearLayoutManager(this));
        rvFaces.setAdapter(adapter);

        findViewById(R.id.btnAddFace).setOnClickListener(v -> pickImage());
        findViewById(R.id.btnCloudSync).setOnClickListener(v -> startCloudSync());
        findViewById(R.id.btnRefresh).setOnClickListener(v -> refreshList());

        // If the engine is missing or not ready, the screen closes at once because both enrollment
        // and sync need it; the return keeps refreshList from running on a closing activity.
        engine = MainActivity.ENGINE;
        if (engine == null || !engine.isReady()) {
            Toast.makeText(this, R.string.engine_failed, Toast.LENGTH_LONG).show();
            finish();
            return;
        }
        refreshList();
    }

    /**
     * Single refresh point after load, add, delete and sync: the list and the count come from one
     * queryAll result, and FaceLibrary is reloaded so recognition sees the same set as the
     * database.
     */
    private void refreshList() {
        List<FaceDbHelper.FaceRecord> list = FaceDbHelper.get(this).queryAll();
        adapter.setData(list);
        FaceLibrary.get().reload(this);  // 重新加载内存库
        tvCount.setText(getString(R.string.faces_count, list.size()));
    }

    private void pickImage() {
        // ACTION_GET_CONTENT with an image MIME filter lets any content provider supply the
        // picture; the reply arrives as a content Uri.
        Intent i = new Intent(Intent.ACTION_GET_CONTENT);
        i.setType("image/*");
        startActivityForResult(i, REQ_PICK_IMAGE);
    }

    @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled picks, other request codes and replies without data are ignored.
        if (requestCode == REQ_PICK_IMAGE && resultCode == RESULT_OK && data != null) {
            Uri uri = data.getData();
            if (uri != null) processPickedImage(uri);
        }
    }

    private void processPickedImage(Uri uri) {
        // Decoding and native detection run on a plain background thread, and every Toast and the
        // dialog go back through runOnUiThread. A null feature covers undecodable images, no face
        // and internal errors alike, so all of them are reported as no face.
        new Thread(() -> {
            try {
                // One-element array used as an out parameter so the crop can come back alongside
                // the feature.
                final Bitmap[] cropHolder = new Bitmap[1];
                float[] feat = extractFeatureFromUri(uri, cropHolder);
                if (feat == null) {
                    runOnUiThread(() -> Toast.makeText(this, R.string.no_face, Toast.LENGTH_LONG).show());
                    return;
                }
                final Bitmap faceBmp = cropHolder[0];
                runOnUiThread(() -> showNameDialog(feat, faceBmp));
            } catch (Throwable t) {
                t.printStackTrace();
                runOnUiThread(() -> Toast.makeText(this, "处理失败: " + t.getMessage(), Toast.LENGTH_LONG).show());
            }
        }).start();
    }

    private float[] extractFeatureFromUri(Uri uri) {
        return extractFeatureFromUri(uri, null);
    }

    /**
     * Returns the feature of the largest detected face, or null when the stream cannot be opened
     * or decoded, no face is found, or anything throws. When cropOut has room, slot 0 receives a
     * padded crop of that face; it stays null if the clipped rectangle is empty.
     */
    private float[] extractFeatureFromUri(Uri uri, Bitmap[] cropOut) {
        try (InputStream is = getContentResolver().openInputStream(uri)) {
            if (is == null) return null;
            // 读入内存
            byte[] data = readAll(is);
            // 先探测尺寸
            BitmapFactory.Options opt = new BitmapFactory.Options();
            opt.inJustDecodeBounds = true;
            BitmapFactory.decodeByteArray(data, 0, data.length, opt);
            // Zero or negative bounds mean the bytes are not a decodable image.
            if (opt.outWidth <= 0 || opt.outHeight <= 0) return null;

            // inSampleSize doubles until the longer side divided by it is at most 1200. For a
            // 4000x3000 photo, 4000/1 and 4000/2 are too large but 4000/4=1000 fits, so sample=4
            // and the decode is about 1000x750.
            int sample = 1;
            int maxSide = Math.max(opt.outWidth, opt.outHeight);
            while (maxSide / sample > 1200) sample *= 2;
            BitmapFactory.Options o2 = new BitmapFactory.Options();
            o2.inSampleSize = sample;
            o2.inPreferredConfig = Bitmap.Config.ARGB_8888;
            Bitmap bmp = BitmapFactory.decodeByteArray(data, 0, data.length, o2);
            if (bmp == null) return null;

            // 按 EXIF 旋转（相册图常带 Orientation）
            Bitmap rotated = fixExifRotation(bmp, uri);
            if (rotated != bmp) {
                bmp.recycle(); bmp = rotated;
            }

            // 强制 ARGB_8888
            if (bmp.getConfig() != Bitmap.Config.ARGB_8888) {
                Bitmap tmp = bmp.copy(Bitmap.Config.ARGB_8888, false);
                bmp.recycle(); bmp = tmp;
            }
            if (bmp == null) return null;

            int w = bmp.getWidth(), h = bmp.getHeight();
            int[] argb = new int[w * h];
            bmp.getPixels(argb, 0, w, 0, 0, w, h);
            // boxes is a flat array of four floats per face, read as x, y, width, height.
            float[] boxes = engine.detect(argb, w, h);
            if (boxes == null || boxes.length == 0) { bmp.recycle(); return null; }
            // Picks the face with the largest width times height; ties keep the earlier index. For
            // example, boxes of 100x100 and 150x120 give areas 10000 and 18000, so bi=1.
            int bi = 0;
            float ba = boxes[2] * boxes[3];
            for (int i = 1; i < boxes.length / 4; i++) {
                float a = boxes[i * 4 + 2] * boxes[i * 4 + 3];
                if (a > ba) { ba = a; bi = i; }
            }
            if (cropOut != null && cropOut.length > 0) {
                int fx = (int) boxes[bi * 4];
                int fy = (int) boxes[bi * 4 + 1];
                int fw = (int) boxes[bi * 4 + 2];
                int fh = (int) boxes[bi * 4 + 3];
                // Pads the box by a quarter of its size on each side, then clips it to the image.
                // A 200x200 box at (50,40) in a 640x480 image gives padX=padY=50, so left=0,
                // top=0, right=300 and bottom=290.
                int padX = fw / 4, padY = fh / 4;
                int left = Math.max(0, fx - padX);
                int top = Math.max(0, fy - padY);
                int right = Math.min(w, fx + fw + padX);
                int bottom = Math.min(h, fy + fh + padY);
                if (right > left && bottom > top) {
                    cropOut[0] = Bitmap.createBitmap(bmp, left, top, right - left, bottom - top);
                }
            }
            // Uses the same pixel buffer and face index as the detect call, so the feature belongs
            // to the cropped face.
            float[] feat = engine.extractFeature(argb, w, h, bi);
            // A crop covering the whole image is the image itself, which the name dialog saves.
            if (cropOut == null || cropOut.length == 0 || cropOut[0] != bmp) bmp.recycle();
            return feat;
        } catch (Throwable t) {
            t.printStackTrace();
            return null;
        }
    }

    /** 按照 EXIF Orientation 旋转正确朝向，返回新 Bitmap（可能等于原 bmp）。 */
    private Bitmap fixExifRotation(Bitmap bmp, Uri uri) {
        // Only API 24 and above are handled, where ExifInterface reads from an InputStream; older
        // versions and a null Uri return the input. The Uri is opened a second time because the
        // first stream was consumed. Only 90, 180 and 270 degree rotations are applied; other
        // orientation values, including flips, and any read error return the original.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N || uri == null) return bmp;
        try (InputStream is = getContentResolver().openInputStream(uri)) {
            if (is == null) return bmp;
            ExifInterface exif = new ExifInterface(is);
            int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_NORMAL);
            Matrix m = new Matrix();
            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_90: m.postRotate(90); break;
                case ExifInterface.ORIENTATION_ROTATE_180: m.postRotate(180); break;
                case ExifInterface.ORIENTATION_ROTATE_270: m.postRotate(270); break;
                default: return bmp;
            }
            // Filtering smooths the rotated pixels; the caller recycles the source when a new
            // bitmap is returned.
            return Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), m, true);
        } catch (Throwable t) { return bmp; }
    }

    /**
     * Runs on the UI thread after a successful extraction. An empty name shows a toast and the
     * dialog closes anyway, so the feature is dropped and the image must be picked again.
     */
    private void showNameDialog(float[] feature, Bitmap faceBmp) {
        EditText et = new EditText(this);
        et.setHint(R.string.input_name);
        new AlertDialog.Builder(this)
                .setTitle(R.string.btn_add_face)
                .setView(et)
                .setPositiveButton(R.string.confirm, (d, w) -> {
                    String name = et.getText().toString().trim();
                    if (name.isEmpty()) { Toast.makeText(this, "姓名不能为空", Toast.LENGTH_SHORT).show(); return; }
                    // A random UUID serves as both the record id and the avatar file name, tying
                    // each avatar file to exactly one record.
                    String id = UUID.randomUUID().toString();
                    String avatarPath = null;
                    // The avatar is saved as JPEG quality 85 under the app's private avatars
                    // folder. If saving fails, the record is still inserted with a null avatarPath
                    // and its row shows an empty tile.
                    if (faceBmp != null) {
                        try {
                            File dir = new File(getFilesDir(), "avatars");
                            dir.mkdirs();
                            File f = new File(dir, id + ".jpg");
                            try (FileOutputStream fos = new FileOutputStream(f)) {
                                faceBmp.compress(Bitmap.CompressFormat.JPEG, 85, fos);
                            }
                            avatarPath = f.getAbsolutePath();
                        } catch (Throwable ignored) {}
                    }
                    FaceDbHelper.get(this).insertFace(id, name, feature, avatarPath);
                    refreshList();
                    Toast.makeText(this, "已添加: " + name, Toast.LENGTH_SHORT).show();
                })
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

    /**
     * 启动云端同步流程：
     * 先检查本地激活码，无则弹框输入，然后开始同步。
     */
    private void startCloudSync() {
        // Blank input in the prompt does nothing, and no code is started in that case.
        String code = GatewayConfig.getActivationCode(this);
        if (code == null || code.isEmpty()) {
            // 弹框输入激活码
            EditText et = new EditText(this);
            et.setHint("输入激活码");
            new AlertDialog.Builder(this)
                    .setTitle("激活码验证")
                    .setMessage("网关地址: " + GatewayConfig.GATEWAY_BASE_URL)
                    .setView(et)
                    .setPositiveButton(R.string.confirm, (d, w) -> {
                        String input = et.getText().toString().trim();
                        if (!input.isEmpty()) runCloudSync(input);
                    })
                    .setNegativeButton(R.string.cancel, null)
                    .show();
        } else {
            runCloudSync(code);
        }
    }

    /**
     * Progress overwrites the count label, and onResult calls refreshList, which restores the
     * count and picks up added faces. Both callbacks touch views directly, so they must be
     * delivered on the UI thread.
     */
    private void runCloudSync(String code) {
        Toast.makeText(this, R.string.sync_start, Toast.LENGTH_SHORT).show();
        CloudFaceSyncHelper helper = new CloudFaceSyncHelper(engine);
        helper.syncWithActivation(this, code, new CloudFaceSyncHelper.SyncCallback() {
            @Override public void onProgress(int done, int total, String msg) {
                tvCount.setText("同步中 " + done + "/" + total + " : " + msg);
            }
            @Override public void onResult(boolean success, int added, int failed, String msg) {
                Toast.makeText(FaceManageActivity.this, msg, Toast.LENGTH_LONG).show();
                refreshList();
            }
        });
    }

    /**
     * Copies in 16 KB chunks until read reports end of stream; closing the stream is left to the
     * caller's try-with-resources.
     */
    private byte[] readAll(InputStream is) throws Exception {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        byte[] buf = new byte[16384];
        int n;
        while ((n = is.read(buf)) > 0) bos.write(buf, 0, n);
        return bos.toByteArray();
    }

    /* ===== RecyclerView Adapter ===== */
    class FaceAdapter extends RecyclerView.Adapter<FaceAdapter.VH> {
        /**
         * The adapter's own copy of the records; setData replaces it wholesale and redraws every
         * row.
         */
        private final List<FaceDbHelper.FaceRecord> data = new ArrayList<>();
        void setData(List<FaceDbHelper.FaceRecord> list) {
            data.clear(); data.addAll(list); notifyDataSetChanged();
        }
        /**
         * Builds each row in code: a 64 dp square avatar on the left, then a column with the name
         * and a smaller grey entry time. Sizes are converted from dp using the display density.
         */
        @NonNull @Override public VH onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            LinearLayout ll = new LinearLayout(parent.getContext());
            ll.setOrientation(LinearLayout.HORIZONTAL);
            int pad = (int) (12 * getResources().getDisplayMetrics().density);
            ll.setPadding(pad, pad, pad, pad);
            ll.setGravity(Gravity.CENTER_VERTICAL);
            ImageView iv = new ImageView(parent.getContext());
            int size = (int) (64 * getResources().getDisplayMetrics().density);
            LinearLayout.LayoutParams lip = new LinearLayout.LayoutParams(size, size);
            lip.rightMargin = pad;
            iv.setLayoutParams(lip);
            iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
            iv.setBackgroundColor(0xFFEEEEEE);
            ll.addView(iv);
            TextView tv = new TextView(parent.getContext());
            tv.setTextSize(16);
            tv.setLayoutParams(new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            TextView tvTime = new TextView(parent.getContext());
            tvTime.setTextSize(12);
            tvTime.setTextColor(0xFF888888);
            LinearLayout.LayoutParams tl = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            tl.topMargin = (int) (2 * getResources().getDisplayMetrics().density);
            tvTime.setLayoutParams(tl);
            LinearLayout nameBox = new LinearLayout(parent.getContext());
            nameBox.setOrientation(LinearLayout.VERTICAL);
            nameBox.addView(tv);
            nameBox.addView(tvTime);
            ll.addView(nameBox);
            return new VH(ll, iv, tv, tvTime);
        }
        /**
         * Non-positive times show a placeholder instead of a date near the epoch.
         */
        private String fmtTime(long millis) {
            if (millis <= 0) return "录入: --";
            SimpleDateFormat fmt =
                    new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault());
            return "录入: " + fmt.format(new Date(millis));
        }
        @Override public void onBindViewHolder(@NonNull VH holder, int position) {
            FaceDbHelper.FaceRecord r = data.get(position);
            // 显示时去掉最后一个 "_" 及其后的部分
            String displayName = r.name;
            if (displayName != null && displayName.contains("_")) {
                displayName = displayName.substring(0, displayName.lastIndexOf("_"));
            }
            holder.tv.setText(displayName);
            holder.tvTime.setText(fmtTime(r.createTime));
            String finalName = displayName;
            // The avatar file is decoded on every bind; a missing or unreadable file gives a null
            // bitmap and an empty tile.
            if (r.avatarPath != null) {
                Bitmap bmp = BitmapFactory.decodeFile(r.avatarPath);
                holder.iv.setImageBitmap(bmp);
            } else {
                holder.iv.setImageBitmap(null);
                holder.iv.setBackgroundColor(0xFFDDDDDD);
            }
            // Long press asks for confirmation and deletes by record id, after which refreshList
            // rebuilds both the list and the memory library; returning true consumes the long
            // press.
            holder.itemView.setOnLongClickListener(v -> {
                new AlertDialog.Builder(FaceManageActivity.this)
                        .setTitle("删除")
                        .setMessage("删除 " + finalName + " ?")
                        .setPositiveButton(R.string.confirm, (d, w) -> {
                            FaceDbHelper.get(FaceManageActivity.this).deleteFace(r.id);
                            refreshList();
                        })
                        .setNegativeButton(R.string.cancel, null).show();
                return true;
            });
        }
        @Override public int getItemCount() { return data.size(); }
        class VH extends RecyclerView.ViewHolder {
            ImageView iv; TextView tv; TextView tvTime;
            VH(View v, ImageView iv, TextView tv, TextView tvTime) {
                super(v); this.iv = iv; this.tv = tv; this.tvTime = tvTime;
            }
        }
    }
}
