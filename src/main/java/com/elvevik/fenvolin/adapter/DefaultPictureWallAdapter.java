/*
 * Feeds product pictures to a staggered grid, sizing each cell before it is bound. getItemHeight
 * measures a template item once per column width to learn the non-image height, then caches each
 * item's height by productId. While computing a height it also decides whether the item gets a
 * date header and records that in timestamps. getView only reads that list, so a header appears
 * only for positions that getItemHeight has already processed. Images load through
 * ImgDownloadHelper, and the progress view's tag holds the URL currently bound so late callbacks
 * for a recycled view are ignored.
 */
package com.elvevik.fenvolin.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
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

public class DefaultPictureWallAdapter extends BaseAdapter implements StaggeredGridAdapter{
	private static final int DEFAULT_COLUMN_COUNT = 2;

	/**
	 * Replaced in the constructor by screen width divided by column count, e.g. 1080 / 2 = 540 px,
	 * and used as the image width and the base for its height.
	 */
	private int defaultSize = 90;
	
	private List<ProductInfo> mData;
	
	private boolean supportTimestamp;
	
	private int mColumnCount = DEFAULT_COLUMN_COUNT;
	
	/**
	 * Header entries in the order getItemHeight added them; shouldShowTimestamp compares against
	 * the last one.
	 */
	private List<TimestampInfo> timestamps = new ArrayList<TimestampInfo>();
	
	private boolean shouldAdjustPrior = false;
	
	public void setSupportTimestamp(boolean supportTime)
	{
		supportTimestamp = supportTime;
	}
	
	private Context mContext;
	
	private LayoutInflater mInflater;
	
	public DefaultPictureWallAdapter(Context context,List<ProductInfo> data){
		mData = data;
		mContext = context;
		mInflater = LayoutInflater.from(context);
		defaultSize = AppUtil.getScreenWidth(context) / mColumnCount;
		// Template item that is only measured in getItemHeight and never returned from getView.
		mEmptyView = mInflater.inflate(R.layout.mlg_photowall_item, null);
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
		// Heights depend on header decisions and headers are keyed by position, so both caches
		// must be emptied with the data.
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
		// Clamps the requested range to the list, e.g. start -3 and finish 50 over 20 items gives
		// 0..19; if start ends up past end, an empty URL list is passed.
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
		// Items already present by equals() are skipped in both branches, so duplicates are not
		// added twice.
		if(atBegin)
		{
			// Walks the batch backwards while inserting at index 0 so the batch keeps its order:
			// [A,B,C] inserts C, then B, then A, giving A,B,C at the top.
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
		// Prepending shifts every existing position, which invalidates position-keyed headers and
		// the heights that include them; appending leaves earlier positions unchanged, so the
		// caches are kept.
		if(atBegin)
		{
			mItemHeights.clear();
			timestamps.clear();
		}
		notifyDataSetChanged();
	}
	
	/**
	 * A recorded header, identified by the item's timestamp together with its list position;
	 * equals() lets ArrayList.contains find a matching entry.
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
	    // Returns true when no header exists yet, when this exact entry is already recorded, or
	    // when the item is far from the last recorded header. Example: last header at index 10
	    // with time T; index 60 at T+5h passes both tests (50 > 40, 5h > 4h), while index 45 fails
	    // the position test (35).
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
	        	// Four hours in milliseconds: 1000 * 3600 * 4 = 14,400,000.
	        	long fourHours = 1000 * 3600 * 4;
	        	if (Math.abs(picwallItem.timestamp - right.timestamp) > fourHours && Math.abs(right.index-position) > 4 * 10)
	                shouldShow = true;
	        }
	    }
	    return shouldShow;
	}
	
	/**
	 * Height of the template minus its image, i.e. the fixed chrome around the picture.
	 */
	private View mEmptyView;
	private int mEmptyHeight = 0;
	/**
	 * Measured template image width, multiplied by each item's imgRatio to get image height.
	 */
	private int mEmptyWidth = 0;
	private int mColumnWidth = 0;
	/**
	 * Cached cell heights keyed by productId, reset whenever the column width changes.
	 */
	private Map<String,Integer> mItemHeights = new HashMap<String,Integer>();

	public int getItemHeight(int position, int rowWidth) {
		// Re-measures the template only when the grid reports a new width; this needs mData to be
		// non-empty because the first item's ratio gives the template image a height.
		if(mColumnWidth != rowWidth)
		{
			mColumnWidth = rowWidth;
			mItemHeights.clear();
			ImageView babyImage = (ImageView)mEmptyView.findViewById(R.id.babyimg);
			RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)babyImage.getLayoutParams();
			layoutParams.width = defaultSize;
			layoutParams.height = (int)(defaultSize * mData.get(0).imgRatio);
			babyImage.setLayoutParams(layoutParams);
			// A height spec of 0 is UNSPECIFIED mode with size 0, so the template takes its
			// natural height at the exact column width.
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
			// Example: chrome 120 px, image width 540, ratio 1.5 gives 120 + 810 = 930 px, plus
			// the date height if a header is shown.
			itemHeight = (int)(mEmptyHeight +  mEmptyWidth * item.imgRatio);
			if(shouldShowTimestamp(position))
			{
				itemHeight += mContext.getResources().getDimensionPixelSize(R.dimen.mlg_date_height);
				// Avoids recording the same header twice when the height is recomputed after the
				// cache is cleared.
				if(!timestamps.contains(new TimestampInfo(mData.get(position).timestamp,position)))
					timestamps.add(new TimestampInfo(mData.get(position).timestamp,position));
			}
			mItemHeights.put(item.productId, itemHeight);
		}
		return itemHeight;
	}

