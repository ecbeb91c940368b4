/*
 * Lists the stars returned by a face match, passed in as a serialized "starList" extra; each row
 * shows the star's picture, a rounded similarity score and the name, and tapping a row opens
 * StarMainPageActivity with that star's name. The back button finishes the screen through the
 * shared listener.
 */
package com.elvevik.star;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.elvevik.fenvolin.cache.ImgDownloadHelper;
import com.elvevik.fenvolin.request.GetStarInfoRequest.StarInfo;
import com.fenvolin.star.R;

import java.util.ArrayList;
import java.util.List;

public class FaceStarListActivity  extends BaseActivity {
    private ListView mListView;
    private FaceAdapter mAdapter;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.star_list);
        mListView = (ListView)findViewById(R.id.listView);
        // A missing extra yields a null list, which the adapter treats as empty.
        List<StarInfo> starlist = (ArrayList<StarInfo>)getIntent().getSerializableExtra("starList");
        mAdapter = new FaceAdapter(starlist);
        mListView.setAdapter(mAdapter);
        findViewById(R.id.back).setOnClickListener(mBackListener);
    }

    private void switchStarMainActivity(StarInfo info){
        Intent intent = new Intent(this, StarMainPageActivity.class);
        intent.putExtra("starName", info.name);
        startActivity(intent);
    }
    private class FaceAdapter extends BaseAdapter{
        private List<StarInfo> mData ;
        public FaceAdapter(List<StarInfo> data){
            mData = data;
        }
        @Override
        public int getCount() {
            // A null list reports zero rows, so getView is not asked for any.
            return mData == null ? 0 : mData.size();
        }
        @Override
        public Object getItem(int position) {
            return mData == null ? null : mData.get(position);
        }
        @Override
        public long getItemId(int position) {
            return position;
        }
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Rows are recycled: a new row inflates star_list_item and caches its views in a
            // ViewHolder tag, while a reused row reads them back from the tag.
            ViewHolder holder = null;
            if(convertView == null){
                convertView = LayoutInflater.from(FaceStarListActivity.this).inflate(R.layout.star_list_item, null);
                holder = new ViewHolder();
                holder.photoIV = (ImageView)convertView.findViewById(R.id.photo);
                holder.similarTV = (TextView)convertView.findViewById(R.id.similarnum);
                holder.nameTV = (TextView)convertView.findViewById(R.id.name);
                holder.rootView = convertView.findViewById(R.id.root);
                convertView.setTag(holder);
            }else{
                holder = (ViewHolder)convertView.getTag();
            }
            final StarInfo starInfo = mData.get(position);
            ImgDownloadHelper.loadImageForSrc("constants" , starInfo.pictureUrl, holder.photoIV);
            // The score is scaled by 100 and rounded, e.g. 0.876 becomes 87.6, rounds to 88 and is
            // shown as "88".
            holder.similarTV.setText(new StringBuilder().append(Math.round(starInfo.similar * 100.0)).toString());
            holder.nameTV.setText(starInfo.name);
            // The listener is reset on every bind because a recycled row may now show another
            // star; it captures this position's starInfo.
            holder.rootView.setOnClickListener(new View.OnClickListener(){

                @Override
                public void onClick(View v) {
                    switchStarMainActivity(starInfo);
                }
                
            });
            return convertView;
        }
        private class ViewHolder{
            public ImageView photoIV;
            public TextView similarTV;
            public TextView nameTV;
            public View rootView;
        }
        
    }
}
