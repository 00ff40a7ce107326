/*
 * Stand-in for the Baidu location SDK's com.baidu.location.LocationClient (a location service).
 * This is a plain stand-in, not that library: it uses Android's LocationManager for the fix and
 * Geocoder for the address, and talks to no location service of its own. Every fix reaches the
 * registered listeners on the main thread, with the text "null" as address when the Geocoder has
 * none.
 */
package com.baidu.location;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class LocationClient {

	private LocationManager manager;
	private Geocoder geocoder;
	private Handler handler = new Handler(Looper.getMainLooper());
	private LocationClientOption option = new LocationClientOption();
	private List<BDLocationListener> listeners = new ArrayList<BDLocationListener>();
	private boolean started;

	private LocationListener updates = new LocationListener() {
		public void onLocationChanged(Location location) {
			deliver(location);
		}

		public void onStatusChanged(String provider, int status, Bundle extras) {
		}

		public void onProviderEnabled(String provider) {
		}

		public void onProviderDisabled(String provider) {
		}
	};

	public LocationClient(Context context) {
		manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		geocoder = new Geocoder(context);
	}

	public void setLocOption(LocationClientOption option) {
		this.option = option;
	}

	public void registerLocationListener(BDLocationListener listener) {
		listeners.add(listener);
	}

	public boolean isStarted() {
		return started;
	}

	/** Listens for fresh fixes on the main looper, one every scanSpan ms at most, until stop(). */
	public void start() {
		if (started) {
			return;
		}
		started = true;
		for (String provider : providers()) {
			// scanSpan goes straight in as the minimum time between updates, so a span under 1000
			// ms, such as the default 0, gives repeated fixes here, where Baidu's client locates
			// only once for such a span.
			manager.requestLocationUpdates(provider, option.scanSpan, 0, updates,
					Looper.getMainLooper());
		}
	}

	public void stop() {
		started = false;
		manager.removeUpdates(updates);
	}

	/** Delivers the last known fix, if a provider has one, without waiting for a fresh one. */
	public void requestLocation() {
		if (!started) {
			return;
		}
		for (String provider : providers()) {
			final Location last = manager.getLastKnownLocation(provider);
			if (last != null) {
				handler.post(new Runnable() {
					public void run() {
						deliver(last);
					}
				});
				return;
			}
		}
	}

	/** The enabled providers, network first for NetWorkFirst; gps only with setOpenGps(true). */
	private List<String> providers() {
		List<String> names = new ArrayList<String>();
		if (option.openGps) {
			names.add(LocationManager.GPS_PROVIDER);
		}
		if (option.priority == LocationClientOption.NetWorkFirst) {
			names.add(0, LocationManager.NETWORK_PROVIDER);
		} else {
			names.add(LocationManager.NETWORK_PROVIDER);
		}
		names.retainAll(manager.getProviders(true));
		return names;
	}

	/** Runs on the main thread; fixes that arrive after stop() are dropped. */
	private void deliver(Location location) {
		if (!started) {
			return;
		}
		BDLocation bdLocation = new BDLocation(address(location));
		for (BDLocationListener listener : listeners) {
			listener.onReceiveLocation(bdLocation);
		}
	}

	private String address(Location location) {
		try {
			List<Address> list = geocoder.getFromLocation(location.getLatitude(),
					location.getLongitude(), 1);
			if (list != null && list.size() > 0 && list.get(0).getAddressLine(0) != null) {
				return list.get(0).getAddressLine(0);
			}
		} catch (IOException e) {
		}
		return "null";
	}
}
