/*
 * Stand-in for the app's server (not to be had here): a small HTTP server on the JDK's
 * com.sun.net.httpserver that answers every request the app sends, under the same paths and form
 * fields. Companies, cars and push messages come from the data file named on its command line;
 * users, comments, votes and avatars live in memory.
 *
 * Run: java stubs/server/StubServer.java stubs/server/data.tsv [port]   (port 80 by default)
 */
package stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class StubServer {

    /** One row of a data file section: column name to value, in the file's order. */
    static class Row extends LinkedHashMap<String, String> {
    }

    static class User {
        String name, userName, pass, vision, country;
        byte[] avatar;
    }

    private final Map<String, List<Row>> data = new HashMap<>();
    private final Path dataFolder;
    private final Map<String, User> users = new LinkedHashMap<>();
    private final List<Row> comments = new ArrayList<>();
    private final Map<String, int[]> haveCounts = new HashMap<>();
    private final Map<String, int[]> rates = new HashMap<>();
    private HttpServer server;
    /** While set, every request is answered with the text of failure, as when the server's database is down. */
    public volatile boolean failing;
    /** "errorInServer", or another reply of a failing server's that a test sets. */
    public volatile String failure = "errorInServer";

    public StubServer(Path dataFile) throws IOException {
        dataFolder = dataFile.toAbsolutePath().getParent();
        String section = null;
        String[] columns = null;
        for (String line : Files.readAllLines(dataFile, StandardCharsets.UTF_8)) {
            if (line.isEmpty() || line.startsWith("#"))
                continue;
            if (line.startsWith("[")) {
                section = line.substring(1, line.length() - 1);
                data.put(section, new ArrayList<>());
                columns = null;
            } else if (columns == null) {
                columns = line.split("\t", -1);
            } else {
                String[] values = line.split("\t", -1);
                Row row = new Row();
                for (int i = 0; i < columns.length; i++)
                    row.put(columns[i], i < values.length ? values[i] : "");
                data.get(section).add(row);
            }
        }
    }

    public StubServer start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
        return this;
    }

    public void stop() {
        server.stop(0);
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String page = path.substring(path.lastIndexOf('/') + 1);
        if (exchange.getRequestMethod().equals("GET")) {
            byte[] image = image(path, page);
            exchange.sendResponseHeaders(image == null ? 404 : 200, image == null ? -1 : image.length);
            if (image != null)
                exchange.getResponseBody().write(image);
            exchange.close();
            return;
        }
        Map<String, String> form = new HashMap<>();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0)
                form.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        String answer = failing ? failure : answer(page, form.getOrDefault("action", ""), form);
        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** A received avatar under users/, a picture from the data folder under images/, else null. */
    private byte[] image(String path, String page) throws IOException {
        String name = page.endsWith(".jpg") ? page.substring(0, page.length() - 4) : page;
        if (path.contains("/users/"))
            return users.containsKey(name) ? users.get(name).avatar : null;
        Path file = dataFolder.resolve("images").resolve(page).normalize();
        return file.startsWith(dataFolder) && Files.isRegularFile(file) ? Files.readAllBytes(file) : null;
    }

    public String answer(String page, String action, Map<String, String> form) {
        String carId = form.get("car_id");
        switch (page + " " + action) {
            case "push.php push": {
                Row newest = null;
                for (Row push : data.getOrDefault("push", List.of()))
                    if (newest == null || Integer.parseInt(push.get("id")) > Integer.parseInt(newest.get("id")))
                        newest = push;
                if (newest == null)
                    return "{\"id\":0,\"status\":false,\"title_first\":\"\",\"title\":\"\",\"description\":\"\",\"link\":\"\"}";
                return "{\"id\":" + newest.get("id") + ",\"status\":" + newest.get("status") + json(newest, "title_first", "title", "description", "link").replaceFirst("^\\{", ",");
            }
            case "have_car.php send_have": {
                int[] counts = haveCounts.computeIfAbsent(carId, k -> new int[3]);
                counts[0] += Integer.parseInt(form.get("have_car"));
                counts[1] += Integer.parseInt(form.get("had_car"));
                counts[2] += Integer.parseInt(form.get("want_car"));
            }
            // fall through: answers the new counts
            case "have_car.php read_have": {
                int[] counts = haveCounts.getOrDefault(carId, new int[3]);
                return "{\"have\":\"" + counts[0] + "\",\"had\":\"" + counts[1] + "\",\"want\":\"" + counts[2] + "\"}";
            }
            case "rate.php send_rate": {
                int[] rate = rates.computeIfAbsent(carId, k -> new int[2]);
                rate[0] += form.get("firstTime").equals("1") ? 1 : 0;
                rate[1] += Integer.parseInt(form.get("rate"));
            }
            // fall through: answers the new figures
            case "rate.php read_rate": {
                int[] rate = rates.getOrDefault(carId, new int[2]);
                String average = rate[0] == 0 ? "0" : String.format("%.1f", (double) rate[1] / rate[0]);
                return "{\"voters\":\"" + rate[0] + "\",\"rate\":\"" + average + "\"}";
            }
            case "comment.php add_comment": {
                Row comment = new Row();
                comment.put("comment_id", "" + (comments.size() + 1));
                comment.put("userName", form.get("userName"));
                comment.put("name", form.get("name"));
                comment.put("comment", form.get("comment"));
                comment.put("car_id", carId);
                comment.put("timeMilli", "" + System.currentTimeMillis());
                comments.add(0, comment);
                return "commentAdded";
            }
            case "comment.php read_comment": {
                List<String> posts = new ArrayList<>();
                for (Row comment : comments)
                    if (comment.get("car_id").equals(carId))
                        posts.add(json(comment, "userName", "comment", "comment_id", "timeMilli"));
                return "{\"posts\":[" + String.join(",", posts) + "]}";
            }
            case "login.php add_user": {
                if (users.containsKey(form.get("userName")))
                    return "userNameExist";
                User user = new User();
                user.userName = form.get("userName");
                fill(user, form);
                users.put(user.userName, user);
                return "signInSuccessful";
            }
            case "login.php logIn": {
                User user = users.get(form.get("userName"));
                return user != null && user.pass.equals(form.get("pass")) ? "logInSuccessful" : "logInError";
            }
            case "login.php readMyAccount": {
                User user = users.get(form.get("userName"));
                if (user == null || !user.pass.equals(form.get("pass")))
                    return "[]";
                return "[" + json(account(user), "name", "userName", "pass", "vision", "country") + "]";
            }
            case "login.php edit": {
                User user = users.get(form.get("userName"));
                if (user == null)
                    return "userNotExist";
                fill(user, form);
                return "editSuccessful";
            }
            case "login.php readAccount": {
                User user = users.get(form.get("userName"));
                return user == null ? "[]" : "[" + json(account(user), "name", "vision", "country") + "]";
            }
            case "login.php userExist":
                return users.containsKey(form.get("userName")) ? "exist" : "notExist";
            case "login.php viewOnUserComments": {
                List<String> page10 = new ArrayList<>();
                int skip = Integer.parseInt(form.get("part")) * 10;
                for (Row comment : comments)
                    if (comment.get("userName").equals(form.get("userName")) && skip-- <= 0 && page10.size() < 10)
                        page10.add(json(comment, "comment_id", "userName", "name", "comment", "car_id", "timeMilli"));
                return "[" + String.join(",", page10) + "]";
            }
            case "action.php readTopUsers": {
                List<Row> top = new ArrayList<>();
                for (User user : users.values()) {
                    Row row = account(user);
                    row.put("score", "" + comments.stream().filter(c -> c.get("userName").equals(user.userName)).count());
                    row.put("team", user.country);
                    top.add(row);
                }
                top.sort((a, b) -> Integer.parseInt(b.get("score")) - Integer.parseInt(a.get("score")));
                List<String> rows = new ArrayList<>();
                for (Row row : top)
                    rows.add(json(row, "userName", "name", "score", "team"));
                return "[" + String.join(",", rows) + "]";
            }
            case "sync.php sync":
                return "{\"date\":\"" + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()) + "\""
                        + ",\"companies\":" + changedSince("companies", form.get("lastSyncDate"))
                        + ",\"cars\":" + changedSince("cars", form.get("lastSyncDate")) + "}";
            default:
                return "errorInServer";
        }
    }

    private void fill(User user, Map<String, String> form) {
        user.name = form.get("name");
        user.pass = form.get("pass");
        user.vision = form.get("vision");
        user.country = form.get("country");
        if (form.containsKey("base64string"))
            user.avatar = Base64.getMimeDecoder().decode(form.get("base64string"));
    }

    private Row account(User user) {
        Row row = new Row();
        row.put("name", user.name);
        row.put("userName", user.userName);
        row.put("pass", user.pass);
        row.put("vision", user.vision);
        row.put("country", user.country);
        return row;
    }

    /** The rows whose "changed" date ("yyyy-MM-dd HH:mm:ss") is after the given one, without it. */
    private String changedSince(String section, String date) {
        List<String> rows = new ArrayList<>();
        for (Row row : data.getOrDefault(section, List.of()))
            if (row.get("changed").compareTo(date) > 0) {
                Row sent = new Row();
                sent.putAll(row);
                sent.remove("changed");
                rows.add(json(sent, sent.keySet().toArray(new String[0])));
            }
        return "[" + String.join(",", rows) + "]";
    }

    private static String json(Map<String, String> row, String... keys) {
        StringBuilder out = new StringBuilder("{");
        for (String key : keys) {
            if (out.length() > 1)
                out.append(',');
            out.append('"').append(key).append("\":\"");
            for (char c : String.valueOf(row.get(key)).toCharArray()) {
                if (c == '"' || c == '\\')
                    out.append('\\').append(c);
                else if (c < 0x20)
                    out.append(String.format("\\u%04x", (int) c));
                else
                    out.append(c);
            }
            out.append('"');
        }
        return out.append('}').toString();
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 1 ? Integer.parseInt(args[1]) : 80;
        new StubServer(Paths.get(args[0])).start(port);
        System.out.println("stub server on 127.0.0.1:" + port);
    }
}
