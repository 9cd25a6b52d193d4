package com.velvevia.denny_caknan.offline;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

/**
 * An IntentService of the cache: its running job stops when the service is destroyed, and it
 * answers with local broadcasts that carry the extras it was started with.
 */
abstract class CancellableIntentService extends IntentService
{
    /**
     * Set when the service is destroyed, so that a running job stops and reports CANCELLED.
     */
    volatile boolean cancelled;

    CancellableIntentService (String name)
    {
        super (name);
    }

    @Override
    public void onDestroy ()
    {
        // This is set before super.onDestroy while the worker may still be in onHandleIntent, and
        // jobs poll this flag between steps.
        cancelled = true;

        super.onDestroy ();
    }

    /**
     * A broadcast of that action, in category DEFAULT, with the extras of startIntent.
     */
    static Intent newBroadcast (String action, Intent startIntent)
    {
        Intent i = new Intent (action);
        i.addCategory (Intent.CATEGORY_DEFAULT);
        // Start extras are copied so receivers can match an answer to its request, such as by key
        // or filename.
        i.putExtras (startIntent);
        return i;
    }

    final void broadcast (Intent broadcast)
    {
        LocalBroadcastManager.getInstance (this).sendBroadcast (broadcast);
    }
}
