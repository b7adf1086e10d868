/*
 * Holds the gateway base URL and endpoint paths, keeps the activation code in private
 * SharedPreferences, derives the cloud face folder from that code, and builds the device id sent
 * with each request.
 */
package com.drabero.demo.gateway;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;

/**
 * GatewayConfig.java —— 网关地址配置 + SharedPreferences 存储
 */
public class GatewayConfig {

    // ---------- 网关地址 ----------
    public static String GATEWAY_BASE_URL = "http://192.168.0.91:5000";

    // ---------- SharedPreferences key ----------
    private static final String PREFS = "gateway_prefs";
    private static final String KEY_ACT_CODE = "activation_code";

    // ---------- 常量 ----------
    public static final String CLOUD_FACE_ROOT = "faces";
    public static final String API_VERIFY_CODE = "/api/device_verify_code";
    public static final String API_CLOUD_IMAGES = "/api/cloud_images";

    // ---------- 方法 ----------

    public static String getDeviceId(Context ctx) {
        String id = Settings.Secure.getString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID);
        // A missing ANDROID_ID yields android_unknown, so all such devices share one id.
        return "android_" + (id != null ? id : "unknown");
    }

    /**
     * Returns "" rather than null when nothing is stored.
     */
    public static String getActivationCode(Context ctx) {
        return ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                  .getString(KEY_ACT_CODE, "");
    }

    /**
     * apply() writes to disk asynchronously, but later reads in this process see the new value at
     * once.
     */
    public static void setActivationCode(Context ctx, String code) {
        SharedPreferences.Editor e = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit();
        e.putString(KEY_ACT_CODE, code);
        e.apply();
    }

    public static String getCloudFaceFolder(Context ctx) {
        String code = getActivationCode(ctx);
        // Trims the code: a stored " AB12 " gives faces/AB12, while empty or blank gives null,
        // which fetchCloudImages treats as not activated.
        if (code == null || code.trim().isEmpty()) return null;
        return CLOUD_FACE_ROOT + "/" + code.trim();
    }
}
