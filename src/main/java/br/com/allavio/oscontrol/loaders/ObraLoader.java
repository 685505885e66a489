/*
 * Synchronizes the obras of one ObraTipo together with removed items and reminders, in a fixed
 * sequence run by doInBackground. The first failure is returned instead of thrown. onPostExecute
 * turns null into the success dialog and callback, and an exception into the error callback or the
 * default error handling. The two-argument constructor delegates with onlyStatusLimpezaChange
 * false, so it runs the full sequence. The fluent setters must be applied before execute.
 */
package br.com.allavio.oscontrol.loaders;

import android.app.Activity;

import br.com.allavio.api.droidutil.dialog.Dialog;
import br.com.allavio.api.droidutil.logs.AppLogger;
import br.com.allavio.oscontrol.model.enums.ObraTipo;
import br.com.allavio.oscontrol.rest.ObraDiarioLembreteSincronizer;
import br.com.allavio.oscontrol.rest.ObraSincronizer;
import br.com.allavio.oscontrol.rest.ResourcesSincronizer;
import br.com.allavio.oscontrol.util.Delegate;

public class ObraLoader extends DataLoader {

	/**
	 * Defaults to true here, unlike the other Obra loaders, so callers get a success dialog unless
	 * they turn it off.
	 */
	private boolean showSuccess = true;
	private boolean showError = true;
	/**
	 * When true, doInBackground stops right after changeStatus.
	 */
	private boolean onlyStatusLimpezaChange = false;
	private Runnable runnable;
	private ErrorRunnable runnableError;
	private ObraSincronizer sincronizer;
	private ResourcesSincronizer resourcesSincronizer;
	private ObraDiarioLembreteSincronizer obraDiarioLembreteSincronizer;

	public ObraLoader(Activity activity, ObraTipo tipo, boolean onlyStatusLimpezaChange) {
		super(activity);
		this.sincronizer = new ObraSincronizer(activity, tipo);
		this.resourcesSincronizer = new ResourcesSincronizer(activity);
		// Built with a null Obra, whereas ObraDiarioLembreteLoader passes a specific Obra to the
		// same constructor.
		this.obraDiarioLembreteSincronizer = new ObraDiarioLembreteSincronizer(
				activity, null);
		this.onlyStatusLimpezaChange = onlyStatusLimpezaChange;
	}

	public ObraLoader(Activity activity, ObraTipo tipo) {
		this(activity, tipo, false);
	}

	public ObraLoader setShowError(boolean showError) {
		this.showError = showError;
		return this;
	}

	public ObraLoader setShowSuccess(boolean showSuccess) {
		this.showSuccess = showSuccess;
		return this;
	}

	public ObraLoader runOnSuccess(Runnable runnable) {
		this.runnable = runnable;
		return this;
	}

	public ObraLoader runOnError(ErrorRunnable runnableError) {
		this.runnableError = runnableError;
		return this;
	}

	@Override
	public void execute() {
		// Sets no progress message of its own, unlike the loaders that call setMessage before
		// super.execute.
		super.execute();
	}

	@Override
	protected Object doInBackground(Object... params) {
		// Order: status changes (alone when onlyStatusLimpezaChange is set), removed items, obras,
		// reminders, then components are posted. The first exception is returned and stops the
		// later steps.
		try {
			this.updateMessage("Sincronizando status da obra..");
			this.sincronizer.changeStatus();
			if (onlyStatusLimpezaChange) {
				// Returning null sends this early exit down the success path, so the success
				// dialog and callback still run.
				return null;
			}

			this.updateMessage("Sincronizando itens removidos..");
			this.resourcesSincronizer.syncItemsRemovidos();

			this.updateMessage("Sincronizando obras..");
			this.sincronizer.get();

			this.updateMessage("Sincronizando lembretes da obras..");
			this.obraDiarioLembreteSincronizer.get();

			this.updateMessage("Sincronizando componentes da obras..");
			this.sincronizer.post();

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
			// A registered error callback replaces the default handling, and showError is then
			// ignored.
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
