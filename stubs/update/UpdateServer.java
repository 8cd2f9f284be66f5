// Stand-in for the app's update server, which can't be had here. It offers one APK file:
//   GET / or /update.json  {"versionCode": N, "versionName": "X", "url": "<this server>/<apk name>"}
//   GET /<apk name>        the APK file itself
// Each request line is printed to stdout.
//
// Run: java stubs/update/UpdateServer.java PORT APK_FILE VERSION_CODE VERSION_NAME   (PORT 0: any free port)
// It prints "listening PORT" once it answers; point the app's "update_url" setting at
// http://127.0.0.1:PORT/update.json.

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

public class UpdateServer {
    public static void main(String[] args) throws IOException {
        Path apk = Path.of(args[1]).toAbsolutePath();
        long versionCode = Long.parseLong(args[2]);
        String versionName = args[3];
        String name = apk.getFileName().toString();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/", ex -> {
            String path = ex.getRequestURI().getPath();
            System.out.println(ex.getRequestMethod() + " " + ex.getRequestURI());
            System.out.flush();
            if (path.equals("/") || path.equals("/update.json")) {
                String url = "http://" + ex.getRequestHeaders().getFirst("Host") + "/"
                    + URLEncoder.encode(name, StandardCharsets.UTF_8).replace("+", "%20");
                String json = "{\"versionCode\": " + versionCode + ", \"versionName\": " + quote(versionName)
                    + ", \"url\": " + quote(url) + "}";
                send(ex, 200, "application/json", json.getBytes(StandardCharsets.UTF_8));
            } else if (path.equals("/" + name)) {
                send(ex, 200, "application/vnd.android.package-archive", Files.readAllBytes(apk));
            } else {
                send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            }
        });
        server.start();
        System.out.println("listening " + server.getAddress().getPort());
        System.out.flush();
    }

    static String quote(String s) {
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }
}
