/*
 * Fetches related item clusters from itemClusterDetail.do and returns them as a List of XGTJ.
 * parseResponse requires result, items and reqID, and passes the items and the shared reqID to
 * parsePhotoPositionJSON. That method builds one XGTJ per item, including its list of image URLs,
 * and stamps each with the reqID.
 */
package com.elvevik.fenvolin.request;

import android.content.Context;
import android.os.Message;

import com.elvevik.fenvolin.protocol.Protocol;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BabyDetailXGTJRequest extends AbsBusinessRequest {

    public BabyDetailXGTJRequest(Context context, Map<String, String> params, Message message) {
        super(context, params, message);
    }
    
    @Override
    protected String createRequestHost() {
        return Protocol.HOST + "itemClusterDetail.do";
    }


    @Override
    public Object parseResponse(Object data) throws Exception {
        JSONObject resultJsonObj = ((JSONObject) data).getJSONObject("result");
        JSONArray jsonArray = resultJsonObj.getJSONArray("items");
        String requestID = resultJsonObj.getString("reqID");
        return parsePhotoPositionJSON(jsonArray,requestID);
    }
    
    /**
     * Every field, including the images array, is read before the add. So an item with any missing
     * field is logged and left out, while the other items are kept.
     */
    private List<XGTJ> parsePhotoPositionJSON(JSONArray jsonArray,String requestID) {
        List<XGTJ> allClusterList = new ArrayList<BabyDetailXGTJRequest.XGTJ>();
        for (int i = 0; i < jsonArray.length(); i++) {
            try {
                JSONObject item = jsonArray.getJSONObject(i);
                XGTJ xgtj = new XGTJ();
                xgtj.id = item.getString("id");
                xgtj.name = item.getString("name");
                xgtj.rank = item.getString("rank");
                xgtj.type = item.getString("type");
                
                JSONArray imgsOrign = item.getJSONArray("images");  
                List<String> imgs= new ArrayList<String>();
                for(int j = 0;j < imgsOrign.length();j++){
                    imgs.add(imgsOrign.getString(j));
                }
                xgtj.photoList = imgs;
                xgtj.requestID = requestID;
                allClusterList.add(xgtj);
            } catch (JSONException e) {
                logger.e("parse response error" ,e);
            }
        }
        
        return allClusterList;
    }
    
    /**
     * One cluster entry. photoList holds image URL strings in server order, and requestID is the
     * reply-level reqID shared by all entries.
     */
    public static class XGTJ implements Serializable {
        private static final long serialVersionUID = 1L;
        public String requestID;
        public String id;
        public String name;
        public String rank;
        public String type;
        public List<String> photoList;
    }

}
