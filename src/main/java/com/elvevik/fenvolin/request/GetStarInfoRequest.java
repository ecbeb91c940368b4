package com.elvevik.fenvolin.request;

import android.content.Context;
import android.os.Message;

import com.elvevik.fenvolin.protocol.Protocol;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 上传人脸照片，获取长相相似的明星
 */
public class GetStarInfoRequest extends AbsBusinessRequest {

    public GetStarInfoRequest(Context context, Map<String, String> params, Message msg) {
        super(context, params, msg);
    }

    @Override
    protected String createRequestHost() {
        return Protocol.STAR_HOST + "star_face";
    }

    @Override
    public boolean shouldEncry() {
        return false;
    }

    @Override
    public Object parseResponse(Object response) throws Exception {
        StarResult result = new StarResult();
        result.starList = new ArrayList<StarInfo>();
        JSONArray starArray = ((JSONObject) response).optJSONArray("similar_stars");
        for (int i = 0; starArray != null && i < starArray.length(); i++) {
            JSONObject star = starArray.getJSONObject(i);
            StarInfo starInfo = new StarInfo();
            starInfo.name = star.optString("star");
            starInfo.pictureUrl = star.optString("img");
            starInfo.similar = star.optDouble("similar", 0);
            result.starList.add(starInfo);
        }
        // 没有匹配到明星
        result.isSuccess = result.starList.size() > 0;
        return result;
    }

    public static class StarResult {
        public boolean isSuccess;
        public List<StarInfo> starList;
    }

    public static class StarInfo implements Serializable {
        private static final long serialVersionUID = 1L;
        public String name;
        public String pictureUrl;
        // 相似度 0..1
        public double similar;
    }
}
