/*
 * Runs every loaded model on the largest face in sampled camera frames and prints one line per
 * result. A frame is analysed only when the running frame count is a multiple of checkInterval.
 * Each block is guarded by isModelLoaded for the model indexes it needs, so an unloaded model just
 * leaves its line out. The box overlay and the text reach the views through the main handler.
 */
package com.drabero.demo.ui;

import android.graphics.Bitmap;

import com.drabero.demo.R;
import com.drabero.demo.engine.JalralioFaceEngine;

import java.util.ArrayList;
import java.util.List;

/**
 * 模型测试页：按间隔帧对最大人脸运行已加载的模型并展示结果。
 * 分析间隔读取设置项 model_test_interval（默认每 6 帧，限制在 1~60）。
 */
public class ModelTestActivity extends CameraBaseActivity {

    /**
     * Kept at least 1 because onFrame uses it as a modulus.
     */
    private int checkInterval = 6;
    private int frameCount = 0;

    @Override protected int getTitleRes() { return R.string.model_test_title; }

    @Override
    protected void onReady() {
        android.content.SharedPreferences sp = getSharedPreferences(SettingsActivity.PREFS_SETTINGS, MODE_PRIVATE);
        checkInterval = sp.getInt(SettingsActivity.KEY_MODEL_TEST_INTERVAL, 6);
        // The clamp keeps the modulus nonzero and caps sampling at one analysed frame in 60.
        if (checkInterval < 1) checkInterval = 1;
        if (checkInterval > 60) checkInterval = 60;
    }

