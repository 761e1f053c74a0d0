/*
 * MainActivity loads its page from the assets under app.solrilia.local through its WebViewClient,
 * sends links to other hosts out as VIEW intents, and passes sign-in redirects and pushes to the
 * page only after it has finished loading. The tests call that client directly with hand-built
 * requests and read the last JavaScript the WebView evaluated.
 */
package dev.solrilia.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * The activity's content view holds a ViewGroup whose first child is the WebView; this helper
     * breaks if that layout order changes.
     */
    static WebView webOf(MainActivity activity) {
        ViewGroup root = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        return (WebView) root.getChildAt(0);
    }

    /**
     * A main-frame GET with a gesture and no headers, enough for the client to route by URL.
     */
    static WebResourceRequest request(String url) {
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return true; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return true; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }

    @Test
    public void servesThePageFromTheAssetsAndA404ForWhatIsMissing() throws Exception {
        WebView web = webOf(Robolectric.buildActivity(MainActivity.class).setup().get());
        WebViewClient client = shadowOf(web).getWebViewClient();

        // The root URL gives the page, and each asset's MIME type follows its extension.
        WebResourceResponse page = client.shouldInterceptRequest(web, request("https://app.solrilia.local/"));
        assertEquals("text/html", page.getMimeType());
        String html = new String(page.getData().readAllBytes(), StandardCharsets.UTF_8);
        assertTrue(html.contains("<script src=\"app.js\">"));
        assertEquals("text/javascript",
                client.shouldInterceptRequest(web, request("https://app.solrilia.local/app.js")).getMimeType());
        assertEquals("text/css",
                client.shouldInterceptRequest(web, request("https://app.solrilia.local/style.css")).getMimeType());

        // A missing asset gives a 404 response rather than null, while a URL on another host gives
        // null, so the WebView loads it itself.
        WebResourceResponse missing = client.shouldInterceptRequest(web, request("https://app.solrilia.local/nope.js"));
        assertEquals(404, missing.getStatusCode());
        assertEquals(null, client.shouldInterceptRequest(web, request("https://example.org/")));
    }

    @Test
    public void linksToOtherHostsOpenOutside() {
        WebView web = webOf(Robolectric.buildActivity(MainActivity.class).setup().get());
        WebViewClient client = shadowOf(web).getWebViewClient();
        // Links on the page's own host stay in the WebView (false), and links elsewhere are taken
        // over (true) and open as a VIEW intent.
        assertFalse(client.shouldOverrideUrlLoading(web, request("https://app.solrilia.local/help.html")));
        assertTrue(client.shouldOverrideUrlLoading(web, request("https://example.org/page")));
        Intent view = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://example.org/page", view.getDataString());
    }

    @Test
    public void aSignInRedirectReachesThePageOnceItHasLoaded() {
        // A redirect in the launch intent waits until onPageFinished, and its query reaches onAuth
        // still encoded, "code=a%20b".
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("streamforgemobile://auth?code=a%20b"))).setup();
        WebView web = webOf(controller.get());
        assertNull(shadowOf(web).getLastEvaluatedJavascript());
        shadowOf(web).getWebViewClient().onPageFinished(web, "https://app.solrilia.local/");
        assertEquals("window.onAuth && window.onAuth(\"code=a%20b\")", shadowOf(web).getLastEvaluatedJavascript());
        // Once the page has loaded, a new redirect goes through at once, and a fragment wins over
        // the query: "access_token=t&expires_in=60", not "q=1".
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("streamforgemobile://auth?q=1#access_token=t&expires_in=60")));
        assertEquals("window.onAuth && window.onAuth(\"access_token=t&expires_in=60\")",
                shadowOf(web).getLastEvaluatedJavascript());
    }

    @Test
    public void pushesBeforeThePageLoadsAreDropped() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        WebView web = webOf(activity);
        Core core = Core.get(activity);
        // Pushes are posted to the main looper, so it is idled before checking; the early log line
        // is dropped, not held until the page loads.
        core.log("info", "early");
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(web).getLastEvaluatedJavascript());
        shadowOf(web).getWebViewClient().onPageFinished(web, "https://app.solrilia.local/");
        core.log("info", "late");
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(web).getLastEvaluatedJavascript().startsWith("window.onPush && window.onPush(\"log\",{\"level\":\"info\",\"msg\":\"late\""));
    }
}
