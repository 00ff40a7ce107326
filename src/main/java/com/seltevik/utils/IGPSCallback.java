/*
 * Callback contract for a GPS lookup: the caller receives either a Location through gpsCallback
 * or, through failCallBack, one of the three message constants here.
 */
package com.seltevik.utils;

import android.location.Location;

public interface IGPSCallback {
	/**
	 * GPS信号返回错误信息
	 */
	public static final String ERROR_CLOSE = "GPS硬件关闭";
	public static final String ERROR_OUTTIME = "GPS超时退出";
	public static final String ERROR_NO_SIGNAL = "GPS无信号";
	
	/**
	 * 获取GPS坐标回调
	 * @param location
	 */
	public void gpsCallback(Location location);
	
	/**
	 * 获取GPS失败回调
	 */
	public void failCallBack(String message);
}
