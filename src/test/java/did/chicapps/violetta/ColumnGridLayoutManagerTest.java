/*
 * Checks that ColumnGridLayoutManager, set up with three columns, widens to four on a 1440dp-wide
 * landscape screen and keeps four after being detached and attached again, while a 1080dp-wide
 * portrait screen leaves the default three.
 */
package did.chicapps.violetta;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class ColumnGridLayoutManagerTest {
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    private final RecyclerView view = new RecyclerView(activity);

    private int columnsOnceLaidOut() {
        // The manager is set only once, so a second call lays out the same instance again.
        if (view.getLayoutManager() == null) {
            view.setLayoutManager(new ColumnGridLayoutManager(activity, 3));
        }
        activity.setContentView(view);
        // Idling the main looper lets the layout pass run before the span count is read.
        shadowOf(getMainLooper()).idle();
        return ((ColumnGridLayoutManager) view.getLayoutManager()).getSpanCount();
    }

    @Test
    @Config(qualifiers = "w1440dp-h1080dp-land-mdpi")
    public void adaptsTheColumnsToAWiderViewAndKeepsThemWhenAttachedAgain() {
        assertEquals(4, columnsOnceLaidOut());
        // Replacing the content view detaches the RecyclerView, so the next call attaches it anew.
        activity.setContentView(new View(activity));
        assertEquals(4, columnsOnceLaidOut());
    }

    @Test
    @Config(qualifiers = "w1080dp-h1440dp-port-mdpi")
    public void keepsTheDefaultWhereNotToAdapt() {
        assertEquals(3, columnsOnceLaidOut());
    }
}
