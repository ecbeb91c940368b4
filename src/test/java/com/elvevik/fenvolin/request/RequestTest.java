package com.elvevik.fenvolin.request;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.os.Message;

import com.elvevik.fenvolin.model.ConverItem;
import com.elvevik.fenvolin.model.ProductInfo;
import com.elvevik.fenvolin.net.EncryHttpExecutor;
import com.elvevik.fenvolin.net.EncryRequest;
import com.elvevik.fenvolin.net.HttpUtil;
import com.elvevik.fenvolin.net.Response;
import com.elvevik.fenvolin.protocol.Protocol;
import com.elvevik.fenvolin.share.AuthorityManager;
import com.elvevik.fenvolin.util.AppUtil;
import com.elvevik.stub.StubSupport;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class RequestTest {
    private final List<Object> results = new ArrayList<Object>();
    private final RequestHandler handler = new RequestHandler() {
        @Override
        protected void onSuccess(int what, Object obj) {
            results.add(obj);
        }

        @Override
        protected void onFail(int what, ResponseError error) {
            results.add(error);
        }
    };

    @Before
    public void setUp() throws Exception {
        StubSupport.server();
    }

    private Object run(AbsBusinessRequest request) throws Exception {
        results.clear();
        request.execute();
        StubSupport.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !results.isEmpty();
            }
        });
        return results.get(0);
    }

    private Message message() {
        return handler.obtainMessage(1);
    }

    private static Map<String, String> params(String... keyValues) {
        Map<String, String> params = new HashMap<String, String>();
        for (int i = 0; i < keyValues.length; i += 2) {
            params.put(keyValues[i], keyValues[i + 1]);
        }
        return params;
    }

    @SuppressWarnings("unchecked")
    @Test
    public void recommendPagesComeBackThroughTheHandler() throws Exception {
        List<ProductInfo> page0 = (List<ProductInfo>) run(new GetRecommendRequest(AppUtil.getAppContext(),
                params("limit", "4", "page", "0"), message()));
        List<ProductInfo> page1 = (List<ProductInfo>) run(new GetRecommendRequest(AppUtil.getAppContext(),
                params("limit", "4", "page", "1"), message()));
        assertEquals(4, page0.size());
        assertEquals(4, page1.size());
        assertNotEquals(page0.get(0).productId, page1.get(0).productId);
        ProductInfo first = page0.get(0);
        assertTrue(first.photoUrl.startsWith(Protocol.HOST));
        assertTrue(first.description.contains(first.name));
        assertTrue(first.imgRatio > 0);
    }

    @Test
    public void serverDownFailsWith1001() throws Exception {
        Protocol.HOST = StubSupport.downHost();
        Object result = run(new GetRecommendRequest(AppUtil.getAppContext(), params("limit", "4", "page", "0"), message()));
        assertEquals(1001, ((ResponseError) result).getErrorCode());
    }

    @Test
    public void replyThatDoesNotParseFailsWith1003() throws Exception {
        Protocol.HOST = StubSupport.fixedReplyHost("<html>maintenance</html>");
        Object result = run(new GetRecommendRequest(AppUtil.getAppContext(), params("limit", "4"), message()));
        assertEquals(1003, ((ResponseError) result).getErrorCode());
    }

    @SuppressWarnings("unchecked")
    @Test
    public void similarItemsParseWithPlainPrices() throws Exception {
        List<BabySimilarRequest.BabySimilarInfo> similar = (List<BabySimilarRequest.BabySimilarInfo>) run(
                new BabySimilarRequest(AppUtil.getAppContext(), params("itemId", "p001"), message()));
        assertFalse(similar.isEmpty());
        for (BabySimilarRequest.BabySimilarInfo info : similar) {
            assertNotEquals("p001", info.productID);
            Float.parseFloat(info.price);
            assertFalse(info.shopType.isEmpty());
        }
    }

    @Test
    public void starLookAlikeParsesMatchesAndNoMatch() throws Exception {
        Bitmap face = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
        face.eraseColor(0xffc03a2b);
        GetStarInfoRequest.StarResult matched = (GetStarInfoRequest.StarResult) run(new GetStarInfoRequest(
                AppUtil.getAppContext(), params("image", AppUtil.bitmaptoString(face)), message()));
        assertTrue(matched.isSuccess);
        assertEquals("林夏", matched.starList.get(0).name);
        assertTrue(matched.starList.get(0).similar > 0.9 && matched.starList.get(0).similar <= 1);
        GetStarInfoRequest.StarResult none = (GetStarInfoRequest.StarResult) run(new GetStarInfoRequest(
                AppUtil.getAppContext(), params("image", ""), message()));
        assertFalse(none.isSuccess);
        assertTrue(none.starList.isEmpty());
    }

    @Test
    public void replyBothZippedAndEncryptedIsUnzippedThenDecrypted() throws Exception {
        String edata = HttpUtil.encryPostData(params("from", "android"), params("id", "p001"));
        String encrypted = URLDecoder.decode(edata.substring("edata=".length()), "utf-8");
        Response response = new Response(new ByteArrayInputStream(HttpUtil.compressToByte(encrypted)));
        response.setGzipType("1");
        response.setEncryType("1");
        JSONObject plain = new JSONObject(new String(HttpUtil.toByteArray(response), "UTF-8"));
        assertEquals("p001", plain.getJSONObject("body").getString("id"));
    }

    @Test
    public void encryptedPostToAnAddressThatCannotBeBuiltFailsWith1001() {
        Response response = new EncryHttpExecutor().doPostRequest(AppUtil.getAppContext(),
                new EncryRequest(Protocol.HOST + "getItemInfo_v2.do?id=p 001"));
        assertEquals(1001, response.getResponseStatus());
    }

    @Test
    public void recordsWithFieldsLeftUnsetStillPriceCompareAndReload() {
        assertEquals("", new ProductInfo().getPrice());
        assertTrue(new ConverItem().equals(new ConverItem()));
        AuthorityManager.FenvolinUserInfo user = new AuthorityManager.FenvolinUserInfo();
        user.userID = "u1";
        user.kduss = "session";
        user.phone = "13800000000";
        AuthorityManager.FenvolinUserInfo reloaded = AuthorityManager.FenvolinUserInfo.parse(user.toJson());
        assertEquals("session", reloaded.kduss);
        assertEquals("13800000000", reloaded.phone);
        assertTrue(reloaded.headUrl == null);
    }
}
