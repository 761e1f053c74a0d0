/*
 * Stand-in for the outside servers the app talks to, on one MockWebServer on this machine:
 * TikTok's web and its LIVE websocket plus the signing service (TikTok), Supabase's auth and
 * REST (Supabase), and the release manifest of the update check (served from the text given to
 * release()). The app is pointed here by TikTokLive.TIKTOK, TikTokLive.SIGN_URL,
 * MainActivity.UPDATE_URL and the session's url. Everything the stand-ins see that matters is
 * recorded, in order, in records().
 */
package dev.solrilia.stubs;

import java.io.Closeable;
import java.io.IOException;
import java.net.InetAddress;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;
import java.util.logging.Level;
import java.util.logging.Logger;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

public final class Stubs implements Closeable {

    private final MockWebServer server = new MockWebServer();
    private final List<String> records = new CopyOnWriteArrayList<>();
    private volatile Consumer<String> onRecord = line -> {};
    private volatile String release;

    public final TikTok tiktok = new TikTok(this);
    public final Supabase supabase = new Supabase(this);

    public Stubs() throws IOException {
        // MockWebServer's own log says nothing the records don't (a dropped socket shows as a crash).
        Logger.getLogger(MockWebServer.class.getName()).setLevel(Level.OFF);
        server.setDispatcher(new Dispatcher() {
            @Override public MockResponse dispatch(RecordedRequest request) {
                String path = request.getPath();
                if (path.startsWith("/auth/") || path.startsWith("/rest/")) return supabase.handle(request);
                if (path.startsWith("/latest.json")) {
                    String text = release;
                    return text == null ? new MockResponse().setResponseCode(404) : new MockResponse().setBody(text);
                }
                return tiktok.handle(request);
            }
        });
        server.start(InetAddress.getByName("127.0.0.1"), 0);
    }

    /** The base URL, http://127.0.0.1:port, without a trailing slash. */
    public String url() {
        String u = server.url("/").toString();
        return u.substring(0, u.length() - 1);
    }

    /** The release manifest's text, or null for none (a 404). */
    public void release(String text) { release = text; }

    public List<String> records() { return records; }

    public void onRecord(Consumer<String> listener) { onRecord = listener; }

    void record(String line) {
        records.add(line);
        onRecord.accept(line);
    }

    @Override public void close() throws IOException {
        server.shutdown();
    }
}
