/*
 * A JUnit rule shared by the service tests. Its constructor registers one local receiver for every
 * broadcast action the components may send; start and bind find services through the package
 * manager and keep one instance per class; and await keeps pumping started services and the main
 * looper until the wanted broadcast shows up. Static helpers run a loopback HttpServer on a free
 * port and write fixed responses.
 */
package com.mivorio.dev230101.app279725;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ResolveInfo;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Plays Android's part in the tests: starts each service that the code asks for, found through
 * the manifest, keeps the local broadcasts that the components send, and at the end destroys the
 * services, so that none of their receivers outlives the test in LocalBroadcastManager.
 */
class Host extends ExternalResource {
    /**
     * Package prefix for every action and extra name; await and has take names without it.
     */
    static final String P = "com.mivorio.dev230101.app279725.";

    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Filled by the receiver in arrival order; await removes each intent it returns, so a
     * broadcast is taken only once.
     */
    final List<Intent> broadcasts = new ArrayList<>();
    private final Map<String, Service> services = new HashMap<>();
    /**
     * Counts up across all services, so every onStartCommand gets a distinct start id.
     */
    private int startId;
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent);
        }
    };

    Host() {
        IntentFilter filter = new IntentFilter();
        // An intent's categories must all be in the filter, so adding DEFAULT lets broadcasts that
        // carry it still match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Registers every pair of component and name, whether or not that component sends it, so
        // any test can await any of them.
        for (String component : "AudioCache AudioCacheLoader AudioCacheSaver AudioCacheUpdater FileDownloader Audio30772.PlaylistManager".split(" "))
            for (String name : ("DOWNLOADING DOWNLOADED PROGRESS STATUS_CHANGE ALREADY_IN_CACHE DELETED SAVED LOADED FILE_NOT_FOUND"
                    + " ERROR CANCELLED PLAYLIST_LOADED PLAYLIST_NOT_LOADED PLAYLIST_SAVED PLAYLIST_EXPANDED").split(" "))
                filter.addAction(P + component + ".broadcast." + name);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
    }

    @Override
    protected void after() {
        // Each service that was created is destroyed once, so it can undo what it registered.
        for (Service service : services.values())
            service.onDestroy();
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
    }

    private Service service(Intent intent) throws Exception {
        // Resolved through the manifest, so an intent that names only an action still reaches its
        // service.
        ResolveInfo info = app.getPackageManager().resolveService(intent, 0);
        assertNotNull("not declared in the manifest: " + intent, info);
        Service service = services.get(info.serviceInfo.name);
        // The first start or bind creates the service through Robolectric's controller; later
        // calls reuse that instance, as a running service keeps one.
        if (service == null) {
            service = Robolectric.buildService(Class.forName(info.serviceInfo.name).asSubclass(Service.class), intent)
                    .create().get();
            services.put(info.serviceInfo.name, service);
        }
        return service;
    }

    /** Starts a service as startService does; it is created on its first start. */
    @SuppressWarnings("unchecked")
    <T extends Service> T start(Intent intent) throws Exception {
        Service service = service(intent);
        service.onStartCommand(intent, 0, ++startId);
        return (T) service;
    }

    @SuppressWarnings("unchecked")
    <T> T bind(Class<T> serviceClass) throws Exception {
        // The binder is cast to ServiceBinder, so a service that returns any other binder fails
        // here with ClassCastException.
        IBinder binder = service(new Intent(app, serviceClass)).onBind(new Intent(app, serviceClass));
        return ((ServiceBinder<T>) binder).getService();
    }

    /** Starts what the components asked to start and delivers what was posted to the main thread. */
    void pump() throws Exception {
        Intent next;
        // Robolectric queues startService calls instead of running them; each is replayed here,
        // and a replay may queue more.
        while ((next = shadowOf(app).getNextStartedService()) != null)
            start(next);
        // Then runs what was posted to the main looper, which is where LocalBroadcastManager
        // delivers its broadcasts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Takes the first broadcast of that action (P left off), waiting up to ten seconds for it. */
    Intent await(String action) throws Exception {
        // Ten-second deadline; each round pumps and scans, then sleeps 5 ms so that background
        // threads can post in the meantime.
        long end = System.currentTimeMillis() + 10000;
        do {
            pump();
            for (Intent intent : broadcasts)
                if ((P + action).equals(intent.getAction())) {
                    // Removing inside the for-each is allowed here only because the method returns
                    // at once.
                    broadcasts.remove(intent);
                    return intent;
                }
            Thread.sleep(5);
        } while (System.currentTimeMillis() < end);
        // On timeout, the failure lists the broadcasts that did arrive.
        fail("no " + action + " among " + broadcasts);
        return null;
    }

    /**
     * Only looks: it neither pumps nor removes anything.
     */
    boolean has(String action) {
        for (Intent intent : broadcasts)
            if ((P + action).equals(intent.getAction()))
                return true;
        return false;
    }

    static HttpServer serve(HttpHandler handler) throws IOException {
        // Port 0 asks the system for a free port on the loopback address.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", handler);
        server.start();
        return server;
    }

    static void respond(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        // The length is sent up front, so the body must be exactly these bytes.
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    static String url(HttpServer server, String path) {
        // The bound port is read back, so the URL matches whatever port serve got.
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }
}
