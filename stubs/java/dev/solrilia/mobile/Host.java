/*
 * The host's part of running the app here, where Robolectric is its Android: it starts the
 * stand-ins in stubs/ and points the app's URLs at them, launches MainActivity as the launcher
 * does, reports the page loaded and the TTS engine ready as a device would, starts and stops
 * LiveService when the app asks, and makes the page's calls through the Android bridge. It prints,
 * as they come, what reaches the page, each line spoken, the sounds played (through
 * RecordingAudioTrack, the phone's audio output), the vibrations, the screens the app opens, the
 * notification and what the stand-ins recorded.
 *
 * Run with: mvn -q test -Dtest=Host -Dscript=stubs/example.script (see README).
 */
package dev.solrilia.mobile;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.Vibrator;
import android.speech.tts.TextToSpeech;
import android.speech.tts.Voice;
import android.view.ViewGroup;
import android.webkit.WebView;

import dev.solrilia.stubs.RecordingAudioTrack;
import dev.solrilia.stubs.Stubs;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowTextToSpeech;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingAudioTrack.class)
public class Host {

    /** Everything seen so far, one line each, as printed. */
    public final List<String> seen = new CopyOnWriteArrayList<>();
    public Consumer<String> print = line -> {};
    public Stubs stubs;
    public ActivityController<MainActivity> activity;
    public WebView web;
    public TextToSpeech tts;
    public ServiceController<LiveService> service;
    /** The redirect's parameters, for {access_token}, {refresh_token} and {expires_in} in calls. */
    private final Map<String, String> fragment = new HashMap<>();
    private Application app;
    private String lastJs;
    private int spoken;
    private int sounds;
    private long[] lastPattern;
    private String lastNotification = "";

    /** Starts the stand-ins, points the app at them and gives it a fresh Core. */
    public Host start() throws Exception {
        RecordingAudioTrack.played.clear();
        stubs = new Stubs();
        stubs.onRecord(line -> emit("stub: " + line));
        TikTokLive.TIKTOK = stubs.url();
        TikTokLive.SIGN_URL = stubs.url();
        MainActivity.UPDATE_URL = stubs.url() + "/latest.json";
        app = RuntimeEnvironment.getApplication();
        restart();
        // The voices a device would have installed.
        ShadowTextToSpeech.addVoice(new Voice("en-us-x-one", Locale.US, Voice.QUALITY_HIGH, Voice.LATENCY_NORMAL, false, null));
        ShadowTextToSpeech.addVoice(new Voice("en-gb-x-two", Locale.UK, Voice.QUALITY_NORMAL, Voice.LATENCY_NORMAL, true, null));
        return this;
    }

    /** A new process: Core is one per process, and the next launch builds it anew. */
    public void restart() throws Exception {
        Field instance = Core.class.getDeclaredField("instance");
        instance.setAccessible(true);
        Core old = (Core) instance.get(null);
        if (old != null) {
            // Its last status change may still call Core.get: let the old one finish first.
            old.live.disconnect();
            old.sounds.shutdown();
            Field loop = TikTokLive.class.getDeclaredField("loop");
            loop.setAccessible(true);
            ((ExecutorService) loop.get(old.live)).submit(() -> {}).get(10, TimeUnit.SECONDS);
        }
        instance.set(null, null);
        activity = null;
    }

    /** Opens MainActivity as the launcher does, or hands it the intent when it is open. */
    public void launch(Intent intent) {
        if (activity != null) {
            activity.newIntent(intent);
        } else {
            activity = Robolectric.buildActivity(MainActivity.class, intent).setup();
            ViewGroup root = (ViewGroup) ((ViewGroup) activity.get().findViewById(android.R.id.content)).getChildAt(0);
            web = (WebView) root.getChildAt(0);
            collect();
            // The page has loaded, and the device's TTS engine reports ready.
            shadowOf(web).getWebViewClient().onPageFinished(web, shadowOf(web).getLastLoadedUrl());
            tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
            spoken = 0;
            shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        }
        collect();
    }

    /** A page's call through the Android bridge; prints and returns what it returns. */
    public Object call(String method, String... args) throws Exception {
        Object bridge = shadowOf(web).getJavascriptInterface("Android");
        for (Method m : bridge.getClass().getMethods()) {
            if (!m.getName().equals(method) || m.getParameterCount() != args.length) continue;
            Object[] values = new Object[args.length];
            for (int i = 0; i < args.length; i++) {
                values[i] = m.getParameterTypes()[i] == boolean.class ? Boolean.parseBoolean(args[i]) : fill(args[i]);
            }
            emit("call: " + method + (args.length == 0 ? "" : " " + String.join(" ", args)));
            // WebView calls the bridge on a thread of its own while the main thread runs on.
            FutureTask<Object> task = new FutureTask<>(() -> m.invoke(bridge, values));
            new Thread(task, "JavaBridge").start();
            while (!task.isDone() || !shadowOf(Looper.getMainLooper()).isIdle()) step();
            Object result;
            try {
                result = task.get();
            } catch (ExecutionException e) {
                throw (Exception) e.getCause().getCause();
            }
            if (m.getReturnType() != void.class) emit("  → " + result);
            collect();
            return result;
        }
        throw new IllegalArgumentException("The bridge has no " + method + " taking " + args.length);
    }

    /** Lets the app run for a while, as the main thread of a device would. */
    public void pump(long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        do step(); while (System.currentTimeMillis() < end);
    }

