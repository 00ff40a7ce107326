/*
 * Static helpers for version checks, server sync and file storage. getServerval compares the
 * installed versionCode with the one the update endpoint reports. startsync posts an auth value
 * and writes the reply to a private file through savefile, and getfile reads such a file back. The
 * class also trims JSON and rounds doubles.
 */
package com.seltevik.utils;

import android.content.Context;
import android.content.pm.PackageManager;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONArray;
import org.json.JSONObject;

public class Common {

	/**
	 * 获取版本号 return int
	 */
	public static int getVerCode(Context context) {
		// Stays -1 if the package is not found.
		int verCode = -1;
		try {
			verCode = context.getPackageManager().getPackageInfo(
					"com.seltevik.zcf", 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			Log.e("val", e.getMessage());
		}
		return verCode;
	}

	/**
	 * 获取服务器版本数据
	 * 
	 * @param context
	 * @return boolean  是否需要更新
	 */
	public static boolean getServerval(Context context) {
		int vercode = getVerCode(context);
		boolean needupdate = false;
		TelephonyManager tm = (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);
		// Needs permission to read the phone state.
		String imei = tm.getDeviceId();
		String sdk = android.os.Build.VERSION.SDK;
		String model = android.os.Build.MODEL;
		String release = android.os.Build.VERSION.RELEASE;

		Map<String, String> map = new HashMap<String, String>();
		map.put("m_auth", "zlp");
		map.put("imei", imei);
		map.put("sdk", sdk);
		map.put("model", model);
		map.put("release", release);
		// The server receives the installed versionCode as a string, together with device and OS
		// details.
		map.put("val", vercode+"");

		try {
			String data = HttpUtil.postUrl(Config.update, map);
			Log.e("val",data);
			JSONArray array = new JSONArray(data);

			// Only the first array element is read. Its "verCode" must parse as an int, or the
			// result is false. Example: local 5, server "6" gives true.
			if (array.length() > 0) {
				JSONObject jsonObject = array.getJSONObject(0);
				try {
					int newVerCode = Integer.parseInt(jsonObject
							.getString("verCode"));
					if (newVerCode > vercode) {
						needupdate = true;
					} else {
						needupdate = false;
					}
				} catch (Exception e) {
					needupdate = false;
					Log.e("val", e.getMessage());
				}
			}else{
				// An empty array counts as an update being needed.
				needupdate = true;
			}
		} catch (Exception e) {
			// A network failure or a reply that is not a JSON array gives false.
			needupdate = false;
			Log.e("val", e.getMessage());
		}
		return needupdate;
	}

	/**
	 * 获取数据并储存
	 */
	public static void startsync(Context context, String urls, String filename,
			String auth) {

		Map<String, String> map = new HashMap<String, String>();
		map.put("m_auth", auth);

		String data = null;
		try {
			// On success the reply is saved whole under filename. Any failure is only printed, so
			// an old file stays in place.
			data = HttpUtil.postUrl(urls, map);
			try {
				savefile(context, filename, data);

			} catch (Exception e) {
				e.printStackTrace();
			}
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

	}

	/**
	 * 截取json
	 */
	public static String JsonFilter(String jsonstr) {
		// Drops everything before the first "[". A string with no "[" makes indexOf return -1, and
		// substring then throws.
		jsonstr = jsonstr.substring(jsonstr.indexOf("["));
		jsonstr = jsonstr.replace("\r\n", "\n");
		return jsonstr;

	}

	/**
	 * 保存信息
	 * 
	 * @param context
	 * @param filename
	 * @param msg
	 * @throws Exception
	 */
	public static void savefile(Context context, String filename, String msg)
			throws Exception {
		// MODE_PRIVATE replaces any earlier contents of the file.
		FileOutputStream outputStream = context.openFileOutput(filename,
				Context.MODE_PRIVATE);
		try {
			// Uses the platform default charset, the same one getfile decodes with.
			outputStream.write(msg.getBytes());
		} finally {
			outputStream.close();
		}
	}

	/**
	 * 获取本地信息
	 * 
	 * @param context
	 * @param file
	 * @return
	 * @throws Exception
	 */
	public static String getfile(Context context, String file) throws Exception {
		FileInputStream inputStream = context.openFileInput(file);
		// 数组缓存
		ByteArrayOutputStream outStream = new ByteArrayOutputStream();
		byte[] buffer = new byte[1024];
		int len = 0;
		// Copies the file in 1024-byte chunks until read returns -1.
		while ((len = inputStream.read(buffer)) != -1) {
			outStream.write(buffer, 0, len);
		}
		inputStream.close();
		outStream.close();
		// 转换
		byte[] data = outStream.toByteArray();
		return new String(data);
	}

	/**
	 * 四舍五入
	 * 
	 * @param val
	 *            Double
	 * @param precision
	 *            Integer
	 * @return Double
	 */
	public static Double roundDouble(double val, int precision) {
		// Stays null only if the computation throws.
		Double ret = null;

		try {
			double factor = Math.pow(10, precision);
			// Adds 0.5 and floors, so halves round upward. Example: 1.234 with precision 2 gives
			// floor(123.9)/100 = 1.23, and -1.5 with precision 0 gives -1.
			ret = Math.floor(val * factor + 0.5) / factor;

		} catch (Exception e) {
			e.printStackTrace();
		}
		return ret;
	}
}
