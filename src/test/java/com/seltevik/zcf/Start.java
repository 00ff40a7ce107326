/*
 * Runs in a fixed order: AppHost.begin(), a print of the zcf.server property, AppHost.launch() for
 * the home activity, a wait for the pull-down list to fill, then prints of the list rows, the
 * side-menu entries and the user header.
 */
package com.seltevik.zcf;

import android.app.Activity;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The README's start command, not a test: starts stubs/server, launches the app's launcher
 * activity under Robolectric and prints what the home screen shows. It asserts nothing.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
	@Test
	public void run() throws Exception {
		AppHost.begin();
		System.out.println("stubs/server: " + System.getProperty("zcf.server"));
		Activity home = AppHost.launch();
		System.out.println("started " + home.getClass().getName());
		ListView list = ((com.seltevik.widget.PullDownView) home.findViewById(R.id.pull_down_view)).getListView();
		try {
			// A count above the header and footer views means at least one data row has arrived;
			// if the wait ends in an AssertionError, the run only notes it and goes on printing.
			AppHost.await(() -> list.getAdapter().getCount() > list.getHeaderViewsCount() + list.getFooterViewsCount());
		} catch (AssertionError e) {
			System.out.println("home list stayed empty");
		}
		ListAdapter rows = list.getAdapter();
		System.out.println("home list:");
		for (int i = 0; i < rows.getCount(); i++) {
			Object row = rows.getItem(i);
			if (row instanceof Map) {
				Map<?, ?> m = (Map<?, ?>) row;
				System.out.println("  " + m.get("T3") + " | " + m.get("T1") + " | " + m.get("T4"));
			}
		}
		System.out.println("side menu:");
		ListView menu = (ListView) home.findViewById(R.id.menu_listView);
		for (int i = 0; i < menu.getAdapter().getCount(); i++) {
			// Unlike the home list, every side-menu item is cast to Map without a check, so any
			// other item type throws ClassCastException.
			System.out.println("  " + ((Map<?, ?>) menu.getAdapter().getItem(i)).get("T1"));
		}
		System.out.println("user header: " + ((TextView) home.findViewById(R.id.home_name)).getText()
				+ " / " + ((TextView) home.findViewById(R.id.home_type)).getText());
	}
}
