/*
 * Drives MainActivity, the home screen, against the local HTTP server that setUp points
 * Protocol.HOST and Protocol.STAR_HOST at. It checks the product wall, its paging, its empty and
 * failed states and the back dialog. Pages arrive asynchronously, so each test builds the activity
 * with Robolectric and then polls with waitFor until a condition on the views holds. Tests that
 * swap Protocol.HOST rely on the next setUp to point it back at the shared server.
 */
package com.elvevik.star;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.elvevik.fenvolin.adapter.DefaultPictureWallAdapter;
import com.elvevik.fenvolin.model.ProductInfo;
import com.elvevik.fenvolin.protocol.Protocol;
import com.elvevik.fenvolin.view.StaggeredGridView;
import com.elvevik.stub.StubSupport;
import com.fenvolin.star.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class HomeTest {

    /**
     * Runs before every test. StubSupport keeps one server for the whole run in a static field but
     * resets both hosts each time, which undoes a host swapped in by an earlier test.
     */
    @Before
    public void setUp() throws Exception {
        StubSupport.server();
    }

    /** The wall's grid: below the pull header and the header views, above the footer. */
    static AdapterView<?> gridOf(StaggeredGridView wall) {
        // Child 0 of the wall is a container whose third child, index 2, is the grid. The casts
        // hold only while that child order stays; otherwise this throws ClassCastException or
        // returns the wrong view.
        return (AdapterView<?>) ((ViewGroup) wall.getChildAt(0)).getChildAt(2);
    }

    private static int wallCount(MainActivity activity) {
        StaggeredGridView wall = (StaggeredGridView) activity.findViewById(R.id.photoview);
        // A hidden wall reads as 0 items, so a wait for 30 succeeds only once the wall is visible
        // and filled.
        return wall.getVisibility() == View.VISIBLE ? gridOf(wall).getAdapter().getCount() : 0;
    }

    private static String loadingMessage(MainActivity activity) {
        View info = activity.findViewById(R.id.loadinginfoview);
        // Returns an empty string while the info view is hidden, so equals and startsWith checks
        // stay false until a message is actually shown.
        return info.getVisibility() == View.VISIBLE
                ? ((TextView) info.findViewById(R.id.message)).getText().toString() : "";
    }

    /**
     * Delegates to StubSupport, which idles the main looper every 10 ms and fails the test after
     * ten seconds.
     */
    private static void waitFor(Callable<Boolean> condition) throws Exception {
        StubSupport.waitFor(condition);
    }

    /** The home screen once its first page is on the wall. */
    private static MainActivity home() throws Exception {
        // setup() takes the activity through create, start and resume; visible() attaches its
        // window so the wall is laid out and can be scrolled and counted.
        final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().visible().get();
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return wallCount(activity) == 30;
            }
        });
        return activity;
    }

    @Test
    public void homeWallShowsFirstPageThenLoadsMoreAtTheBottom() throws Exception {
        final MainActivity activity = home();
        final StaggeredGridView wall = (StaggeredGridView) activity.findViewById(R.id.photoview);
        ProductInfo first = (ProductInfo) gridOf(wall).getItemAtPosition(0);
        assertEquals("p001", first.productId);

        // Scrolling by the full height of the wall's first child reaches the bottom, which must
        // fetch the next page: 30 items grow to 36, and index 35 is p036.
        wall.scrollTo(0, wall.getChildAt(0).getHeight());
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return wallCount(activity) == 36;
            }
        });
        assertEquals("p036", ((ProductInfo) gridOf(wall).getItemAtPosition(35)).productId);

        // Position and id 3 are the fourth item, p004, which must reach the detail screen as the
        // Serializable extra data.
        gridOf(wall).performItemClick(null, 3, 3);
        // getNextStartedActivity removes the intent it returns, so the later call sees only the
        // search screen's intent.
        Intent detail = shadowOf(activity).getNextStartedActivity();
        assertEquals(BabyDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals("p004", ((ProductInfo) detail.getSerializableExtra("data")).productId);

        activity.findViewById(R.id.search).performClick();
        assertEquals(SearchActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void refreshedWallKeepsItsDateBar() throws Exception {
        MainActivity activity = home();
        AdapterView<?> grid = gridOf((StaggeredGridView) activity.findViewById(R.id.photoview));
        // Copies the first two products so the list stays intact whatever the new adapter does
        // with the list it is given.
        List<ProductInfo> products = new ArrayList<ProductInfo>(
                ((DefaultPictureWallAdapter) grid.getAdapter()).getData().subList(0, 2));
        // A separate adapter with timestamps on: item 0's height at width 300 must be unchanged
        // after removeAllData and re-appending the same products, and its date bar must still be
        // visible.
        DefaultPictureWallAdapter dated = new DefaultPictureWallAdapter(activity, new ArrayList<ProductInfo>());
        dated.setSupportTimestamp(true);
        dated.appendData(products);
        int height = dated.getItemHeight(0, 300);
        dated.removeAllData();
        dated.appendData(products);
        assertEquals(height, dated.getItemHeight(0, 300));
        assertEquals(View.VISIBLE, dated.getView(0, null, grid).findViewById(R.id.datetvparent).getVisibility());
    }

    @Test
    public void emptyFirstPageShowsNoData() throws Exception {
        // Every request now gets an empty items array, so the first load finds nothing and the
        // info view must show the empty-data message.
        Protocol.HOST = StubSupport.fixedReplyHost("{\"result\":{\"items\":[]}}");
        final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return loadingMessage(activity).equals("什么数据都木有呢");
            }
        });
    }

    @Test
    public void failedFirstLoadShowsErrorAndItsRetryLoadsAgain() throws Exception {
        String stub = Protocol.HOST;
        // A port that was bound and then closed, so connections are refused and the first load
        // fails.
        Protocol.HOST = StubSupport.downHost();
        final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return loadingMessage(activity).startsWith("内容加载失败");
            }
        });
        Protocol.HOST = stub;
        // With the host restored, tapping the error view must reload the first page and fill the
        // wall with 30 items.
        activity.findViewById(R.id.errorparent).performClick();
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return wallCount(activity) == 30;
            }
        });
    }

    @Test
    public void backAsksThenClosesEveryScreen() throws Exception {
        // A second open screen shows that confirming exit finishes every screen, not only the one
        // that got the back key.
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        SearchActivity search = Robolectric.buildActivity(SearchActivity.class).setup().get();
        home.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        // Back alone must not finish; it only shows the confirm dialog.
        assertFalse(home.isFinishing());
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the work the positive button posted to the main thread before the finishing checks.
        ShadowLooper.idleMainLooper();
        assertTrue(home.isFinishing());
        assertTrue(search.isFinishing());
    }
}
