/*
 * Stand-in for Aliyun STS (AssumeRole), for local runs and tests only: not the real service.
 * A JDK-only HTTPS server with the self-signed localhost certificate in stubs/sts-keystore.p12.
 * Start it from the project's root: java stubs/StsServer.java PORT (0 picks a free port).
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class StsServer {
    private static final char[] PASSWORD = "changeit".toCharArray();

    public static void main(String[] args) throws Exception {
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream("stubs/sts-keystore.p12")) {
            keyStore.load(in, PASSWORD);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, PASSWORD);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keys.getKeyManagers(), null, null);

        HttpsServer server = HttpsServer.create(new InetSocketAddress("localhost", Integer.parseInt(args[0])), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", StsServer::handle);
        server.start();
        System.out.println("StsServer listening on https://localhost:" + server.getAddress().getPort());
    }

    /**
     * Every path and HTTP method reaches this handler, and the request's AccessKeyId and signature
     * are never checked, unlike the real STS, which rejects unsigned or wrongly signed calls.
     */
    private static void handle(HttpExchange exchange) throws IOException {
        Map<String, String> params = new HashMap<>();
        parse(exchange.getRequestURI().getRawQuery(), params);
        parse(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), params);

        String requestId = UUID.randomUUID().toString().toUpperCase();
        String roleArn = params.get("RoleArn");
        String sessionName = params.get("RoleSessionName");
        long duration = Long.parseLong(params.getOrDefault("DurationSeconds", "3600"));
        if (roleArn == null || roleArn.isEmpty()) {
            reply(exchange, 400, error(requestId, "MissingRoleArn", "RoleArn is mandatory for this action."));
        } else if (sessionName == null || sessionName.isEmpty()) {
            reply(exchange, 400, error(requestId, "MissingRoleSessionName", "RoleSessionName is mandatory."));
        } else if (duration < 900 || duration > 3600) {
            reply(exchange, 400, error(requestId, "InvalidParameter.DurationSeconds",
                    "DurationSeconds must be between 900 and 3600."));
        } else {
            String accessKeyId = "STS." + random();
            String session = String.join("\n", accessKeyId, roleArn, sessionName, params.getOrDefault("Policy", ""));
            // The SecurityToken is only the Base64 of the session fields joined by newlines, which
            // the tests decode; the real service returns an opaque token.
            String token = Base64.getEncoder().encodeToString(session.getBytes(StandardCharsets.UTF_8));
            String expiration = Instant.now().plusSeconds(duration).truncatedTo(ChronoUnit.SECONDS).toString();
            // The success reply holds only RequestId and Credentials, without the AssumedRoleUser
            // block that the real AssumeRole response also carries.
            reply(exchange, 200, "{\"RequestId\":\"" + requestId + "\",\"Credentials\":{\"AccessKeyId\":\""
                    + accessKeyId + "\",\"AccessKeySecret\":\"" + random() + "\",\"SecurityToken\":\"" + token
                    + "\",\"Expiration\":\"" + expiration + "\"}}");
        }
    }

    private static void parse(String text, Map<String, String> params) {
        if (text == null || text.isEmpty()) {
            return;
        }
        for (String pair : text.split("&")) {
            int eq = pair.indexOf('=');
            String name = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            params.put(URLDecoder.decode(name, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
    }

    private static String error(String requestId, String code, String message) {
        return "{\"RequestId\":\"" + requestId + "\",\"Code\":\"" + code + "\",\"Message\":\"" + message + "\"}";
    }

    private static String random() {
        return UUID.randomUUID().toString().replace("-", "");
    }

    private static void reply(HttpExchange exchange, int status, String json) throws IOException {
        byte[] body = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
