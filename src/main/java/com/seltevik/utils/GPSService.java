/*
 * Gets one location fix and converts coordinates. start checks which providers are enabled and
 * first tries a last-known fix younger than two minutes. If there is none, it requests updates and
 * arms a timeout. Exactly one of gpsCallback or failCallBack then fires: the first location, the
 * timeout, or all providers becoming disabled, whichever comes first. Every path calls stop before
 * it reports, so no later event can call back again. getBaiduLngLat and getAddress convert between
 * WGS84 and BD09 through GCJ02. getAddress also looks the point up with Geocoder and wraps the
 * address in JSON.
 */
package com.seltevik.utils;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * 定位服务: one fix from Android's LocationManager (GPS, and the network provider when asked),
 * given to IGPSCallback; a closed provider, a timeout or no fix reach failCallBack. Also turns
 * WGS84 into Baidu (BD09) coordinates and a point into an address through Geocoder.
 */
public class GPSService {
	private static final long FRESH = 2 * 60 * 1000; // 最近定位在2分钟内直接使用
	/**
	 * In wgsToGcj's formula, A is used as an ellipsoid's semi-major axis in metres and EE as its
	 * squared eccentricity.
	 */
	private static final double A = 6378245.0;
	private static final double EE = 0.00669342162296594323;
	/**
	 * Scale factor for the small sine and cosine corrections of the BD09 step.
	 */
	private static final double X_PI = Math.PI * 3000.0 / 180.0;

	private IGPSCallback callback;
	private Context context;
	private boolean useNetwork;
	private int outTime = 60;
	private LocationManager lm;
	private List<String> providers = new ArrayList<String>();
	private Handler handler = new Handler(Looper.getMainLooper());
	/**
	 * True only between a successful start and the first result; late timeout or listener events
	 * check it and return.
	 */
	private boolean running;

	/**
	 * @param useNetwork also ask the network provider, not only GPS
	 */
	public GPSService(IGPSCallback callback, Context context, boolean useNetwork) {
		this.callback = callback;
		this.context = context;
		this.useNetwork = useNetwork;
	}

	/** 超时时间(秒) */
	public void setOutTime(int seconds) {
		outTime = seconds;
	}

