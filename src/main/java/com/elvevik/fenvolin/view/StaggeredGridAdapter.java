/*
 * Extends ListAdapter with what a staggered grid needs: a column name per item, an animation
 * switch, release of a view's resources, and an item's height for a given column width.
 */
package com.elvevik.fenvolin.view;

import android.view.View;
import android.widget.ListAdapter;

public interface StaggeredGridAdapter extends ListAdapter{
	
	/**
	 * 根据指定的Item的position获取对应Item的列名
	 * 
	 * @param position 指定的Item的position
	 * @return Item的列名
	 */
	public String getItemName(int position);
	
	/**
	 * 设置是否启用Animation
	 */
	public void setAnimationEnabled(boolean enabled);
	
	/**
	 * 判断Animation是否已使用
	 */
	public boolean isAnimationEnabled();
	
	/**
	 * 回收、释放指定View的相关资源
	 */
	public void recycleViewResource(View view);
	
	/**
	 * 手动计算指定Item的高度
	 */
	public int getItemHeight(int position, int columnWidth);
}
