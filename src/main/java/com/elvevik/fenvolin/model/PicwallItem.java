/*
 * A picture wall item that equals another only when both have the same non-empty id, and sorts
 * with the newest timestamp first.
 */
package com.elvevik.fenvolin.model;

import android.text.TextUtils;

import java.io.Serializable;

public class PicwallItem implements Serializable,Comparable<PicwallItem>{
	private static final long serialVersionUID = 1L;
	public long timestamp;
	public String id;
	public String name;
	public String photoUrl;
	public String price;
	public String data;
	public int openType;
	public double imgRadio;
	//是否是收藏
	public boolean tempFavStatus = false;
	
	@Override
	public boolean equals(Object o) {
		boolean flag = false;
		if(o instanceof PicwallItem){
			PicwallItem other = (PicwallItem)o;
			// An empty or null id on either side makes the items unequal, even when an item is
			// compared with itself.
			if( TextUtils.isEmpty(id) || TextUtils.isEmpty(other.id))
				return flag;
			flag = id.equals(other.id);
		}
		return flag;
	}
	@Override
	public int compareTo(PicwallItem another) {
		long distance = timestamp-another.timestamp;
		// Larger timestamps sort first: 200 compared with 100 gives -1.
		if(distance>0)
			return -1;
		else if(distance<0)
			return 1;
		else 
			return 0;
	}

	
}
