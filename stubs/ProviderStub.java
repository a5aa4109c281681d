// Stand-in for the sign-in providers (the Google, Salesforce and Snowflake sign-in and token
// endpoints, plugin providers and the Galop proxy), which cannot be reached from here. It serves
// HTTPS on 127.0.0.1:443 for the host names in stubs/hosts, knows the clients listed in
// stubs/clients, and issues fresh random codes and tokens that it remembers while it runs.
// Usage: java stubs/ProviderStub.java KEYSTORE.p12 PASSWORD CLIENTS_FILE
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class ProviderStub {
    static final Set<String> AUTH_PATHS = Set.of("/o/oauth2/auth", "/services/oauth2/authorize", "/oauth/authorize");
    static final Set<String> TOKEN_PATHS = Set.of("/token", "/o/oauth2/token", "/services/oauth2/token", "/oauth/token-request");
    static final String DEFAULT_USER = "user@example.com";
    static final long EXPIRES_IN = 3600;

    record Grant(String client, String redirectUri, String challenge, String user, String scope) {}

    static final Map<String, String> clients = new HashMap<>();
    static final Map<String, Grant> codes = new ConcurrentHashMap<>();
    static final Map<String, Grant> refreshTokens = new ConcurrentHashMap<>();
    static final Map<String, String> accessTokenUsers = new ConcurrentHashMap<>();
    static final Map<String, String> galopRefreshTokenUsers = new ConcurrentHashMap<>();
    static final SecureRandom random = new SecureRandom();

    public static void main(String[] args) throws Exception {
        for (String line : Files.readAllLines(Paths.get(args[2]))) {
            String[] parts = line.trim().split("\\s+");
            if (parts.length == 2 && !parts[0].startsWith("#")) {
                clients.put(parts[0], parts[1]);
            }
        }
        char[] password = args[1].toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(args[0])) {
            keyStore.load(in, password);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keyStore, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keyManagers.getKeyManagers(), null, null);

        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", exchange -> {
            try {
                handle(exchange);
            } catch (Exception e) {
                e.printStackTrace();
                send(exchange, 500, "text/plain", "error");
            }
        });
        server.start();
        System.out.println("Provider stand-in listening on 127.0.0.1:443");
    }

    static void handle(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath();
        System.out.println(method + " " + exchange.getRequestHeaders().getFirst("Host") + path);
        if (method.equals("GET") && AUTH_PATHS.contains(path)) {
            authorize(exchange, parse(exchange.getRequestURI().getRawQuery()));
        } else if (method.equals("POST") && TOKEN_PATHS.contains(path)) {
            token(exchange, parse(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
        } else if (method.equals("GET") && path.startsWith("/id/")) {
            identity(exchange);
        } else if (method.equals("GET") && path.startsWith("/prod/v1/auth/")) {
            galopAuthorize(exchange, parse(exchange.getRequestURI().getRawQuery()));
        } else if (method.equals("POST") && path.startsWith("/prod/v1/refresh/")) {
            galopRefresh(exchange, parse(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
        } else {
            send(exchange, 404, "text/html", "<html><body>Not found</body></html>");
        }
    }

    /** The user always approves a known client; an unknown one is refused through the redirect. */
    static void authorize(HttpExchange exchange, Map<String, String> query) throws IOException {
        // A real authorization endpoint shows the user a sign-in and consent page before
        // redirecting; this stub redirects back with a code at once and accepts any redirect_uri
        // without matching it to one registered for the client.
        String redirectUri = query.get("redirect_uri");
        if (redirectUri == null) {
            send(exchange, 400, "text/plain", "redirect_uri is missing");
            return;
        }
        Map<String, String> answer = new LinkedHashMap<>();
        String challenge = query.get("code_challenge");
        if (!clients.containsKey(query.get("client_id"))) {
            answer.put("error", "unauthorized_client");
        } else if (!"code".equals(query.get("response_type"))) {
            answer.put("error", "unsupported_response_type");
        } else if (challenge != null && !"S256".equals(query.get("code_challenge_method"))) {
            answer.put("error", "invalid_request");
        } else {
            // The user comes from the login_hint parameter or a fixed default, whereas a real
            // provider learns it from whoever signs in.
            String user = query.getOrDefault("login_hint", DEFAULT_USER);
            String code = newToken();
            codes.put(code, new Grant(query.get("client_id"), redirectUri, challenge, user, query.getOrDefault("scope", "")));
            answer.put("code", code);
        }
        if (query.containsKey("state")) {
            answer.put("state", query.get("state"));
        }
        redirect(exchange, redirectUri, answer);
    }

    static void token(HttpExchange exchange, Map<String, String> form) throws IOException {
        String client = form.get("client_id");
        String secret = form.get("client_secret");
        String basic = exchange.getRequestHeaders().getFirst("Authorization");
        if (basic != null && basic.startsWith("Basic ")) {
            String[] pair = new String(Base64.getDecoder().decode(basic.substring(6)), StandardCharsets.UTF_8).split(":", 2);
            client = pair[0];
            secret = pair.length > 1 ? pair[1] : null;
        }
        if (client == null || secret == null || !secret.equals(clients.get(client))) {
            error(exchange, 401, "invalid_client");
            return;
        }
        String grantType = String.valueOf(form.get("grant_type"));
        if (grantType.equals("authorization_code")) {
            // Codes are single-use, as with a real provider, but kept with no time limit, while
            // real authorization codes expire within minutes.
            Grant grant = codes.remove(String.valueOf(form.get("code")));
            if (grant == null || !grant.client().equals(client) || !grant.redirectUri().equals(form.get("redirect_uri"))) {
                error(exchange, 400, "invalid_grant");
            } else if (grant.challenge() != null && !grant.challenge().equals(challengeOf(form.get("code_verifier")))) {
                error(exchange, 400, "invalid_grant");
            } else {
                String refreshToken = newToken();
                refreshTokens.put(refreshToken, grant);
                Map<String, Object> tokens = accessTokenFor(grant);
                String host = "https://" + exchange.getRequestHeaders().getFirst("Host");
                tokens.put("refresh_token", refreshToken);
                tokens.put("instance_url", host);
                tokens.put("id", host + "/id/" + URLEncoder.encode(grant.user(), StandardCharsets.UTF_8));
                if (grant.scope().matches("(.*\\s)?email(\\s.*)?")) {
                    tokens.put("id_token", idToken(host, client, grant.user()));
                }
                send(exchange, 200, "application/json", json(tokens));
            }
        } else if (grantType.equals("refresh_token")) {
            Grant grant = refreshTokens.get(String.valueOf(form.get("refresh_token")));
            if (grant == null || !grant.client().equals(client)) {
                error(exchange, 400, "invalid_grant");
            } else {
                send(exchange, 200, "application/json", json(accessTokenFor(grant)));
            }
        } else {
            error(exchange, 400, "unsupported_grant_type");
        }
    }

    static void identity(HttpExchange exchange) throws IOException {
        String bearer = String.valueOf(exchange.getRequestHeaders().getFirst("Authorization"));
        String user = bearer.startsWith("Bearer ") ? accessTokenUsers.get(bearer.substring(7)) : null;
        if (user == null) {
            error(exchange, 401, "invalid_token");
        } else {
            send(exchange, 200, "application/json", json(Map.of("username", user)));
        }
    }

    static void galopAuthorize(HttpExchange exchange, Map<String, String> query) throws IOException {
        String callback = query.get("callbackurl");
        if (callback == null) {
            send(exchange, 400, "text/plain", "callbackurl is missing");
            return;
        }
        String user = query.getOrDefault("username", "");
        user = user.isEmpty() ? DEFAULT_USER : user;
        String accessToken = newToken();
        String refreshToken = newToken();
        accessTokenUsers.put(accessToken, user);
        galopRefreshTokenUsers.put(refreshToken, user);
        Map<String, String> answer = new LinkedHashMap<>();
        answer.put("ACCESSTOKEN", accessToken);
        answer.put("REFRESHTOKEN", refreshToken);
        answer.put("username", user);
        redirect(exchange, callback, answer);
    }

    static void galopRefresh(HttpExchange exchange, Map<String, String> form) throws IOException {
        String user = galopRefreshTokenUsers.get(String.valueOf(form.get("REFRESHTOKEN")));
        if (user == null) {
            error(exchange, 400, "invalid_grant");
            return;
        }
        String accessToken = newToken();
        accessTokenUsers.put(accessToken, user);
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("ACCESSTOKEN", accessToken);
        answer.put("access-token-expires-in", Long.toString(EXPIRES_IN));
        answer.put("access-token-issue-time", Long.toString(System.currentTimeMillis()));
        send(exchange, 200, "application/json", json(answer));
    }

    static Map<String, Object> accessTokenFor(Grant grant) {
        String accessToken = newToken();
        accessTokenUsers.put(accessToken, grant.user());
        Map<String, Object> tokens = new LinkedHashMap<>();
        tokens.put("access_token", accessToken);
        tokens.put("token_type", "Bearer");
        // expires_in is reported, but nothing here ever expires a token: identity accepts any
        // access token issued while the process runs, while a real provider rejects one past its
        // lifetime.
        tokens.put("expires_in", EXPIRES_IN);
        tokens.put("issued_at", Long.toString(System.currentTimeMillis()));
        return tokens;
    }

    /** A JWT whose signature is random: the service reads its payload and checks no signature. */
    static String idToken(String issuer, String client, String user) {
        long now = System.currentTimeMillis() / 1000;
        Map<String, Object> payload = new LinkedHashMap<>();
        payload.put("iss", issuer);
        payload.put("aud", client);
        payload.put("sub", user);
        payload.put("email", user);
        payload.put("iat", now);
        payload.put("exp", now + EXPIRES_IN);
        Base64.Encoder encoder = Base64.getUrlEncoder().withoutPadding();
        return encoder.encodeToString("{\"alg\":\"RS256\",\"typ\":\"JWT\"}".getBytes(StandardCharsets.UTF_8))
                + "." + encoder.encodeToString(json(payload).getBytes(StandardCharsets.UTF_8))
                + "." + encoder.encodeToString(newToken().getBytes(StandardCharsets.UTF_8));
    }

    static String challengeOf(String verifier) {
        if (verifier == null) {
            return null;
        }
        try {
            byte[] hash = MessageDigest.getInstance("SHA-256").digest(verifier.getBytes(StandardCharsets.US_ASCII));
            return Base64.getUrlEncoder().withoutPadding().encodeToString(hash);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static String newToken() {
        byte[] bytes = new byte[24];
        random.nextBytes(bytes);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }

    static Map<String, String> parse(String encoded) {
        Map<String, String> result = new HashMap<>();
        if (encoded != null) {
            for (String pair : encoded.split("&")) {
                String[] kv = pair.split("=", 2);
                if (!kv[0].isEmpty()) {
                    result.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
                            kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
                }
            }
        }
        return result;
    }

    static String json(Map<String, ?> values) {
        StringBuilder out = new StringBuilder("{");
        for (Map.Entry<String, ?> entry : values.entrySet()) {
            out.append(out.length() > 1 ? "," : "").append('"').append(entry.getKey()).append("\":");
            Object value = entry.getValue();
            out.append(value instanceof Number ? value.toString()
                    : "\"" + value.toString().replace("\\", "\\\\").replace("\"", "\\\"") + "\"");
        }
        return out.append('}').toString();
    }

    static void redirect(HttpExchange exchange, String target, Map<String, String> params) throws IOException {
        StringBuilder location = new StringBuilder(target);
        for (Map.Entry<String, String> param : params.entrySet()) {
            location.append(location.indexOf("?") < 0 ? '?' : '&').append(param.getKey()).append('=')
                    .append(URLEncoder.encode(param.getValue(), StandardCharsets.UTF_8));
        }
        exchange.getResponseHeaders().set("Location", location.toString());
        exchange.sendResponseHeaders(302, -1);
        exchange.close();
    }

    static void error(HttpExchange exchange, int status, String error) throws IOException {
        send(exchange, status, "application/json", json(Map.of("error", error)));
    }

    static void send(HttpExchange exchange, int status, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
