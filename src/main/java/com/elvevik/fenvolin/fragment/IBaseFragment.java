/*
 * Callbacks for a fragment gaining or losing its window, and for tab taps.
 */
package com.elvevik.fenvolin.fragment;

public interface IBaseFragment {

	/**
	 * 关联到window时调用
	 */
	public void attachToWindow();

	/**
	 * 切断与window的关联时调用
	 */
	public void detachToWindow();

	/**
	 * tab被点击时调用
	 */
	public void onTabRefresh();
}
