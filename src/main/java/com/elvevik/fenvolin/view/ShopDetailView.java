/*
 * Fills an inflated shop header from a ShopInfo. The constructor inflates the layout once and
 * calls updateData, which hands off to initUI. initUI sets the image, name, location, grade or
 * platform logo, services, favourites, DSR row and notice. It stores the info before calling
 * updateFavoriteNum, because that method reads mShopDetailInfo.shopType to choose which favourites
 * view to write. After construction, updateFavoriteNum can therefore be called on its own to
 * refresh the count.
 */
package com.elvevik.fenvolin.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elvevik.fenvolin.cache.ImgDownloadHelper;
import com.elvevik.fenvolin.cache.ImgFilterInterface;
import com.elvevik.fenvolin.request.ShopDetailRequest;
import com.elvevik.fenvolin.util.ShopUtil;
import com.fenvolin.star.R;

/**
 * Shop header; its layout varies by shopType. In this class, TAOBAO and TMALL share the favourites
 * block, TAOBAO alone gets grade and comment rate, and others get a platform logo.
 */
public class ShopDetailView extends LinearLayout {
    private ShopDetailRequest.ShopInfo mShopDetailInfo;

    public ShopDetailView(Context context, ShopDetailRequest.ShopInfo shopDetailInfo) {
        super(context);
        LayoutInflater.from(getContext()).inflate(R.layout.mlg_shop_detail_header_new, this);
        updateData(shopDetailInfo);
    }

    public void updateData(ShopDetailRequest.ShopInfo shopDetailInfo) {
        initUI(shopDetailInfo);
    }

