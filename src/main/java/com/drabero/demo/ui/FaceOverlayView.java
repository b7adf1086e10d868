/*
 * Draws rounded face rectangles over a preview, scaling boxes given in source-frame pixels to the
 * view's own size. Callers set the frame size with setTargetSize and the boxes with setBoxes. Each
 * setter calls postInvalidate, so it may be called from any thread, and onDraw then mirrors,
 * scales and colours every box by its status.
 */
package com.drabero.demo.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/** 叠加绘制人脸框 */
public class FaceOverlayView extends View {
    /**
     * Coordinates are in pixels of the frame size given to setTargetSize, not view pixels.
     */
    public static class Box {
        public float x, y, w, h;
        public String label;
        public int status; // 0=绿 1=红 2=黄 3=灰 其他=橙
        public boolean hit;
        public Box(float x, float y, float w, float h, String label, int status) {
            this.x = x; this.y = y; this.w = w; this.h = h; this.label = label; this.status = status; this.hit = false;
        }
        /** boolean hit => status 0/-1 */
        public Box(float x, float y, float w, float h, String label, boolean hit) {
            // Maps a hit to status 0 (green) and a miss to -1, which falls through to the default
            // orange paint.
            this.x = x; this.y = y; this.w = w; this.h = h; this.label = label; this.status = hit ? 0 : -1; this.hit = hit;
        }
    }

    private final List<Box> boxes = new ArrayList<>();
    // 状态画笔：0=绿 1=红 2=黄 3=灰 其他=橙
    private final Paint paintGreen   = new Paint();
    private final Paint paintRed     = new Paint();
    private final Paint paintYellow  = new Paint();
    private final Paint paintGray    = new Paint();
    private final Paint paintOrange  = new Paint();
    /**
     * Starting at 1 keeps onDraw from dividing by zero before setTargetSize is called;
     * setTargetSize clamps to at least 1 for the same reason.
     */
    private float targetW = 1, targetH = 1;
    private boolean verticalFlip = false;
    private boolean horizontalFlip = false;

    /** 设置垂直翻转标志 */
    public void setVerticalFlip(boolean flip) {
        this.verticalFlip = flip;
        postInvalidate();
    }

    /** 设置水平翻转标志 */
    public void setHorizontalFlip(boolean flip) {
        this.horizontalFlip = flip;
        postInvalidate();
    }

    public FaceOverlayView(Context ctx, AttributeSet attrs) {
        super(ctx, attrs);
        paintGreen.setStyle(Paint.Style.STROKE);
        paintGreen.setStrokeWidth(6f);
        paintGreen.setColor(Color.parseColor("#52C41A"));
        paintRed.setStyle(Paint.Style.STROKE);
        paintRed.setStrokeWidth(6f);
        paintRed.setColor(Color.parseColor("#F5222D"));
        paintYellow.setStyle(Paint.Style.STROKE);
        paintYellow.setStrokeWidth(5f);
        paintYellow.setColor(Color.parseColor("#FAAD14"));
        paintGray.setStyle(Paint.Style.STROKE);
        paintGray.setStrokeWidth(4f);
        paintGray.setColor(Color.parseColor("#8C8C8C"));
        paintOrange.setStyle(Paint.Style.STROKE);
        paintOrange.setStrokeWidth(4f);
        paintOrange.setColor(Color.parseColor("#F4B393"));
    }

    /** 设置帧/纹理原始尺寸，便于 overlay 坐标缩放 */
    public void setTargetSize(int w, int h) {
        this.targetW = Math.max(1, w);
        this.targetH = Math.max(1, h);
        postInvalidate();
    }

    public void setBoxes(List<Box> list) {
        boxes.clear();
        // The entries are copied into the view's own list; a null list simply clears it.
        if (list != null) boxes.addAll(list);
        postInvalidate();
    }

    public void clear() {
        boxes.clear();
        postInvalidate();
    }

    private Paint paintForStatus(int status) {
        switch (status) {
            case 0: return paintGreen;
            case 1: return paintRed;
            case 2: return paintYellow;
            case 3: return paintGray;
            default: return paintOrange;
        }
    }

    @Override protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (boxes.isEmpty()) return;
        // 以原始帧尺寸 targetW/H 为基准缩放到 getWidth/getHeight
        float sx = getWidth()  / targetW;
        float sy = getHeight() / targetH;
        // A 640x480 frame on a 1280x960 view gives sx=sy=2, so a box at (100,50) sized 80x80 draws
        // from (200,100) to (360,260). Mirroring happens in frame coordinates before scaling: with
        // horizontal flip on, left becomes 640-100-80=460.
        for (Box b : boxes) {
            // 如果启用水平翻转，需要镜像 x 坐标
            float left = horizontalFlip ? (targetW - b.x - b.w) : b.x;
            // 如果启用垂直翻转，需要镜像 y 坐标
            float top = verticalFlip ? (targetH - b.y - b.h) : b.y;
            RectF r = new RectF(
                    left * sx, top * sy,
                    (left + b.w) * sx, (top + b.h) * sy);
            // The corner radius of 16 is in view pixels and is not scaled with the frame.
            canvas.drawRoundRect(r, 16, 16, paintForStatus(b.status));
        }
    }
}
