/*
 * Hosts the app under Robolectric so that a run shows its real behaviour rather than stubs.
 * Intents the app starts are taken from the application shadow and handed to service instances
 * kept in a map, one per class. After each handoff, the loop idles the main looper, each
 * IntentService's own looper and a paused executor that holds the app's AsyncTasks. This continues
 * until a whole pass finds nothing to do. The test launches the activity and may tap one row. It
 * then prints the list rows and status and draws the window into a 480x800 PNG.
 */
package com.gallevik.gaza.Ringtones;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * The app's start, and the host that the tests run it in. Robolectric runs no service that the app
 * starts: this host hands each started intent to the real service (one instance per service, as
 * Android keeps them), binds the activity to the real AudioCacheService, and runs the services'
 * workers, AsyncTasks and local broadcasts until nothing more is started.
 * Start: mvn -B test -Dtest=RunApp (with -Dapp.tap=N to tap row N, the tone server running).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RunApp {
    /**
     * Keyed by service class; an entry leaves when its service stops itself or when stop() ends
     * everything, so the next start builds a fresh instance with onCreate run again.
     */
    private final Map<Class<?>, Service> services = new HashMap<Class<?>, Service>();
    /**
     * Holds every AsyncTask the app executes until run() calls runAll, so background work happens
     * only at points the host chooses.
     */
    private final PausedExecutorService executor = new PausedExecutorService();
    private ActivityController<Audio271328> controller;
    /**
     * Shared across all services and pre-incremented, so the first delivered start gets id 1 and
     * ids never repeat within one host.
     */
    private int startId;

    /** A new host is a new process: the app's static state starts empty; its files stay. */
    public RunApp() {
        Audio271328_PlaylistManager.setCurrentPlaylist(null);
        ReflectionHelpers.setStaticField(AudioCacheService.class, "cacheMaps", null);
        // Dropping the singleton makes getInstance build a new manager, so receivers registered
        // under an earlier host never see this host's broadcasts.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        ShadowPausedAsyncTask.overrideExecutor(executor);
        // Every data source the player opens reports a 1000 ms duration and no preparation delay,
        // so prepare succeeds without reading real audio.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** The running instance of a service, created when there is none. */
    <T extends Service> T service(Class<T> cls) {
        Service service = services.get(cls);
        if (service == null) {
            // create() calls onCreate only; no start is delivered until deliver() calls
            // onStartCommand.
            service = Robolectric.buildService(cls).create().get();
            services.put(cls, service);
        }
        return cls.cast(service);
    }

    /** Launches the activity, bound to the real AudioCacheService, and runs what it starts. */
    Audio271328 launch() {
        AudioCacheService cache = service(AudioCacheService.class);
        // The activity's bindService then receives the binder of the same instance that started
        // intents reach, so bound calls and started work share one service's state.
        shadowOf(app()).setComponentNameAndServiceForBindService(
                new ComponentName(app(), AudioCacheService.class), cache.onBind(null));
        // setup() drives the activity through create, start and resume and makes it visible; run()
        // then handles whatever those callbacks started or posted.
        controller = Robolectric.buildActivity(Audio271328.class).setup();
        run();
        return controller.get();
    }

    /** Starts a service as the app does, and runs it. */
    void start(Intent intent) {
        app().startService(intent);
        run();
    }

    /** The local broadcasts with these actions that the app sends from now on, in order. */
    static List<Intent> record(String... actions) {
        List<Intent> received = new ArrayList<Intent>();
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }
        // An intent matches only if the filter lists each of its categories, so this lets
        // broadcasts tagged with the default category through; uncategorized ones match anyway.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter);
        return received;
    }

    /** A server of the test's own on 127.0.0.1, on a free port, answering every path. */
    static HttpServer serve(HttpHandler handler) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", handler);
        server.start();
        return server;
    }

    /** Runs the app until nothing more is started and no work is left. */
    void run() {
        while (true) {
            // Idling first lets posted callbacks start services or queue tasks before this pass
            // checks for them.
            shadowOf(Looper.getMainLooper()).idle();
            Intent next = shadowOf(app()).getNextStartedService();
            if (next != null) {
                // Robolectric records a bindService as a start too: the binding is made above.
                if (!next.filterEquals(new Intent(app(), AudioCacheService.class))) {
                    deliver(next);
                }
            } else if (executor.runAll() == 0) {
                return;
            }
        }
    }

    /** Runs the app until the condition holds, for work on threads of the app's own. */
    void runUntil(BooleanSupplier condition) throws InterruptedException {
        run();
        // Polls at most 500 times with a 10 ms sleep, so about five seconds of waiting plus run
        // time. It returns without failing if the condition never holds.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            run();
        }
    }

    private void deliver(Intent intent) {
        Class<? extends Service> cls;
        try {
            // A started intent without an explicit component would throw here; an unknown class
            // becomes a test failure.
            cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
        Service service = service(cls);
        service.onStartCommand(intent, 0, ++startId);
        if (service instanceof IntentService) {
            // An IntentService hands each start to its worker looper; idling that looper here runs
            // onHandleIntent before control returns.
            shadowOf((Looper) ReflectionHelpers.getField(service, "mServiceLooper")).idle();
        }
        // The shadow records stopSelf; destroying and forgetting the service mirrors Android
        // ending it, and a later start recreates it.
        if (shadowOf(service).isStoppedBySelf()) {
            service.onDestroy();
            services.remove(cls);
        }
    }

    /** Ends the activity and every service, as when the process goes. */
    void stop() {
        if (controller != null) {
            // Android ends an activity in this order, so the activity's teardown callbacks see the
            // states they expect.
            controller.pause().stop().destroy();
        }
        for (Service service : services.values()) {
            service.onDestroy();
        }
        services.clear();
        // Teardown may post messages or start work, which this last pass drains.
        run();
    }

    static String screen(Audio271328 activity) {
        ListView list = activity.findViewById(R.id.tracks);
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < list.getCount(); i++) {
            text.append(list.getItemAtPosition(i)).append('\n');
        }
        // Yields one line per row using each item's toString, then a final status line with no
        // trailing newline.
        return text.append("status: ").append(((TextView) activity.findViewById(R.id.status)).getText()).toString();
    }

    @Test
    public void start() throws Exception {
        Audio271328 activity = launch();
        String tap = System.getProperty("app.tap");
        if (tap != null) {
            ListView list = activity.findViewById(R.id.tracks);
            // The row index comes from -Dapp.tap; a value that is not a number throws
            // NumberFormatException. The click carries a null view and id 0.
            list.performItemClick(null, Integer.parseInt(tap), 0);
            runUntil(() -> !String.valueOf(((TextView) activity.findViewById(R.id.status)).getText()).startsWith("Downloading"));
        }
        System.out.println(screen(activity));
        View decor = activity.getWindow().getDecorView();
        // No real window lays out the decor view, so it is measured and laid out at exactly
        // 480x800 before drawing.
        decor.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, 480, 800);
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        // The path is relative to the working directory; if target does not exist there, opening
        // the stream throws.
        try (FileOutputStream out = new FileOutputStream("target/screenshot.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: target/screenshot.png");
    }
}
