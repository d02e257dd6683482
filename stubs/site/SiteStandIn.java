// Stand-in for the NEA web site that the app logs in to, which can't be had here: only its two app
// addresses, include/android_login.php and include/android_go.php. It holds the site's settings (the
// AES key and IV that it shares with the app) and checks each login against a users file of
// uid=password lines. Start: java -cp target/classes site.SiteStandIn PORT USERS_FILE; a run points
// the app at it with the JVM's http.proxyHost=127.0.0.1 and http.proxyPort=PORT.
package site;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class SiteStandIn {
    static final String AES_KEY = "YOUR_AES_KEY_16B";
    static final String AES_IV = "YOUR_AES_IV_16B_";
    static final String LOGIN = "/include/android_login.php";
    static final String GO = "/include/android_go.php";

    public static void main(String[] args) throws IOException {
        start(Integer.parseInt(args[0]), args[1]);
        System.out.println("site stand-in on 127.0.0.1:" + args[0]);
    }

    public static HttpServer start(int port, String usersFile) throws IOException {
        Properties users = new Properties();
        try (Reader in = Files.newBufferedReader(Paths.get(usersFile), StandardCharsets.UTF_8)) {
            users.load(in);
        }
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> answer(exchange, users));
        server.start();
        return server;
    }

    private static void answer(HttpExchange exchange, Properties users) throws IOException {
        URI uri = exchange.getRequestURI();
        String path = uri.getPath();
        Map<String, String> query = new HashMap<>();
        if (uri.getRawQuery() != null) {
            for (String pair : uri.getRawQuery().split("&")) {
                String[] kv = pair.split("=", 2);
                query.put(kv[0], kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
            }
        }
        boolean ok = loggedIn(users, query.get("uid"), query.get("upass"));
        if (path.endsWith(GO) && ok) {
            String folder = path.substring(0, path.length() - GO.length());
            exchange.getResponseHeaders().set("Location",
                    "http://" + exchange.getRequestHeaders().getFirst("Host") + folder + query.get("go"));
            send(exchange, 302, "");
        } else if (path.endsWith(LOGIN) || path.endsWith(GO)) {
            send(exchange, 200, ok ? "success" : "fail");
        } else {
            send(exchange, 404, "not found");
        }
    }

    private static boolean loggedIn(Properties users, String uid, String upass) {
        try {
            String password = users.getProperty(decrypt(uid));
            return password != null && password.equals(decrypt(upass));
        } catch (Exception e) {
            return false;
        }
    }

    // AES/CBC with no padding of the cipher's own: the app pads with spaces, and they go here.
    static String decrypt(String hex) throws Exception {
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
        }
        Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(AES_KEY.getBytes(), "AES"), new IvParameterSpec(AES_IV.getBytes()));
        return new String(cipher.doFinal(bytes), StandardCharsets.UTF_8).replaceAll(" +$", "");
    }

    private static void send(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
