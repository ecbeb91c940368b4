/*
 * Checks SearchActivity and the star page it leads to. search() types a keyword, taps search and
 * returns the intent that the tap started, which is null when nothing starts. starPage() opens the
 * star page and waits for either its wall or its error view. Each star case checks the page title,
 * the wall's product count and first item, and the start of the description, all from the server's
 * data.
 */
package com.elvevik.star;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.elvevik.fenvolin.model.ProductInfo;
import com.elvevik.fenvolin.view.StaggeredGridView;
import com.elvevik.stub.StubSupport;
import com.fenvolin.star.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class SearchTest {

    @Before
    public void setUp() throws Exception {
        StubSupport.server();
    }

    private static Intent search(String keyword) {
        SearchActivity search = DetailTest.start(SearchActivity.class, new Intent());
        ((EditText) search.findViewById(R.id.searchbar)).setText(keyword);
        return DetailTest.clicked(search, search.findViewById(R.id.search));
    }

    private static StarMainPageActivity starPage(Intent intent) throws Exception {
        final StarMainPageActivity page = DetailTest.start(StarMainPageActivity.class, intent);
        StubSupport.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Returning on either view lets a star with no products end the wait too.
                return page.findViewById(R.id.photoview).isShown() || page.findViewById(R.id.errorparent).isShown();
            }
        });
        return page;
    }

    @Test
    public void searchingAStarShowsThatStarsOwnProducts() throws Exception {
        // Each row holds the star name, the expected first product id and the expected start of
        // the description.
        String[][] stars = {{"林夏", "p001", "演员"}, {"陈默", "p019", "歌手"}};
        for (String[] star : stars) {
            Intent intent = search(star[0]);
            assertEquals(StarMainPageActivity.class.getName(), intent.getComponent().getClassName());
            StarMainPageActivity page = starPage(intent);
            assertEquals(star[0], DetailTest.text(page, R.id.title));
            StaggeredGridView wall = (StaggeredGridView) page.findViewById(R.id.photoview);
            // Both stars' walls hold 9 products.
            assertEquals(9, HomeTest.gridOf(wall).getAdapter().getCount());
            assertEquals(star[1], ((ProductInfo) HomeTest.gridOf(wall).getItemAtPosition(0)).productId);
            String intro = ((TextView) wall.findViewById(R.id.description)).getText().toString();
            assertTrue(intro, intro.startsWith(star[2]));
            // Any product on a star page opens the detail screen.
            HomeTest.gridOf(wall).performItemClick(null, 0, 0);
            assertEquals(BabyDetailActivity.class.getName(),
                    shadowOf(page).getNextStartedActivity().getComponent().getClassName());
        }
    }

    @Test
    public void emptySearchStaysOnTheSearchScreen() {
        // A keyword of spaces only must start no screen.
        assertNull(search("   "));
    }

    @Test
    public void voiceAndPhotoButtonsOpenTheirScreens() {
        // The voice and camera buttons each start their own screen.
        SearchActivity search = DetailTest.start(SearchActivity.class, new Intent());
        assertEquals(VoiceActivity.class.getName(),
                DetailTest.clicked(search, search.findViewById(R.id.voice)).getComponent().getClassName());
        assertEquals(PhotoActivity.class.getName(),
                DetailTest.clicked(search, search.findViewById(R.id.capture)).getComponent().getClassName());
        search.findViewById(R.id.back).performClick();
        assertTrue(search.isFinishing());
    }

    @Test
    public void starWithNoProductsShowsNoData() throws Exception {
        // Opened directly with starName, without a search; a star with no products must show the
        // error view with the empty-data message.
        StarMainPageActivity page = starPage(new Intent().putExtra("starName", "无名"));
        assertTrue(page.findViewById(R.id.errorparent).isShown());
        assertEquals("什么数据都木有呢", DetailTest.text(page, R.id.message));
    }

    @Test
    public void tiebaOpensTheWebPageOnTheStarsName() throws Exception {
        StarMainPageActivity page = starPage(search("苏晴"));
        Intent intent = DetailTest.clicked(page, page.findViewById(R.id.tieba));
        assertEquals(WebViewActivity.class.getName(), intent.getComponent().getClassName());
        WebViewActivity web = DetailTest.start(WebViewActivity.class, intent);
        String url = shadowOf((WebView) web.findViewById(R.id.webview)).getLastLoadedUrl();
        // Only the end of the loaded URL is checked, so the host part may vary; the page title
        // must carry the star's name.
        assertTrue(url, url.endsWith("%E8%8B%8F%E6%99%B4"));
        assertEquals("苏晴", DetailTest.text(web, R.id.title));
    }
}
