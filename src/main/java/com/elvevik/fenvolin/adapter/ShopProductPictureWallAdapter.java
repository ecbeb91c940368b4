/*
 * Supplies product pictures with optional date headers to a staggered grid. getItemHeight measures
 * a template item when the column width changes, caches per-item heights by productId, and records
 * header positions in timestamps. getView shows a header only where such an entry exists, so
 * heights must be computed for a position before its header can appear. Each bound view keeps its
 * current image URL in the progress view's tag; that tag is used both to cancel the old download
 * on reuse and to drop stale callbacks.
 */
package com.elvevik.fenvolin.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elvevik.fenvolin.cache.ImgDownloadHelper;
import com.elvevik.fenvolin.cache.ImgFilterInterface;
import com.elvevik.fenvolin.model.ProductInfo;
import com.elvevik.fenvolin.util.AppUtil;
import com.elvevik.fenvolin.view.StaggeredGridAdapter;
import com.fenvolin.star.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ShopProductPictureWallAdapter extends BaseAdapter implements StaggeredGridAdapter{
	private static final int DEFAULT_COLUMN_COUNT = 2;

	/**
	 * Set in the constructor to screen width divided by column count, e.g. 720 / 2 = 360 px, and
	 * used as the image width and the base for its height.
	 */
	private int defaultSize = 90;
	
	private List<ProductInfo> mData;
	
	private boolean supportTimestamp;
	
	private int mColumnCount = DEFAULT_COLUMN_COUNT;
	
	/**
	 * Header entries in insertion order; the last entry is the reference point for deciding the
	 * next header.
	 */
	private List<TimestampInfo> timestamps = new ArrayList<TimestampInfo>();
	
	private boolean shouldAdjustPrior = false;
	
	public void setSupportTimestamp(boolean supportTime)
	{
		supportTimestamp = supportTime;
	}
	
	private Context mContext;
	
	private LayoutInflater mInflater;
	
	public ShopProductPictureWallAdapter(Context context,List<ProductInfo> data){
		mData = data;
		mContext = context;
		mInflater = LayoutInflater.from(context);
		defaultSize = AppUtil.getScreenWidth(context) / mColumnCount;
		// Template inflated once for measurement only; it is never handed to the grid.
		mEmptyView = mInflater.inflate(R.layout.shop_photowall_item, null);
		ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		mEmptyView.setLayoutParams(layoutParams);
	}
	
	public int getCount() {
		return mData == null ? 0 : mData.size();
	}

	public Object getItem(int position) {
		return mData == null ? null : mData.get(position);
	}

	public long getItemId(int position) {
		return position;
	}
	
	public List<ProductInfo> getData()
	{
		return mData;
	}
	
	public void removeAllData()
	{
		// Heights include header space and headers are keyed by position, so both caches are
		// emptied along with the data.
		mData.clear();
		mItemHeights.clear();
		timestamps.clear();
		notifyDataSetChanged();
	}
	
	public void appendData(List<ProductInfo> data)
	{
		appendData(data, false);
	}
	
	public void adjustImgDownloadPrior(int startIndex, int finishIndex)
	{
		if(mData == null || shouldAdjustPrior == false)
			return;
		// Clamps to valid indices, e.g. start -1 and finish 30 over 10 items gives 0..9; an empty
		// or inverted range yields an empty URL list.
		int firstIndex = Math.max(0, startIndex);
		int endIndex = Math.min(mData.size() - 1, finishIndex);
		List<String> urls = new ArrayList<String>();
		for(int i = firstIndex; i <= endIndex; ++i)
		{
			urls.add(mData.get(i).photoUrl);
		}
		ImgDownloadHelper.adjustImgDownloadPrior(urls);
	}
	
	public void appendData(List<ProductInfo> data,boolean atBegin)
	{
		if(atBegin)
		{
			// Reverse iteration with insertion at index 0 keeps the batch order at the top; items
			// already in the list by equals() are skipped.
			for(int i = data.size() - 1; i >= 0; -- i)
			{
				if(!mData.contains(data.get(i)))
					mData.add(0,data.get(i));
			}
		}
		else
		{
			for(int i = 0; i < data.size();++ i)
			{
				if(!mData.contains(data.get(i)))
					mData.add(data.get(i));
			}		
		}
		// Only prepending moves existing positions, so only then are position-dependent headers
		// and the heights built on them discarded.
		if(atBegin)
		{
			mItemHeights.clear();
			timestamps.clear();
		}
		notifyDataSetChanged();
	}
	
	/**
	 * A recorded header identified by timestamp and position; equals() compares both, which
	 * ArrayList.contains relies on.
	 */
	private class TimestampInfo
	{
		public int index;
		public long timestamp;
		public TimestampInfo(long timestamp,int index)
		{
			this.timestamp = timestamp;
			this.index = index;
		}
		@Override
		public boolean equals(Object obj) {
			TimestampInfo other = (TimestampInfo)obj;
			return timestamp == other.timestamp && index == other.index;
		}
	}
	
	// a new date header needs both a time gap and a position gap to the last header
	private boolean shouldShowTimestamp(int position) {
	    // True for the first header, for an already recorded entry, or when the item is more than
	    // four hours and more than 40 positions away from the last header. Example: last header at
	    // index 0 with time T; index 41 at T+4h01m qualifies, but index 40 does not because 40 is
	    // not greater than 40.
	    boolean shouldShow = false;
		if(supportTimestamp)
	    {
	    	ProductInfo picwallItem = (ProductInfo)getItem(position);
	        if(timestamps.size() == 0)
	            shouldShow = true;
	        else if (timestamps.contains(new TimestampInfo(picwallItem.timestamp,position)))
	            shouldShow = true;
	        else {
	        	TimestampInfo right = timestamps.get(timestamps.size() - 1);
	        	// Four hours in milliseconds, 14,400,000.
	        	long fourHours = 1000 * 3600 * 4;
	        	if (Math.abs(picwallItem.timestamp - right.timestamp) > fourHours && Math.abs(right.index-position) > 4 * 10)
	                shouldShow = true;
	        }
	    }
	    return shouldShow;
	}
	
	/**
	 * The template's chrome height (total minus image), its measured image width, the width it was
	 * measured at, and cached heights by productId.
	 */
	private View mEmptyView;
	private int mEmptyHeight = 0;
	private int mEmptyWidth = 0;
	private int mColumnWidth = 0;
	private Map<String,Integer> mItemHeights = new HashMap<String,Integer>();

	public int getItemHeight(int position, int rowWidth) {
		// A new column width invalidates every cached height, so the template is re-measured; the
		// first item's ratio is read here, so the list must not be empty.
		if(mColumnWidth != rowWidth)
		{
			mColumnWidth = rowWidth;
			mItemHeights.clear();
			ImageView babyImage = (ImageView)mEmptyView.findViewById(R.id.babyimg);
			RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)babyImage.getLayoutParams();
			layoutParams.width = defaultSize;
			layoutParams.height = (int)(defaultSize * mData.get(0).imgRatio);
			babyImage.setLayoutParams(layoutParams);
			// A height spec of 0 means UNSPECIFIED, letting the template report its natural height
			// at the exact given width.
			mEmptyView.measure(View.MeasureSpec.makeMeasureSpec(rowWidth,View.MeasureSpec.EXACTLY), 0);
			mEmptyWidth = babyImage.getMeasuredWidth();
			int totalHeight = mEmptyView.getMeasuredHeight();
			int imageHeight = babyImage.getMeasuredHeight();
			mEmptyHeight = totalHeight - imageHeight;
		}
		ProductInfo item = mData.get(position);
		Integer itemHeight = mItemHeights.get(item.productId);
		if(itemHeight == null)
		{
			// Example: chrome 80 px, image width 360, ratio 0.75 gives 80 + 270 = 350 px, plus the
			// date height when a header is shown.
			itemHeight = (int)(mEmptyHeight +  mEmptyWidth * item.imgRatio);
			if(shouldShowTimestamp(position))
			{
				itemHeight += mContext.getResources().getDimensionPixelSize(R.dimen.mlg_date_height);
				// Guards against a second identical entry when heights are recomputed after a
				// width change.
				if(!timestamps.contains(new TimestampInfo(mData.get(position).timestamp,position)))
					timestamps.add(new TimestampInfo(mData.get(position).timestamp,position));
			}
			mItemHeights.put(item.productId, itemHeight);
		}
		return itemHeight;
	}

	/**
	 * Combines openType and productId with an underscore, e.g. 1 and "p9" give "1_p9".
	 */
	public String getItemName(int position) {
		ProductInfo item = mData.get(position);
		StringBuilder sb = new StringBuilder();
		sb.append(item.openType).append("_").append(item.productId);
		return sb.toString();
	}

	private class ViewHolder
	{
		public ImageView babyImgIV;
		public ViewGroup dateVG;
		public TextView dateTV;
		public TextView dayTV;
		public TextView timeTV;
		public TextView progressTV;
		public View errorimg;
	}
	
	public void recycleViewResource(View convertView) {}

	public void setAnimationEnabled(boolean animationEnabled) {}

	public boolean isAnimationEnabled() {return false;}

	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		if (convertView == null)
		{
			convertView = mInflater.inflate(R.layout.shop_photowall_item, null);
			holder = new ViewHolder();
			convertView.setTag(holder);
			holder.babyImgIV = (ImageView)convertView.findViewById(R.id.babyimg);
			holder.dateVG = (ViewGroup)convertView.findViewById(R.id.datetvparent);
			holder.dateTV = (TextView)convertView.findViewById(R.id.datetv);
			holder.dayTV = (TextView)convertView.findViewById(R.id.daytv);
            holder.timeTV = (TextView)convertView.findViewById(R.id.timetv);
            holder.progressTV = (TextView)convertView.findViewById(R.id.progresstv);
            holder.errorimg = convertView.findViewById(R.id.errorimg);
		}
		else
		{
			holder = (ViewHolder)convertView.getTag();
		}
		
		final ProductInfo picwallItem = mData.get(position);
		// Only entries recorded by getItemHeight make a header visible here.
		boolean showTime = timestamps.contains(new TimestampInfo(mData.get(position).timestamp,position));
		holder.dateVG.setVisibility(showTime ? View.VISIBLE : View.GONE);
		if(showTime)
		{
			holder.dateTV.setText(AppUtil.getWeek(picwallItem.timestamp));
            holder.timeTV.setText(AppUtil.getTime(picwallItem.timestamp));
            holder.dayTV.setText(AppUtil.getDay(picwallItem.timestamp)); 
		}
		// On reuse, the tag still names the previous item's URL, whose download is cancelled
		// before the new URL is set.
		Object tag = holder.progressTV.getTag();
		if (tag != null)
            ImgDownloadHelper.cancelImgTasks(mContext, tag.toString());
		final ViewHolder holder2 = holder;
		// The tag is set before the load so callbacks can tell whether the view still shows this
		// item.
		holder.progressTV.setTag(picwallItem.photoUrl);
		final TextView progressTV = holder.progressTV;
		holder.progressTV.setVisibility(View.GONE);
		holder.progressTV.setText("0%");
		final View errorImg = holder.errorimg;
		errorImg.setVisibility(View.GONE);
		ImgDownloadHelper.loadImageForSrc("picwall", picwallItem.photoUrl, holder.babyImgIV, R.drawable.mlg_picwall_default, new ImgFilterInterface() {
            @Override
            public Bitmap fillterBitmap(Bitmap bitmap) {
                return bitmap;
            }
            
            @Override
            public void onLoadProgressChanged(final int progress) {
                // Each callback runs on the UI thread and acts only if the tag still matches this
                // item's URL, ignoring updates meant for an earlier binding.
                AppUtil.runInUIThread(new Runnable() {
                    public void run() {
                        String progressTVTag = (String)progressTV.getTag();
                        if (picwallItem.photoUrl.equals(progressTVTag)) {
                            progressTV.setText(new StringBuilder(String.valueOf(progress)).append("%").toString());
                            errorImg.setVisibility(View.GONE);
                        }
                    }
                });
            }

            @Override
            public void onDownloadError() {
                AppUtil.runInUIThread(new Runnable() {
                    public void run() {
                        String progressTVTag = (String)progressTV.getTag();
                        if (picwallItem.photoUrl.equals(progressTVTag)) {
                            errorImg.setVisibility(View.VISIBLE);
                            progressTV.setVisibility(View.GONE);
                        }
                    }
                });
            }

            @Override
            public void onDownloadFinish(final boolean isFromCache) {
                AppUtil.runInUIThread(new Runnable() {
                    public void run() {
                        // Like the other callbacks, a late finish for an old URL leaves a reused
                        // view alone.
                        if (!picwallItem.photoUrl.equals(progressTV.getTag())) {
                            return;
                        }
                        progressTV.setVisibility(View.GONE);
                        errorImg.setVisibility(View.GONE);
                        // Cached images appear without animation; network loads fade in,
                        // restarting any animation already on the view.
                        if (!isFromCache) {
                            Animation anim = holder2.babyImgIV.getAnimation();
                            if(anim == null)
                                anim = AnimationUtils.loadAnimation(mContext, R.anim.mlg_image_fade_in);
                            else
                                anim.cancel();
                            holder2.babyImgIV.startAnimation(anim);
                        }
                    }
                });
            }

            @Override
            public void onDownloadStart() {
                AppUtil.runInUIThread(new Runnable() {
                    public void run() {
                        String progressTVTag = (String)progressTV.getTag();
                        if (picwallItem.photoUrl.equals(progressTVTag)) {
                            progressTV.setVisibility(View.VISIBLE);
                            errorImg.setVisibility(View.GONE);
                            progressTV.setText("0%");
                        }
                    }
                });
            }
		});
				
		// Image size follows the same width and ratio that getItemHeight used, so the cell fits
		// the height the grid reserved.
		RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)holder.babyImgIV.getLayoutParams();
		layoutParams.width = defaultSize;
		layoutParams.height = (int)(defaultSize * picwallItem.imgRatio);
		holder.babyImgIV.setLayoutParams(layoutParams);
		return convertView;
	}
}
