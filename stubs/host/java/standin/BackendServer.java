// Stand-in for the app's backend server (its address is hidden in the app and the server can't be
// had here): a small HTTP server on 127.0.0.1 answering the POST endpoints the app calls from the
// JSON data files in stubs/server/, each answer filtered by the request's own form parameters, and
// serving the images those answers name from stubs/server/images/.
//
//   POST /api//<package>      ad config, placements, promoted apps   config.json
//   POST /api/category        categories of a frame type              categories.json
//   POST /api/packages        packages of a category                  packages.json
//   POST /api/frames          one page of a package's frames          frames.json
//   POST /api/sticker_packs   sticker packs                           sticker_packs.json
//   POST /api/stickers        stickers of a pack                      stickers.json
//   GET  /images/<path>       a file under images/, 404 when absent
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BackendServer {

    private final File root;
    private HttpServer server;

    private JSONObject config;
    private JSONArray categories;
    private JSONArray packages;
    private JSONArray frames;
    private JSONObject stickerPacks;
    private JSONArray stickers;

    public BackendServer(File root) {
        this.root = root;
    }

    public BackendServer start() throws IOException {
        try {
            config = new JSONObject(read("config.json"));
            categories = new JSONArray(read("categories.json"));
            packages = new JSONArray(read("packages.json"));
            frames = new JSONArray(read("frames.json"));
            stickerPacks = new JSONObject(read("sticker_packs.json"));
            stickers = new JSONArray(read("stickers.json"));
        } catch (JSONException e) {
            throw new IOException("bad data file in " + root, e);
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        server.createContext("/", this::handle);
        // Volley and Ion send several requests at once.
        server.setExecutor(Executors.newCachedThreadPool(runnable -> {
            Thread thread = new Thread(runnable, "BackendServer");
            thread.setDaemon(true);
            return thread;
        }));
        server.start();
        return this;
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    private String read(String name) throws IOException {
        return new String(Files.readAllBytes(new File(root, name).toPath()), StandardCharsets.UTF_8);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String method = exchange.getRequestMethod();
            String path = exchange.getRequestURI().getPath();
            if (path.startsWith("/images/") && (method.equals("GET") || method.equals("HEAD"))) {
                serveImage(exchange, path.substring("/images/".length()));
                return;
            }
            if (!path.startsWith("/api/") || !method.equals("POST")) {
                send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
                return;
            }
            Map<String, String> params = formParams(exchange);
            String endpoint = path.substring("/api/".length());
            JSONObject answer;
            switch (endpoint) {
                case "category":
                    answer = categories(params);
                    break;
                case "packages":
                    answer = packages(params);
                    break;
                case "frames":
                    answer = frames(params);
                    break;
                case "sticker_packs":
                    answer = stickerPacks(params);
                    break;
                case "stickers":
                    answer = stickers(params);
                    break;
                default:
                    // The ad-config address is api/<ads path>/<package>, with an empty ads path.
                    if (endpoint.contains("/")) {
                        answer = adConfig(endpoint.substring(endpoint.lastIndexOf('/') + 1), params);
                    } else {
                        send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
                        return;
                    }
            }
            send(exchange, 200, "application/json; charset=utf-8", answer.toString().getBytes(StandardCharsets.UTF_8));
        } catch (JSONException e) {
            send(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        } finally {
            exchange.close();
        }
    }

    /** Ad flags with their placements, the app-background switch and at most no_apps promoted apps. */
    private JSONObject adConfig(String packageName, Map<String, String> params) throws JSONException {
        JSONObject answer = new JSONObject();
        if (!packageName.equals(config.getString("app_package"))) {
            answer.put("success", 0);
            answer.put("is_app_bg", 0);
            answer.put("msg", "No configuration for " + packageName);
            return answer;
        }
        int limit = intParam(params, "no_apps", Integer.MAX_VALUE);
        JSONArray appList = new JSONArray();
        JSONArray apps = config.getJSONArray("app_list");
        for (int i = 0; i < apps.length() && appList.length() < limit; i++) {
            // The app loads app_image as it is, so the relative path becomes an address on this server.
            JSONObject app = new JSONObject(apps.getJSONObject(i).toString());
            app.put("app_image", baseUrl() + "images/" + app.getString("app_image"));
            appList.put(app);
        }
        answer.put("success", 1);
        answer.put("is_app_bg", config.getInt("is_app_bg"));
        answer.put("result", config.getJSONObject("result"));
        answer.put("app_list", appList);
        return answer;
    }

    private JSONObject categories(Map<String, String> params) throws JSONException {
        int frameType = intParam(params, "frame_type", -1);
        JSONArray list = new JSONArray();
        for (int i = 0; i < categories.length(); i++) {
            JSONObject category = categories.getJSONObject(i);
            if (category.getInt("frame_type") == frameType) {
                list.put(category);
            }
        }
        return list(list, "category_applist", "No categories found");
    }

    private JSONObject packages(Map<String, String> params) throws JSONException {
        int categoryId = intParam(params, "applist_category_id", -1);
        int frameType = intParam(params, "frame_type", -1);
        JSONArray list = new JSONArray();
        for (int i = 0; i < packages.length(); i++) {
            JSONObject pack = packages.getJSONObject(i);
            if (pack.getInt("applist_category_id") == categoryId && pack.getInt("frame_type") == frameType) {
                list.put(pack);
            }
        }
        return list(list, "package_list", "No packages found");
    }

    /** The package's frames of the type, without the frame_ids already held, at most total_frame. */
    private JSONObject frames(Map<String, String> params) throws JSONException {
        String packageName = params.getOrDefault("package_name", "");
        int frameType = intParam(params, "frame_type", -1);
        int limit = intParam(params, "total_frame", Integer.MAX_VALUE);
        Set<Integer> held = new HashSet<>();
        for (String id : params.getOrDefault("frame_ids", "").split(",")) {
            try {
                held.add(Integer.parseInt(id.trim()));
            } catch (NumberFormatException e) {
                // the trailing comma leaves an empty piece
            }
        }
        JSONArray list = new JSONArray();
        for (int i = 0; i < frames.length() && list.length() < limit; i++) {
            JSONObject frame = frames.getJSONObject(i);
            if (frame.getString("app_package").equals(packageName) && frame.getInt("frame_type") == frameType
                    && !held.contains(frame.getInt("frame_id"))) {
                list.put(frame);
            }
        }
        return list(list, "frames", held.isEmpty() ? "No frames found" : "No more frames");
    }

    /** Every pack of the data file, with its sticker count taken from stickers.json. */
    private JSONObject stickerPacks(Map<String, String> params) throws JSONException {
        JSONObject answer;
        if (params.getOrDefault("app_package", "").isEmpty()) {
            answer = list(new JSONArray(), "result", "No app package given");
        } else {
            JSONArray packs = stickerPacks.getJSONArray("result");
            JSONArray list = new JSONArray();
            for (int i = 0; i < packs.length(); i++) {
                JSONObject pack = new JSONObject(packs.getJSONObject(i).toString());
                int total = 0;
                for (int j = 0; j < stickers.length(); j++) {
                    if (stickers.getJSONObject(j).getString("sticker_package").equals(pack.getString("sticker_package"))) {
                        total++;
                    }
                }
                pack.put("total_sticker", total);
                list.put(pack);
            }
            answer = list(list, "result", "No sticker packs found");
        }
        // Sent with every answer; the app reads it from a success answer.
        answer.put("sticker_folder_path", stickerPacks.getString("sticker_folder_path"));
        return answer;
    }

    private JSONObject stickers(Map<String, String> params) throws JSONException {
        String packageName = params.getOrDefault("sticker_package", "");
        int limit = intParam(params, "tot_sticker", Integer.MAX_VALUE);
        JSONArray list = new JSONArray();
        for (int i = 0; i < stickers.length() && list.length() < limit; i++) {
            JSONObject sticker = stickers.getJSONObject(i);
            if (sticker.getString("sticker_package").equals(packageName)) {
                list.put(sticker);
            }
        }
        return list(list, "result", "No stickers found");
    }

    /** success 1 with the list under its key, or success 0 with msg when the list is empty. */
    private static JSONObject list(JSONArray list, String key, String emptyMessage) throws JSONException {
        JSONObject answer = new JSONObject();
        if (list.length() > 0) {
            answer.put("success", 1);
            answer.put(key, list);
        } else {
            answer.put("success", 0);
            answer.put("msg", emptyMessage);
        }
        return answer;
    }

    private void serveImage(HttpExchange exchange, String relativePath) throws IOException {
        File images = new File(root, "images").getCanonicalFile();
        File file = new File(images, relativePath).getCanonicalFile();
        if (!file.getPath().startsWith(images.getPath() + File.separator) || !file.isFile()) {
            send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            return;
        }
        String name = file.getName();
        String type = name.endsWith(".png") ? "image/png"
                : name.endsWith(".webp") ? "image/webp"
                : name.endsWith(".jpg") ? "image/jpeg" : "application/octet-stream";
        send(exchange, 200, type, Files.readAllBytes(file.toPath()));
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        boolean head = exchange.getRequestMethod().equals("HEAD");
        exchange.sendResponseHeaders(status, head ? -1 : body.length);
        if (!head) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
    }

    /** The form-encoded body of a POST, as Volley sends getParams(). */
    private static Map<String, String> formParams(HttpExchange exchange) throws IOException {
        Map<String, String> params = new HashMap<>();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String pair : body.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String name = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            params.put(URLDecoder.decode(name, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return params;
    }

    private static int intParam(Map<String, String> params, String name, int defaultValue) {
        try {
            return Integer.parseInt(params.get(name).trim());
        } catch (RuntimeException e) {
            return defaultValue;
        }
    }
}
