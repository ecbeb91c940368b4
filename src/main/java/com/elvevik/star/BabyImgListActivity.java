/*
 * Shows the image URLs from the "imgs" intent extra as a vertical list of pictures. Each row
 * starts an ImgDownloadHelper load whose callbacks switch to the UI thread to update a percent
 * label and an error icon. The row's label is tagged with its URL, so callbacks from an earlier
 * load on a recycled row are ignored. When a URL carries its own size, the picture is sized to the
 * screen width at that aspect ratio. Tapping any row closes the screen with a scale-out animation.
 */
package com.elvevik.star;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elvevik.fenvolin.cache.ImgDownloadHelper;
import com.elvevik.fenvolin.cache.ImgFilterInterface;
import com.elvevik.fenvolin.util.AppUtil;
import com.fenvolin.star.R;

import java.util.ArrayList;
import java.util.List;

public class BabyImgListActivity extends BaseActivity implements AdapterView.OnItemClickListener{
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mlg_baby_detail_imgs);
        ListView listView = (ListView) findViewById(R.id.listview);
        ArrayList<String> data = getIntent().getStringArrayListExtra("imgs");
        BaseAdapter adapter = new ImageAdapter(data);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
    }
    
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Any tap closes the list, whatever row was hit.
        finish();
    }
    
    @Override
    public void finish() {
        super.finish();
        // Called after super.finish so it applies to this exit: no enter animation, scale-out on
        // the leaving screen.
        overridePendingTransition(0, R.anim.mlg_scale_out);
    }
    
    /**
     * Returns height divided by width, or 0 when the size is unknown. For example, a matching URL
     * ending in "_640x960.jpg" gives "640x960" and a ratio of 960 / 640 = 1.5.
     */
    private double getImgRatio(String imgUrl) {
        double result = 0;
        
        // URLs without the checked marker get no size lookup and keep the layout's own picture
        // size.
        if (imgUrl.indexOf("geilicdn") >= 0) {
            try {
                // the size is taken from the url part between the last '_' and the last '.', as <width>x<height>
                int firstIndex = imgUrl.lastIndexOf("_");
                int lastIndex = imgUrl.lastIndexOf(".");
                String sizeString = imgUrl.substring(firstIndex + 1, lastIndex);
                String[] wh = sizeString.split("x");
                if (wh.length == 2){
                    int w = Integer.parseInt(wh[0]);
                    int h = Integer.parseInt(wh[1]);
                    // The cast makes the division floating point; integer division would give 1
                    // for 960 / 640.
                    result = h / (double) w;
                }
            } catch (Exception e) {
                // Bad indices or non-numeric parts end up here and leave the result at 0.
                logger.e("tranfer url error", e);
            }
        }
        
        return result;
        
    }
    
    private class ImageAdapter extends BaseAdapter {
        private List<String> mData;
        private  LayoutInflater mInflater;
        
        public ImageAdapter(List<String> data) {
            mData = data;
            mInflater = LayoutInflater.from(BabyImgListActivity.this);
        }
        
        @Override
        public int getCount() {
            // A missing extra gives a null list, which counts as empty.
            return mData == null ? 0 : mData.size();
        }

        @Override
        public Object getItem(int position) {
            return  mData.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Recycled rows reuse the holder stored in the view's tag rather than looking up the
            // child views again.
            ViewHolder holder = null;
            
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.mlg_baby_detail_img_item, null);
                holder = new ViewHolder();
                convertView.setTag(holder);
                holder.pictureIV = (ImageView) convertView.findViewById(R.id.picture);
                holder.progressTV = (TextView) convertView.findViewById(R.id.progresstv);
                holder.errorimg = convertView.findViewById(R.id.errorimg);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            
            final String photoUrl = mData.get(position);
            final TextView progressTV = holder.progressTV;
            // Tag the label with this row's URL. If the row is reused for URL B while URL A is
            // still loading, A's callbacks find tag B and change nothing.
            progressTV.setTag(photoUrl);
            // A recycled row may still show the previous image's progress or error, so both are
            // reset first.
            progressTV.setVisibility(View.GONE);
            progressTV.setText("0%");
            final View errorImg = holder.errorimg;
            errorImg.setVisibility(View.GONE);
            
            ImgDownloadHelper.loadImageForSrc("picwall", photoUrl, holder.pictureIV,
                    R.drawable.mlg_picwall_default, new ImgFilterInterface() {
                        @Override
                        public void onLoadProgressChanged(final int progress) {
                            // Each callback posts its view changes to the UI thread before
                            // touching them.
                            AppUtil.runInUIThread(new Runnable() {
                                @Override
                                public void run() {
                                    String tag = (String) progressTV.getTag();
                                    if (photoUrl.equals(tag)) {
                                        progressTV.setText(progress + "%");
                                        errorImg.setVisibility(View.GONE);
                                    }
                                }
                            });
                        }
                        
                        @Override
                        public Bitmap fillterBitmap(Bitmap bitmap) {
                            // Bitmaps are passed through unchanged.
                            return bitmap;
                        }
                        
                        @Override
                        public void onDownloadError() {
                            AppUtil.runInUIThread(new Runnable() {

                                @Override
                                public void run() {
                                    String tag = (String) progressTV.getTag();
                                    if (photoUrl.equals(tag)) {
                                        errorImg.setVisibility(View.VISIBLE);
                                        progressTV.setVisibility(View.GONE);
                                    }
                                    
                                }
                            });
                        }
                        
                        @Override
                        public void onDownloadStart() {
                            AppUtil.runInUIThread(new Runnable() {

                                @Override
                                public void run() {
                                    String tag = (String) progressTV.getTag();
                                    if (photoUrl.equals(tag)) {
                                        progressTV.setVisibility(View.VISIBLE);
                                        errorImg.setVisibility(View.GONE);
                                    }
                                    
                                }
                            });
                            
                        }
                        
                        @Override
                        public void onDownloadFinish(boolean isFromLocal) {
                            AppUtil.runInUIThread(new Runnable() {

                                @Override
                                public void run() {
                                    String tag = (String) progressTV.getTag();
                                    if (photoUrl.equals(tag)) {
                                        progressTV.setVisibility(View.GONE);
                                    }
                                }
                            });
                        }
                    });
            
            double ratio = getImgRatio(photoUrl);
            // With no known ratio, the layout params are left untouched.
            if (ratio != 0) {
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) holder.pictureIV.getLayoutParams();
                params.width = AppUtil.getScreenWidth(BabyImgListActivity.this);
                // Width is the screen width and height follows the ratio, truncated: 1080 × 1.5
                // gives 1620.
                params.height = (int) (params.width * ratio);
                holder.pictureIV.setLayoutParams(params);
            }
            
            return convertView;
        }
        
        /**
         * Caches the row's child views so getView does not search for them on each bind.
         */
        private class ViewHolder {
            public View errorimg;
            public ImageView pictureIV;
            public TextView progressTV;
        }
        
    }

}
