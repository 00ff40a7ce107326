/*
 * Stand-in for the Baidu location SDK's com.baidu.location.LocationClientOption.
 * This is a plain stand-in, not that library: only the settings AddnrActivity and EditActivity
 * make. The coordinate type, address type and product name change nothing here.
 */
package com.baidu.location;

public class LocationClientOption {

	public static final int NetWorkFirst = 2;

	boolean openGps;
	int priority = NetWorkFirst;
	int scanSpan;

	public void setOpenGps(boolean openGps) {
		this.openGps = openGps;
	}

	public void setCoorType(String coorType) {
	}

	public void setAddrType(String addrType) {
	}

	public void setPriority(int priority) {
		this.priority = priority;
	}

	public void setProdName(String prodName) {
	}

	public void setScanSpan(int scanSpan) {
		this.scanSpan = scanSpan;
	}
}
