/*
 * Talks to the gateway over HTTP with blocking calls: verifyCode posts the device id and an
 * activation code as JSON and wraps the reply's code and msg in a VerifyResult. fetchCloudImages
 * builds a GET query from the device id and the stored code's folder, then flattens the reply's
 * categories into one CloudImage list. Both take settings and paths from GatewayConfig and share
 * the postJson/getJson helpers, which parse the body for any HTTP status. Neither public method
 * throws; failures become a -1 result or an empty list. On Android both must run off the main
 * thread.
 */
package com.drabero.demo.gateway;

import android.content.Context;
import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * GatewayApi.java —— 与网关通信（验证码、云端图片列表）
 *
 * 支持的接口：
 *   1. POST /api/device_verify_code   验证激活码
 *   2. GET  /api/cloud_images         获取该码下面孔图片列表
 */
public class GatewayApi {

    private static final String TAG = "GatewayApi";
    /**
     * Milliseconds, applied separately to connecting and to reading.
     */
    private static final int TIMEOUT = 10000;

    // ==================================================================
    // 1. 验证激活码
    // ==================================================================

    public static class VerifyResult {
        public int code;
        public String msg;
        public VerifyResult(int c, String m) { code = c; msg = m; }
        /**
         * Only code 0 counts as success; -1 is also produced locally for network failures and
         * exceptions, so it cannot be told apart from a server-sent -1.
         */
        public boolean ok() { return code == 0; }
    }

    /**
     * A null reply (empty body) becomes -1 with a fixed message, and a reply without code also
     * gives -1. Non-2xx statuses still parse their error body, so a server error with a JSON body
     * returns the server's own code and msg.
     */
    public static VerifyResult verifyCode(Context context, String activationCode) {
        try {
            String deviceId = GatewayConfig.getDeviceId(context);
            JSONObject body = new JSONObject();
            body.put("device_id", deviceId);
            body.put("activation_code", activationCode);

            String url = GatewayConfig.GATEWAY_BASE_URL + GatewayConfig.API_VERIFY_CODE;
            JSONObject resp = postJson(url, body.toString());

            if (resp == null) {
                return new VerifyResult(-1, "网络请求失败");
            }
            int code = resp.optInt("code", -1);
            String msg = resp.optString("msg", "");
            return new VerifyResult(code, msg);
        } catch (Exception e) {
            Log.e(TAG, "verifyCode error", e);
            // getMessage() can be null, so msg may be null here.
            return new VerifyResult(-1, e.getMessage());
        }
    }

    // ==================================================================
    // 2. 获取云端面孔图片列表
    //    GET /api/cloud_images?device_id=xxx&folder=faces/激活码
    // ==================================================================

    public static class CloudImage {
        public String key;       // 对象 key
        public String filename;  // 文件名
        public String url;       // 下载地址
        public CloudImage(String k, String f, String u) { key = k; filename = f; url = u; }
    }

    /**
     * Returns a list, never null: it is empty when no code is stored, the body is empty, the code
     * is non-zero, or an exception occurs early; items added before a later exception are kept.
     */
    public static List<CloudImage> fetchCloudImages(Context context) {
        List<CloudImage> result = new ArrayList<>();
        try {
            String deviceId = GatewayConfig.getDeviceId(context);
            String folder = GatewayConfig.getCloudFaceFolder(context);
            if (folder == null) {
                Log.w(TAG, "没有激活码，跳过云端拉取");
                return result;
            }

            // Only the folder is URL-encoded, so a stored code "AB 12" gives folder faces/AB 12,
            // sent as faces%2FAB+12.
            String urlStr = GatewayConfig.GATEWAY_BASE_URL + GatewayConfig.API_CLOUD_IMAGES
                + "?device_id=" + deviceId
                + "&folder=" + URLEncoder.encode(folder, "UTF-8");

            JSONObject resp = getJson(urlStr);
            if (resp == null) return result;

            int code = resp.optInt("code", -1);
            if (code != 0) return result;

            // Expected shape: categories maps each category name to an array of {key, filename,
            // url}. Names are dropped and items from all categories are appended in the order
            // keys() yields them.
            JSONObject categories = resp.optJSONObject("categories");
            if (categories != null) {
                for (java.util.Iterator<String> it = categories.keys(); it.hasNext(); ) {
                    String categoryName = it.next();
                    JSONArray items = categories.optJSONArray(categoryName);
                    if (items == null) continue;
                    for (int i = 0; i < items.length(); i++) {
                        JSONObject item = items.optJSONObject(i);
                        // Non-object entries are skipped, and missing fields become empty strings,
                        // so CloudImage fields are never null.
                        if (item == null) continue;
                        result.add(new CloudImage(
                            item.optString("key", ""),
                            item.optString("filename", ""),
                            item.optString("url", "")
                        ));
                    }
                }
            }
            Log.i(TAG, "cloud images: " + result.size());
        } catch (Exception e) {
            Log.e(TAG, "fetchCloudImages error", e);
        }
        return result;
    }

    // ==================================================================
    // HTTP 工具
    // ==================================================================

    private static JSONObject postJson(String urlStr, String body) throws Exception {
        // Returns null when there is no response stream or the body is empty; a non-JSON body
        // throws JSONException to the caller.
        HttpURLConnection conn = (HttpURLConnection) new URL(urlStr).openConnection();
        conn.setRequestMethod("POST");
        conn.setConnectTimeout(TIMEOUT);
        conn.setReadTimeout(TIMEOUT);
        conn.setDoOutput(true);
        conn.setRequestProperty("Content-Type", "application/json");

        try (OutputStream os = conn.getOutputStream()) {
            os.write(body.getBytes("UTF-8"));
        }

        int code = conn.getResponseCode();
        // Error statuses read getErrorStream so the server's error JSON is still returned; a null
        // stream turns into a null result via readAll.
        InputStream is = (code >= 200 && code < 300) ? conn.getInputStream() : conn.getErrorStream();
        String text = readAll(is);
        conn.disconnect();
        Log.d(TAG, "POST " + urlStr + " -> " + code + " " + text);
        return (text != null && !text.isEmpty()) ? new JSONObject(text) : null;
    }

    private static JSONObject getJson(String urlStr) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL(urlStr).openConnection();
        conn.setRequestMethod("GET");
        conn.setConnectTimeout(TIMEOUT);
        conn.setReadTimeout(TIMEOUT);

        int code = conn.getResponseCode();
        InputStream is = (code >= 200 && code < 300) ? conn.getInputStream() : conn.getErrorStream();
        String text = readAll(is);
        conn.disconnect();
        // Logs only the body length, unlike postJson, which logs the whole reply.
        Log.d(TAG, "GET " + urlStr + " -> " + code + " " + (text != null ? String.valueOf(text.length()) : ""));
        return (text != null && !text.isEmpty()) ? new JSONObject(text) : null;
    }

    /**
     * Decodes UTF-8 and joins lines without separators; dropping line breaks leaves JSON parsing
     * unchanged, since breaks can only be whitespace between tokens. try-with-resources closes the
     * stream.
     */
    private static String readAll(InputStream is) throws Exception {
        if (is == null) return null;
        StringBuilder sb = new StringBuilder();
        try (BufferedReader r = new BufferedReader(new InputStreamReader(is, "UTF-8"))) {
            String line;
            while ((line = r.readLine()) != null) sb.append(line);
        }
        return sb.toString();
    }
}
