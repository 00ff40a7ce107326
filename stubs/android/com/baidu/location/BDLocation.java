/*
 * Stand-in for the Baidu location SDK's com.baidu.location.BDLocation (one position fix).
 * This is a plain stand-in, not that library: it carries only the address the callers read.
 */
package com.baidu.location;

public class BDLocation {

	private String addrStr;

	public BDLocation(String addrStr) {
		this.addrStr = addrStr;
	}

	/** The address line, or the text "null" when there is none. */
	public String getAddrStr() {
		return addrStr;
	}
}
