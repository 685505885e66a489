/*
 * Synchronizes service orders with the server. doInBackground gets them, posts them with the
 * pavimentacao flag, then fetches the sync timestamp, returning the first exception or null.
 * onPostExecute runs the base handling once, then sends a failure to the error callback or the
 * default handling and a success to the dialog and callback. It posts the dialogs and the error
 * callback through runOnUiThread. All fluent setters, setPavimentacao included, must be applied
 * before execute.
 */
package br.com.allavio.oscontrol.loaders;

import android.app.Activity;
import android.util.Log;

import br.com.allavio.api.droidutil.dialog.Dialog;
import br.com.allavio.api.droidutil.logs.AppLogger;
import br.com.allavio.oscontrol.rest.OrdemServicoSincronizer;
import br.com.allavio.oscontrol.util.ConnectionTimeoutListener;
import br.com.allavio.oscontrol.util.Delegate;

public class OrdemServicoLoader extends DataLoader {

	private boolean showMessage = true;
	private OrdemServicoSincronizer sincronizer;
	private Runnable runnable;
	/**
	 * Passed to sincronizer.post; it stays false unless setPavimentacao is called.
	 */
	private boolean pavimentacao;
	private ErrorRunnable runnableError;

	public OrdemServicoLoader(Activity activity) {
		super(activity);
		sincronizer = new OrdemServicoSincronizer(activity);
	}

	public OrdemServicoLoader runOnSuccess(Runnable runnable) {
		this.runnable = runnable;
		return this;
	}

	public OrdemServicoLoader setPavimentacao(boolean pavimentacao) {
		this.pavimentacao = pavimentacao;
		return this;
	}

	public OrdemServicoLoader runOnError(ErrorRunnable runnableError) {
		this.runnableError = runnableError;
		return this;
	}

	@Override
	public OrdemServicoLoader setTimeoutListener(
			ConnectionTimeoutListener timeoutListener) {
		this.timeoutListener = timeoutListener;
		return this;
	}

	@Override
	public void execute() {
		setMessage("Sincronizando ordens de serviço servidor...");
		super.execute();
	}

	public OrdemServicoLoader showMessage(boolean showMessage) {
		this.showMessage = showMessage;
		return this;
	}

	@Override
	protected Object doInBackground(Object... params) {
		// getTimestamp is reached only when both get and post succeed; a failure in either means
		// no timestamp is fetched in this run.
		try {
			this.updateMessage("Recuperando ordens de serviço..");
			sincronizer.get();

			this.updateMessage("Enviando ordens de serviço..");
			sincronizer.post(pavimentacao);

			this.updateMessage("Atualizando data e hora da sincronização..");
			sincronizer.getTimestamp();
		} catch (Exception e) {
			AppLogger.error(getClass(), e);
			return e;
		}

		return null;
	}

	@Override
	protected void onPostExecute(final Object result) {
		// Called once before the branch, unlike the loaders that call it inside each branch.
		super.onPostExecute(result);

		if (result instanceof Exception) {
			if (runnableError != null) {
				context.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						runnableError.run((Exception) result);
					}
				});
			} else {
				// With no error callback, showMessage decides whether the exception is logged and
				// handed to Delegate.processException; with a callback it is not checked.
				if (showMessage) {
					Log.i("OS", "process exception here");
					context.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							Delegate.processException(context, (Exception) result, timeoutListener);
						}
					});
				}
			}
		} else {
			if (showMessage) {
				context.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						Dialog.showSuccess(context, "Sincronização realizada com sucesso!");
					}
				});
			}
			// Called directly, not through runOnUiThread.
			if (runnable != null) {
				runnable.run();
			}
		}
	}

	public interface ErrorRunnable {
		void run(Exception ex);
	}
}
