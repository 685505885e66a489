package br.com.allavio.oscontrol.util;

import android.content.Context;

import br.com.allavio.api.droidutil.dialog.Dialog;
import br.com.allavio.api.droidutil.dialog.DialogResult;
import br.com.allavio.api.droidutil.logs.AppLogger;
import br.com.allavio.api.maildroid.MailService;
import br.com.allavio.api.maildroid.event.MailDroidProcessListener;

import java.net.SocketTimeoutException;

/**
 * Runs commands and reports their failures to the user.
 */
public class Delegate {

	/**
	 * Runs the command on the caller's thread. A failure is reported and gives false.
	 */
	public static boolean execute(Context context, Command command) {
		try {
			command.run();
			return true;
		} catch (Exception e) {
			processException(context, e);
			return false;
		}
	}

	public static void processException(Context context, Exception e) {
		processException(context, e, (ConnectionTimeoutListener) null);
	}

	/**
	 * A timeout goes to the listener (when there is one), which asks to try again; any other
	 * failure shows its message.
	 */
	public static void processException(Context context, Exception e, ConnectionTimeoutListener listener) {
		AppLogger.error(Delegate.class, e);
		if (listener != null && isTimeout(e)) {
			listener.on();
			return;
		}
		Dialog.showError(context, message(e));
	}

	/**
	 * Shows the failure and offers to e-mail the logs; the listener hears how that ended.
	 */
	public static void processException(final Context context, Exception e, final MailDroidProcessListener listener) {
		AppLogger.error(Delegate.class, e);
		Dialog.showQuestion(context, message(e) + "\n\nEnviar o relatório do erro por e-mail?", result -> {
			if (result == DialogResult.YES)
				new MailService(context).sendReport(listener);
			else
				listener.onCancel();
		});
	}

	// Sincronizers wrap what they catch, so the causes are searched too.
	public static boolean isTimeout(Throwable e) {
		for (Throwable t = e; t != null; t = t.getCause()) {
			if (t instanceof SocketTimeoutException)
				return true;
		}
		return false;
	}

	private static String message(Exception e) {
		return e.getMessage() != null ? e.getMessage() : e.toString();
	}
}
