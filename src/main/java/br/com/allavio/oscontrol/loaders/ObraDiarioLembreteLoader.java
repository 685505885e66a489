/*
 * Synchronizes the reminders of one Obra. doInBackground first syncs removed items, then posts and
 * gets the reminders, and returns either null or the first exception it caught. onPostExecute uses
 * that result to choose between the error callback, the default error handling, the success dialog
 * and the success callback. The fluent setters configure that choice and take effect only if
 * called before execute.
 */
package br.com.allavio.oscontrol.loaders;

import android.app.Activity;

import br.com.allavio.api.droidutil.dialog.Dialog;
import br.com.allavio.api.droidutil.logs.AppLogger;
import br.com.allavio.oscontrol.model.Obra;
import br.com.allavio.oscontrol.rest.ObraDiarioLembreteSincronizer;
import br.com.allavio.oscontrol.rest.ResourcesSincronizer;
import br.com.allavio.oscontrol.util.Delegate;

public class ObraDiarioLembreteLoader extends DataLoader {

	/**
	 * Used on failure only when no runOnError callback is set.
	 */
	private boolean showError = true;
	/**
	 * Off by default, so a successful sync shows no dialog unless this is enabled.
	 */
	private boolean showSuccess = false;
	private Runnable runnable;
	private ErrorRunnable runnableError;
	private ObraDiarioLembreteSincronizer sincronizer;
	private ResourcesSincronizer resourcesSincronizer;

	public ObraDiarioLembreteLoader(Activity activity, Obra obra) {
		super(activity);
		sincronizer = new ObraDiarioLembreteSincronizer(activity, obra);
		resourcesSincronizer = new ResourcesSincronizer(activity);
	}

	public ObraDiarioLembreteLoader setShowError(boolean showError) {
		this.showError = showError;
		return this;
	}

	public ObraDiarioLembreteLoader setShowSuccess(boolean showSuccess) {
		this.showSuccess = showSuccess;
		return this;
	}

	public ObraDiarioLembreteLoader runOnSuccess(Runnable runnable) {
		this.runnable = runnable;
		return this;
	}

	public ObraDiarioLembreteLoader runOnError(ErrorRunnable runnableError) {
		this.runnableError = runnableError;
		return this;
	}

	@Override
	public void execute() {
		setMessage("Sincronizando lembretes...");
		super.execute();
	}

	@Override
	protected Object doInBackground(Object... params) {
		// The steps run in order inside one try, so a failure in syncItemsRemovidos skips both
		// reminder calls, and a failing post skips get.
		try {
			this.updateMessage("Sincronizando itens removidos..");
			resourcesSincronizer.syncItemsRemovidos();

			this.updateMessage("Sincronizando lembretes..");
			sincronizer.post();
			sincronizer.get();

		} catch (Exception e) {
			AppLogger.error(getClass(), e);
			// The exception is returned rather than thrown, so onPostExecute can tell a failure
			// (an Exception) from a success (null).
			return e;
		}
		return null;
	}

	@Override
	protected void onPostExecute(Object result) {
		if (result instanceof Exception) {
			super.onPostExecute(result);
			// A registered error callback replaces the default handling entirely, and showError is
			// then ignored.
			if (runnableError != null) {
				runnableError.run((Exception) result);
			} else {
				if (showError)
					Delegate.processException(context, (Exception) result,
							timeoutListener);
			}
		} else {
			super.onPostExecute(result);
			if (showSuccess)
				Dialog.showSuccess(context, "Sincronização realizada com sucesso!");
			if (runnable != null) {
				runnable.run();
			}
		}
	}

	public interface ErrorRunnable {
		void run(Exception ex);
	}
}
