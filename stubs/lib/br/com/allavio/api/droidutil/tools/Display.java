/* Stand-in for the maker's droidutil library, written from the app's calls. */
package br.com.allavio.api.droidutil.tools;

import android.content.Context;

/**
 * The screen's size in pixels and its orientation.
 */
public class Display {

	public static int getWidth(Context context) {
		return context.getResources().getDisplayMetrics().widthPixels;
	}

	public static int getHeight(Context context) {
		return context.getResources().getDisplayMetrics().heightPixels;
	}

	public static ScreenOrioentation getScreenOrientation(Context context) {
		return getWidth(context) > getHeight(context) ? ScreenOrioentation.LANDSCAPE : ScreenOrioentation.PORTRAIT;
	}
}
