/*
 * JUnit rule that, after each test, reflectively clears LocalBroadcastManager's static instance so
 * the next test gets a fresh manager.
 */
package did.chicapps.violetta;

import android.support.v4.content.LocalBroadcastManager;
import java.lang.reflect.Field;
import org.junit.rules.ExternalResource;

/**
 * Robolectric reuses one sandbox (and so the support library's static state) for all tests of a
 * JVM: LocalBroadcastManager.getInstance() would keep the first test's Application and receivers.
 */
public class ResetSingletonsRule extends ExternalResource {
    @Override
    protected void after() {
        try {
            Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
            instance.setAccessible(true);
            // Static field, so the target object is null.
            instance.set(null, null);
        } catch (ReflectiveOperationException e) {
            // A missing or renamed field fails the test instead of silently leaving stale state.
            throw new AssertionError(e);
        }
    }
}
