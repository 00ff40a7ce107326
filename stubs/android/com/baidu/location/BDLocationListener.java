/*
 * Stand-in for the Baidu location SDK's com.baidu.location.BDLocationListener.
 * This is a plain stand-in, not that library. onReceivePoi is never called by this stand-in.
 */
package com.baidu.location;

public interface BDLocationListener {

	public void onReceiveLocation(BDLocation location);

	public void onReceivePoi(BDLocation location);
}
