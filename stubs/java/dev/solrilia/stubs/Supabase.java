/*
 * Stand-in for Supabase: auth (refresh tokens it issued are traded for a new access and refresh
 * token; any other gets 401) and REST (PATCH /rest/v1/presence?user_id=eq.{id} with that user's
 * access token updates the user's row in memory; a column the row doesn't have gets 400).
 */
package dev.solrilia.stubs;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;

import org.json.JSONException;
import org.json.JSONObject;

public final class Supabase {

    private static final SecureRandom RANDOM = new SecureRandom();

    /** The anon key the app must send as apikey. */
    public final String key = "anon-" + random();
    /** Lifetime of the access tokens it issues, in seconds. */
    public volatile long lifetime = 3600;

    private final Stubs stubs;
    private final Map<String, String> refresh = new ConcurrentHashMap<>();   // refresh token → user id
    private final Map<String, String> access = new ConcurrentHashMap<>();    // access token → user id
    private final Map<String, JSONObject> rows = new ConcurrentHashMap<>();  // user id → presence row
    private final Set<String> columns = new LinkedHashSet<>(List.of("user_id", "live", "live_platforms",
            "updated_at", "live_since", "live_channels", "connected_platforms"));

    Supabase(Stubs stubs) { this.stubs = stubs; }

    /**
     * Signs a user in as the sign-in page would: gives the redirect's parameters
     * (access_token, refresh_token, expires_in, token_type) and makes the user's presence row.
     */
    public String signIn(String uid, String email) throws JSONException {
        rows.putIfAbsent(uid, new JSONObject(Map.of("user_id", uid, "live", false)));
        JSONObject t = issue(uid, email);
        return "access_token=" + t.optString("access_token") + "&refresh_token=" + t.optString("refresh_token")
                + "&expires_in=" + lifetime + "&token_type=bearer";
    }

    /** The presence table has no such column from now on. */
    public synchronized void dropColumn(String column) { columns.remove(column); }

    /** The user's presence row as it stands. */
    public JSONObject row(String uid) { return rows.get(uid); }

    MockResponse handle(RecordedRequest request) {
        try {
            return route(request);
        } catch (JSONException e) {
            return error(400, "Bad JSON: " + e.getMessage());
        }
    }

    private MockResponse route(RecordedRequest request) throws JSONException {
        if (!key.equals(request.getHeader("apikey"))) return error(401, "Invalid API key");
        String path = request.getPath();
        if (path.equals("/auth/v1/token?grant_type=refresh_token") && "POST".equals(request.getMethod())) {
            String token = new JSONObject(request.getBody().readUtf8()).optString("refresh_token");
            String uid = refresh.remove(token);
            stubs.record("supabase refresh " + (uid == null ? "refused" : "for " + uid));
            if (uid == null) return error(401, "Invalid Refresh Token");
            return new MockResponse().setBody(issue(uid, "").toString());
        }
        if (path.startsWith("/rest/v1/presence?user_id=eq.") && "PATCH".equals(request.getMethod())) {
            String uid = path.substring("/rest/v1/presence?user_id=eq.".length());
            String auth = String.valueOf(request.getHeader("Authorization"));
            if (!uid.equals(access.get(auth.replaceFirst("^Bearer ", "")))) return error(401, "JWT expired or invalid");
            JSONObject body = new JSONObject(request.getBody().readUtf8());
            synchronized (this) {
                for (Iterator<String> it = body.keys(); it.hasNext(); ) {
                    String column = it.next();
                    if (!columns.contains(column)) {
                        stubs.record("presence " + uid + " refused column " + column);
                        return error(400, "Could not find the '" + column + "' column of 'presence'");
                    }
                }
            }
            JSONObject row = rows.computeIfAbsent(uid, k -> new JSONObject());
            for (Iterator<String> it = body.keys(); it.hasNext(); ) {
                String column = it.next();
                row.put(column, body.opt(column));
            }
            stubs.record("presence " + uid + " " + body);
            return new MockResponse().setResponseCode(204);
        }
        return error(404, "No route");
    }

    private JSONObject issue(String uid, String email) {
        long exp = System.currentTimeMillis() / 1000 + lifetime;
        String payload = new JSONObject(Map.of("sub", uid, "email", email, "exp", exp, "role", "authenticated")).toString();
        String accessToken = b64("{\"alg\":\"HS256\",\"typ\":\"JWT\"}") + "." + b64(payload) + "." + random();
        String refreshToken = random();
        access.put(accessToken, uid);
        refresh.put(refreshToken, uid);
        return new JSONObject(Map.of("access_token", accessToken, "refresh_token", refreshToken,
                "expires_in", lifetime, "expires_at", exp, "token_type", "bearer"));
    }

    private static MockResponse error(int code, String message) {
        return new MockResponse().setResponseCode(code).setBody(new JSONObject(Map.of("message", message)).toString());
    }

    private static String b64(String s) {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(s.getBytes(StandardCharsets.UTF_8));
    }

    private static String random() {
        byte[] b = new byte[12];
        RANDOM.nextBytes(b);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(b);
    }
}
