/*
 * Stand-in for the Android support library's LocalBroadcastManager, which no registry here serves:
 * only the members that this project calls. A broadcast goes to every receiver whose filter
 * matches it (IntentFilter.match), on the main thread; it may be sent from any thread.
 */
package android.support.v4.content;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;
import android.util.Pair;

import java.util.ArrayList;

public class LocalBroadcastManager {

    private static LocalBroadcastManager instance;

    private final Context appContext;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private final ArrayList<Pair<BroadcastReceiver, IntentFilter>> registrations = new ArrayList<>();

    private LocalBroadcastManager(Context context) {
        appContext = context;
    }

    /**
     * One instance for the application, as the support library keeps it.
     */
    public static synchronized LocalBroadcastManager getInstance(Context context) {
        // A new application context drops every registration here; the support library keeps its
        // first instance.
        if (instance == null || instance.appContext != context.getApplicationContext()) {
            instance = new LocalBroadcastManager(context.getApplicationContext());
        }
        return instance;
    }

    public synchronized void registerReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        registrations.add(new Pair<>(receiver, filter));
    }

    public synchronized void unregisterReceiver(BroadcastReceiver receiver) {
        for (int i = registrations.size() - 1; i >= 0; i--) {
            if (registrations.get(i).first == receiver) {
                registrations.remove(i);
            }
        }
    }

    public synchronized boolean sendBroadcast(final Intent intent) {
        boolean matched = false;
        for (final Pair<BroadcastReceiver, IntentFilter> registration : registrations) {
            if (registration.second.match(appContext.getContentResolver(), intent, false, "LocalBroadcastManager") >= 0) {
                matched = true;
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // A receiver unregistered before delivery no longer gets the broadcast
                        if (isRegistered(registration)) {
                            registration.first.onReceive(appContext, intent);
                        }
                    }
                });
            }
        }
        return matched;
    }

    private synchronized boolean isRegistered(Pair<BroadcastReceiver, IntentFilter> registration) {
        return registrations.contains(registration);
    }
}
