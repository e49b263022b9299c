package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

/**
 * Stand-in for the two servers this app calls, which are outside it: the support service
 * (api/check_support.php) and the SDK's account and payment API (v3/...). A JDK HTTP server on
 * 127.0.0.1 that answers from its own state. The app's URLs stay as written: its HTTP reaches this
 * server through the JVM proxy setting (useAsProxy()). The SDK's API answers only over HTTPS, which
 * comes through a CONNECT tunnel to a TLS server whose certificate (for api.sdk.example, made by
 * keytool at the first start) useAsProxy() has the JVM trust.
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
    private HttpsServer tls;
    private ServerSocket tunnel;
    /** Made once: every stand-in started in this JVM serves the same certificate. */
    private static SSLContext context;
    private String oldProxyHost, oldProxyPort, oldTunnelHost, oldTunnelPort;
    private SSLSocketFactory oldFactory;

    public StandInServer(String supportKey, String sdkKey, boolean certRequired) {
        this.supportKey = supportKey;
        this.sdkKey = sdkKey;
        this.certRequired = certRequired;
    }

    public static void main(String[] args) throws Exception {
        StandInServer s = new StandInServer(SUPPORT_KEY, SDK_KEY, args.length > 1 && Boolean.parseBoolean(args[1]));
        System.out.println("stand-in server on 127.0.0.1:" + s.start(args.length > 0 ? Integer.parseInt(args[0]) : 0)
                + ", HTTPS proxy (CONNECT) on 127.0.0.1:" + s.tunnel.getLocalPort());
    }

    public int start(int port) throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
        if (context == null) context = tlsContext();
        tls = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        tls.setHttpsConfigurator(new HttpsConfigurator(context));
        tls.createContext("/", this::handle);
        tls.start();
        tunnel = new ServerSocket(0, 50, java.net.InetAddress.getByName("127.0.0.1"));
        daemon(this::acceptTunnels);
        return server.getAddress().getPort();
    }

    /** Sends the JVM's HTTP and HTTPS through this server and trusts its certificate; stop() restores the settings. */
    public void useAsProxy() {
        oldProxyHost = System.getProperty("http.proxyHost");
        oldProxyPort = System.getProperty("http.proxyPort");
        oldTunnelHost = System.getProperty("https.proxyHost");
        oldTunnelPort = System.getProperty("https.proxyPort");
        oldFactory = HttpsURLConnection.getDefaultSSLSocketFactory();
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", String.valueOf(tunnel.getLocalPort()));
        HttpsURLConnection.setDefaultSSLSocketFactory(context.getSocketFactory());
    }

    public void stop() {
        server.stop(0);
        tls.stop(0);
        try {
            tunnel.close();
        } catch (java.io.IOException ignored) {
        }
        restore("http.proxyHost", oldProxyHost);
        restore("http.proxyPort", oldProxyPort);
        restore("https.proxyHost", oldTunnelHost);
        restore("https.proxyPort", oldTunnelPort);
        if (oldFactory != null) HttpsURLConnection.setDefaultSSLSocketFactory(oldFactory);
    }

    /** A key and self-signed certificate for api.sdk.example, made by the JDK's keytool. */
    private static SSLContext tlsContext() throws Exception {
        Path dir = Files.createTempDirectory("standin");
        Path store = dir.resolve("standin.p12");
        char[] pass = "standin".toCharArray();
        Process keytool = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(),
                "-genkeypair", "-keystore", store.toString(), "-storetype", "PKCS12", "-storepass", "standin",
                "-alias", "standin", "-keyalg", "RSA", "-dname", "CN=api.sdk.example",
                "-ext", "SAN=dns:api.sdk.example", "-validity", "2").redirectErrorStream(true).start();
        String output = new String(keytool.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (keytool.waitFor() != 0) throw new IllegalStateException("keytool: " + output);
        java.security.KeyStore keys = java.security.KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(store.toFile())) {
            keys.load(in, pass);
        }
        Files.delete(store);
        Files.delete(dir);
        KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
        kmf.init(keys, pass);
        TrustManagerFactory tmf = TrustManagerFactory.getInstance("PKIX", "SunJSSE");
        tmf.init(keys);
        SSLContext context = SSLContext.getInstance("TLS", "SunJSSE");
        context.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
        return context;
    }

    private static void daemon(Runnable work) {
        Thread thread = new Thread(work);
        thread.setDaemon(true);
        thread.start();
    }

    /** An HTTPS proxy: each CONNECT is answered and its bytes relayed to the TLS server. */
    private void acceptTunnels() {
        while (!tunnel.isClosed()) {
            try {
                Socket client = tunnel.accept();
                daemon(() -> relay(client, tls.getAddress().getPort()));
            } catch (java.io.IOException e) {
                return;
            }
        }
    }

    private static void relay(Socket client, int port) {
        try (client; Socket back = new Socket("127.0.0.1", port)) {
            InputStream in = client.getInputStream();
            for (int last = 0, c; (c = in.read()) != -1 && !(c == '\n' && last == '\n'); ) {
                if (c != '\r') last = c;
            }
            client.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
            daemon(() -> {
                try {
                    in.transferTo(back.getOutputStream());
                    back.shutdownOutput();
                } catch (java.io.IOException ignored) {
                }
            });
            back.getInputStream().transferTo(client.getOutputStream());
        } catch (java.io.IOException ignored) {
        }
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
        } else if (!(ex instanceof HttpsExchange)) {
            answer = null;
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
