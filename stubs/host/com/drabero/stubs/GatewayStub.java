/*
 * Stand-in for the gateway server (activation check and cloud picture list), which can't be had
 * here. POST /api/device_verify_code stands in for a licence server, so it refuses every code.
 * GET /api/cloud_images lists the pictures under <folder>/faces/<code>/<category>/, each with a
 * loopback url of this server that returns its bytes.
 * Run: java stubs/host/com/drabero/stubs/GatewayStub.java <port> <folder>
 */
package com.drabero.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class GatewayStub {

    public static HttpServer start(int port, File root) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/api/device_verify_code", ex -> {
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            Matcher m = Pattern.compile("\"activation_code\"\\s*:\\s*\"([^\"]*)\"").matcher(body);
            boolean empty = !m.find() || m.group(1).trim().isEmpty();
            send(ex, 200, ("{\"code\":" + (empty ? 1001 : 1002) + ",\"msg\":\""
                    + (empty ? "激活码为空" : "激活码无效") + "\"}").getBytes(StandardCharsets.UTF_8));
        });
        server.createContext("/api/cloud_images", ex -> {
            String folder = query(ex, "folder");
            File dir = inside(root, folder == null ? "" : folder);
            StringBuilder sb = new StringBuilder("{\"code\":0,\"categories\":{");
            File[] cats = dir == null ? null : dir.listFiles(File::isDirectory);
            if (cats != null) {
                Arrays.sort(cats);
                for (File cat : cats) {
                    if (sb.charAt(sb.length() - 1) != '{') sb.append(',');
                    sb.append(str(cat.getName())).append(":[");
                    File[] files = cat.listFiles(File::isFile);
                    Arrays.sort(files);
                    for (int i = 0; i < files.length; i++) {
                        String key = folder + "/" + cat.getName() + "/" + files[i].getName();
                        String url = "http://" + ex.getRequestHeaders().getFirst("Host") + "/files/"
                                + URLEncoder.encode(key, StandardCharsets.UTF_8);
                        sb.append(i > 0 ? "," : "").append("{\"key\":").append(str(key))
                                .append(",\"filename\":").append(str(files[i].getName()))
                                .append(",\"url\":").append(str(url)).append('}');
                    }
                    sb.append(']');
                }
            }
            send(ex, 200, sb.append("}}").toString().getBytes(StandardCharsets.UTF_8));
        });
        server.createContext("/files/", ex -> {
            String key = URLDecoder.decode(ex.getRequestURI().getRawPath().substring(7), StandardCharsets.UTF_8);
            File f = inside(root, key);
            if (f == null || !f.isFile()) send(ex, 404, "{}".getBytes(StandardCharsets.UTF_8));
            else send(ex, 200, Files.readAllBytes(f.toPath()));
        });
        server.start();
        return server;
    }

    /** The file at path under root, or null for a path that leaves root. */
    private static File inside(File root, String path) throws IOException {
        File f = new File(root, path).getCanonicalFile();
        return f.toPath().startsWith(root.getCanonicalFile().toPath()) ? f : null;
    }

    private static String query(HttpExchange ex, String name) {
        String q = ex.getRequestURI().getRawQuery();
        for (String kv : q == null ? new String[0] : q.split("&")) {
            String[] p = kv.split("=", 2);
            if (p[0].equals(name) && p.length == 2) return URLDecoder.decode(p[1], StandardCharsets.UTF_8);
        }
        return null;
    }

    private static String str(String s) {
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    private static void send(HttpExchange ex, int status, byte[] body) throws IOException {
        ex.sendResponseHeaders(status, body.length);
        try (OutputStream os = ex.getResponseBody()) { os.write(body); }
    }

    public static void main(String[] args) throws IOException {
        start(Integer.parseInt(args[0]), new File(args[1]));
        System.out.println("gateway stand-in on http://127.0.0.1:" + args[0] + " serving " + args[1]);
    }
}
