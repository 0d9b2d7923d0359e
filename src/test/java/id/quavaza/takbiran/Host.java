/*
 * Stands in for Android around AudioCacheService: the constructor starts and binds it, and tests
 * then call start, step and await. Step drains Robolectric's queue of started services, running
 * each class through one controller kept in started, then idles the main looper so posted work and
 * local broadcasts run. Each broadcast whose action joins a SENDERS name and an EVENTS name lands
 * in broadcasts. Await polls until a match or until timeoutMillis passes, and close destroys every
 * service it created. serve and AUDIO provide the HTTP fixture that the downloads read.
 */
package id.quavaza.takbiran;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

/**
 * Does Android's part for the tests and the example: creates AudioCacheService with a START intent
 * and binds it, runs each service that the app starts through its own lifecycle, runs the main
 * looper and records each broadcast that the app sends on LocalBroadcastManager.
 */
final class Host {
    /**
     * The filter gets all 5 × 11 = 55 combinations; an event outside these lists is never
     * recorded, so awaiting it times out.
     */
    static final String[] SENDERS = {"AudioCache", "AudioCacheLoader", "AudioCacheSaver", "AudioCacheUpdater", "FileDownloader"};
    static final String[] EVENTS = {"STATUS_CHANGE", "DOWNLOADING", "PROGRESS", "DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "CANCELLED", "SAVED", "LOADED", "FILE_NOT_FOUND", "ERROR"};

    final Application app = RuntimeEnvironment.getApplication();
    final List<Intent> broadcasts = new ArrayList<>();
    final ServiceController<AudioCacheService> controller;
    final AudioCacheService service;
    /**
     * Wall-clock limit per await call.
     */
    long timeoutMillis = 10000;
    /**
     * Keyed by class name, so a service started again reuses its controller; insertion order sets
     * the order close destroys them in.
     */
    private final Map<String, ServiceController<? extends Service>> started = new LinkedHashMap<>();
    /**
     * Shared by every startCommand here, so each start id is new: 1 for the constructor, then
     * counting up.
     */
    private int startId;
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent);
            if (print) {
                System.out.println(describe(intent));
            }
        }
    };
    private final boolean print;

    @SuppressWarnings("unchecked")
    Host(boolean print) {
        this.print = print;
        IntentFilter filter = new IntentFilter();
        for (String sender : SENDERS) {
            for (String event : EVENTS) {
                filter.addAction("id.quavaza.takbiran." + sender + ".broadcast." + event);
            }
        }
        // Lets intents that carry the default category still match the filter.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        Intent start = new Intent(app, AudioCacheService.class).setAction("id.quavaza.takbiran.AudioCache.action.START");
        controller = Robolectric.buildService(AudioCacheService.class, start).create().startCommand(0, ++startId);
        // The binder hands out the service object itself, so tests call its methods directly; the
        // cast is unchecked, hence the suppression.
        service = ((ServiceBinder<AudioCacheService>) controller.get().onBind(start)).getService();
    }

    /**
     * Hands the running AudioCacheService an intent, as a client's startService does.
     */
    void start(String action, String... extras) {
        Intent intent = new Intent("id.quavaza.takbiran.AudioCache.action." + action);
        // Extras come in name, value pairs; an odd count throws at extras[i + 1]. For example,
        // ("DELETE", "FROM_URI", uri) gives action ...action.DELETE with the extra
        // ...extra.FROM_URI set to uri.
        for (int i = 0; i < extras.length; i += 2) {
            intent.putExtra("id.quavaza.takbiran.extra." + extras[i], extras[i + 1]);
        }
        controller.withIntent(intent).startCommand(0, ++startId);
    }

    /**
     * Starts the services that the app has asked for, then runs what the main looper holds.
     */
    void step() {
        Intent intent;
        // Each call takes the next queued start, so the loop drains the queue.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            String name = intent.getComponent().getClassName();
            ServiceController<? extends Service> controller = started.get(name);
            // Only the first start of a class builds and creates it, as Android calls onCreate
            // once per running service.
            if (controller == null) {
                try {
                    controller = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create();
                }
                catch (ClassNotFoundException ex) {
                    throw new AssertionError(ex);
                }
                started.put(name, controller);
            }
            controller.withIntent(intent).startCommand(0, ++startId);
        }
        // Runs everything queued on the main looper so far, including broadcasts posted by
        // background threads.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Steps until one of the events, such as "AudioCache.SAVED", is broadcast, and takes it from
     * the record.
     */
    Intent await(String... events) {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (true) {
            step();
            for (Intent intent : broadcasts) {
                for (String event : events) {
                    // "AudioCache.SAVED" becomes "id.quavaza.takbiran.AudioCache.broadcast.SAVED";
                    // every dot is replaced, so names must have exactly one dot.
                    if (intent.getAction().equals("id.quavaza.takbiran." + event.replace(".", ".broadcast."))) {
                        // The oldest recorded broadcast matching any of the events wins, whatever
                        // order the events are given in; removing during iteration is harmless
                        // because the method returns at once.
                        broadcasts.remove(intent);
                        return intent;
                    }
                }
            }
            assertTrue("no " + Arrays.toString(events) + " in " + broadcasts, System.currentTimeMillis() < end);
            try {
                // The short sleep lets download threads progress between steps.
                Thread.sleep(5);
            }
            catch (InterruptedException ex) {
                throw new AssertionError(ex);
            }
        }
    }

    /**
     * Unlike await, this steps once, neither waits nor removes the match.
     */
    boolean received(String event) {
        step();
        for (Intent intent : broadcasts) {
            if (intent.getAction().equals("id.quavaza.takbiran." + event.replace(".", ".broadcast."))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Destroys the services, as Android does when the app goes, and stops listening.
     */
    void close() {
        controller.destroy();
        for (ServiceController<? extends Service> controller : started.values()) {
            controller.destroy();
        }
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
    }

    static String describe(Intent intent) {
        // Strips the package prefix, giving text such as "AudioCache.broadcast.SAVED
        // FILENAME=downloads".
        StringBuilder text = new StringBuilder(intent.getAction().replace("id.quavaza.takbiran.", ""));
        Bundle extras = intent.getExtras();
        if (extras != null) {
            for (String key : extras.keySet()) {
                text.append(' ').append(key.replace("id.quavaza.takbiran.extra.", "")).append('=').append(extras.get(key));
            }
        }
        return text.toString();
    }

    /**
     * A server on 127.0.0.1 for the tests: /NAME.mp3 answers 4096 bytes of audio/mpeg, slowly
     * when NAME starts with "slow"; /missing.mp3 answers 404 and /page.mp3 text/html.
     */
    static HttpServer serve() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Each exchange runs on its own pooled thread, so a slow response does not hold up others.
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            exchange.getResponseHeaders().add("Content-Type", path.equals("/page.mp3") ? "text/html; charset=utf-8" : "audio/mpeg");
            // The length is always 4096, and the same body follows even with a 404.
            exchange.sendResponseHeaders(path.equals("/missing.mp3") ? 404 : 200, 4096);
            try (OutputStream out = exchange.getResponseBody()) {
                // 64 chunks of 64 bytes make 4096; slow paths flush each chunk and wait 50 ms,
                // about 3.2 s in all.
                for (int i = 0; i < 64; i++) {
                    out.write(AUDIO, i * 64, 64);
                    if (path.startsWith("/slow")) {
                        out.flush();
                        Thread.sleep(50);
                    }
                }
            }
            catch (Exception ex) {
                // The client went away.
            }
        });
        server.start();
        return server;
    }

    static final byte[] AUDIO = new byte[4096];

    static {
        for (int i = 0; i < AUDIO.length; i++) {
            // The byte cast keeps the low 8 bits, so the pattern 0..255 repeats 16 times.
            AUDIO[i] = (byte) i;
        }
    }
}
