/*
 * Hosts a single WebView that shows a page loaded from the app's assets, exposes a bridge object
 * to that page's scripts, and relays live events and sign-in results from native code into it.
 * Requests to the fixed origin are answered from the APK assets by shouldInterceptRequest, and
 * navigations anywhere else are handed to other apps. The page calls into Core through Bridge, and
 * Core calls back through onPush once this activity has registered as a listener. Sign-in
 * redirects on the custom scheme wait in pendingAuth until onPageFinished marks the page ready,
 * then go to window.onAuth.
 */
package dev.solrilia.mobile;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Insets;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.window.OnBackInvokedDispatcher;

import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONObject;

/**
 * The whole app: the web/ settings UI rendered in a WebView, its assets
 * served from the APK through a request intercept under https://
 * (fully offline, in-app), with Android bridges wired to the Core engine
 * via @JavascriptInterface. Sign-in redirects arrive back here in handle().
 */
public class MainActivity extends Activity implements Core.Listener {

    private static final String ORIGIN = "https://app.solrilia.local/";
    private Core core;
    private WebView web;
    /**
     * Set by the first onPageFinished and never cleared; until then pushes are dropped and auth
     * fragments are queued.
     */
    private boolean pageReady;
    private String pendingAuth; // OAuth #session delivered before the page loaded

    /**
     * Methods exposed to the page as window.Android; WebView calls them on a background thread, so
     * anything that touches views or starts activities is posted with runOnUiThread.
     */
    class Bridge {

        @JavascriptInterface
        public void open(String url) {
            // Only https URLs are opened, and always outside the WebView through launch();
            // anything else, null included, is ignored.
            if (url == null || !url.startsWith("https://")) return;
            runOnUiThread(() -> launch(Uri.parse(url)));
        }

        @JavascriptInterface
        public String state() {
            // Returned as JSON text for the page to parse, as voices() and getSession() also are.
            return core.state().toString();
        }

        @JavascriptInterface
        public void saveSettings(String json) {
            core.saveSettings(Core.parse(json));
        }

        @JavascriptInterface
        public void connect() {
            // Asks for the notification permission before connecting, so the status notification
            // can be shown on API 33 and later.
            askNotifications();
            core.connect();
        }

        @JavascriptInterface
        public void disconnect() {
            core.disconnect();
        }

        @JavascriptInterface
        public void test(String type) {
            core.test(type);
        }

        @JavascriptInterface
        public void say(String text) {
            core.speaker.say(text, true);
        }

        @JavascriptInterface
        public void sound(String name) {
            // The volume comes from the stored alerts settings and is 0.8 when that object has no
            // volume.
            core.sounds.play(name,
                    (float) core.settings().optJSONObject("alerts").optDouble("volume", 0.8));
        }

        @JavascriptInterface
        public void skip() {
            core.speaker.skipAll();
        }

        @JavascriptInterface
        public void mute(String target, boolean muted) {
            core.setMuted(target, muted);
        }

        @JavascriptInterface
        public String voices() {
            return core.speaker.voices().toString();
        }

