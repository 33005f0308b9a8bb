/*
 * Stand-in for the support library's MenuItemCompat (android.support.v4.view): the action-view
 * expand and collapse calls, handed on to the framework's MenuItem.
 */
package android.support.v4.view;

import android.view.MenuItem;

public class MenuItemCompat {

	public static boolean expandActionView(MenuItem item) {
		return item.expandActionView();
	}

	public static boolean collapseActionView(MenuItem item) {
		return item.collapseActionView();
	}
}
