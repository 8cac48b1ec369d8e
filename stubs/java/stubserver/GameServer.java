// Stand-in for the game's PHP/CSV server (server.example, api.studio.example, ads.bannerhost.example, all under /php/):
// a plain local HTTP server on 127.0.0.1 that does the real work from what the app sends; not the real server.
// Rankings, player names and validated purchase tokens live in memory. Fixed replies are data files:
// <dataDir>/php/<path> is served for /php/<path> (dataDir defaults to stubs/server).
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public final class GameServer {
    private final HttpServer http;
    private final File dataDir;
    private final Map<String, List<Map<String, String>>> requests = new HashMap<String, List<Map<String, String>>>();
    /** appName + "\n" + scoreNo -> UUID -> best score, in order of first entry. */
    private final Map<String, LinkedHashMap<String, Long>> boards = new HashMap<String, LinkedHashMap<String, Long>>();
    /** UUID -> userNameJP/userNameKR/userNameEN -> name. */
    private final Map<String, Map<String, String>> players = new HashMap<String, Map<String, String>>();
    private final Set<String> validatedTokens = new HashSet<String>();
    private String timeZoneId = "Asia/Tokyo";
    private String verifyKey;

    private GameServer(File dataDir) throws IOException {
        this.dataDir = dataDir;
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange ex) throws IOException {
                serve(ex);
            }
        });
        http.start();
    }

    /** Starts on a free port of 127.0.0.1, serving data files from dataDir. */
    public static GameServer start(File dataDir) throws IOException {
        return new GameServer(dataDir);
    }

    /** Starts with the data files in stubs/server (relative to the working directory). */
    public static GameServer start() throws IOException {
        return start(new File("stubs/server"));
    }

    public int port() {
        return http.getAddress().getPort();
    }

    /** "http://127.0.0.1:PORT/"; the app's bases are baseUrl() + "php/". */
    public String baseUrl() {
        return "http://127.0.0.1:" + port() + "/";
    }

    public void stop() {
        http.stop(0);
    }

    /** The time zone id that getLocation.php answers in field 1. */
    public synchronized void setTimeZone(String id) {
        timeZoneId = id;
    }

    /** The key shared with the app (its verifyKey) for purchaseLogSetV2.php; until set, validation answers 500. */
    public synchronized void setVerifyKey(String key) {
        verifyKey = key;
    }

    /** Decoded params of each request to path (as the app appends it to a base, e.g. "ranking2.php"), in order. */
    public synchronized List<Map<String, String>> requests(String path) {
        List<Map<String, String>> list = requests.get(path);
        List<Map<String, String>> copy = new ArrayList<Map<String, String>>();
        if (list != null) {
            for (Map<String, String> p : list) {
                copy.add(Collections.unmodifiableMap(new LinkedHashMap<String, String>(p)));
            }
        }
        return copy;
    }

    public static void main(String[] args) throws IOException {
        GameServer server = args.length > 0 ? start(new File(args[0])) : start();
        System.out.println(server.baseUrl());
    }

    private void serve(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            if (!path.startsWith("/php/")) {
                reply(ex, 404, "text/plain", bytes("not found"));
                return;
            }
            String name = path.substring("/php/".length());
            Map<String, String> params = new LinkedHashMap<String, String>();
            parseForm(ex.getRequestURI().getRawQuery(), params);
            parseForm(new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8), params);
            String answer;
            try {
                answer = answer(name, params, ex.getRemoteAddress().getAddress().getHostAddress());
            } catch (IllegalArgumentException e) {
                reply(ex, 400, "text/plain", bytes(e.getMessage()));
                return;
            } catch (IllegalStateException e) {
                reply(ex, 500, "text/plain", bytes(e.getMessage()));
                return;
            }
            if (answer != null) {
                reply(ex, 200, "text/plain; charset=UTF-8", bytes(answer));
                return;
            }
            File file = new File(new File(dataDir, "php"), name);
            File root = new File(dataDir, "php").getCanonicalFile();
            if (!file.isFile() || !file.getCanonicalPath().startsWith(root.getPath() + File.separator)) {
                reply(ex, 404, "text/plain", bytes("not found"));
                return;
            }
            byte[] data = Files.readAllBytes(file.toPath());
            if (name.endsWith(".php")) {
                // a PHP reply is parsed field by field: no trailing line break
                reply(ex, 200, "text/plain; charset=UTF-8", bytes(new String(data, StandardCharsets.UTF_8).trim()));
            } else {
                reply(ex, 200, contentType(name), data);
            }
        } finally {
            ex.close();
        }
    }

    private synchronized String answer(String name, Map<String, String> p, String remoteIp) {
        List<Map<String, String>> list = requests.get(name);
        if (list == null) {
            list = new ArrayList<Map<String, String>>();
            requests.put(name, list);
        }
        list.add(p);
        if (name.equals("ranking2.php")) {
            return ranking(p);
        } else if (name.equals("rankingOnlyMyRank.php")) {
            return myRank(p);
        } else if (name.equals("playerDataUPDATE.php")) {
            savePlayer(p);
            return "1";
        } else if (name.equals("playerDataMake.php")) {
            boolean made = !players.containsKey(need(p, "UUID"));
            savePlayer(p);
            return made ? "1" : "0";
        } else if (name.equals("getTimeFromUnixEpoch.php")) {
            return String.valueOf(System.currentTimeMillis() / 1000L);
        } else if (name.equals("getLocation.php")) {
            return remoteIp + "~" + timeZoneId;
        } else if (name.equals("purchaseLogSetV2.php")) {
            return purchase(p);
        } else if (name.equals("otherPHP/bannerBreakDataSet.php")) {
            return "1";
        }
        return null;
    }

    /** Stores the best (highest) score, answers myScore~userCount~myRank then score~name~rank rows, best first. */
    private String ranking(Map<String, String> p) {
        String uuid = need(p, "UUID");
        long score = number(need(p, "score"));
        int rows = p.containsKey("rankingNum") ? (int) number(p.get("rankingNum")) : 100;
        String lang = p.containsKey("nameLanguage") ? p.get("nameLanguage") : "userNameEN";
        LinkedHashMap<String, Long> board = board(p);
        Long old = board.get(uuid);
        if (old == null || score > old) {
            board.put(uuid, score);
        }
        long mine = board.get(uuid);
        List<Map.Entry<String, Long>> sorted = new ArrayList<Map.Entry<String, Long>>(board.entrySet());
        Collections.sort(sorted, new Comparator<Map.Entry<String, Long>>() {
            @Override
            public int compare(Map.Entry<String, Long> a, Map.Entry<String, Long> b) {
                return Long.compare(b.getValue(), a.getValue());
            }
        });
        StringBuilder sb = new StringBuilder();
        sb.append(mine).append('~').append(board.size()).append('~').append(rankOf(board, mine, null));
        int rank = 0;
        for (int i = 0; i < sorted.size() && i < rows; i++) {
            long s = sorted.get(i).getValue();
            if (i == 0 || s < sorted.get(i - 1).getValue()) {
                rank = i + 1;
            }
            Map<String, String> names = players.get(sorted.get(i).getKey());
            String who = names == null || names.get(lang) == null ? "" : names.get(lang).replace('~', ' ');
            sb.append('~').append(s).append('~').append(who).append('~').append(rank);
        }
        return sb.toString();
    }

    /** userCount~myRank for the posted score among the other players' best scores; stores nothing. */
    private String myRank(Map<String, String> p) {
        String uuid = need(p, "UUID");
        long score = number(need(p, "score"));
        LinkedHashMap<String, Long> board = board(p);
        int count = board.size() + (board.containsKey(uuid) ? 0 : 1);
        return count + "~" + rankOf(board, score, uuid);
    }

    private LinkedHashMap<String, Long> board(Map<String, String> p) {
        String key = p.get("appName") + "\n" + need(p, "scoreNo");
        LinkedHashMap<String, Long> board = boards.get(key);
        if (board == null) {
            board = new LinkedHashMap<String, Long>();
            boards.put(key, board);
        }
        return board;
    }

    private static int rankOf(Map<String, Long> board, long score, String skipUuid) {
        int rank = 1;
        for (Map.Entry<String, Long> e : board.entrySet()) {
            if (!e.getKey().equals(skipUuid) && e.getValue() > score) {
                rank++;
            }
        }
        return rank;
    }

    private void savePlayer(Map<String, String> p) {
        String uuid = need(p, "UUID");
        Map<String, String> names = players.get(uuid);
        if (names == null) {
            names = new HashMap<String, String>();
            players.put(uuid, names);
        }
        for (String key : new String[]{"userNameJP", "userNameKR", "userNameEN"}) {
            if (p.containsKey(key)) {
                names.put(key, p.get(key));
            }
        }
    }

    /** Confirm and error reports are recorded; a validation answers val~errorCode. */
    private String purchase(Map<String, String> p) {
        if (p.containsKey("isConfirm") || p.containsKey("error")) {
            return "1";
        }
        if (verifyKey == null) {
            throw new IllegalStateException("verify key not set");
        }
        String token = need(p, "purchaseToken");
        String id = need(p, "ID");
        if (!hmac(token).equals(id)) {
            return "0~-1";
        }
        int code = validatedTokens.add(token) ? 0 : -3;
        return hmac(need(p, "UUID") + need(p, "packageName") + need(p, "itemID") + id + need(p, "nonce") + code)
                + "~" + code;
    }

    private String hmac(String message) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(verifyKey.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            StringBuilder sb = new StringBuilder();
            for (byte b : mac.doFinal(message.getBytes(StandardCharsets.UTF_8))) {
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e.toString());
        }
    }

    private static String need(Map<String, String> p, String key) {
        String v = p.get(key);
        if (v == null) {
            throw new IllegalArgumentException("missing " + key);
        }
        return v;
    }

    private static long number(String s) {
        try {
            return Long.parseLong(s.trim());
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("not a number: " + s);
        }
    }

    private static void parseForm(String form, Map<String, String> into) throws UnsupportedEncodingException {
        if (form == null || form.isEmpty()) {
            return;
        }
        for (String pair : form.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            into.put(URLDecoder.decode(key, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
        }
    }

    private static String contentType(String name) {
        if (name.endsWith(".png")) return "image/png";
        if (name.endsWith(".jpg") || name.endsWith(".jpeg")) return "image/jpeg";
        if (name.endsWith(".gif")) return "image/gif";
        if (name.endsWith(".csv")) return "text/csv; charset=UTF-8";
        return "application/octet-stream";
    }

    private static byte[] bytes(String s) {
        return s.getBytes(StandardCharsets.UTF_8);
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int n;
        while ((n = in.read(buf)) != -1) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    private static void reply(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            OutputStream out = ex.getResponseBody();
            out.write(body);
            out.close();
        }
    }
}
