/* Stand-in for the maker's droidutil library, written from the app's calls. */
package br.com.allavio.api.droidutil.tools;

import android.os.Environment;

public class SdCardTools {

	/**
	 * True when external storage is mounted for reading and writing.
	 */
	public static boolean isAvailable() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}
}
