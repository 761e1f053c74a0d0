/*
 * Checks how Auth hands out access tokens from a session kept in shared preferences, refreshing it
 * against the session's own url once expiry is near. The first test builds a real session from the
 * Stubs sign-in, so the refresh goes through the Stubs server and rotates both tokens. The second
 * test answers the refresh from a MockWebServer: 400 and 401 end the session, 500 throws a plain
 * IOException and leaves it stored, and a preferences file with no session throws SignedOut at
 * once.
 */
package dev.solrilia.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import dev.solrilia.stubs.Stubs;

import java.io.IOException;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AuthTest {

    /**
     * JUnit builds a new test instance for each test and Robolectric a new application, so this
     * Auth starts each test on an empty "solrilia" preferences file.
     */
    private final Auth auth = new Auth(RuntimeEnvironment.getApplication()
            .getSharedPreferences("solrilia", Context.MODE_PRIVATE));

    /**
     * An expiresAt of 0 is long past, so the first token() call must refresh, and "r0" lets the
     * 500 case show that the stored refresh token survived.
     */
    private static JSONObject session(String url, long expiresAt) throws Exception {
        return new JSONObject().put("access_token", "old").put("refresh_token", "r0")
                .put("expires_at", expiresAt).put("url", url).put("key", "k");
    }

    @Test
    public void aTokenNearExpiryIsRefreshedAndRotated() throws Exception {
        try (Stubs stubs = new Stubs()) {
            JSONObject s = new JSONObject();
            // The sign-in answer is split on "&" and then "=", and each key/value pair is put into
            // the session object.
            for (String p : stubs.supabase.signIn("user-1", "a@b.example").split("&")) s.put(p.split("=")[0], p.split("=")[1]);
            long now = System.currentTimeMillis() / 1000;
            // With expiry an hour ahead, token() returns the stored access token, and the empty
            // records show that no request reached the server.
            auth.set(s.put("expires_at", now + 3600).put("url", stubs.url()).put("key", stubs.supabase.key));
            assertEquals(s.getString("access_token"), auth.token());
            assertTrue(stubs.records().isEmpty());

            // The same session on a copy, now expiring in 59 seconds, which token() treats as
            // close enough to refresh.
            auth.set(new JSONObject(s.toString()).put("expires_at", now + 59));
            String fresh = auth.token();
            assertNotEquals(s.getString("access_token"), fresh);
            assertNotEquals(s.getString("refresh_token"), auth.get().getString("refresh_token"));
            // The stored expiry moves to at least 3000 seconds ahead, so the refreshed session
            // replaced the old one in the preferences.
            assertTrue(auth.get().getLong("expires_at") > now + 3000);
            assertEquals(stubs.url(), auth.url());
            assertEquals("user-1", auth.uid());
            assertEquals(fresh, auth.token());
        }
    }

    @Test
    public void aRefusedRefreshSignsOutAndOtherFailuresKeepTheSession() throws Exception {
        try (MockWebServer server = new MockWebServer()) {
            // Each code is queued for exactly one refresh request, and the expired session forces
            // that request.
            for (int code : new int[]{400, 401}) {
                server.enqueue(new MockResponse().setResponseCode(code));
                auth.set(session(server.url("").toString(), 0));
                try {
                    auth.token();
                    fail();
                } catch (Auth.SignedOut expected) {
                    assertFalse(auth.signedIn());
                }
            }
            server.enqueue(new MockResponse().setResponseCode(500));
            auth.set(session(server.url("").toString(), 0));
            try {
                auth.token();
                fail();
            } catch (IOException e) {
                assertFalse(e instanceof Auth.SignedOut);
                assertEquals("Supabase answered 500", e.getMessage());
                assertEquals("r0", auth.get().getString("refresh_token"));
            }
        }
        // Nothing was ever stored in the "other" file, so token() has no session and throws
        // SignedOut.
        try {
            new Auth(RuntimeEnvironment.getApplication().getSharedPreferences("other", Context.MODE_PRIVATE)).token();
            fail();
        } catch (Auth.SignedOut expected) {
        }
    }
}
