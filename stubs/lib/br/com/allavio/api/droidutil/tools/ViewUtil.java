/* Stand-in for the maker's droidutil library, written from the app's calls. */
package br.com.allavio.api.droidutil.tools;

import android.widget.EditText;

/**
 * Reads a field's text and numbers; an empty field reads as zero.
 */
public class ViewUtil {

	public static String getText(EditText editText) {
		return editText.getText().toString();
	}

	public static double getDouble(EditText editText) {
		String text = number(editText);
		return text.isEmpty() ? 0 : Double.parseDouble(text);
	}

	public static int getInt(EditText editText) {
		String text = number(editText);
		return text.isEmpty() ? 0 : Integer.parseInt(text);
	}

	// A decimal comma, as typed in Portuguese, reads as a point.
	private static String number(EditText editText) {
		return getText(editText).trim().replace(',', '.');
	}
}