        @JavascriptInterface
        public void ttsSettings() {
            runOnUiThread(() -> {
                try {
                    // Straight to the engine config screen.
                    startActivity(new Intent("com.android.settings.TTS_SETTINGS")
                            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                } catch (Exception ignored) {
                }
            });
        }

        /** Release manifest (public JSON) for the update check. */
        @JavascriptInterface
        public String latest() {
            // Runs synchronously on the bridge thread, bounded to 10 seconds for the whole call; a
            // non-2xx answer, a missing body or any exception gives "".
            Request request = new Request.Builder()
                    .url(UPDATE_URL).header("Cache-Control", "no-cache").build();
            try (Response response = new OkHttpClient.Builder()
                    .callTimeout(10, TimeUnit.SECONDS).build()
                    .newCall(request).execute()) {
                return response.isSuccessful() && response.body() != null
                        ? response.body().string() : "";
            } catch (Exception e) {
                return "";
            }
        }

        @JavascriptInterface
        public void setSession(String json) {
            core.auth.set(Core.parse(json));
        }

        @JavascriptInterface
        public String getSession() {
            return core.auth.get().toString();
        }

        @JavascriptInterface
        public String token() {
            // Three outcomes let the page tell a signed-out user apart from a failed token fetch:
            // the token itself, "", or "error:" plus the message.
            try {
                return core.auth.token();
            } catch (Auth.SignedOut e) {
                return ""; // plain "signed out"
            } catch (Exception e) {
                return "error:" + e.getMessage(); // any other failure
            }
        }

        @JavascriptInterface
        public void signOut() {
            // Runs on its own thread, so the bridge call returns at once without waiting for
            // Core.signOut.
            new Thread(core::signOut).start();
        }

        @JavascriptInterface
        public void account(String json) {
            // Stored under key "account" in the private "solrilia" preferences, with null saved
            // as an empty object.
            getSharedPreferences("solrilia", Context.MODE_PRIVATE).edit()
                    .putString("account", json == null ? "{}" : json).apply();
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        core = Core.get(this);

        getWindow().setStatusBarColor(Color.parseColor("#18181b"));
        getWindow().setNavigationBarColor(Color.parseColor("#18181b"));

        web = new WebView(this);
        web.setBackgroundColor(Color.parseColor("#18181b"));
        WebSettings st = web.getSettings();
        st.setJavaScriptEnabled(true);
        st.setDomStorageEnabled(true);
        // File and content URLs are disabled, so every page asset comes through the intercept
        // below.
        st.setAllowFileAccess(false);
        st.setAllowContentAccess(false);
        // This name makes the Bridge methods reachable as window.Android from page scripts.
        web.addJavascriptInterface(new Bridge(), "Android");
        web.setWebViewClient(new WebViewClient() {
            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                Uri uri = request.getUrl();
                if (!ORIGIN.startsWith(uri.getScheme() + "://" + uri.getHost() + "/")) {
                    return null; // not our origin
                }
                // A root or missing path maps to index.html; otherwise the leading slash is
                // dropped, so /js/app.js opens the asset js/app.js.
                String path = uri.getPath() == null || uri.getPath().equals("/")
                        ? "index.html" : uri.getPath().substring(1);
                try {
                    InputStream in = getAssets().open(path);
                    return new WebResourceResponse(mime(path), "utf-8", in);
                } catch (IOException e) {
                    // A missing asset gets an explicit 404 instead of null, so the request is not
                    // passed on to the network.
                    return new WebResourceResponse("text/plain", "utf-8",
                            404, "Not found", null, null);
                }
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                Uri uri = request.getUrl();
                if (ORIGIN.startsWith(uri.getScheme() + "://" + uri.getHost() + "/")) {
                    // Returning false lets the WebView load same-origin links itself; other links
                    // go to launch(), and returning true cancels the in-app load.
                    return false; // stay in the app
                }
                launch(uri); // open elsewhere
                return true;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // deliverAuth needs the page's scripts loaded, so a fragment queued by handle() is
                // sent only now.
                pageReady = true;
                if (pendingAuth != null) {
                    deliverAuth(pendingAuth);
                    pendingAuth = null;
                }
            }
        });

        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(Color.parseColor("#18181b"));
        root.addView(web, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        if (Build.VERSION.SDK_INT >= 30) {
            root.setOnApplyWindowInsetsListener((v, insets) -> {
                // Pads the root by the system bars, display cutout and keyboard so page content
                // sits clear of them; returning CONSUMED stops the insets from also reaching the
                // WebView.
                Insets bars = insets.getInsets(WindowInsets.Type.systemBars()
                        | WindowInsets.Type.displayCutout() | WindowInsets.Type.ime());
                v.setPadding(bars.left, bars.top, bars.right, bars.bottom);
                return WindowInsets.CONSUMED;
            });
        }
        setContentView(root);
        // Requests an inset pass so the listener runs with the current insets.
        root.requestApplyInsets();

        if (Build.VERSION.SDK_INT >= 33) {
            // From API 33 back gestures reach this callback, and older versions reach back()
            // through onBackPressed.
            getOnBackInvokedDispatcher().registerOnBackInvokedCallback(
                    OnBackInvokedDispatcher.PRIORITY_DEFAULT, this::back);
        }

        core.addListener(this);
        // The launch intent is handled before loading, so a sign-in redirect that started the
        // activity is queued in pendingAuth rather than lost.
        handle(getIntent());
        web.loadUrl(ORIGIN);
    }

    @Override
    protected void onDestroy() {
        // Unregistering stops Core from calling onPush into a destroyed activity's WebView.
        core.removeListener(this);
        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent); // streamforgemobile:// lands here
        handle(intent);
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onBackPressed() {
        back();
    }

    private void back() {
        // Let the page handle back first; otherwise move the task to the back.
        web.evaluateJavascript("window.goBack ? window.goBack() : false", result -> {
            // The script result arrives as JSON text, so only a literal boolean true from goBack
            // counts as handled; otherwise moveTaskToBack(true) hides the app without finishing
            // the activity.
            if (!"true".equals(result)) moveTaskToBack(true);
        });
    }

    @Override
    public void onPush(String type, JSONObject payload) {
        // Pushes that arrive before the page is ready are dropped, not queued.
        if (!pageReady) return;
        // type is quoted as a JS string literal, while the payload's JSON text goes in directly as
        // an object literal, e.g. window.onPush("feed",{...}).
        String js = "window.onPush && window.onPush("
                + JSONObject.quote(type) + "," + payload + ")";
        // onPush may come from any thread, so the script is posted to the UI thread, where the
        // WebView must be used.
        runOnUiThread(() -> web.evaluateJavascript(js, null));
    }

    private void handle(Intent intent) {
        Uri data = intent == null ? null : intent.getData();
        if (data == null || !"streamforgemobile".equals(data.getScheme())) return;
        String fragment = data.getEncodedFragment();
        // Reads the fragment and falls back to the query, so a redirect ending in #a=1 or ?a=1
        // gives "a=1" either way, still percent-encoded.
        if (fragment == null) fragment = data.getEncodedQuery();
        if (fragment == null) return;
        if (pageReady) deliverAuth(fragment);
        else pendingAuth = fragment;
    }

    private void deliverAuth(String session) {
        // The session is quoted so it reaches window.onAuth as a single JS string.
        String js = "window.onAuth && window.onAuth(" + JSONObject.quote(session) + ")";
        web.evaluateJavascript(js, null);
    }

    private static String mime(String path) {
        if (path.endsWith(".html")) return "text/html";
        if (path.endsWith(".js")) return "text/javascript";
        if (path.endsWith(".css")) return "text/css";
        if (path.endsWith(".json")) return "application/json";
        if (path.endsWith(".svg")) return "image/svg+xml";
        if (path.endsWith(".png")) return "image/png";
        // Any unlisted extension is served as generic binary.
        return "application/octet-stream";
    }

    /** Release manifest endpoint. */
    static String UPDATE_URL =
            "https://updates.example/mobile/latest.json";

    private void launch(Uri uri) {
        // When no app can handle the link, the request is silently dropped.
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, uri)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        } catch (ActivityNotFoundException ignored) {
        }
    }

    private void askNotifications() {
        // Below API 33, notifications need no runtime permission.
        if (Build.VERSION.SDK_INT < 33) return;
        if (checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS)
                == PackageManager.PERMISSION_GRANTED) return;
        // Posted to the UI thread because this is reached from a bridge call; connect() goes on
        // without waiting for the user's answer.
        runOnUiThread(() -> requestPermissions(
                new String[]{android.Manifest.permission.POST_NOTIFICATIONS}, 1));
    }
}