    private void step() throws InterruptedException {
        if (shadowOf(Looper.getMainLooper()).isIdle()) Thread.sleep(5);
        else shadowOf(Looper.getMainLooper()).runOneTask();
        collect();
    }

    /** One line of a script. */
    public void line(String line) throws Exception {
        String[] w = line.trim().split("\\s+", 2);
        String rest = w.length > 1 ? w[1] : "";
        String[] a = rest.split("\\s+");
        switch (w[0]) {
            case "": case "#": return;
            case "account": stubs.tiktok.account(a[0], a[1], a[2], a[3].equals("live"), a.length < 5); return;
            case "events": stubs.tiktok.events(Files.readAllLines(Path.of(rest))); return;
            case "release": stubs.release(Files.readString(Path.of(rest))); return;
            case "drop-column": stubs.supabase.dropColumn(rest); return;
            case "limit": stubs.tiktok.limit(rest.equals("on")); return;
            case "drop": stubs.tiktok.drop(); return;
            case "wait": pump(Long.parseLong(rest)); return;
            case "launch": launch(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)); return;
            case "redirect": {
                emit("sign-in page: " + a[0] + " signs in");
                String params = stubs.supabase.signIn(a[0], a.length > 1 ? a[1] : "");
                for (String p : params.split("&")) fragment.put(p.split("=", 2)[0], p.split("=", 2)[1]);
                launch(new Intent(Intent.ACTION_VIEW, Uri.parse("streamforgemobile://auth#" + params)));
                return;
            }
            case "notify": notification(rest); return;
            case "back": back(Boolean.parseBoolean(rest)); return;
            case "mute": call("mute", a[0], a[1]); return;
            default:
                if (rest.isEmpty()) call(w[0]);
                else call(w[0], rest);
        }
    }

    /** Presses a button of the status notification: "Stop" or "Skip TTS". */
    public void notification(String button) throws Exception {
        Notification n = shadowOf(service.get()).getLastForegroundNotification();
        for (Notification.Action action : n.actions) {
            if (action.title.toString().equalsIgnoreCase(button)) {
                emit("notification button: " + action.title);
                action.actionIntent.send();
                collect();
                return;
            }
        }
        throw new IllegalArgumentException("No notification button " + button);
    }

    /** The back gesture; the page's window.goBack() answers pageHandled. */
    public void back(boolean pageHandled) {
        emit("back gesture");
        activity.get().onBackPressed();
        collect();
        shadowOf(web).getLastEvaluatedJavascriptCallback().onReceiveValue(String.valueOf(pageHandled));
        if (shadowOf(activity.get()).isTaskMovedToBack()) emit("task moved back");
    }

    private String fill(String arg) {
        String s = arg.replace("{stub}", stubs.url()).replace("{key}", stubs.supabase.key);
        for (Map.Entry<String, String> e : fragment.entrySet()) s = s.replace("{" + e.getKey() + "}", e.getValue());
        return s;
    }

    private void emit(String line) {
        seen.add(line);
        print.accept(line);
    }

    /** Picks up what the app did since the last look. */
    private void collect() {
        hostServices();
        if (web != null) {
            String js = shadowOf(web).getLastEvaluatedJavascript();
            if (js != null && js != lastJs) emit("page: " + js);
            lastJs = js;
        }
        // An alert's sound starts before it vibrates, and it vibrates before it speaks.
        for (; sounds < RecordingAudioTrack.played.size(); sounds++) {
            RecordingAudioTrack.Cue cue = RecordingAudioTrack.played.get(sounds);
            emit("sound: " + cue.samples().length + " samples, volume " + cue.volume());
        }
        long[] pattern = shadowOf((Vibrator) app.getSystemService(Vibrator.class)).getPattern();
        if (pattern != null && pattern != lastPattern) emit("vibrate: " + Arrays.toString(pattern));
        lastPattern = pattern;
        if (tts != null) {
            List<String> lines = shadowOf(tts).getSpokenTextList();
            for (; spoken < lines.size(); spoken++) emit("speak: " + lines.get(spoken));
        }
        for (Intent i; (i = shadowOf(app).getNextStartedActivity()) != null; ) {
            emit("opens: " + i.getAction() + (i.getData() == null ? "" : " " + i.getDataString()));
        }
        Notification n = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(1);
        String shown = n == null ? "" : n.extras.getString(Notification.EXTRA_TITLE) + " — "
                + n.extras.getString(Notification.EXTRA_TEXT);
        if (!shown.equals(lastNotification)) emit("notification: " + (shown.isEmpty() ? "(none)" : shown));
        lastNotification = shown;
    }

    /** Starts and stops LiveService as the system does when the app asks. */
    private void hostServices() {
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
            if (service == null) service = Robolectric.buildService(LiveService.class, i).create();
            service.withIntent(i).startCommand(0, 1);
        }
        for (Intent i; (i = shadowOf(app).getNextStoppedService()) != null; ) {
            if (service != null) service.destroy();
            service = null;
            app.getSystemService(NotificationManager.class).cancel(1);
        }
    }

    /** The start command: runs the script named by -Dscript. */
    @Test
    public void run() throws Exception {
        String script = System.getProperty("script");
        if (script == null) return;
        print = System.out::println;
        start();
        try {
            for (String line : Files.readAllLines(Path.of(script))) {
                if (!line.isBlank() && !line.startsWith("#")) line(line);
            }
        } finally {
            stubs.close();
        }
    }
}
