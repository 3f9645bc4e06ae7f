/*
 * A plain stand-in for the account server (https://api.accounts.example), not the real service:
 * a sign-in and billing service that cannot be had here. It answers, on 127.0.0.1:443, only what
 * the app can reach before its lease check. It holds no key that the app trusts: its leases are
 * signed with its own TLS key, so they never verify in the app, and nothing is ever paid.
 * stubs/hosts points the name at this machine; the build makes its TLS key with keytool.
 */
package com.elradex.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONObject;

public final class AccountServer {
    private final HttpsServer server;
    private final PrivateKey signingKey;
    private final SecureRandom random = new SecureRandom();
    private final Map<String, String[]> challenges = new HashMap<>(); // id -> phone, code
    private final Map<String, String> accounts = new HashMap<>();     // phone -> account id
    private final Map<String, String> sessions = new HashMap<>();     // token -> account id

    /** Listens on 127.0.0.1:443 with the key store named by javax.net.ssl.trustStore. */
    public static AccountServer start() throws Exception {
        return new AccountServer();
    }

    private AccountServer() throws Exception {
        char[] password = System.getProperty("javax.net.ssl.trustStorePassword", "").toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
            keys.load(in, password);
        }
        signingKey = (PrivateKey) keys.getKey(keys.aliases().nextElement(), password);
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keyManagers.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", this::serve);
        server.start();
    }

    public void stop() { server.stop(0); }

    private void serve(HttpExchange exchange) throws IOException {
        JSONObject body;
        try {
            String route = exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath();
            String auth = exchange.getRequestHeaders().getFirst("Authorization");
            String token = auth != null && auth.startsWith("Bearer ") ? auth.substring(7) : "";
            if (route.equals("GET /v1/billing/config")) {
                body = new JSONObject().put("paymentsEnabled", false).put("environment", "production");
            } else if (route.equals("POST /v1/auth/request")) {
                String phone = read(exchange).optString("phone").trim();
                if (phone.isEmpty()) {
                    error(exchange, 400, "INVALID_PHONE", "Введите номер телефона");
                    return;
                }
                String challengeId = UUID.randomUUID().toString();
                String code = String.format("%06d", random.nextInt(1_000_000));
                challenges.put(challengeId, new String[]{phone, code});
                System.out.println("account server: code " + code + " for " + phone + " (challenge " + challengeId + ")");
                body = new JSONObject().put("challengeId", challengeId);
            } else if (route.equals("POST /v1/billing/auth/verify")) {
                JSONObject request = read(exchange);
                String[] challenge = challenges.get(request.optString("challengeId"));
                if (challenge == null || !challenge[1].equals(request.optString("code"))) {
                    error(exchange, 400, "INVALID_CODE", "Неверный код");
                    return;
                }
                challenges.remove(request.optString("challengeId"));
                String accountId = accounts.computeIfAbsent(challenge[0], phone -> "acc_" + UUID.randomUUID().toString().replace("-", ""));
                String sessionToken = UUID.randomUUID().toString();
                sessions.put(sessionToken, accountId);
                body = status(accountId).put("sessionToken", sessionToken);
            } else if (route.equals("GET /v1/billing/me")) {
                if (!sessions.containsKey(token)) {
                    error(exchange, 401, "UNAUTHORIZED", "Сессия не найдена");
                    return;
                }
                body = status(sessions.get(token));
            } else if (route.equals("POST /v1/auth/logout")) {
                sessions.remove(token);
                body = new JSONObject().put("ok", true);
            } else {
                error(exchange, 404, "NOT_FOUND", "Нет такого запроса");
                return;
            }
        } catch (Exception e) {
            error(exchange, 400, "INVALID_REQUEST", "Некорректный запрос");
            return;
        }
        send(exchange, 200, body);
    }

    /** The account's status with nothing paid, and a lease signed with this stand-in's own key. */
    private JSONObject status(String accountId) throws Exception {
        long now = System.currentTimeMillis();
        byte[] payload = new JSONObject().put("accountId", accountId).put("environment", "production")
                .put("productId", "elradex_monthly").put("serverTime", now).put("accessUntil", 0L)
                .put("leaseUntil", now + 60L * 60L * 1000L).toString().getBytes(StandardCharsets.UTF_8);
        Signature signer = Signature.getInstance("SHA256withRSA");
        signer.initSign(signingKey);
        signer.update(payload);
        return new JSONObject()
                .put("account", new JSONObject().put("id", accountId))
                .put("entitlement", new JSONObject().put("status", "none"))
                .put("signedLease", new JSONObject()
                        .put("payload", Base64.getUrlEncoder().withoutPadding().encodeToString(payload))
                        .put("signature", Base64.getEncoder().encodeToString(signer.sign())));
    }

    private static JSONObject read(HttpExchange exchange) throws Exception {
        try (InputStream in = exchange.getRequestBody()) {
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    private static void error(HttpExchange exchange, int status, String code, String message) throws IOException {
        try {
            send(exchange, status, new JSONObject().put("error", new JSONObject().put("code", code).put("message", message)));
        } catch (org.json.JSONException e) {
            throw new IOException(e);
        }
    }

    private static void send(HttpExchange exchange, int status, JSONObject body) throws IOException {
        byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) { out.write(bytes); }
    }
}
