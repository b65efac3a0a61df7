/*
 * Stand-in for the remote services that the app calls and that can't be reached here: the MP3
 * finder (www.amoyshare.com), QQ Music, Kugou, Xiami, my-free-mp3s.com with its playx.fun streams,
 * the Billboard chart page, and the Bmob backend. It uses the JDK alone and answers from a data
 * folder: songs.tsv (the catalogue), one <Table>.tsv per backend table, and the audio, picture and
 * APK files they name. Every request's path starts with the host it was meant for, as the app's
 * mp3.server setting sends it.
 *
 * Run: java stubs/server/musicserver/MusicServer.java <port> <data folder>
 */
package musicserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MusicServer {

    private final File data;
    private final List<Map<String, String>> songs;
    private final String key = Long.toHexString(new Random().nextLong()).toUpperCase();
    private HttpServer http;

    public MusicServer(File data) throws IOException {
        this.data = data;
        this.songs = table("songs");
    }

    public static void main(String[] args) throws IOException {
        int port = new MusicServer(new File(args[1])).start(Integer.parseInt(args[0]));
        System.out.println("Music stand-in server on http://127.0.0.1:" + port);
    }

    public int start(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", this::handle);
        http.setExecutor(Executors.newCachedThreadPool());
        http.start();
        return http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    /** A status, a content type and a body. */
    private static class Reply {
        final int status;
        final String type;
        final byte[] body;

        Reply(int status, String type, byte[] body) {
            this.status = status;
            this.type = type;
            this.body = body;
        }

        static Reply text(String type, String body) {
            return new Reply(200, type, body.getBytes(StandardCharsets.UTF_8));
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        Reply reply;
        try {
            String path = URLDecoder.decode(exchange.getRequestURI().getRawPath(), "UTF-8");
            int slash = path.indexOf('/', 1);
            Map<String, String> query = params(exchange.getRequestURI().getRawQuery());
            // Body fields are laid over query fields and the request method is never checked, so a
            // POST is read the same as a GET. On api.bmob.cn, a POST to a class therefore lists
            // rows, where the real Bmob REST API would create one. Its application id and key
            // headers are not checked either.
            query.putAll(params(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
            reply = slash < 0 ? null : route(path.substring(1, slash), path.substring(slash), query);
            if (reply == null) {
                reply = new Reply(404, "text/plain", "no such address".getBytes(StandardCharsets.UTF_8));
            }
        } catch (Exception e) {
            reply = new Reply(500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
        System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " -> " + reply.status);
        exchange.getResponseHeaders().set("Content-Type", reply.type);
        exchange.sendResponseHeaders(reply.status, reply.body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(reply.body);
        }
    }

    private Reply route(String host, String path, Map<String, String> q) throws IOException {
        switch (host + path) {
            case "www.amoyshare.com/amoyshare-res/free-mp3-finder/query":
                return Reply.text("application/javascript", "(" + json(map("result", map("items", finder(host, q.get("type"), q.get("q"))))) + ")");
            case "www.amoyshare.com/amoyshare-res/mp3":
            case "www.amoyshare.com/amoyshare-res/get-four-shared/link":
                return file(song("id", q.get("url")), "audio");
            case "c.y.qq.com/soso/fcgi-bin/search_for_qq_cp":
                // Both albummid and songmid in the QQ Music list carry the same catalogue id. So
                // the picture path at y.gtimg.cn and the stream path at dl.stream.qqmusic.qq.com
                // lead to the same row, where the real service keeps album and song ids apart.
                return Reply.text("application/json", json(map("data", map("song", map("list", qq(q))))));
            case "base.music.qq.com/fcgi-bin/fcg_musicexpress.fcg":
                return Reply.text("application/json", json(map("key", key)));
            case "mobilecdn.kugou.com/api/v3/search/song":
                return Reply.text("application/json", json(map("status", 1, "data", map("info", kugou(q)))));
            case "m.kugou.com/app/i/getSongInfo.php":
                Map<String, String> song = song("id", q.get("hash"));
                // The reply holds only url, without the other song details that the real Kugou
                // getSongInfo answer carries.
                return song == null ? null : Reply.text("application/json", json(map("url", address(host, song.get("audio")))));
            case "api.xiami.com/web":
                return Reply.text("application/json", json(map("data", map("songs", xiami(host, q)))));
            case "my-free-mp3s.com/api/search.php":
                return Reply.text("application/javascript", q.get("callback") + "(" + json(map("response", myFreeMp3s(host, q))) + ");");
            case "www.billboard.com/charts/hot-100":
                return Reply.text("text/html", chart());
        }
        Matcher matcher;
        if (host.equals("api.bmob.cn") && path.startsWith("/1/classes/")) {
            return bmob(host, path.substring("/1/classes/".length()), q);
        } else if (host.equals("dl.stream.qqmusic.qq.com") && (matcher = Pattern.compile("/M500(.+)\\.mp3").matcher(path)).matches()) {
            return key.equals(q.get("vkey")) ? file(song("id", matcher.group(1)), "audio") : new Reply(403, "text/plain", new byte[0]);
        } else if (host.equals("y.gtimg.cn") && (matcher = Pattern.compile("/music/photo_new/T002R300x300M000(.+)\\.jpg").matcher(path)).matches()) {
            return file(song("id", matcher.group(1)), "picture");
        } else if (host.equals("playx.fun") && (matcher = Pattern.compile("/stream/(-?[0-9a-z]+):(-?[0-9a-z]+)").matcher(path)).matches()) {
            int number = Integer.parseInt(matcher.group(2), 36);
            return number < 1 || number > songs.size() ? null : file(songs.get(number - 1), "audio");
        } else if (path.startsWith("/files/")) {
            return file(map("name", path.substring("/files/".length())), "name");
        }
        return null;
    }

    /** The address at which this server gives out a file of the data folder. */
    private static String address(String host, String name) {
        return "https://" + host + "/files/" + name;
    }

    private Reply file(Map<String, ?> row, String column) throws IOException {
        File file = row == null ? null : new File(data, String.valueOf(row.get(column)));
        if (file == null || !file.isFile() || !file.getParentFile().equals(data)) {
            return null;
        }
        String name = file.getName();
        String type = name.endsWith(".mp3") ? "audio/mpeg" : name.endsWith(".png") ? "image/png" : "application/octet-stream";
        return new Reply(200, type, Files.readAllBytes(file.toPath()));
    }

    private Map<String, String> song(String column, String value) {
        for (Map<String, String> song : songs) {
            if (song.get(column).equals(value)) {
                return song;
            }
        }
        return null;
    }

    /** The songs whose title or artist holds the keyword, ignoring case. */
    private List<Map<String, String>> search(String keyword) {
        List<Map<String, String>> found = new ArrayList<>();
        for (Map<String, String> song : songs) {
            String text = (song.get("title") + " " + song.get("artist")).toLowerCase();
            if (text.contains(keyword.trim().toLowerCase())) {
                found.add(song);
            }
        }
        return found;
    }

    /** The given page (counted from first) of size rows. */
    private static <T> List<T> page(List<T> list, String page, int first, String size) {
        int count = Integer.parseInt(size);
        int from = (Integer.parseInt(page) - first) * count;
        return from < 0 || from >= list.size() ? new ArrayList<T>() : list.subList(from, Math.min(list.size(), from + count));
    }

    private static String artists(Map<String, String> song) {
        return song.get("artist").replace("/", ", ");
    }

    private static int seconds(Map<String, String> song) {
        return Integer.parseInt(song.get("duration"));
    }

    private static String minutesAndSeconds(Map<String, String> song) {
        return String.format("%02d:%02d", seconds(song) / 60, seconds(song) % 60);
    }

    private static Map<String, Object> hms(Map<String, String> song) {
        int s = seconds(song);
        return map("hour", String.format("%02d", s / 3600), "minute", String.format("%02d", s / 60 % 60), "second", String.format("%02d", s % 60));
    }

    private List<Object> finder(String host, String type, String keyword) {
        List<Object> items = new ArrayList<>();
        for (Map<String, String> song : search(keyword)) {
            String title = song.get("title") + " - " + artists(song);
            String picture = address(host, song.get("picture"));
            switch (type) {
                case "youtube":
                    items.add(map("title", title, "thumbnail", map("url", picture), "duration", hms(song), "url", song.get("id")));
                    break;
                case "jamendo":
                    items.add(map("title", title, "thumbnail", picture, "duration", hms(song), "audiodownload", address(host, song.get("audio"))));
                    break;
                case "archive":
                    items.add(map("title", title, "thumbnail", picture, "duration", minutesAndSeconds(song), "url", song.get("id")));
                    break;
                case "4shared":
                    items.add(map("title", title + ".mp3", "thumbnail", picture, "duration", minutesAndSeconds(song), "url", song.get("id")));
                    break;
                default:
                    throw new IllegalArgumentException("unknown type " + type);
            }
        }
        return items;
    }

    private List<Object> qq(Map<String, String> q) {
        List<Object> list = new ArrayList<>();
        for (Map<String, String> song : page(search(q.get("w")), q.get("p"), 1, q.get("n"))) {
            List<Object> singers = new ArrayList<>();
            for (String name : song.get("artist").split("/")) {
                singers.add(map("name", name));
            }
            list.add(map("songname", song.get("title"), "singer", singers, "interval", seconds(song), "albummid", song.get("id"), "songmid", song.get("id")));
        }
        return list;
    }

    private List<Object> kugou(Map<String, String> q) {
        List<Object> list = new ArrayList<>();
        for (Map<String, String> song : page(search(q.get("keyword")), q.get("page"), 1, q.get("pagesize"))) {
            list.add(map("hash", song.get("id"), "songname", song.get("title"), "singername", artists(song), "duration", seconds(song)));
        }
        return list;
    }

    private List<Object> xiami(String host, Map<String, String> q) {
        List<Object> list = new ArrayList<>();
        for (Map<String, String> song : page(search(q.get("key")), q.get("page"), 1, q.get("limit"))) {
            list.add(map("song_name", song.get("title"), "artist_name", artists(song), "album_logo", address(host, song.get("picture")), "listen_file", address(host, song.get("audio"))));
        }
        return list;
    }

    /** Ten songs a page from page 0, after the count of all that match. */
    private List<Object> myFreeMp3s(String host, Map<String, String> q) {
        List<Map<String, String>> found = search(q.get("q"));
        List<Object> list = new ArrayList<>();
        list.add(found.size());
        for (Map<String, String> song : page(found, q.get("page"), 0, "10")) {
            int number = songs.indexOf(song) + 1;
            list.add(map("title", song.get("title"), "artist", artists(song), "duration", seconds(song), "owner_id", -number, "id", number,
                    "album", map("thumb", map("photo_300", address(host, song.get("picture"))))));
        }
        return list;
    }

    /**
     * The page holds only the song titles, in catalogue order, inside the few nested classes built
     * here. Ranks, artists and everything else on the real chart page are absent.
     */
    private String chart() {
        StringBuilder html = new StringBuilder("<html><body><div class=\"chart-details\">");
        for (Map<String, String> song : songs) {
            html.append("<div class=\"chart-list-item\"><div class=\"chart-list-item__first-row chart-list-item__cursor-pointer\">")
                    .append("<div class=\"chart-list-item__text-wrapper\"><div><div class=\"chart-list-item__title\"><span>")
                    .append(song.get("title").replace("&", "&amp;").replace("<", "&lt;"))
                    .append("</span></div></div></div></div></div>");
        }
        return html.append("</div></body></html>").toString();
    }

    /** The rows of the table that equal every filter of where, in the given order. */
    private Reply bmob(String host, String table, Map<String, String> q) throws IOException {
        if (!table.matches("\\w+") || !new File(data, table + ".tsv").isFile()) {
            return null;
        }
        Map<String, String> where = new LinkedHashMap<>();
        // Only top-level equality pairs are read from where. A Bmob comparison such as
        // {"score":{"$gt":3}} is taken as the literal text after the colon up to the first }, here
        // {"$gt":3. So it matches only a cell holding that very text, and never acts as a
        // comparison.
        Matcher matcher = Pattern.compile("\"(\\w+)\"\\s*:\\s*(?:\"((?:[^\"\\\\]|\\\\.)*)\"|([^,}\\s]+))").matcher(q.getOrDefault("where", "{}"));
        while (matcher.find()) {
            where.put(matcher.group(1), matcher.group(2) != null ? matcher.group(2).replace("\\", "") : matcher.group(3));
        }
        List<Map<String, Object>> rows = new ArrayList<>();
        for (Map<String, String> row : table(table)) {
            boolean match = true;
            Map<String, Object> typed = new LinkedHashMap<>();
            for (Map.Entry<String, String> column : row.entrySet()) {
                String[] nameAndType = column.getKey().split(":");
                String name = nameAndType[0];
                String type = nameAndType.length > 1 ? nameAndType[1] : "";
                String value = column.getValue();
                match &= !where.containsKey(name) || where.get(name).equals(value);
                if (type.equals("int")) {
                    typed.put(name, Integer.parseInt(value));
                } else if (type.equals("bool")) {
                    typed.put(name, Boolean.parseBoolean(value));
                } else if (type.equals("file")) {
                    if (!value.isEmpty()) {
                        typed.put(name, map("__type", "File", "filename", value, "url", address(host, value)));
                    }
                } else {
                    typed.put(name, value);
                }
            }
            if (match) {
                rows.add(typed);
            }
        }
        String order = q.getOrDefault("order", "");
        if (!order.isEmpty()) {
            final String column = order.replaceFirst("^-", "");
            Comparator<Map<String, Object>> comparator = Comparator.comparing(row -> {
                Object value = row.get(column);
                return value instanceof Integer ? String.format("%020d", (Integer) value) : String.valueOf(value);
            });
            rows.sort(order.startsWith("-") ? comparator.reversed() : comparator);
        }
        // The limit and skip parameters that Bmob accepts are not read, so every matching row
        // comes back in one reply.
        return Reply.text("application/json", json(map("results", rows)));
    }

    /** Rows of a tab-separated file whose first line names the columns. */
    private List<Map<String, String>> table(String name) throws IOException {
        List<String> lines = Files.readAllLines(new File(data, name + ".tsv").toPath(), StandardCharsets.UTF_8);
        String[] columns = lines.get(0).split("\t");
        List<Map<String, String>> rows = new ArrayList<>();
        for (String line : lines.subList(1, lines.size())) {
            if (line.isEmpty()) {
                continue;
            }
            String[] values = Arrays.copyOf(line.split("\t", -1), columns.length);
            Map<String, String> row = new LinkedHashMap<>();
            for (int i = 0; i < columns.length; i++) {
                row.put(columns[i], values[i] == null ? "" : values[i]);
            }
            rows.add(row);
        }
        return rows;
    }

    private static Map<String, String> params(String text) throws IOException {
        Map<String, String> params = new LinkedHashMap<>();
        if (text != null && !text.isEmpty()) {
            for (String pair : text.split("&")) {
                String[] keyAndValue = pair.split("=", 2);
                params.put(URLDecoder.decode(keyAndValue[0], "UTF-8"), keyAndValue.length > 1 ? URLDecoder.decode(keyAndValue[1], "UTF-8") : "");
            }
        }
        return params;
    }

    private static Map<String, Object> map(Object... keysAndValues) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }

    private static String json(Object value) {
        StringBuilder out = new StringBuilder();
        if (value instanceof Map) {
            out.append('{');
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                out.append(out.length() > 1 ? "," : "").append(json(entry.getKey())).append(':').append(json(entry.getValue()));
            }
            return out.append('}').toString();
        } else if (value instanceof List) {
            out.append('[');
            for (Object item : (List<?>) value) {
                out.append(out.length() > 1 ? "," : "").append(json(item));
            }
            return out.append(']').toString();
        } else if (value instanceof String) {
            out.append('"');
            for (char c : ((String) value).toCharArray()) {
                out.append(c == '"' || c == '\\' ? "\\" + c : c < 0x20 ? String.format("\\u%04x", (int) c) : String.valueOf(c));
            }
            return out.append('"').toString();
        }
        return String.valueOf(value);
    }
}