	/**
	 * Builds openType_productId, e.g. openType 2 and productId "abc" give "2_abc".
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
		public TextView nameTV;
		public View actionBar;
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
			convertView = mInflater.inflate(R.layout.mlg_photowall_item, null);
			holder = new ViewHolder();
			convertView.setTag(holder);
			holder.babyImgIV = (ImageView)convertView.findViewById(R.id.babyimg);
			holder.dateVG = (ViewGroup)convertView.findViewById(R.id.datetvparent);
			holder.dateTV = (TextView)convertView.findViewById(R.id.datetv);
			holder.dayTV = (TextView)convertView.findViewById(R.id.daytv);
            holder.timeTV = (TextView)convertView.findViewById(R.id.timetv);
            holder.nameTV = (TextView)convertView.findViewById(R.id.description);
            holder.progressTV = (TextView)convertView.findViewById(R.id.progresstv);
            holder.errorimg = convertView.findViewById(R.id.errorimg);
            holder.actionBar = convertView.findViewById(R.id.actionbar);
		}
		else
		{
			holder = (ViewHolder)convertView.getTag();
		}
		
		final ProductInfo picwallItem = mData.get(position);
		// Shows the header only if getItemHeight recorded this exact timestamp at this position.
		boolean showTime = timestamps.contains(new TimestampInfo(mData.get(position).timestamp,position));
		holder.dateVG.setVisibility(showTime ? View.VISIBLE : View.GONE);
		if(showTime)
		{
			holder.dateTV.setText(AppUtil.getWeek(picwallItem.timestamp));
            holder.timeTV.setText(AppUtil.getTime(picwallItem.timestamp));
            holder.dayTV.setText(AppUtil.getDay(picwallItem.timestamp)); 
		}
		// The tag holds the URL this view was last bound to; on reuse, that URL's download is
		// cancelled before the view is re-tagged.
		Object tag = holder.progressTV.getTag();
		if (tag != null)
            ImgDownloadHelper.cancelImgTasks(mContext, tag.toString());
		final ViewHolder holder2 = holder;
		
        setDescription(picwallItem,holder.nameTV);
        // The action bar is hidden when the description is empty, which includes null.
        holder.actionBar.setVisibility(TextUtils.isEmpty(picwallItem.description) ? View.GONE : View.VISIBLE);
        
		// Tagging before the load starts lets every callback compare against the URL now bound to
		// the view.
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
                // Callbacks are posted to the UI thread and act only while the tag still equals
                // this item's URL, so progress from an earlier binding does not show on a reused
                // view.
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
                        // The fade-in plays only for network loads; an animation already running
                        // on the view is cancelled and restarted.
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
				
		// Uses the same width and ratio as getItemHeight so the bound image matches the reserved
		// cell height.
		RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)holder.babyImgIV.getLayoutParams();
		layoutParams.width = defaultSize;
		layoutParams.height = (int)(defaultSize * picwallItem.imgRatio);
		holder.babyImgIV.setLayoutParams(layoutParams);
		return convertView;
	}
	
    /**
     * Colours the first occurrence of the name inside the description. If anything throws, e.g.
     * the name is absent and indexOf gives -1, which makes an invalid span start, the plain
     * description is shown instead.
     */
    private void setDescription(ProductInfo pi, TextView tv) {
            try {
                String des = pi.description;
                String boldStr = pi.name;
                SpannableString spanStr = new SpannableString(des);
                int start = pi.description.indexOf(boldStr);
                ForegroundColorSpan span = new ForegroundColorSpan(mContext.getResources().getColor(R.color.mlg_title_color));
                spanStr.setSpan(span, start, start + boldStr.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
                tv.setText(spanStr);
            } catch (Exception e) {
                tv.setText(pi.description);
            }
    }
}
