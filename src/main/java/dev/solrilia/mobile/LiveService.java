/*
 * Runs a foreground service whose ongoing notification mirrors the connection state held by Core,
 * and whose buttons route back into this service as STOP and SKIP intents. onCreate sets up the
 * notification channel once and takes a partial wake lock. onStartCommand either handles a button
 * action or promotes the service to the foreground, and onDestroy drops the lock. The static
 * start, stop and update helpers let other code drive the service without binding, and update
 * reposts under the same id so the shown text follows status changes.
 */
package dev.solrilia.mobile;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;

/**
 * Foreground service that keeps reading your LIVE while the app is off-screen
 * — the status notification shows the live connection state and offers
 * Stop / Skip TTS, and a partial wake lock keeps the CPU running.
 */
public class LiveService extends Service {

    private static final String CHANNEL = "live";
    private static final int ID = 1;
    private static final String STOP = "dev.solrilia.mobile.STOP";
    private static final String SKIP = "dev.solrilia.mobile.SKIP";

    private PowerManager.WakeLock wake;

    static void start(Context context) {
        context.startForegroundService(new Intent(context, LiveService.class));
    }

    static void stop(Context context) {
        context.stopService(new Intent(context, LiveService.class));
    }

    /** Refresh the status line if the service is up (no-op otherwise). */
    static void update(Context context) {
        if (!Core.get(context).running()) return;
        NotificationManager nm = context.getSystemService(NotificationManager.class);
        if (nm != null) {
            try {
                // Reusing ID replaces the foreground notification in place rather than adding a
                // second one.
                nm.notify(ID, build(context));
            } catch (SecurityException ignored) { // POST_NOTIFICATIONS on 33+
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        NotificationManager nm = getSystemService(NotificationManager.class);
        // The channel is created only when absent, so repeated service starts leave in place any
        // changes the user made to it.
        if (nm != null && nm.getNotificationChannel(CHANNEL) == null) {
            NotificationChannel channel = new NotificationChannel(
                    CHANNEL, "While you're LIVE", NotificationManager.IMPORTANCE_LOW);
            channel.setDescription("Shows that SolriLia is reading your LIVE");
            channel.setShowBadge(false);
            nm.createNotificationChannel(channel);
        }
        PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
        // A partial lock keeps the CPU on while the screen is off; the timeout of 12 × 60 × 60 ×
        // 1000 = 43,200,000 ms lets the system drop it even if onDestroy never runs.
        wake = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "SolriLia:live");
        // Not reference counted, so the single release in onDestroy frees it however often it was
        // acquired.
        wake.setReferenceCounted(false);
        // A live stream can last hours; hold the lock for up to 12 hours.
        wake.acquire(12 * 60 * 60 * 1000L);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The system may pass a null intent, in which case the action counts as absent and the
        // service starts normally.
        String action = intent == null ? null : intent.getAction();
        Core core = Core.get(this);

        // Button actions from the notification are handled here and return without re-posting the
        // notification.
        if (STOP.equals(action)) {
            core.disconnect();
            // START_NOT_STICKY means the system does not recreate the service on its own after the
            // process is killed.
            return START_NOT_STICKY;
        }
        if (SKIP.equals(action)) {
            core.speaker.skipAll();
            return START_NOT_STICKY;
        }

        Notification notification = build(this);
        // From API 29 the foreground type is passed explicitly, declared as media playback.
        if (Build.VERSION.SDK_INT >= 29) {
            startForeground(ID, notification,
                    ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK);
        } else {
            startForeground(ID, notification);
        }
        return START_NOT_STICKY;
    }

    private static Notification build(Context context) {
        Core core = Core.get(context);
        String status = core.status();
        String title;
        switch (status) {
            case "connected": title = "Connected to your LIVE"; break;
            case "connecting": title = "Connecting to TikTok…"; break;
            case "error": title = "Can’t connect right now"; break;
            case "waiting": title = "Waiting for your LIVE"; break;
            default: title = "SolriLia"; break;
        }
        // When Core has no detail text, the line falls back to "@" plus the live username, e.g.
        // "@name".
        String text = core.detail().isEmpty() ? "@" + core.live.username() : core.detail();

        // Distinct request codes 0, 1 and 2 keep the three PendingIntents apart,
        // FLAG_UPDATE_CURRENT refreshes them on each rebuild, and FLAG_IMMUTABLE stops receivers
        // from altering them.
        PendingIntent openInt = PendingIntent.getActivity(context, 0,
                Core.openApp(context),
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        PendingIntent stopInt = PendingIntent.getService(context, 1,
                new Intent(context, LiveService.class).setAction(STOP),
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        PendingIntent skipInt = PendingIntent.getService(context, 2,
                new Intent(context, LiveService.class).setAction(SKIP),
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

        // setOnlyAlertOnce keeps the repeated update() reposts from sounding or vibrating again.
        Notification.Builder b = new Notification.Builder(context, CHANNEL)
                .setSmallIcon(R.drawable.ic_stat)
                .setContentTitle(title)
                .setContentText(text)
                .setContentIntent(openInt)
                .setOngoing(true)
                .setOnlyAlertOnce(true)
                .setShowWhen(false)
                .addAction(new Notification.Action.Builder(null, "Skip TTS", skipInt).build())
                .addAction(new Notification.Action.Builder(null, "Stop", stopInt).build());
        if (Build.VERSION.SDK_INT >= 31) {
            // Show the notification right away on Android 12+.
            b.setForegroundServiceBehavior(Notification.FOREGROUND_SERVICE_IMMEDIATE);
        }
        return b.build();
    }

    @Override
    public void onDestroy() {
        if (wake != null) {
            if (wake.isHeld()) wake.release();
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returns null because the service is only started, never bound.
        return null;
    }
}
