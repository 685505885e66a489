/*
 * Synchronizes service order images with a single OrdemServicoSincronizer.syncImages call and
 * returns null or the caught exception. Unlike the Obra loaders, one showMessage flag controls
 * both the error and the success dialogs. Here the error callback and the success dialog are
 * posted through runOnUiThread.
 */
package br.com.allavio.oscontrol.loaders;

import android.app.Activity;

import br.com.allavio.api.droidutil.dialog.Dialog;
import br.com.allavio.api.droidutil.logs.AppLogger;
import br.com.allavio.oscontrol.rest.OrdemServicoSincronizer;
import br.com.allavio.oscontrol.util.ConnectionTimeoutListener;
import br.com.allavio.oscontrol.util.Delegate;

public class OrdemServicoImagesLoader extends DataLoader {

	/**
	 * When false, a failure with no callback and a success both show nothing; the callbacks still
	 * run.
	 */
	private boolean showMessage = true;
	private OrdemServicoSincronizer sincronizer;
	private Runnable runnable;
	private ErrorRunnable runnableError;

	public OrdemServicoImagesLoader(Activity activity) {
		super(activity);
		sincronizer = new OrdemServicoSincronizer(activity);
	}

	public OrdemServicoImagesLoader runOnSuccess(Runnable runnable) {
		this.runnable = runnable;
		return this;
	}

	public OrdemServicoImagesLoader runOnError(ErrorRunnable runnableError) {
		this.runnableError = runnableError;
		return this;
	}

	@Override
	public OrdemServicoImagesLoader setTimeoutListener(
			ConnectionTimeoutListener timeoutListener) {
		this.timeoutListener = timeoutListener;
		return this;
	}

	@Override
	public void execute() {
		setMessage("Sincronizando imagens...");
		super.execute();
	}

	public OrdemServicoImagesLoader showMessage(boolean showMessage) {
		this.showMessage = showMessage;
		return this;
	}

	@Override
	protected Object doInBackground(Object... params) {
		try {
			sincronizer.syncImages();
		} catch (Exception e) {
			AppLogger.error(getClass(), e);
			return e;
		}

		return null;
	}

	@Override
	protected void onPostExecute(final Object result) {

		if (result instanceof Exception) {
			super.onPostExecute(result);
			// When a callback exists, showMessage is not checked for the error.
			if (runnableError != null) {
				context.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						runnableError.run((Exception) result);
					}
				});
			} else {
				if (showMessage)
					Delegate.processException(context, (Exception) result,
							timeoutListener);
			}
		} else {
			super.onPostExecute(result);
			if (showMessage) {
				context.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						Dialog.showSuccess(context,
								"Sincronização realizada com sucesso!");
					}
				});

			}
			// Called directly rather than through runOnUiThread.
			if (runnable != null) {
				runnable.run();
			}
		}
	}

	public interface ErrorRunnable {
		void run(Exception ex);
	}
}