    @Override
    protected void onFrame(Bitmap bmp, int w, int h) {
        frameCount++;
        // With an interval of 6, frames 6, 12 and 18 are analysed; other frames return before any
        // pixel copy.
        if (frameCount % checkInterval != 0) return;
        int[] argb = new int[w*h]; bmp.getPixels(argb,0,w,0,0,w,h);

        float[] faces = engine.detect(argb, w, h);
        if (faces == null || faces.length==0) { showInfo("未检测到人脸"); return; }

        // maxA starts at -1 so the first box is chosen even with zero area; ties keep the earlier
        // index.
        int bestIdx=0; float maxA=-1f;
        for (int i=0; i<faces.length/4; i++) {
            float a = faces[i*4+2]*faces[i*4+3]; if (a>maxA){maxA=a;bestIdx=i;}
        }
        float bx=faces[bestIdx*4], by=faces[bestIdx*4+1], bw=faces[bestIdx*4+2], bh=faces[bestIdx*4+3];

        // 画框
        List<FaceOverlayView.Box> boxes = new ArrayList<>(1);
        // Labelled max with status -1, unlike the 0 to 3 verdict codes the liveness screen passes.
        boxes.add(new FaceOverlayView.Box(bx,by,bw,bh,"max",-1));
        main.post(() -> overlay.setBoxes(boxes));

        StringBuilder r = new StringBuilder();
        r.append("人脸 ").append(faces.length/4).append(" 个\n");

        // The recognizer extracts a feature from the box coordinates; the line reports the vector
        // length.
        if (engine.isModelLoaded(JalralioFaceEngine.M_RECOGNIZER)) {
            float[] f = engine.extractFeatureWithBox(argb,w,h,bx,by,bw,bh);
            r.append("特征: ").append(f==null?"失败" : ("OK "+f.length+"维\n"));
        }
        // Requires both the mask recognizer and the mask landmarker, and works from the face index
        // instead of the box.
        if (engine.isModelLoaded(JalralioFaceEngine.M_RECOGNIZER_MASK) && engine.isModelLoaded(JalralioFaceEngine.M_LANDMARK_MASK)) {
            float[] f = engine.extractFeatureMask(argb,w,h,bestIdx);
            r.append("口罩特征: ").append(f==null?"失败" : ("OK "+f.length+"维\n"));
        }
        // Either the age or the gender model is enough. A negative age or gender value prints a
        // dash, gender 0 prints 男 and any other value prints 女.
        if (engine.isModelLoaded(JalralioFaceEngine.M_AGE) || engine.isModelLoaded(JalralioFaceEngine.M_GENDER)) {
            int[] ag = engine.predictAgeGender(argb,w,h,bestIdx);
            r.append("年龄性别: ").append(ag==null?"失败" : (
                    (ag[0]>=0?ag[0]+"岁":"-")+" "+(ag[1]>=0?(ag[1]==0?"男":"女"):"-")+"\n"));
        }

        if (engine.isModelLoaded(JalralioFaceEngine.M_FAS_FIRST))
            r.append("活体1(单帧): ").append(fasName(engine.antiSpoofing(argb,w,h,bestIdx))).append("\n");
        if (engine.isModelLoaded(JalralioFaceEngine.M_FAS_SECOND))
            r.append("活体2(视频): ").append(fasName(engine.antiSpoofing2(argb,w,h,bestIdx))).append("\n");
        // m[0] above 0.5 counts as wearing a mask, and m[1] is printed as the confidence.
        if (engine.isModelLoaded(JalralioFaceEngine.M_MASK_DETECTOR)) {
            float[] m = engine.detectMask(argb,w,h,bestIdx);
            r.append("口罩: ").append(m==null?"失败" : ((m[0]>0.5f?"戴(":"未戴(")+String.format("置信 %.2f)\n", m[1])));
        }
        if (engine.isModelLoaded(JalralioFaceEngine.M_EYE_STATE)) {
            int[] es = engine.eyeState(argb,w,h,bestIdx);
            r.append("睁闭眼: ").append(es==null?"失败" : ("左"+eyeName(es[0])+" 右"+eyeName(es[1])+"\n"));
        }
        if (engine.isModelLoaded(JalralioFaceEngine.M_POSE)) {
            float[] p = engine.pose(argb,w,h,bestIdx);
            r.append("姿态: ").append(p==null?"失败" : String.format("yaw %.1f pitch %.1f roll %.1f\n", p[0],p[1],p[2]));
        }

        if (engine.isModelLoaded(JalralioFaceEngine.M_LANDMARK68)) {
            float[] lm = engine.landmark68(argb,w,h,bestIdx);
            r.append("68点: ").append(lm==null?"失败" : (lm.length/2+" 点\n"));
        }
        // Quality also needs the 68-point landmarker. Each of q[0], q[1] and q[2] maps to one of
        // two words, with q[2] equal to 1 meaning no noise.
        if (engine.isModelLoaded(JalralioFaceEngine.M_QUALITY) && engine.isModelLoaded(JalralioFaceEngine.M_LANDMARK68)) {
            int[] q = engine.quality(argb,w,h,bestIdx);
            r.append("质量: ").append(q==null?"失败" : (
                    "光线"+(q[0]==0?"亮":"暗")+" 清晰"+(q[1]==0?"清":"糊")+
                            " 噪声"+(q[2]==1?"无":"有")+"\n"));
        }

        // trim drops the trailing newline of the last block.
        showInfo(r.toString().trim());
    }

    /**
     * Text size is reapplied on every update before the text is set.
     */
    private void showInfo(String s){ main.post(()->{tvInfo.setTextSize(13);tvInfo.setText(s);}); }
    /**
     * Same mapping as the liveness screen: 0 real, 1 fake, 2 blurred, any other value still
     * detecting.
     */
    private static String fasName(int s){switch(s){case JalralioFaceEngine.SPOOF_REAL:return "真人";case JalralioFaceEngine.SPOOF_FAKE:return "假脸";case JalralioFaceEngine.SPOOF_FUZZY:return "模糊";default:return "检测中";}}
    /**
     * Eye codes: 0 closed, 1 open, 2 unknown, any other value a question mark.
     */
    private static String eyeName(int s){switch(s){case 0:return "闭";case 1:return "开";case 2:return "未知";default:return "?";}}
}
