package dev.solrilia.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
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

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    static WebView webOf(MainActivity activity) {
        ViewGroup root = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        return (WebView) root.getChildAt(0);
    }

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

        WebResourceResponse page = client.shouldInterceptRequest(web, request("https://app.solrilia.local/"));
        assertEquals("text/html", page.getMimeType());
        String html = new String(page.getData().readAllBytes(), StandardCharsets.UTF_8);
        assertTrue(html.contains("<script src=\"app.js\">"));
        assertEquals("text/javascript",
                client.shouldInterceptRequest(web, request("https://app.solrilia.local/app.js")).getMimeType());
        assertEquals("text/css",
                client.shouldInterceptRequest(web, request("https://app.solrilia.local/style.css")).getMimeType());

        WebResourceResponse missing = client.shouldInterceptRequest(web, request("https://app.solrilia.local/nope.js"));
        assertEquals(404, missing.getStatusCode());
        assertEquals(null, client.shouldInterceptRequest(web, request("https://example.org/")));
    }
}
