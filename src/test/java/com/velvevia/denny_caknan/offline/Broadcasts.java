/*
 * Test receiver that records every local broadcast of the given actions in arrival order. Tests
 * can count them, fetch the last one of an action, and wait for a condition. Each instance
 * registers itself when built and keeps recording until the test ends.
 */
package com.velvevia.denny_caknan.offline;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Test helper: records the local broadcasts of the given actions, and runs the main looper while
 * the services' worker threads go on.
 */
class Broadcasts extends BroadcastReceiver {

    final List<Intent> received = new ArrayList<>();

    Broadcasts(String... actions) {
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }
        // IntentFilter.match needs each category of the intent to be in the filter, so intents
        // sent with CATEGORY_DEFAULT would be missed without this.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(this, filter);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        received.add(intent);
    }

    int count(String action) {
        int count = 0;
        for (Intent intent : received) {
            count += action.equals(intent.getAction()) ? 1 : 0;
        }
        return count;
    }

    /**
     * Scans the whole list and keeps the latest match; gives null when none matched.
     */
    Intent last(String action) {
        Intent result = null;
        for (Intent intent : received) {
            result = action.equals(intent.getAction()) ? intent : result;
        }
        return result;
    }

    /** Runs the main looper until done holds, for ten seconds at most. */
    static void runUntil(BooleanSupplier done) throws InterruptedException {
        // The first idle runs before the first check, so work already posted counts. The timeout
        // is checked only between sleeps of 10 ms, so a test fails a little after ten seconds.
        long end = System.currentTimeMillis() + 10000;
        shadowOf(Looper.getMainLooper()).idle();
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
