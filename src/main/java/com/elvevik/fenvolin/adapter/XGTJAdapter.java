package com.elvevik.fenvolin.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.elvevik.fenvolin.cache.ImgDownloadHelper;
import com.elvevik.fenvolin.request.BabyDetailXGTJRequest;
import com.fenvolin.star.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 相关推荐列表：每行一个分组名与三张图片
 */
public class XGTJAdapter extends BaseAdapter {
    private Context mContext;
    private List<BabyDetailXGTJRequest.XGTJ> mData;

    public XGTJAdapter(Context context, List<BabyDetailXGTJRequest.XGTJ> data) {
        mContext = context;
        mData = new ArrayList<BabyDetailXGTJRequest.XGTJ>(data);
    }

    public void removeAllData() {
        mData.clear();
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mData.size();
    }

    @Override
    public Object getItem(int position) {
        return mData.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.mlg_baby_detail_xgtj, parent, false);
        }
        BabyDetailXGTJRequest.XGTJ xgtj = mData.get(position);
        ((TextView) convertView.findViewById(R.id.xgtj_name)).setText(xgtj.name);
        int[] ivIds = {R.id.xgtj_iv1, R.id.xgtj_iv2, R.id.xgtj_iv3};
        for (int i = 0; i < ivIds.length; i++) {
            ImageView iv = (ImageView) convertView.findViewById(ivIds[i]);
            String url = xgtj.photoList != null && i < xgtj.photoList.size() ? xgtj.photoList.get(i) : null;
            iv.setVisibility(url == null ? View.INVISIBLE : View.VISIBLE);
            ImgDownloadHelper.loadImageForSrc("babysnap", url, iv, R.drawable.picwall_default);
        }
        return convertView;
    }
}
