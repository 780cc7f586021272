/*
 * Stand-in for the eID SDK's two outside servers, on 127.0.0.1: the service provider list (SPL)
 * server and the carrier-label server. Not the real servers; it speaks their protocols.
 *
 * SPL: GET <path>?d=<url-encoded Base64 of AES/ECB/PKCS5(statistics JSON)>, key "SPL_AES_KEY_HERE".
 * It decrypts the statistics, keeps the last ones, and answers Base64(AES(list)) with the same key;
 * the list is the JSON file spl.json beside this class.
 * Carrier label: POST {"carrier_id"} to .../build gives {"result":"00","carrier_label"}: the id
 * encrypted with a key of the server's own; POST {"carrier_label"} to .../decrypt gives the id back.
 * A request it can't serve gets HTTP 400 with {"result":"01","result_detail"}.
 */
package stub.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class StubHttpServer {
    public static final String SPL_PATH = "/emss/spl.jsp";
    public static final String LABEL_PATH = "/carrier_label";
    private static final byte[] SPL_KEY = "SPL_AES_KEY_HERE".getBytes(StandardCharsets.UTF_8);

    private final byte[] labelKey = new byte[16];
    private final HttpServer server;
    private volatile String lastStatistics;
    private volatile int splRequests;

    public StubHttpServer(int port) throws IOException {
        new SecureRandom().nextBytes(labelKey);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext(SPL_PATH, this::spl);
        server.createContext(LABEL_PATH + "/build", exchange -> label(exchange, true));
        server.createContext(LABEL_PATH + "/decrypt", exchange -> label(exchange, false));
    }

    public StubHttpServer start() {
        server.start();
        return this;
    }

    public void stop() {
        server.stop(0);
    }

    /** The statistics JSON of the last SPL request, as the server decrypted it. */
    public String getLastStatistics() {
        return lastStatistics;
    }

    public int getSplRequests() {
        return splRequests;
    }

    private void spl(HttpExchange exchange) throws IOException {
        splRequests++;
        try {
            String query = exchange.getRequestURI().getRawQuery();
            String d = URLDecoder.decode(query.substring(query.indexOf("d=") + 2), "UTF-8");
            String statistics = new String(aes(Cipher.DECRYPT_MODE, SPL_KEY, Base64.getDecoder().decode(d)), StandardCharsets.UTF_8);
            new JSONObject(statistics);
            lastStatistics = statistics;
            byte[] list = readAll(StubHttpServer.class.getResourceAsStream("spl.json"));
            reply(exchange, 200, Base64.getEncoder().encodeToString(aes(Cipher.ENCRYPT_MODE, SPL_KEY, list)));
        } catch (Exception e) {
            reply(exchange, 400, "bad request: " + e);
        }
    }

    private void label(HttpExchange exchange, boolean build) throws IOException {
        JSONObject answer = new JSONObject();
        try {
            JSONObject request = new JSONObject(new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8));
            if (build) {
                byte[] id = request.getString("carrier_id").getBytes(StandardCharsets.UTF_8);
                answer.put("carrier_label", Base64.getEncoder().encodeToString(aes(Cipher.ENCRYPT_MODE, labelKey, id)));
            } else {
                byte[] label = Base64.getDecoder().decode(request.getString("carrier_label"));
                answer.put("carrier_id", new String(aes(Cipher.DECRYPT_MODE, labelKey, label), StandardCharsets.UTF_8));
            }
            answer.put("result", "00");
            reply(exchange, 200, answer.toString());
        } catch (Exception e) {
            reply(exchange, 400, "{\"result\":\"01\",\"result_detail\":" + JSONObject.quote(e.toString()) + "}");
        }
    }

    private static byte[] aes(int mode, byte[] key, byte[] data) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(mode, new SecretKeySpec(key, "AES"));
        return cipher.doFinal(data);
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        byte[] chunk = new byte[4096];
        int n;
        while ((n = in.read(chunk)) > 0) {
            buffer.write(chunk, 0, n);
        }
        return buffer.toByteArray();
    }

    private static void reply(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
