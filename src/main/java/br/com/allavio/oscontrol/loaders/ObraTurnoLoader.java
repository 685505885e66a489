/*
 * Synchronizes removed items and then the turnos of one Obra in doInBackground, returning null or
 * the first exception. onPostExecute sends that result to the error callback, the default error
 * handling, the success dialog or the success callback. The fluent setters configure this and
 * should be set before execute, which adds no progress message of its own.
 */
package br.com.allavio.oscontrol.loaders;

import android.app.Activity;

import br.com.allavio.api.droidutil.dialog.Dialog;
import br.com.allavio.api.droidutil.logs.AppLogger;
import br.com.allavio.oscontrol.model.Obra;
import br.com.allavio.oscontrol.rest.ObraTurnoSincronizer;
import br.com.allavio.oscontrol.rest.ResourcesSincronizer;
import br.com.allavio.oscontrol.util.Delegate;

public class ObraTurnoLoader extends DataLoader {

	private boolean showError = true;
	/**
	 * Off by default, so a success is silent unless this is enabled.
	 */
	private boolean showSuccess = false;
	private Runnable runnable;
	private ErrorRunnable runnableError;
	private ObraTurnoSincronizer sincronizer;
	private ResourcesSincronizer resourcesSincronizer;

	public ObraTurnoLoader(Activity activity, Obra obra) {
		super(activity);
		sincronizer = new ObraTurnoSincronizer(activity, obra);
		resourcesSincronizer = new ResourcesSincronizer(activity);
	}

	public ObraTurnoLoader setShowError(boolean showError) {
		this.showError = showError;
		return this;
	}

	public ObraTurnoLoader setShowSuccess(boolean showSuccess) {
		this.showSuccess = showSuccess;
		return this;
	}

	public ObraTurnoLoader runOnSuccess(Runnable runnable) {
		this.runnable = runnable;
		return this;
	}

	public ObraTurnoLoader runOnError(ErrorRunnable runnableError) {
		this.runnableError = runnableError;
		return this;
	}

	@Override
	public void execute() {
		super.execute();
	}

	@Override
	protected Object doInBackground(Object... params) {
		// syncItemsRemovidos runs first; if it throws, the turno get is skipped and that exception
		// becomes the result.
		try {
			this.updateMessage("Sincronizando itens removidos..");
			resourcesSincronizer.syncItemsRemovidos();
			
			this.updateMessage("Sincronizando obra turno..");
			sincronizer.get();
		} catch (Exception e) {
			AppLogger.error(getClass(), e);
			return e;
		}
		return null;
	}

	@Override
	protected void onPostExecute(Object result) {
		if (result instanceof Exception) {
			super.onPostExecute(result);
			// When the error callback is set, it takes the place of the default handling, so
			// showError has no effect.
			if (runnableError != null) {
				runnableError.run((Exception) result);
			} else {
				if (showError)
					Delegate.processException(context, (Exception) result,
							timeoutListener);
			}
		} else {
			super.onPostExecute(result);
			// The success dialog is requested before the success callback runs.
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
