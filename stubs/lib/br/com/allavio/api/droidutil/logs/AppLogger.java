/* Stand-in for the maker's droidutil library, written from the app's calls. */
package br.com.allavio.api.droidutil.logs;

import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedList;
import java.util.Locale;

/**
 * Logs to logcat and keeps the latest lines, which MailService sends as the app's logs.
 */
public class AppLogger {

	private static final int MAX_LINES = 500;
	private static final LinkedList<String> lines = new LinkedList<String>();

	public static void error(Class<?> source, Exception e) {
		Log.e(source.getSimpleName(), String.valueOf(e.getMessage()), e);
		keep("E", source, Log.getStackTraceString(e));
	}

	public static void error(Class<?> source, String message) {
		Log.e(source.getSimpleName(), message);
		keep("E", source, message);
	}

	public static void info(Class<?> source, String message) {
		Log.i(source.getSimpleName(), message);
		keep("I", source, message);
	}

	/**
	 * The kept lines, oldest first.
	 */
	public static synchronized String getLogs() {
		StringBuilder text = new StringBuilder();
		for (String line : lines)
			text.append(line).append('\n');
		return text.toString();
	}

	private static synchronized void keep(String level, Class<?> source, String message) {
		String time = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss", Locale.US).format(new Date());
		lines.add(time + " " + level + " " + source.getSimpleName() + ": " + message);
		if (lines.size() > MAX_LINES)
			lines.removeFirst();
	}
}
