package com.elvevik.star;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.elvevik.fenvolin.model.CommentInfo;
import com.elvevik.fenvolin.model.ProductInfo;
import com.elvevik.fenvolin.protocol.Protocol;
import com.elvevik.fenvolin.view.StaggeredGridView;
import com.elvevik.stub.StubSupport;
import com.fenvolin.star.R;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class DetailTest {

    @Before
    public void setUp() throws Exception {
        StubSupport.server();
    }

    /** A product as the home wall hands it to the detail screen. */
    static ProductInfo product(String id, String star) {
        ProductInfo info = new ProductInfo();
        info.productId = id;
        info.name = star;
        info.requestID = "recommend";
        return info;
    }

    static <T extends Activity> T start(Class<T> type, Intent intent) {
        return Robolectric.buildActivity(type, intent).setup().visible().get();
    }

    static BabyDetailActivity detail(ProductInfo info) throws Exception {
        final BabyDetailActivity activity = start(BabyDetailActivity.class,
                new Intent().putExtra("data", info));
        StubSupport.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                View parent = activity.findViewById(R.id.detailparent);
                return parent.getVisibility() == View.VISIBLE && activity.findViewById(R.id.xgmx1) != null
                        && activity.findViewById(R.id.xgtj_name) != null
                        && text(activity, R.id.comparetv).length() > 0;
            }
        });
        return activity;
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static Intent clicked(Activity activity, View view) {
        view.performClick();
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void detailShowsEachProductsOwnData() throws Exception {
        BabyDetailActivity first = detail(product("p001", "林夏"));
        assertEquals("林夏同款连衣裙 1号（最近售出：3 件）", text(first, R.id.babyDescription));
        assertEquals("￥259", text(first, R.id.preferencePrice));
        assertEquals("6件明星相似款最低￥89", text(first, R.id.comparetv));
        assertEquals(View.VISIBLE, first.findViewById(R.id.comment).getVisibility());

        BabyDetailActivity other = detail(product("p012", "苏晴"));
        assertTrue(text(other, R.id.babyDescription).startsWith("苏晴同款连衣裙 3号"));
        assertEquals("￥129", text(other, R.id.preferencePrice));
        assertEquals(View.GONE, other.findViewById(R.id.comment).getVisibility());
    }

    @Test
    public void unknownProductShowsTheErrorView() throws Exception {
        final BabyDetailActivity activity = start(BabyDetailActivity.class,
                new Intent().putExtra("data", product("p999", "林夏")));
        StubSupport.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return activity.findViewById(R.id.errorparent).getVisibility() == View.VISIBLE;
            }
        });
    }

    @Test
    public void detailWithoutAShopStillReadsTheSelfPreferencePrice() throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(Protocol.HOST + "getItemInfo_v2.do").openConnection();
        connection.setDoOutput(true);
        OutputStream out = connection.getOutputStream();
        out.write("id=p001".getBytes("UTF-8"));
        out.close();
        InputStream in = connection.getInputStream();
        JSONObject reply = new JSONObject(new Scanner(in, "UTF-8").useDelimiter("\\A").next());
        in.close();
        reply.getJSONObject("result").remove("shop");
        reply.getJSONObject("result").put("selfPreference",
                new JSONObject("{\"fetchTimes\":1,\"freeMail\":true,\"price\":\"199\"}"));
        Protocol.HOST = StubSupport.fixedReplyHost(reply.toString());
        final BabyDetailActivity activity = start(BabyDetailActivity.class,
                new Intent().putExtra("data", product("p001", "林夏")));
        StubSupport.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return activity.findViewById(R.id.detailparent).getVisibility() == View.VISIBLE;
            }
        });
        assertEquals("￥199", text(activity, R.id.preferencePrice));
    }

    @Test
    public void detailOpenedWithoutAProductClosesCleanly() {
        Robolectric.buildActivity(BabyDetailActivity.class, new Intent()).setup().destroy();
    }

    @Test
    public void relatedStarsAndTheDescriptionOpenStarPages() throws Exception {
        BabyDetailActivity activity = detail(product("p004", "林夏"));
        Intent star = clicked(activity, activity.findViewById(R.id.xgmx2));
        assertEquals(StarMainPageActivity.class.getName(), star.getComponent().getClassName());
        assertEquals("苏晴", star.getStringExtra("starName"));
        Intent own = clicked(activity, activity.findViewById(R.id.babyDescription));
        assertEquals("林夏", own.getStringExtra("starName"));
    }

    @Test
    public void recommendedGroupOpensItsClusterWhichPagesByMaxPosition() throws Exception {
        BabyDetailActivity activity = detail(product("p005", "林夏"));
        ListView groups = (ListView) activity.findViewById(R.id.xgtj_name).getParent().getParent();
        assertEquals(3, groups.getAdapter().getCount());
        groups.performItemClick(null, 0, 0);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(BabyClusterActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("c12", intent.getStringExtra("guessid"));

        final BabyClusterActivity cluster = start(BabyClusterActivity.class, intent);
        final StaggeredGridView wall = (StaggeredGridView) cluster.findViewById(R.id.photoview);
        StubSupport.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return wall.getVisibility() == View.VISIBLE && HomeTest.gridOf(wall).getAdapter().getCount() == 3;
            }
        });
        assertEquals("林夏·外套", text(cluster, R.id.title));
        assertEquals("p004", ((ProductInfo) HomeTest.gridOf(wall).getItemAtPosition(0)).productId);
        cluster.onLoadMore();
        StubSupport.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !wall.findViewById(R.id.ios_listview_footer_hint_textview).isShown();
            }
        });
        assertEquals(3, HomeTest.gridOf(wall).getAdapter().getCount());
        HomeTest.gridOf(wall).performItemClick(null, 2, 2);
        assertEquals("p006", ((ProductInfo) shadowOf(cluster).getNextStartedActivity()
                .getSerializableExtra("data")).productId);
    }

    @SuppressWarnings("unchecked")
    @Test
    public void commentsOpenInTheirList() throws Exception {
        BabyDetailActivity activity = detail(product("p003", "林夏"));
        Intent intent = clicked(activity, activity.findViewById(R.id.comment));
        List<CommentInfo> comments = (List<CommentInfo>) intent.getSerializableExtra("comments");
        assertEquals(3, comments.size());
        BabyCommentActivity list = start(BabyCommentActivity.class, intent);
        ListView listView = (ListView) list.findViewById(R.id.listview);
        assertEquals(3, listView.getAdapter().getCount());
        View row = listView.getAdapter().getView(0, null, listView);
        assertEquals(comments.get(0).getCommentContent(),
                ((TextView) row.findViewById(R.id.commentTV)).getText().toString());
    }

    @Test
    public void pictureOpensTheItemsPicturesAndATapClosesThem() throws Exception {
        BabyDetailActivity activity = detail(product("p001", "林夏"));
        Intent intent = clicked(activity, activity.findViewById(R.id.baby_image));
        ArrayList<String> pictures = intent.getStringArrayListExtra("imgs");
        assertEquals(3, pictures.size());
        BabyImgListActivity list = start(BabyImgListActivity.class, intent);
        ListView listView = (ListView) list.findViewById(R.id.listview);
        assertEquals(3, listView.getAdapter().getCount());
        listView.performItemClick(null, 1, 1);
        assertTrue(list.isFinishing());
    }

    @Test
    public void buyOpensTheBuyPageOnTheItemsUrl() throws Exception {
        BabyDetailActivity activity = detail(product("p002", "林夏"));
        Intent intent = clicked(activity, activity.findViewById(R.id.buy));
        String url = intent.getStringExtra("buyurl");
        assertTrue(url.startsWith(StubSupport.server().baseUrl() + "item_p002?id=p002"));
        TaoBaoBuyActivity buy = start(TaoBaoBuyActivity.class, intent);
        WebView web = (WebView) buy.findViewById(R.id.accountweb);
        assertEquals(url + "&", shadowOf(web).getLastLoadedUrl());
        assertFalse(text(buy, R.id.taobao_title).isEmpty());
    }
}
