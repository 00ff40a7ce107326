/*
 * Stand-in for the ShareSDK library's cn.sharesdk.framework.PlatformActionListener.
 * This is a plain stand-in, not that library: how a Platform reports the end of a share.
 */
package cn.sharesdk.framework;

import java.util.HashMap;

/**
 * Lacks the library's onCancel(Platform, int) callback.
 */
public interface PlatformActionListener {

	public void onComplete(Platform platform, int action, HashMap<String, Object> res);

	public void onError(Platform platform, int action, Throwable t);
}
