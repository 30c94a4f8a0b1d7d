/*
 * Test helper that registers itself with the app's LocalBroadcastManager for the given actions and
 * keeps every intent it receives. await then runs Robolectric's main looper to deliver queued
 * broadcasts and scans the kept list, so it must be built before the code under test sends
 * anything.
 */
package did.chicapps.violetta;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Collects the app's local broadcasts of the given actions, as a client of the services would.
 */
class ReceivedBroadcasts extends BroadcastReceiver {
    final List<Intent> intents = new ArrayList<>();

    ReceivedBroadcasts(Context context, String... actions) {
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }
        // Adding the default category lets intents that carry CATEGORY_DEFAULT still match, since
        // every category on an intent must appear in the filter.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(this, filter);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        intents.add(intent);
    }

    /**
     * Runs the main looper, where work done in the background reports, until the action arrives.
     */
    Intent await(String action) throws InterruptedException {
        // Polls every 10 ms for up to 10 seconds, then fails with the action and the list of
        // intents received so far.
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(10)) {
            shadowOf(getMainLooper()).idle();
            // Returns the first match in arrival order and never removes it, so a repeated await
            // for the same action returns the same intent.
            for (Intent intent : intents) {
                if (action.equals(intent.getAction())) {
                    return intent;
                }
            }
        }
        throw new AssertionError("no " + action + " among " + intents);
    }
}
