/*
 * Collects local broadcasts for a test. The constructor registers the recorder with
 * LocalBroadcastManager for the given actions, and onReceive appends each intent to received.
 * actions() first idles the main looper so that broadcasts still queued there are delivered before
 * it lists them. Tests either read action suffixes through actions() or fetch the latest intent of
 * one kind with last() to check its extras. The recorder stays registered, and received is emptied
 * only by callers such as AudioServiceTest.events().
 */
package com.prinerel.lagunarutolengkapmp3;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/** Records the local broadcasts of the given actions, in order. */
final class BroadcastRecorder extends BroadcastReceiver {
    /**
     * Package-visible so tests can read it directly and clear it between steps; intents are kept
     * in delivery order.
     */
    final List<Intent> received = new ArrayList<>();

    BroadcastRecorder(Context context, String... actions) {
        IntentFilter filter = new IntentFilter();
        for (String action : actions)
            filter.addAction(action);
        // Intents that carry the default category still match; an intent with no categories
        // matches whatever categories the filter lists.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(this, filter);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        received.add(intent);
    }

    /** Runs what the main looper has queued, then lists the actions received so far. */
    List<String> actions() {
        shadowOf(Looper.getMainLooper()).idle();
        List<String> actions = new ArrayList<>();
        for (Intent intent : received)
            actions.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
        return actions;
    }

    /**
     * Scans all received intents and returns the latest whose action ends with a dot plus the
     * suffix, or null if none matches. The dot keeps "PROGRESS" from matching an action ending in,
     * say, "XPROGRESS". Unlike actions(), it does not idle the looper first.
     */
    Intent last(String actionSuffix) {
        Intent found = null;
        for (Intent intent : received)
            if (intent.getAction().endsWith("." + actionSuffix))
                found = intent;
        return found;
    }
}
