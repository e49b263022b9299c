package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the two servers this app calls, which are outside it: the support service
 * (api/check_support.php) and the SDK's account and payment API (v3/...). A JDK HTTP server on
 * 127.0.0.1 that answers from its own state. The app's URLs stay as written: its HTTP reaches this
 * server through the JVM proxy setting (useAsProxy()).
 * Alone: java stubs/standin/StandInServer.java [port] [certRequired]
 */
public class StandInServer {
    /** The keys of the example manifest (QD_US_APPKEY, XD_APPKEY). */
    public static final String SUPPORT_KEY = "support-example-key", SDK_KEY = "sdk-example-key";
    /** The badge asks again after this many ms. */
    static final int INTERVAL = 600000;
    private static final Pattern JSON_STRING = Pattern.compile("\"(\\w+)\":\"((?:[^\"\\\\]|\\\\.)*)\"");
    private static final Pattern JSON_ESCAPE = Pattern.compile("\\\\(u[0-9a-fA-F]{4}|.)");

    private final String supportKey, sdkKey;
    private final boolean certRequired;
    private final Map<String, Integer> replies = new ConcurrentHashMap<>();
    private final Map<String, LocalDate> certified = new ConcurrentHashMap<>();
    private HttpServer server;
    private String oldProxyHost, oldProxyPort;

    public StandInServer(String supportKey, String sdkKey, boolean certRequired) {
        this.supportKey = supportKey;
        this.sdkKey = sdkKey;
        this.certRequired = certRequired;
    }

    public static void main(String[] args) throws Exception {
        StandInServer s = new StandInServer(SUPPORT_KEY, SDK_KEY, args.length > 1 && Boolean.parseBoolean(args[1]));
        System.out.println("stand-in server on 127.0.0.1:" + s.start(args.length > 0 ? Integer.parseInt(args[0]) : 0));
    }

    public int start(int port) throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
        return server.getAddress().getPort();
    }

    /** Sends the JVM's HTTP through this server; stop() restores the setting. */
    public void useAsProxy() {
        oldProxyHost = System.getProperty("http.proxyHost");
        oldProxyPort = System.getProperty("http.proxyPort");
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
    }

    public void stop() {
        server.stop(0);
        restore("http.proxyHost", oldProxyHost);
        restore("http.proxyPort", oldProxyPort);
    }

    private static void restore(String name, String value) {
        if (value == null) System.clearProperty(name);
        else System.setProperty(name, value);
    }

    private void handle(HttpExchange ex) throws java.io.IOException {
        String path = ex.getRequestURI().getPath();
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        Map<String, String> query = form(ex.getRequestURI().getRawQuery());
        String answer;
        if (path.endsWith("/check_support.php")) {
            answer = support(query.get("ac"), form(body));
        } else if (!md5(body + sdkKey).equals(query.get("sign"))) {
            answer = sdk(-1, "签名错误", "{}");
        } else {
            answer = api(path, json(body));
        }
        byte[] out = answer == null ? new byte[0] : answer.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(answer == null ? 403 : 200, out.length == 0 ? -1 : out.length);
        ex.getResponseBody().write(out);
        ex.close();
    }

    /** ac=reply stores a reply for plat_user_name, as the support desk would; otherwise a signed check. */
    private String support(String action, Map<String, String> p) {
        String user = p.getOrDefault("plat_user_name", "");
        if ("reply".equals(action)) {
            return "{\"status\":" + replies.merge(user, 1, Integer::sum) + "}";
        }
        String signed = p.get("game_id") + p.get("plat_id") + p.get("ditch_name") + p.get("role_id") + user + supportKey;
        if (!md5(signed).equals(p.get("sign"))) return null;
        return "{\"status\":" + replies.getOrDefault(user, 0) + ",\"next_time\":" + INTERVAL
                + ",\"time_interval\":" + INTERVAL + "}";
    }

    private String api(String path, Map<String, String> p) {
        String token = p.getOrDefault("token", "");
        LocalDate birth = certified.get(token);
        boolean adult = birth != null && !birth.plusYears(18).isAfter(LocalDate.now());
        switch (path) {
            case "/v3/user/setidcard":
                LocalDate date = birthDate(p.getOrDefault("id_card", ""));
                if (token.isEmpty()) return sdk(0, "请先登录", "{}");
                if (p.getOrDefault("true_name", "").trim().length() < 2) return sdk(0, "姓名有误", "{}");
                if (date == null) return sdk(0, "身份证号码有误", "{}");
                certified.put(token, date);
                return sdk(1, "实名认证成功", "{}");
            case "/v3/pay/fcm/identify":
                int ask = birth != null ? 1 : certRequired ? 3 : 2;
                return sdk(1, "", "{\"identify_ask\":" + ask + ",\"identify_msg\":\"" + (ask == 1 ? "" : "请先进行实名认证") + "\"}");
            case "/v3/pay/fcm/money":
                int money = birth == null ? 2 : adult ? 1 : 3;
                String[] msgs = {"", "", "未实名认证，充值受限", "未成年人无法充值"};
                return sdk(1, "", "{\"money_ask\":" + money + ",\"money_msg\":\"" + msgs[money] + "\"}");
            case "/v3/float/params":
                return sdk(1, "", "{\"is_cer_user\":" + (birth != null) + ",\"adult\":" + adult + "}");
            default:
                return sdk(0, "未知接口", "{}");
        }
    }

    /** The birth date of a valid 18-character ID number (check digit, real past date), else null. */
    static LocalDate birthDate(String id) {
        if (!id.matches("\\d{17}[\\dX]")) return null;
        int[] weights = {7, 9, 10, 5, 8, 4, 2, 1, 6, 3, 7, 9, 10, 5, 8, 4, 2};
        int sum = 0;
        for (int i = 0; i < 17; i++) sum += (id.charAt(i) - '0') * weights[i];
        if ("10X98765432".charAt(sum % 11) != id.charAt(17)) return null;
        try {
            LocalDate date = LocalDate.parse(id.substring(6, 14), DateTimeFormatter.BASIC_ISO_DATE);
            return date.isAfter(LocalDate.now()) ? null : date;
        } catch (Exception e) {
            return null;
        }
    }

    private static String sdk(int errno, String msg, String data) {
        return "{\"errno\":" + errno + ",\"msg\":\"" + msg + "\",\"data\":" + data + "}";
    }

    private static Map<String, String> form(String text) {
        Map<String, String> map = new HashMap<>();
        if (text == null || text.isEmpty()) return map;
        for (String pair : text.split("&")) {
            String[] kv = pair.split("=", 2);
            map.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
                    kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
        return map;
    }

    /** The string members of a flat JSON object. */
    private static Map<String, String> json(String text) {
        Map<String, String> map = new HashMap<>();
        Matcher m = JSON_STRING.matcher(text);
        while (m.find()) {
            Matcher esc = JSON_ESCAPE.matcher(m.group(2));
            StringBuilder value = new StringBuilder();
            while (esc.find()) {
                String e = esc.group(1);
                esc.appendReplacement(value, Matcher.quoteReplacement(
                        e.length() == 5 ? String.valueOf((char) Integer.parseInt(e.substring(1), 16)) : e));
            }
            map.put(m.group(1), esc.appendTail(value).toString());
        }
        return map;
    }

    static String md5(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            return String.format("%032x", new java.math.BigInteger(1, digest));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