    private void initUI(ShopDetailRequest.ShopInfo shopDetailInfo) {
        mShopDetailInfo = shopDetailInfo;
        ImageView shopDetailImg = (ImageView) findViewById(R.id.shopDetailPageImg);
        ImgDownloadHelper.loadImageForBackground("babysnap", shopDetailInfo.photoUrl, shopDetailImg, R.drawable.mlg_gradient_default_pic);

        TextView shopDetailName = (TextView) findViewById(R.id.shopDetailPageName);
        shopDetailName.setText(shopDetailInfo.shopName);

        updateFavoriteNum(shopDetailInfo.getFavoriteNumber());

        TextView positiveRate = (TextView) findViewById(R.id.goodCommentRate);
        positiveRate.setText(String.valueOf(shopDetailInfo.positiveRate));

        TextView shopLocation = (TextView) findViewById(R.id.shoplocation);
        // An empty or null sellerLocus shows 未知 (unknown) instead.
        if(!TextUtils.isEmpty(shopDetailInfo.sellerLocus)) {
            shopLocation.setText(shopDetailInfo.sellerLocus);
        } else {
            shopLocation.setText("未知");
        }

        if(shopDetailInfo.shopType == ShopUtil.TAOBAO) {
            ViewGroup shopGradeVG = (ViewGroup)findViewById(R.id.detailShopGrade);
            ShopUtil.setShopGrade(shopDetailInfo.shopType, shopDetailInfo.shopGrade, shopGradeVG);
        } else {
            ImageView platformLogIV = (ImageView)findViewById(R.id.platformlog);
            ImgDownloadHelper.loadImageForSrc("constants", shopDetailInfo.platformLog, platformLogIV, R.drawable.mlg_gradient_default_pic, new ImgFilterInterface() {
                @Override
                public Bitmap fillterBitmap(Bitmap in) {
                    // Marks the downloaded logo bitmap as 320 dpi, so drawing scales it relative
                    // to that density.
                    in.setDensity(320);
                    return in;
                }
            });
        }

        if(!TextUtils.isEmpty(shopDetailInfo.shopService)) {
            if(shopDetailInfo.shopType == ShopUtil.TAOBAO || shopDetailInfo.shopType == ShopUtil.TMALL) {
                ViewGroup shopServiceVG = (ViewGroup)findViewById(R.id.detailShopService);
                ShopUtil.setShopService(shopDetailInfo.shopType,shopDetailInfo.shopService,shopServiceVG);
            } else {
                TextView serviceTV = (TextView)findViewById(R.id.servicetext);
                // Pipes separate the service entries and become spaces; replaceAll takes a regex,
                // which is why the pipe is escaped.
                String shopService = shopDetailInfo.shopService.replaceAll("\\|"," ");
                // For JINGDONG shops that are not self-operated, the rating text replaces the listed
                // services.
                if(shopDetailInfo.shopType == ShopUtil.JINGDONG && !TextUtils.isEmpty(shopDetailInfo.positiveRate) && !shopDetailInfo.isSelf) {
                    shopService = "服务评价：" + shopDetailInfo.positiveRate;
                }
                serviceTV.setText(shopService);
            }
        }

        if(shopDetailInfo.shopType == ShopUtil.TAOBAO || shopDetailInfo.shopType == ShopUtil.TMALL)
        {
            findViewById(R.id.taobaoshopinfo).setVisibility(VISIBLE);
        } else {
            // For non-TAOBAO/TMALL types, the text set below replaces the one updateFavoriteNum
            // wrote earlier, so udcfavoriteAmount shows until the next updateFavoriteNum call.
            findViewById(R.id.otherfavoriteparent).setVisibility(VISIBLE);
            TextView favoriteTV = (TextView)findViewById(R.id.otherfavorite);
            favoriteTV.setText("收藏数:" + shopDetailInfo.udcfavoriteAmount);
        }
        if(shopDetailInfo.shopType == ShopUtil.TAOBAO) {
            findViewById(R.id.goodComment).setVisibility(VISIBLE);
        }

        LinearLayout dsrViewGroup = (LinearLayout)findViewById(R.id.dsrParentView);
        // Clearing first keeps a repeated updateData from stacking items. n items get n-1
        // separators, and each item has weight 1 so they share the width.
        dsrViewGroup.removeAllViews();
        dsrViewGroup.setVisibility(shopDetailInfo.dsrItemList.size()>0?VISIBLE:GONE);
        for(int i=0;i<shopDetailInfo.dsrItemList.size();i++) {
            DSRView dsrView = new DSRView(getContext(), shopDetailInfo.dsrItemList.get(i));
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
            params.weight = 1;
            dsrViewGroup.addView(dsrView,params);

            if(i<shopDetailInfo.dsrItemList.size()-1) {
                ImageView spliteIV = new ImageView(getContext());
                spliteIV.setBackgroundResource(R.drawable.mlg_point_bg_v);
                dsrViewGroup.addView(spliteIV,new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
            }

            // With four or more items, each item's text drops to size 11 to fit.
            if(shopDetailInfo.dsrItemList.size()>=4) {
                dsrView.setContextTextSize(11);
            }
        }

        // The notice is shown only when noticeInfo exists and its content is non-empty.
        if (shopDetailInfo.noticeInfo != null && !TextUtils.isEmpty(shopDetailInfo.noticeInfo.content)) {
            TextView noticeTV = (TextView) findViewById(R.id.notice_content);
            noticeTV.setText(shopDetailInfo.noticeInfo.content);
            findViewById(R.id.noticeview).setVisibility(VISIBLE);
        }
    }

    public void updateFavoriteNum(long favoriteNum) {
        if(mShopDetailInfo.shopType == ShopUtil.TAOBAO || mShopDetailInfo.shopType == ShopUtil.TMALL) {
            TextView collectionNumTV = (TextView)findViewById(R.id.attentionNum);
            // Counts above 9999999 are capped at 9999999 with the attentionPlus view shown; for
            // example, 12000000 displays as the cap plus that marker.
            if(favoriteNum > 9999999) {
                collectionNumTV.setText(String.valueOf(9999999));
                findViewById(R.id.attentionPlus).setVisibility(VISIBLE);
            } else {
                collectionNumTV.setText(String.valueOf(favoriteNum));
                findViewById(R.id.attentionPlus).setVisibility(GONE);
            }
        } else {
            // Other shop types write the count into the otherfavorite text after the 收藏数 prefix.
            TextView favoriteTV = (TextView)findViewById(R.id.otherfavorite);
            favoriteTV.setText("收藏数:" + favoriteNum);
        }
    }
}
