/*
 * Static helpers that take the screen's Activity: one paints the status bar from the theme, the
 * other hides the soft keyboard.
 */
package br.com.allavio.oscontrol.util;

import android.app.Activity;
import android.content.Context;
import android.util.TypedValue;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;

/**
 * Window helpers shared by the screens.
 */
public class ActivitySupport {

	/**
	 * Colours the status bar with the theme's colorPrimaryDark.
	 */
	public static void onStatusBarColor(Activity activity) {
		TypedValue color = new TypedValue();
		// resolveAttribute is false when the theme lacks the attribute, and then the window is
		// left untouched. Otherwise the translucent flag is cleared and bar drawing is enabled,
		// because setStatusBarColor has no effect without both.
		if (activity.getTheme().resolveAttribute(androidx.appcompat.R.attr.colorPrimaryDark, color, true)) {
			activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
			activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
			activity.getWindow().setStatusBarColor(color.data);
		}
	}

	public static void closeKeyboard(Activity activity) {
		View view = activity.getCurrentFocus();
		// With nothing focused there is no window token to hide the keyboard from, so the call is
		// skipped.
		if (view != null) {
			InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
		}
	}
}
