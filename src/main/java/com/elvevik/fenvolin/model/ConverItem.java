/*
 * Describes one entry item that turns itself into a JSON object. It counts as equal to another
 * item when name, item id and image URL all match, and TextUtils.equals treats two nulls as a
 * match.
 */
package com.elvevik.fenvolin.model;

import android.text.TextUtils;

import org.json.JSONObject;

public class ConverItem {
    public String name;
    public String imgUrl;
    public int openType;
    public int isfavor;
    public String clusterSource;
    public String entry_param;
    public String itemId;

    public int editable=1;

    public int isnew;
    public static int GROUPTYPE_OPERATIONS = 2; //运营
    public static int GROUPTYPE_NORMAL = 0; // 常规
    public static int GROUPTYPE_SPECIAL = 3;
    public static int GROUPTYPE_RECOMMEND=4; //推荐
    public int groupType;

    @Override
    public String toString() {
        return toJsonObj().toString();
    }

    /**
     * Keys are filled in order and any failure is swallowed. If entry_param is null or not valid
     * JSON, the object still holds the name, id, image URL and open type but no entry_param.
     * openType is stored as a string.
     */
    public JSONObject toJsonObj() {
        JSONObject obj = new JSONObject();
        try {
            obj.put("hot_entry_name", name);
            obj.put("hot_entry_id", itemId);

            obj.put("imgurl", imgUrl);
            obj.put("openType", String.valueOf(openType));
            obj.put("entry_param", new JSONObject(entry_param));
        } catch (Exception e) {

        }
        return obj;
    }

    @Override
    public boolean equals(Object o) {
        if (o == null || !(o instanceof ConverItem)) {
            return false;
        }
        ConverItem item = (ConverItem) o;
        // hashCode is not overridden to match.
        if (TextUtils.equals(name, item.name) && TextUtils.equals(itemId, item.itemId)
                && TextUtils.equals(imgUrl, item.imgUrl)) {
            return true;
        }
        return false;
    }
}
