/* Stand-in for the app's server, on 127.0.0.1 only: serves the files of a folder, and answers
   GET /v1/app/version?type=..&appType=.. from a releases file, one release a line, oldest first,
   with tab-separated fields: type, appType, version, forced (1/0), file in the folder, description. */
package server;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

/**
 * Runs a loopback HTTP server whose single context serves files from the folder, or, for the
 * version path, builds JSON from the last releases line matching both query values, carrying
 * forward the newest forced version; missing files get 404.
 */
public class StubServer {

    public static HttpServer start(int port, File dir, File releases) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            File file = new File(dir, path);
            byte[] body = new byte[0];
            if (path.equals("/v1/app/version")) {
                body = version("&" + exchange.getRequestURI().getQuery() + "&", releases, server).getBytes("UTF-8");
            } else if (file.isFile()) {
                body = Files.readAllBytes(file.toPath());
            }
            exchange.sendResponseHeaders(body.length > 0 ? 200 : 404, body.length > 0 ? body.length : -1);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        return server;
    }

    private static String version(String query, File releases, HttpServer server) throws IOException {
        Map<String, String> data = null;
        for (String line : Files.readAllLines(releases.toPath())) {
            String[] r = line.split("\t", 6);
            if (r.length == 6 && query.contains("&type=" + r[0] + "&") && query.contains("&appType=" + r[1] + "&")) {
                String lastForceVersion = r[3].equals("1") ? r[2] : data == null ? null : data.get("lastForceVersion");
                data = new HashMap<>();
                data.put("lastVersion", r[2]);
                data.put("lastForceVersion", lastForceVersion);
                data.put("versionDesc", r[5]);
                data.put("downloadUrl", "http://127.0.0.1:" + server.getAddress().getPort() + "/" + r[4]);
            }
        }
        Map<String, Object> result = new HashMap<>();
        result.put("code", 0);
        result.put("data", data);
        return new Gson().toJson(result);
    }
}
