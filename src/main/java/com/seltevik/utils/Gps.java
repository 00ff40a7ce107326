/*
 * Finds the device location once and stores it in the "gps" SharedPreferences. getgps starts a
 * GPSService that reports back through gpsCallback. The callback converts the fix through
 * getBaiduLngLat and, when the result is non-zero, asks getAddress for a JSON reply. It then saves
 * the raw and converted coordinates with the parsed address.
 */
package com.seltevik.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.util.Log;

import org.json.JSONObject;

public class Gps {

	GPSService gpsService;
	SharedPreferences preferences;
	double baiduLng = 0, baiduLat = 0;
	/**
	 * Keeps its last value, so a failed address lookup stores the previous address or an empty
	 * one.
	 */
	String addr = "";

	IGPSCallback gpsCallback = new IGPSCallback() {

		@Override
		public void gpsCallback(Location location) {

			double lng = location.getLongitude();
			double lat = location.getLatitude();
			double d = location.getAccuracy();

			double[] bdLngLat = gpsService
					.getBaiduLngLat(location.getLongitude(),
							location.getLatitude());
			double blng = bdLngLat[0];
			double blat = bdLngLat[1];

			// 反查获取地址信息
			if (bdLngLat[0] != 0 && bdLngLat[1] != 0) {
				try {
					String addrJson = gpsService.getAddress(bdLngLat[0],
							bdLngLat[1]);
					JSONObject jo = new JSONObject(addrJson);
					jo = jo.getJSONObject("result");
					// The reply must hold result.formatted_address. Otherwise the error is printed
					// and addr stays unchanged.
					addr = jo.getString("formatted_address");
					Log.v("gps", "GPS" + jo);
				} catch (Exception e) {
					e.printStackTrace();
				}
				String bAddr = addr;
			}

			// The coordinates are stored as strings, so readers must parse them back to doubles.
			preferences = context.getSharedPreferences("gps",
					Context.MODE_PRIVATE);
			SharedPreferences.Editor editors = preferences.edit();
			editors.putString("lng", Double.toString(lng));
			editors.putString("lat", Double.toString(lat));
			editors.putString("blng", Double.toString(blng));
			editors.putString("blat", Double.toString(blat));
			editors.putString("addr", addr);

			// commit writes the values synchronously before the callback returns.
			editors.commit();

			Log.v("gps", "GPS" + addr);

		}

		@Override
		public void failCallBack(String error) {
			Log.v("gps", "GPS：" + error);
		}
	};

	Context context;

	public Gps(Context c) {
		this.context = c;
	}

	public void getgps() {

		// A new service is created on every call.
		gpsService = new GPSService(gpsCallback, context, true);
		gpsService.setOutTime(300);
		gpsService.start();

	}
}
