package com.seltevik.onekeyshare;

import cn.sharesdk.framework.Platform;

/** 九宫格图文分享时回调的页面展示或参数设置接口 */
public interface ShareContentCustomizeCallback {

	/**
	 * 回调的页面展示或参数设置
	 * 
	 * @param platform
	 *            九宫格中对应的平台
	 * @param params
	 *            即将分享的参数
	 */
	public void onShare(Platform platform, Platform.ShareParams params);

}
