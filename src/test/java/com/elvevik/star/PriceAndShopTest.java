/*
 * Follows the product detail screen to its price-history and shop screens and checks what they
 * show from the server's data. Screens are opened from the intents that clicks start, then polled
 * with StubSupport.waitFor until their lists or walls fill. Shop walls are read through
 * HomeTest.gridOf because they share the home wall's layout.
 */
package com.elvevik.star;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.elvevik.fenvolin.model.ProductInfo;
import com.elvevik.fenvolin.protocol.Protocol;
import com.elvevik.fenvolin.view.StaggeredGridView;
import com.elvevik.stub.StubSupport;
import com.fenvolin.star.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class PriceAndShopTest {

    @Before
    public void setUp() throws Exception {
        StubSupport.server();
    }

    /**
     * Reads a TextView by id under root; an absent id fails with NullPointerException and a
     * different view type with ClassCastException.
     */
    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    @Test
    public void priceMapShowsTheCurveAndTheSimilarItemsWithTheirDifference() throws Exception {
        BabyDetailActivity detail = DetailTest.detail(DetailTest.product("p001", "林夏"));
        Intent intent = DetailTest.clicked(detail, detail.findViewById(R.id.pricemap));
        assertEquals(PriceCureActivity.class.getName(), intent.getComponent().getClassName());
        final PriceCureActivity price = DetailTest.start(PriceCureActivity.class, intent);
        final ListView list = (ListView) price.findViewById(R.id.listview);
        StubSupport.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Seven similar items are expected once the price data arrives.
                return list.getAdapter().getCount() == 7;
            }
        });
        assertEquals("当前:￥259", text(price.getWindow().getDecorView(), R.id.current_price));
        assertEquals("最低:￥246.05", text(price.getWindow().getDecorView(), R.id.lowest_price));
        assertEquals("最高:￥310.8", text(price.getWindow().getDecorView(), R.id.highest_price));
        View cheaper = list.getAdapter().getView(1, null, list);
        assertEquals("￥159", text(cheaper, R.id.baby_similar_price));
        // The compare column shows the current price minus the similar item's price: 259 − 159 =
        // 100.
        assertEquals("￥100", text(cheaper, R.id.baby_similar_price_compare_right));
        // Position 1 is the ￥159 item and must open p002's detail screen.
        list.performItemClick(null, 1, 1);
        assertEquals("p002", ((ProductInfo) shadowOf(price).getNextStartedActivity()
                .getSerializableExtra("data")).productId);
    }

    private static ShopDetailActivity shop(Intent intent) throws Exception {
        final ShopDetailActivity shop = DetailTest.start(ShopDetailActivity.class, intent);
        StubSupport.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Returning on either view lets a failed load end the wait instead of timing out,
                // so one helper serves the success and failure tests.
                return shop.findViewById(R.id.photoWallView).isShown()
                        || shop.findViewById(R.id.errorparent).isShown();
            }
        });
        return shop;
    }

    @Test
    public void shopPageShowsTheShopAndItsProducts() throws Exception {
        BabyDetailActivity detail = DetailTest.detail(DetailTest.product("p003", "林夏"));
        Intent intent = DetailTest.clicked(detail, detail.findViewById(R.id.shopbut));
        // The shop button passes the shop by name in subappname.
        assertEquals("xiaxia_shop", intent.getStringExtra("subappname"));
        ShopDetailActivity shop = shop(intent);
        StaggeredGridView wall = (StaggeredGridView) shop.findViewById(R.id.photoWallView);
        // The shop header fields sit inside the wall, so they are found through it.
        assertEquals("夏夏时尚小铺", text(wall, R.id.shopDetailPageName));
        assertEquals("浙江 杭州", text(wall, R.id.shoplocation));
        assertEquals("全场满199包邮", text(wall, R.id.notice_content));
        assertEquals(10, HomeTest.gridOf(wall).getAdapter().getCount());
        HomeTest.gridOf(wall).performItemClick(null, 0, 0);
        assertEquals("p003", ((ProductInfo) shadowOf(shop).getNextStartedActivity()
                .getSerializableExtra("data")).productId);
    }

    @Test
    public void selfRunShopOffersNoJump() throws Exception {
        BabyDetailActivity detail = DetailTest.detail(DetailTest.product("p002", "林夏"));
        // For p002, a self-run shop, the shop button is gone, not just disabled.
        assertEquals(View.GONE, detail.findViewById(R.id.shopbut).getVisibility());
    }

    @Test
    public void shopPageLoadsMoreByTimestampAtTheBottom() throws Exception {
        final ShopDetailActivity shop = shop(new Intent().putExtra("subappname", "xiaxia_shop")
                .putExtra("refer", "getItemInfo_2.do"));
        final StaggeredGridView wall = (StaggeredGridView) shop.findViewById(R.id.photoWallView);
        assertEquals(10, HomeTest.gridOf(wall).getAdapter().getCount());
        // Scrolling to the bottom loads the next batch: 10 items become 12, with p036 last at
        // index 11.
        wall.scrollTo(0, wall.getChildAt(0).getHeight());
        StubSupport.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return HomeTest.gridOf(wall).getAdapter().getCount() == 12;
            }
        });
        assertEquals("p036", ((ProductInfo) HomeTest.gridOf(wall).getItemAtPosition(11)).productId);
        // A second bottom scroll finds nothing more; the wait ends when the footer hint hides, and
        // the count must stay 12.
        wall.scrollTo(0, wall.getChildAt(0).getHeight());
        StubSupport.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !wall.findViewById(R.id.ios_listview_footer_hint_textview).isShown();
            }
        });
        assertEquals(12, HomeTest.gridOf(wall).getAdapter().getCount());
    }

    @Test
    public void failedShopLoadShowsTheErrorView() throws Exception {
        // Refused connections make the shop load fail; shop() returns once the error view shows.
        Protocol.HOST = StubSupport.downHost();
        ShopDetailActivity shop = shop(new Intent().putExtra("subappname", "xiaxia_shop"));
        assertTrue(shop.findViewById(R.id.errorparent).isShown());
    }
}
