/*
 * 替身（stand-in）：演示站点 + 识别服务，只供本机试跑，不是真正的服务端。
 *
 *   java stubs/DemoServer.java <port> [key]
 *
 * - GET  /...        从 stubs/ 目录提供文件：演示片源在 /jps/demo/ja90.m3u8（几段纯音，ffmpeg 生成）。
 * - POST /recognize?offset=<ms>
 *                    请求体是一段录音。不带 X-Api-Key（或为空）= 用服务端自己的凭证；
 *                    带了但与 [key] 不符 → 401。
 *                    它听不懂语音：返回的 {"text": …} 只是按收到的内容算出来的描述
 *                    （片段起点、字节数、内容类型），用来验证字幕链路是否通。
 * 所有应答带 CORS 头，app.html（appassets 源）可以直接调用。
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

public class DemoServer {
    private static Path root;
    private static String key = "";

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8090;
        if (args.length > 1) key = args[1];
        // 在仓库根目录下运行：文件从 stubs/ 提供
        root = Paths.get("stubs").toAbsolutePath().normalize();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", DemoServer::handle);
        server.start();
        System.out.println("DemoServer on http://127.0.0.1:" + port + "/ root=" + root + (key.isEmpty() ? "" : " key=***"));
    }

    private static void handle(HttpExchange ex) throws IOException {
        ex.getResponseHeaders().add("Access-Control-Allow-Origin", "*");
        ex.getResponseHeaders().add("Access-Control-Allow-Headers", "Content-Type, X-Api-Key, Range");
        ex.getResponseHeaders().add("Access-Control-Allow-Methods", "GET, POST, OPTIONS");
        String method = ex.getRequestMethod();
        String path = ex.getRequestURI().getPath();
        try {
            if (method.equals("OPTIONS")) { send(ex, 204, null, new byte[0]); return; }
            if (path.equals("/recognize") && method.equals("POST")) { recognize(ex); return; }
            Path f = root.resolve(path.substring(1)).normalize();
            if (!method.equals("GET") || !f.startsWith(root) || !Files.isRegularFile(f)) {
                send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
                return;
            }
            String name = f.getFileName().toString();
            String type = name.endsWith(".m3u8") ? "application/vnd.apple.mpegurl"
                    : name.endsWith(".ts") ? "video/mp2t" : "application/octet-stream";
            send(ex, 200, type, Files.readAllBytes(f));
        } finally {
            ex.close();
        }
    }

    private static void recognize(HttpExchange ex) throws IOException {
        String given = ex.getRequestHeaders().getFirst("X-Api-Key");
        byte[] audio = ex.getRequestBody().readAllBytes();
        if (given != null && !given.isEmpty() && !given.equals(key)) {
            send(ex, 401, "application/json", "{\"error\":\"bad key\"}".getBytes(StandardCharsets.UTF_8));
            return;
        }
        long offset = 0;
        String query = ex.getRequestURI().getQuery();
        if (query != null) for (String kv : query.split("&")) {
            if (kv.startsWith("offset=")) {
                try { offset = Long.parseLong(kv.substring(7)); } catch (NumberFormatException ignored) { }
            }
        }
        String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
        String creds = given == null || given.isEmpty() ? "服务端凭证" : "调用方密钥";
        String text = String.format("[%.1fs] 收到 %d 字节音频（%s，%s）", offset / 1000.0, audio.length, type, creds);
        System.out.println("recognize offset=" + offset + " bytes=" + audio.length);
        send(ex, 200, "application/json; charset=utf-8",
                ("{\"text\":\"" + text.replace("\\", "\\\\").replace("\"", "\\\"") + "\"}").getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        if (type != null) ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) try (OutputStream out = ex.getResponseBody()) { out.write(body); }
    }
}
