/* Stand-in for the maker's droidutil library, written from the app's calls. */
package br.com.allavio.api.droidutil.tools;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

/**
 * A progress dialog that callers open, update and close from any thread.
 */
public class ProgressBarManager {

	private final Context context;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private String message;
	private ProgressDialog dialog;

	public ProgressBarManager(Context context, View view, int messageResId) {
		this(context, context.getString(messageResId));
	}

	public ProgressBarManager(Context context, String message) {
		this.context = context;
		this.message = message;
	}

	public void setMessage(final String message) {
		this.message = message;
		post(() -> {
			if (dialog != null)
				dialog.setMessage(message);
		});
	}

	public void openProgressDialog() {
		post(() -> {
			if (dialog == null || !dialog.isShowing())
				dialog = ProgressDialog.show(context, null, message, true, false);
		});
	}

	public void closeProgressDialog() {
		post(() -> {
			if (dialog != null && dialog.isShowing())
				dialog.dismiss();
			dialog = null;
		});
	}

	/**
	 * Runs the runnable on the UI thread: at once when called there, else posted.
	 */
	public void post(Runnable runnable) {
		if (Looper.myLooper() == Looper.getMainLooper())
			runnable.run();
		else
			handler.post(runnable);
	}
}
