/*
 * Keeps the signed-in session as one JSON object, persisted under the "session" preference key,
 * and every read and write of it goes through synchronized methods on one instance. token() hands
 * back the stored access token while more than a minute of its life remains. Otherwise it posts
 * the refresh token to the server's token endpoint, copies the session with the new tokens and
 * stores the copy through set(). patch() calls token() first, so it either sends a fresh bearer
 * token or fails with SignedOut, which token() raises after clearing the session when the refresh
 * is refused.
 */
package dev.solrilia.mobile;

import android.content.SharedPreferences;
import android.util.Base64;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The signed-in session, kept in shared preferences.
 *
 * Talks to Supabase Auth and REST over plain HTTP: one call refreshes the
 * access token, another patches rows with the viewer's own access token.
 */
final class Auth {

    private static final MediaType JSON = MediaType.get("application/json");

    private final SharedPreferences prefs;
    /**
     * A server slower than these limits surfaces as an IOException from execute().
     */
    private final OkHttpClient http = new OkHttpClient.Builder()
            .connectTimeout(15, TimeUnit.SECONDS).readTimeout(20, TimeUnit.SECONDS).build();

    /**
     * Holds url, key, access_token, refresh_token and expires_at in epoch seconds; token() swaps
     * in a new object instead of editing this one.
     */
    private JSONObject session;

    Auth(SharedPreferences prefs) {
        this.prefs = prefs;
        // Missing or unreadable stored JSON becomes an empty object, so the instance starts signed
        // out.
        this.session = Core.parse(prefs.getString("session", "{}"));
    }

    synchronized boolean signedIn() {
        // Only the refresh token decides this, so an expired access token still counts as signed
        // in.
        return !session.optString("refresh_token").isEmpty();
    }

    synchronized JSONObject get() { return session; }
    synchronized String url()     { return session.optString("url"); }
    synchronized String key()     { return session.optString("key"); }

    synchronized void set(JSONObject s) {
        // Null clears the session; apply() writes to disk in the background while the in-memory
        // value changes at once.
        this.session = s == null ? new JSONObject() : s;
        prefs.edit().putString("session", this.session.toString()).apply();
    }

    /** Return a valid access token, trading the refresh token for a new one when it is about to expire. */
    synchronized String token() throws IOException {
        if (!signedIn()) throw new SignedOut();
        // Example: expires_at 1000 and now 930 gives 940 > 930, so the stored token is reused; at
        // now 945 it refreshes. A missing expires_at reads as 0 and always refreshes.
        if (session.optLong("expires_at") - 60 > System.currentTimeMillis() / 1000) {
            return session.optString("access_token");
        }
        // quote() escapes the token so it forms a valid JSON string.
        String body = "{\"refresh_token\":" + JSONObject.quote(session.optString("refresh_token")) + "}";
        Request req = new Request.Builder()
                .url(url() + "/auth/v1/token?grant_type=refresh_token")
                .header("apikey", key())
                .post(RequestBody.create(body, JSON))
                .build();
        try (Response res = http.newCall(req).execute()) {
            // The body is read before the status checks, while the response is still open.
            String text = res.body() == null ? "" : res.body().string();
            // These two codes are taken to mean the refresh token itself was refused, unlike other
            // failures, which keep the session.
            if (res.code() == 400 || res.code() == 401) {
                // The refresh token is no longer accepted: drop the session.
                set(new JSONObject());
                throw new SignedOut();
            }
            if (!res.isSuccessful()) throw new IOException("Supabase answered " + res.code());
            JSONObject d = new JSONObject(text);
            // Copying through toString carries url, key and any other fields over, and leaves the
            // object earlier returned by get() unchanged.
            JSONObject rotated = new JSONObject(session.toString());
            rotated.put("access_token", d.optString("access_token"))
                   .put("refresh_token", d.optString("refresh_token"))
                   .put("expires_at", d.optLong("expires_at",
                           System.currentTimeMillis() / 1000 + d.optLong("expires_in", 3600)));
            set(rotated);
            return rotated.optString("access_token");
        } catch (JSONException e) {
            // Parse errors are turned into IOException so callers handle a single exception type.
            throw new IOException("bad answer from Supabase");
        }
    }

    /** The user id, read from the token payload without verifying it. */
    synchronized String uid() {
        String token = session.optString("access_token");
        // Reads the stored token without refreshing it; the claims sit in the second dot-separated
        // part, and any decode or parse failure yields an empty string.
        String[] parts = token.split("\\.");
        if (parts.length < 2) return "";
        try {
            byte[] payload = Base64.decode(parts[1],
                    Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
            return new JSONObject(new String(payload, StandardCharsets.UTF_8))
                    .optString("sub");
        } catch (Exception e) {
            return "";
        }
    }

    /** PATCH rows of a table and return the HTTP status. */
    int patch(String table, JSONObject row) throws IOException {
        String token = token();
        Request req = new Request.Builder()
                .url(url() + "/rest/v1/" + table)
                .header("apikey", key())
                .header("Authorization", "Bearer " + token)
                .header("Prefer", "return=minimal")
                .patch(RequestBody.create(row.toString(), JSON))
                .build();
        try (Response res = http.newCall(req).execute()) {
            // Non-2xx codes are returned, not thrown; only transport errors and SignedOut raise.
            return res.code();
        }
    }

    /**
     * Being an IOException, it is caught by plain IOException handlers unless checked first with
     * instanceof.
     */
    static final class SignedOut extends IOException {
        SignedOut() { super("signed out"); }
    }
}