	public void start() {
		lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		providers.clear();
		if (lm.isProviderEnabled(LocationManager.GPS_PROVIDER))
			providers.add(LocationManager.GPS_PROVIDER);
		if (useNetwork && lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER))
			providers.add(LocationManager.NETWORK_PROVIDER);
		// With no enabled provider, the call fails at once with ERROR_CLOSE, and nothing is
		// registered or armed.
		if (providers.isEmpty()) {
			callback.failCallBack(IGPSCallback.ERROR_CLOSE);
			return;
		}
		for (String p : providers) {
			try {
				Location l = lm.getLastKnownLocation(p);
				// A stored fix counts only if it is under FRESH (120,000 ms) old; a 3-minute-old
				// fix is skipped, and the providers are then asked for updates.
				if (l != null && System.currentTimeMillis() - l.getTime() < FRESH) {
					callback.gpsCallback(l);
					return;
				}
			} catch (SecurityException e) {
			}
		}
		int asked = 0;
		for (String p : providers) {
			try {
				// Updates are asked every 1000 ms with a 0 m minimum distance and delivered on the
				// main looper, the same thread as the timeout, so the running flag is never raced.
				lm.requestLocationUpdates(p, 1000, 0, listener, Looper.getMainLooper());
				asked++;
			} catch (RuntimeException e) {
			}
		}
		// If every request threw, for example because permission is missing, no listener is live,
		// so the call fails now with ERROR_NO_SIGNAL.
		if (asked == 0) {
			callback.failCallBack(IGPSCallback.ERROR_NO_SIGNAL);
			return;
		}
		running = true;
		// The timeout is in seconds, so the default of 60 waits 60,000 ms.
		handler.postDelayed(timeout, outTime * 1000L);
	}

	/**
	 * Clears running first, so any event already queued after this becomes a no-op.
	 */
	private void stop() {
		running = false;
		handler.removeCallbacks(timeout);
		lm.removeUpdates(listener);
	}

	private Runnable timeout = new Runnable() {
		public void run() {
			if (!running)
				return;
			stop();
			callback.failCallBack(IGPSCallback.ERROR_OUTTIME);
		}
	};

	private LocationListener listener = new LocationListener() {
		public void onLocationChanged(Location location) {
			if (!running)
				return;
			stop();
			callback.gpsCallback(location);
		}

		public void onProviderDisabled(String provider) {
			if (!running)
				return;
			// One disabled provider is not a failure while another in the list is still enabled;
			// only when all are off does the call end with ERROR_CLOSE.
			for (String p : providers)
				if (lm.isProviderEnabled(p))
					return;
			stop();
			callback.failCallBack(IGPSCallback.ERROR_CLOSE);
		}

		public void onProviderEnabled(String provider) {
		}

		public void onStatusChanged(String provider, int status, Bundle extras) {
		}
	};

	/** WGS84 -> GCJ02 -> BD09, as {lng, lat}. */
	public double[] getBaiduLngLat(double lng, double lat) {
		// The first step gives GCJ02. The next lines treat (x, y) as a polar point, nudge its
		// radius and angle, and shift it by (0.0065, 0.006) to get BD09.
		double[] g = wgsToGcj(lng, lat);
		double x = g[0], y = g[1];
		double z = Math.sqrt(x * x + y * y) + 0.00002 * Math.sin(y * X_PI);
		double theta = Math.atan2(y, x) + 0.000003 * Math.cos(x * X_PI);
		return new double[] { z * Math.cos(theta) + 0.0065, z * Math.sin(theta) + 0.006 };
	}

	/**
	 * Address of a Baidu (BD09) point as {"result":{"formatted_address":...}}; the address is
	 * empty when Geocoder finds none.
	 */
	public String getAddress(double lng, double lat) {
		// BD09 -> GCJ02 -> WGS84 (one step back), the datum Geocoder takes
		double x = lng - 0.0065, y = lat - 0.006;
		double z = Math.sqrt(x * x + y * y) - 0.00002 * Math.sin(y * X_PI);
		double theta = Math.atan2(y, x) - 0.000003 * Math.cos(x * X_PI);
		double gLng = z * Math.cos(theta), gLat = z * Math.sin(theta);
		// The inverse uses one correction step. Since wgsToGcj adds an offset d, then G + (G -
		// wgsToGcj(G)) = 2G - back is about G - d, accurate while the offset changes little over
		// that small distance.
		double[] back = wgsToGcj(gLng, gLat);
		double wLng = gLng * 2 - back[0], wLat = gLat * 2 - back[1];
		String addr = "";
		try {
			// Geocoder takes latitude before longitude and is asked for at most one result.
			List<Address> list = new Geocoder(context).getFromLocation(wLat, wLng, 1);
			if (list != null && list.size() > 0) {
				Address a = list.get(0);
				StringBuilder sb = new StringBuilder();
				// getMaxAddressLineIndex is inclusive, hence <=. Null lines are skipped, and the
				// rest are joined with single spaces.
				for (int i = 0; i <= a.getMaxAddressLineIndex(); i++) {
					if (a.getAddressLine(i) == null)
						continue;
					if (sb.length() > 0)
						sb.append(' ');
					sb.append(a.getAddressLine(i));
				}
				addr = sb.toString();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		try {
			// The answer is always {"status":0,"result":{"formatted_address":addr}}, even when the
			// lookup failed and addr stayed empty.
			JSONObject result = new JSONObject();
			result.put("formatted_address", addr);
			JSONObject jo = new JSONObject();
			jo.put("status", 0);
			jo.put("result", result);
			return jo.toString();
		} catch (Exception e) {
			return null;
		}
	}

	private static double[] wgsToGcj(double lng, double lat) {
		// Points outside this longitude/latitude box are returned unchanged, so the GCJ02 offset
		// applies only inside it.
		if (lng < 72.004 || lng > 137.8347 || lat < 0.8293 || lat > 55.8271)
			return new double[] { lng, lat };
		// Both offsets are taken relative to (105, 35) and then turned from metres into degrees
		// using the ellipsoid's local radii of curvature at this latitude.
		double dLat = transformLat(lng - 105.0, lat - 35.0);
		double dLng = transformLng(lng - 105.0, lat - 35.0);
		double radLat = lat / 180.0 * Math.PI;
		double magic = Math.sin(radLat);
		magic = 1 - EE * magic * magic;
		double sqrtMagic = Math.sqrt(magic);
		dLat = (dLat * 180.0) / ((A * (1 - EE)) / (magic * sqrtMagic) * Math.PI);
		dLng = (dLng * 180.0) / (A / sqrtMagic * Math.cos(radLat) * Math.PI);
		return new double[] { lng + dLng, lat + dLat };
	}

	private static double transformLat(double x, double y) {
		double ret = -100.0 + 2.0 * x + 3.0 * y + 0.2 * y * y + 0.1 * x * y + 0.2 * Math.sqrt(Math.abs(x));
		ret += (20.0 * Math.sin(6.0 * x * Math.PI) + 20.0 * Math.sin(2.0 * x * Math.PI)) * 2.0 / 3.0;
		ret += (20.0 * Math.sin(y * Math.PI) + 40.0 * Math.sin(y / 3.0 * Math.PI)) * 2.0 / 3.0;
		ret += (160.0 * Math.sin(y / 12.0 * Math.PI) + 320 * Math.sin(y * Math.PI / 30.0)) * 2.0 / 3.0;
		return ret;
	}

	private static double transformLng(double x, double y) {
		double ret = 300.0 + x + 2.0 * y + 0.1 * x * x + 0.1 * x * y + 0.1 * Math.sqrt(Math.abs(x));
		ret += (20.0 * Math.sin(6.0 * x * Math.PI) + 20.0 * Math.sin(2.0 * x * Math.PI)) * 2.0 / 3.0;
		ret += (20.0 * Math.sin(x * Math.PI) + 40.0 * Math.sin(x / 3.0 * Math.PI)) * 2.0 / 3.0;
		ret += (150.0 * Math.sin(x / 12.0 * Math.PI) + 300.0 * Math.sin(x / 30.0 * Math.PI)) * 2.0 / 3.0;
		return ret;
	}
}
